/*
 * Covers how a pushed conversion result and a token refresh are handled, using the db and app
 * fields inherited from AppTestBase. converting() stores each conversion twice: as a record
 * through addConversion and as a polling entry through addFile, both with status 2. push() starts
 * MyFirebaseMessagingService once with a MESSAGING_EVENT intent carrying result, status and
 * conversionId, then drains the main looper. The assertions then read the outcome: status 3 with a
 * download queued on success, status 5 with a notification on failure, and status 2 when no push
 * matches.
 */
package com.cyvetix.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The result of a conversion pushed by FCM, and the token refresh that turns FCM on. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest extends AppTestBase {

    /**
     * Both successful pushes send this same link, yet the extensionless "bare" ends as
     * "bare.aiff". The asserted names therefore come from more than a copy of the name parameter.
     */
    private static final String LINK = "http://127.0.0.1/download/conv-1?name=tone.aiff";

    @Test
    public void succeededPushRenamesAndQueuesTheDownload() {
        ConversionFile file = converting("key-1", "tone.wav", "conv-1");
        converting("key-2", "bare", "conv-2");

        push(LINK, "SUCCEED", "conv-1");
        push(LINK, "SUCCEED", "conv-2");

        // Index 0 and index 1 rely on getConversionFiles listing records in the order converting()
        // added them.
        ConversionFile saved = db.getConversionFiles().get(0);
        assertEquals("tone.aiff", saved.getFileName());
        assertEquals("bare.aiff", db.getConversionFiles().get(1).getFileName());
        assertEquals(3, saved.getStatus());
        assertEquals(LINK, saved.getOutputName());
        assertEquals(file.getKey(), db.getDownloadQueue().get(0).getKey());
        // Once a success push arrives, neither conversion may stay in the polling list.
        assertTrue(db.loadCompletedFiles().isEmpty());
        assertEquals(DownloadFileService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void failedPushFailsOnlyTheMatchingConversion() {
        converting("key-1", "tone.wav", "conv-1");
        converting("key-2", "other.wav", "conv-2");

        push(LINK, "FAILED", "conv-2");
        // The unknown id must leave every record, the download queue and the notifications
        // untouched.
        push(LINK, "SUCCEED", "conv-unknown");

        assertEquals(2, AudioFileUtils.findItem("key-1", db.getConversionFiles()).getStatus());
        assertEquals(5, AudioFileUtils.findItem("key-2", db.getConversionFiles()).getStatus());
        List<Notification> posted = notifications();
        assertEquals(1, posted.size());
        // The failure notification is recognised by its text starting with the file name followed
        // by a space.
        assertTrue(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("other.wav "));
        assertTrue(db.getDownloadQueue().isEmpty());
        // Null here means neither push started DownloadFileService.
        assertNull(nextStartedService());
    }

    @Test
    public void tokenRefreshTurnsFcmOn() {
        assertFalse(db.isFcmEnabled());

        // Running one startCommand with the token-refresh action is enough to make the service
        // record the FCM state.
        Robolectric.buildService(MyFirebaseInstanceIDService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);

        // The flag is read through a new ConversionDatabase, so it must be stored where another
        // instance can see it.
        assertTrue(new ConversionDatabase(app).isFcmEnabled());
    }

    /** A conversion as UploadFileService leaves it: recorded, status 2, polled. */
    private ConversionFile converting(String key, String name, String conversionId) {
        ConversionFile file = new ConversionFile();
        file.setKey(key);
        file.setFileName(name);
        file.setSubtitle("wav");
        file.setOutputPath("aiff");
        // The result URL holds the conversion id, which is matched against the push's conversionId
        // extra.
        file.setResultUrl(conversionId);
        file.setStatus(2);
        file.setStartTime(System.currentTimeMillis());
        file.setEndTime(file.getStartTime());
        db.addConversion(file);
        db.addFile(file);
        return file;
    }

    /** Delivers a data message the way the host does. */
    private void push(String result, String status, String conversionId) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("result", result).putExtra("status", status).putExtra("conversionId", conversionId);
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        // Idling the main looper runs work the service posted, such as notifications and
        // broadcasts, before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
