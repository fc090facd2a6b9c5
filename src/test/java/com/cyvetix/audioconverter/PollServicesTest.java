/*
 * Runs the same poll cases against PollService, NoPlayPollService and NoPlayPollJobService, chosen
 * by the constructor's name. uploaded() really sends a WAV-to-AIFF conversion to the local
 * conversion server through ConverterApi. polling() stores it the way an upload leaves it, and
 * awaitServer() waits until the server reports the expected status. poll() then runs one pass of
 * the chosen service. The assertions read the record status (3 done, 5 failed, 2 still converting,
 * 7 left as is), the polling list from loadCompletedFiles, the download queue and the posted
 * notifications.
 */
package com.cyvetix.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/** The three poll services, each run through the same cases. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PollServicesTest extends AppTestBase {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        // The "{0}" name pattern puts the service name into each reported test name.
        return Arrays.asList(new Object[][] {{"PollService"}, {"NoPlayPollService"}, {"NoPlayPollJobService"}});
    }

    private final String service;

    public PollServicesTest(String service) {
        this.service = service;
    }

    @Test
    public void succeededConversionIsRenamedAndQueuedForDownload() throws Exception {
        ConversionFile file = polling(uploaded("tone.wav", writeWav(new File(app.getCacheDir(), "tone.wav"), 8000).getPath()), 2, 0);
        // "bare" reuses the first file's source but has no extension, so its renamed output shows
        // how a name without an extension is handled.
        ConversionFile bare = polling(uploaded("bare", file.getSourceUri()), 2, 0);
        // The first element of the server's reply is the download link, which the record must keep
        // as its output name.
        String link = awaitServer(file, "SUCCEED").get(0);
        awaitServer(bare, "SUCCEED");
        // A "tone.aiff" already in the storage directory forces the rename to pick "tone(1).aiff"
        // instead.
        new File(ConverterApi.getStorageDir(app), "tone.aiff").createNewFile();

        // A null intent id is passed through only on the PollService branch; the other services
        // ignore it.
        poll(null);

        ConversionFile saved = record(file);
        assertEquals("tone(1).aiff", saved.getFileName());
        assertEquals(3, saved.getStatus());
        assertEquals(link, saved.getOutputName());
        assertEquals("bare.aiff", record(bare).getFileName());
        assertTrue(db.loadCompletedFiles().isEmpty());
        assertEquals(file.getKey(), db.getDownloadQueue().get(0).getKey());
        assertEquals(DownloadFileService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void failedReplyMissingReplyAndMissingServerFailTheConversion() throws Exception {
        // The source is text rather than audio, so the server's reply for this conversion is
        // FAILED.
        ConversionFile damaged = polling(uploaded("noise.wav", write("noise.wav", "not audio")), 2, 0);
        awaitServer(damaged, "FAILED");
        poll(null);
        assertFailed(damaged, "noise.wav");

        ConversionFile unknown = uploaded("lost.wav", damaged.getSourceUri());
        // The server has never seen this id, so the status request gets no usable reply and the
        // pass must still fail the conversion.
        unknown.setResultUrl("no-such-conversion");
        polling(unknown, 2, 0);
        poll(null);
        assertFailed(unknown, "lost.wav");

        ConversionFile orphan = polling(uploaded("orphan.wav", damaged.getSourceUri()), 2, 0);
        // With the server URL cleared and the server stopped, status requests cannot reach any
        // server.
        AppSession.getInstance(app).setServerUrl(null);
        server.stop(0);
        poll(null);
        assertFailed(orphan, "orphan.wav");
    }

    @Test
    public void conversionStillRunningFailsAfter179Minutes() throws Exception {
        // The source server blocks every request on this latch, so the link conversion can never
        // finish during the test and only its age decides the outcome.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        source.createContext("/", exchange -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        source.start();
        try {
            String link = "http://127.0.0.1:" + source.getAddress().getPort() + "/slow.wav";
            // The two ages bracket the limit: 179 minutes must fail, while 178 minutes must keep
            // polling.
            ConversionFile stuck = polling(uploaded("stuck.wav", link), 2, 179);
            ConversionFile waiting = polling(uploaded("waiting.wav", link), 2, 178);

            poll(null);

            assertFailed(stuck, "stuck.wav");
            // Only the 179-minute conversion may produce a notification.
            assertEquals(1, shadowNotifications().size());
            assertEquals(2, record(waiting).getStatus());
            // The 178-minute conversion stays the only entry in the polling list.
            assertEquals(waiting.getKey(), db.loadCompletedFiles().get(0).getKey());
        } finally {
            // The latch is released before stopping the server, so its blocked handler threads can
            // return.
            release.countDown();
            source.stop(0);
        }
    }

    @Test
    public void cancelledOrUnrecordedConversionOnlyLeavesPolling() throws Exception {
        // Status 7 on both copies marks a conversion the pass must drop from polling without
        // changing its record.
        ConversionFile cancelled = polling(uploaded("tone.wav", writeWav(new File(app.getCacheDir(), "tone.wav"), 8000).getPath()), 7, 0);
        awaitServer(cancelled, "SUCCEED");
        // This one gets only a polling entry through addFile, with no record, and shares the
        // cancelled conversion's id.
        ConversionFile unrecorded = uploaded("gone.wav", cancelled.getSourceUri());
        unrecorded.setResultUrl(cancelled.getResultUrl());
        unrecorded.setStatus(2);
        db.addFile(unrecorded);

        poll(null);

        assertTrue(db.loadCompletedFiles().isEmpty());
        // The unrecorded entry must not create a record, so only the cancelled one remains.
        assertEquals(1, db.getConversionFiles().size());
        assertEquals(7, record(cancelled).getStatus());
        assertEquals("tone.wav", record(cancelled).getFileName());
        assertTrue(db.getDownloadQueue().isEmpty());
        assertNull(nextStartedService());
        assertTrue(shadowNotifications().isEmpty());
    }

    @Test
    public void offlinePassPostsOneNetworkNotification() throws Exception {
        ConversionFile file = polling(uploaded("tone.wav", write("tone.wav", "x")), 2, 0);
        // A null active network makes the pass see the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        poll(file.getKey());

        assertEquals(1, shadowNotifications().size());
        // The offline notice is posted under id 11, the id the network notification uses.
        assertNotNull(shadowOf(notifications()).getNotification(11));
        assertTrue(db.isNetworkNotificationShown());
        assertEquals(2, record(file).getStatus());
        // While offline, the conversion keeps status 2 and its polling entry.
        assertEquals(1, db.loadCompletedFiles().size());

        // With isNetworkNotificationShown still set, a second offline pass must post nothing, even
        // after the first notice was cancelled.
        notifications().cancelAll();
        poll(file.getKey());

        assertTrue(shadowNotifications().isEmpty());
    }

    /** One pass of the service under test, started the way the app starts it. */
    private void poll(String intentId) throws Exception {
        if (service.equals("PollService")) {
            Intent intent = PollService.createIntent(app).putExtra("INTENT_ID", intentId);
            // onHandleIntent is called directly, so the IntentService work runs synchronously on
            // the test thread.
            Robolectric.buildService(PollService.class, intent).create().get().onHandleIntent(intent);
        } else if (service.equals("NoPlayPollService")) {
            Intent intent = NoPlayPollService.getIntent(app);
            Robolectric.buildService(NoPlayPollService.class, intent).create().get().onHandleIntent(intent);
        } else {
            // onStartJob returns before the work finishes, so the loop waits up to 400 × 50 ms =
            // 20 s for jobFinished. It idles the main looper on each round so callbacks posted
            // there can run.
            NoPlayPollJobService job = Robolectric.buildService(NoPlayPollJobService.class).create().get();
            job.onStartJob(null);
            for (int i = 0; i < 400 && !shadowOf(job).getIsJobFinished(); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(shadowOf(job).getIsJobFinished());
        }
        ShadowLooper.idleMainLooper();
    }

    /** A WAV→AIFF conversion sent to the server stand-in; its id is in getResultUrl. */
    private ConversionFile uploaded(String name, String source) {
        ConversionFile file = new ConversionFile();
        file.setKey(UUID.randomUUID().toString());
        file.setFileName(name);
        file.setSubtitle("wav");
        file.setOutputPath("aiff");
        file.setSourceUri(source);
        ConverterApi api = new ConverterApi(app);
        // requestInstance("0") returns a list whose first element is the server URL the upload
        // goes to.
        String url = api.requestInstance("0").get(0);
        // http sources are handed to the server to fetch through uploadFromUrl; local paths are
        // uploaded through uploadFromUri.
        assertTrue(source.startsWith("http") ? api.uploadFromUrl(file, url, "token") : api.uploadFromUri(file, url, "token"));
        return file;
    }

    /**
     * Stored as UploadFileService leaves an uploaded file whose conversion started the given
     * minutes ago: only the record, not the polling copy, holds the upload's start time.
     */
    private ConversionFile polling(ConversionFile file, int status, long minutesAgo) {
        file.setStatus(status);
        // For example, 179 minutes ago gives an end time of now minus 10,740,000 ms.
        file.setEndTime(System.currentTimeMillis() - minutesAgo * 60_000);
        db.addFile(file);
        file.setStartTime(file.getEndTime());
        db.addConversion(file);
        return file;
    }

    private ArrayList<String> awaitServer(ConversionFile file, String status) throws Exception {
        ConverterApi api = new ConverterApi(app);
        String url = api.requestInstance("0").get(0);
        ArrayList<String> reply = null;
        // Status is polled up to 200 × 50 ms = 10 s, until the reply contains the wanted status.
        for (int i = 0; i < 200 && (reply == null || !reply.contains(status)); i++) {
            Thread.sleep(50);
            reply = api.requestConversionStatus(file.getResultUrl(), url);
        }
        assertTrue(reply.contains(status));
        return reply;
    }

    private String write(String name, String content) throws Exception {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file.getPath();
    }

    private void assertFailed(ConversionFile file, String name) {
        assertEquals(5, record(file).getStatus());
        // A failed conversion must also be gone from the polling list, not only marked with status
        // 5.
        for (ConversionFile pending : db.loadCompletedFiles()) {
            assertFalse(pending.getKey().equals(file.getKey()));
        }
        boolean notified = false;
        for (Notification n : shadowNotifications()) {
            // The matching notification is found by its text starting with the file name followed
            // by a space.
            notified |= n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith(name + " ");
        }
        assertTrue(notified);
    }

    private ConversionFile record(ConversionFile file) {
        return AudioFileUtils.findItem(file.getKey(), db.getConversionFiles());
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> shadowNotifications() {
        return shadowOf(notifications()).getAllNotifications();
    }
}
