/*
 * Covers UploadFileService from a queued file to its scheduled polling. queue() stores a record
 * and a pending entry with status 1, as AcceptFileActivity does. upload() runs one pass of the
 * service synchronously and reads the record back. The tests check the resulting status (2
 * converting, 3 done, 5 conversion failed, 8 upload failed) and which polling the user type gets:
 * one NoPlayPollService alarm, one job for paid users, or two PollService alarms for FCM users.
 * They also check the intent_status of the last ACTION_REFRESH_UI broadcast.
 */
package com.cyvetix.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import conversionserver.ConversionServer;

@RunWith(RobolectricTestRunner.class)
public class UploadFileServiceTest extends AppTestBase {

    @Test
    public void uploadedWavIsConvertingAndFreeUserPollAlarmQueuesItsDownload() throws Exception {
        long before = System.currentTimeMillis();
        ConversionFile record = upload(writeWav(new File(app.getCacheDir(), "tone.wav"), 8000).getPath());

        assertEquals(2, record.getStatus());
        assertNotNull(record.getResultUrl());
        assertTrue(record.getStartTime() >= before && record.getEndTime() >= record.getStartTime());
        assertTrue(db.loadFailedFiles().isEmpty());
        // A successful upload must put the record's conversion into the polling list.
        assertEquals(record.getResultUrl(), db.loadCompletedFiles().get(0).getResultUrl());
        assertEquals("slow_conversion_start", lastRefreshStatus());

        List<ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        // A free user without FCM gets one alarm 3,600,000 ms (one hour) out, checked within a 60
        // s tolerance.
        assertEquals(SystemClock.elapsedRealtime() + 3600000, alarms.get(0).getTriggerAtMs(), 60000);
        Intent poll = shadowOf(alarms.get(0).operation).getSavedIntent();
        NoPlayPollService service = Robolectric.buildService(NoPlayPollService.class, poll).create().get();
        // Server-side conversion takes time, so the alarm's saved intent is replayed up to 50 ×
        // 100 ms until the download is queued.
        for (int i = 0; i < 50 && db.getDownloadQueue().isEmpty(); i++) {
            Thread.sleep(100);
            service.onHandleIntent(poll);
        }
        assertEquals(record.getKey(), db.getDownloadQueue().get(0).getKey());
        assertEquals(3, stored(record.getKey()).getStatus());
    }

    @Test
    public void paidUserPollsByJobAndFcmUserByPollServiceAlarms() throws Exception {
        String wav = writeWav(new File(app.getCacheDir(), "tone.wav"), 800).getPath();
        db.setPaidUser(true);
        upload(wav);
        // A paid user is polled by one pending job with id 1 running NoPlayPollJobService, and
        // gets no alarms.
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(1, jobs.get(0).getId());
        assertEquals(NoPlayPollJobService.class.getName(), jobs.get(0).getService().getClassName());
        assertEquals("conversion_start", lastRefreshStatus());
        assertTrue(alarms().isEmpty());

        db.setPaidUser(false);
        db.setFcmToken("x");
        String key = upload(wav).getKey();
        List<ScheduledAlarm> alarms = alarms();
        assertEquals(2, alarms.size());
        long now = SystemClock.elapsedRealtime();
        // An FCM user gets a one-shot alarm 80 minutes out (4,800,000 ms). The second alarm, 180
        // minutes out, repeats every 10 minutes.
        assertEquals(now + 80 * 60000, alarms.get(0).getTriggerAtMs(), 60000);
        assertEquals(0, alarms.get(0).getIntervalMs());
        assertEquals(now + 180 * 60000, alarms.get(1).getTriggerAtMs(), 60000);
        assertEquals(10 * 60000, alarms.get(1).getIntervalMs());
        for (ScheduledAlarm alarm : alarms) {
            Intent poll = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(PollService.class.getName(), poll.getComponent().getClassName());
            // Both alarms start PollService with the uploaded file's key, which PollService's
            // INTENT_ID extra uses.
            assertEquals(key, poll.getStringExtra("INTENT_ID"));
        }
    }

    @Test
    public void uploadFailsWithStatus8WithoutServerOrWithUnreadableSource() throws Exception {
        int port = server.getAddress().getPort();
        // The port is kept so the server can be restarted where the app's configured URL still
        // points.
        server.stop(0);
        assertUploadFailed(upload(writeWav(new File(app.getCacheDir(), "tone.wav"), 800).getPath()));

        server = ConversionServer.start(port);
        // The missing local file cannot be read, so the upload also ends with status 8.
        assertUploadFailed(upload(new File(app.getCacheDir(), "missing.wav").getPath()));
    }

    @Test
    public void linkIsSentForTheServerToFetchAndEndsFailedWhenItCannot() throws Exception {
        // The upload itself succeeds with status 2 because the server only fetches the link later.
        // The fetch fails since the path does not exist.
        ConversionFile record = upload("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.wav");
        assertEquals(2, record.getStatus());

        NoPlayPollService service = Robolectric.buildService(NoPlayPollService.class).create().get();
        // The service polls until the polling list is empty, at most 50 × 100 ms, and the record
        // must then have status 5.
        for (int i = 0; i < 50 && !db.loadCompletedFiles().isEmpty(); i++) {
            Thread.sleep(100);
            service.onHandleIntent(NoPlayPollService.getIntent(app));
        }
        assertEquals(5, stored(record.getKey()).getStatus());
    }

    @Test
    public void taskRemovedMidUploadFailsTheFileBeingUploaded() throws Exception {
        UploadFileService service = Robolectric.buildService(UploadFileService.class).create().get();
        List<String> waiting = new ArrayList<>();
        // While the slow server holds the request, the callback removes the task and captures
        // which keys are in the failed list at that moment.
        HttpServer slow = answering(500, () -> {
            service.onTaskRemoved(null);
            for (ConversionFile f : db.loadFailedFiles()) waiting.add(f.getKey());
        });
        AppSession.getInstance(app).setServerUrl("http://127.0.0.1:" + slow.getAddress().getPort() + "/converter");
        String wav = writeWav(new File(app.getCacheDir(), "tone.wav"), 800).getPath();
        queue(null);
        queue(wav);
        ConversionFile next = queue(wav);

        service.onHandleIntent(UploadFileService.createIntent(app));
        slow.stop(0);

        // Exactly one key, that of the last queued file, must be in the failed list when the task
        // is removed.
        assertEquals(Arrays.asList(next.getKey()), waiting);
    }

    /** Queues the source as AcceptFileActivity does, runs the upload and returns the stored record. */
    private ConversionFile upload(String source) {
        ConversionFile file = queue(source);
        Intent intent = UploadFileService.createIntent(app);
        Robolectric.buildService(UploadFileService.class, intent).create().get().onHandleIntent(intent);
        return stored(file.getKey());
    }

    private ConversionFile queue(String source) {
        ConversionFile file = new ConversionFile();
        file.setKey(UUID.randomUUID().toString());
        file.setFileName("tone.wav");
        file.setSubtitle("wav");
        file.setOutputPath("au");
        file.setSourceUri(source);
        file.setStatus(1);
        file.setUploadUrl("RUNNING");
        db.addConversion(file);
        db.addPendingFile(file);
        return file;
    }

    private void assertUploadFailed(ConversionFile record) {
        assertEquals(8, record.getStatus());
        // A failed upload leaves the file in neither the failed list nor the polling list.
        assertTrue(db.loadFailedFiles().isEmpty() && db.loadCompletedFiles().isEmpty());
        assertEquals("failed", lastRefreshStatus());
    }

    private ConversionFile stored(String key) {
        return AudioFileUtils.findItem(key, db.getConversionFiles());
    }

    private String lastRefreshStatus() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent must be the UI refresh; this throws if no broadcast was sent at
        // all.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.cyvetix.audioconverter.ACTION_REFRESH_UI", last.getAction());
        return last.getStringExtra("intent_status");
    }

    /** The scheduled alarms, soonest first. */
    private List<ScheduledAlarm> alarms() {
        // A copy of the scheduled alarms is sorted, using ScheduledAlarm's own ordering.
        List<ScheduledAlarm> alarms = new ArrayList<>(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms());
        Collections.sort(alarms);
        return alarms;
    }
}
