/*
 * Tests DownloadFileService against the ConversionServer that AppTestBase starts. The cases are a
 * real converted AU download, failures from a bad link or a denied storage permission, records
 * that were cancelled or removed before download, and the task being removed mid-download. Each
 * case queues records with queue, runs the service on the test thread through download, and reads
 * the record back by key.
 */
package com.cyvetix.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileServiceTest extends AppTestBase {

    @Test
    public void convertedFileIsSavedAsAuInStorageAndNotified() throws Exception {
        // Passing true queues the record in the conversion list as well, so download can read the
        // result back.
        ConversionFile record = download(queue(convertedLink(), true));

        File saved = new File(ConverterApi.getStorageDir(app), "tone.au");
        assertEquals(4, record.getStatus());
        // On success, the record's source URI becomes the path of the saved file, and its size and
        // date are filled in.
        assertEquals(saved.getPath(), record.getSourceUri());
        assertNotNull(record.getFileSize());
        assertNotNull(record.getDate());
        assertTrue(db.getDownloadQueue().isEmpty());
        // The notification title is the app name, a space, then the outcome text.
        assertEquals(app.getString(R.string.app_name) + " " + app.getString(R.string.conversion_complete_l), onlyNotificationTitle());
        AudioFileFormat output = AudioSystem.getAudioFileFormat(saved);
        assertEquals(AudioFileFormat.Type.AU, output.getType());
        assertEquals(8000, output.getFrameLength());
    }

    @Test
    public void badLinkOrDeniedStoragePermissionFailsWithStatus9() throws Exception {
        String failed = app.getString(R.string.app_name) + " " + app.getString(R.string.download_failed);
        String port = "http://127.0.0.1:" + server.getAddress().getPort();
        // The server knows no such download path, so the request fails and the record is saved
        // with status 9.
        assertEquals(9, download(queue(port + "/download/unknown", true)).getStatus());
        assertEquals(failed, onlyNotificationTitle());
        assertFalse(new File(ConverterApi.getStorageDir(app), "tone.au").exists());
        assertTrue(db.getDownloadQueue().isEmpty());

        // Clearing the notifications first means the next onlyNotificationTitle sees only the one
        // posted by the denied-permission run.
        notifications().cancelAll();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(9, download(queue(convertedLink(), true)).getStatus());
        assertEquals(failed, onlyNotificationTitle());
        assertEquals(app.getString(R.string.permission_denied_download), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelledOrRemovedConversionIsDroppedWithoutNotification() throws Exception {
        String link = convertedLink();
        ConversionFile cancelled = queue(link, true);
        // The record is already status 9 before the service runs. It stays 9 and leaves the queue,
        // and no notification is posted, which the check at the end confirms for both cases.
        cancelled.setStatus(9);
        db.saveConversionFile(cancelled);
        assertEquals(9, download(cancelled).getStatus());
        assertTrue(db.getDownloadQueue().isEmpty());

        // With no conversion record, the download entry is still dropped and the conversion list
        // keeps only the cancelled record.
        ConversionFile removed = queue(link, false);
        assertEquals(1, db.getDownloadQueue().size());
        download(removed);
        assertTrue(db.getDownloadQueue().isEmpty());
        assertEquals(1, db.getConversionFiles().size());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void taskRemovedMidDownloadFailsTheFileBeingDownloaded() throws Exception {
        DownloadFileService service = Robolectric.buildService(DownloadFileService.class).create().get();
        List<String> waiting = new ArrayList<>();
        // The first request to this server calls onTaskRemoved while the service is still waiting
        // for the reply, then records which keys are queued at that moment.
        HttpServer slow = answering(404, () -> {
            service.onTaskRemoved(null);
            for (ConversionFile f : db.getDownloadQueue()) waiting.add(f.getKey());
        });
        String link = "http://127.0.0.1:" + slow.getAddress().getPort() + "/tone.au";
        // The entries are handled in queue order. This one fails quickly against the main server's
        // unknown path, then downloading reaches the slow server, and next waits behind it.
        queue("http://127.0.0.1:" + server.getAddress().getPort() + "/download/unknown", true);
        ConversionFile downloading = queue(link, true);
        ConversionFile next = queue(link, true);

        service.onHandleIntent(DownloadFileService.newIntent(app));
        // The slow server is stopped only after onHandleIntent returns, because the service's
        // request has to be answered first.
        slow.stop(0);

        // When the task was removed, only next was still queued. The failed entry and the one in
        // progress had already left the queue, and the one in progress ends with status 9.
        assertEquals(Arrays.asList(next.getKey()), waiting);
        assertEquals(9, AudioFileUtils.findItem(downloading.getKey(), db.getConversionFiles()).getStatus());
    }

    /** Converts a WAV of 8000 frames to AU on the stand-in and returns its download link. */
    private String convertedLink() throws Exception {
        // Asks for a server, uploads the WAV and then polls its status every 100 ms, up to 50
        // times, until the reply has at least two entries. Entry 1 holds the result state and
        // entry 0 the download link.
        ConverterApi api = new ConverterApi(app);
        String serverUrl = api.requestInstance("0").get(0);
        ConversionFile wav = new ConversionFile();
        wav.setFileName("tone.wav");
        wav.setSubtitle("wav");
        wav.setOutputPath("au");
        wav.setSourceUri(writeWav(new File(app.getCacheDir(), "tone.wav"), 8000).getPath());
        assertTrue(api.uploadFromUri(wav, serverUrl, "x"));
        ArrayList<String> status = null;
        for (int i = 0; i < 50 && (status == null || status.size() < 2); i++) {
            Thread.sleep(100);
            status = api.requestConversionStatus(wav.getResultUrl(), serverUrl);
        }
        assertEquals("SUCCEED", status.get(1));
        return status.get(0);
    }

    /** A converted file waiting to download, with its conversion record when withRecord. */
    private ConversionFile queue(String link, boolean withRecord) {
        ConversionFile file = new ConversionFile();
        // A random key keeps every queued record distinct and lets download find it again.
        file.setKey(UUID.randomUUID().toString());
        file.setFileName("tone.au");
        file.setOutputName(link);
        file.setStatus(3);
        if (withRecord) db.addConversion(file);
        db.addDownloadFile(file);
        return file;
    }

    private ConversionFile download(ConversionFile file) {
        Intent intent = DownloadFileService.newIntent(app);
        // A new service is built for each call. Idling the main looper lets toasts and posted work
        // run before the caller's assertions.
        Robolectric.buildService(DownloadFileService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        return AudioFileUtils.findItem(file.getKey(), db.getConversionFiles());
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private String onlyNotificationTitle() {
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, posted.size());
        // Fails unless exactly one notification was posted, then returns its title text.
        return posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }
}
