/*
 * Uploads the files returned by ConversionDatabase.loadFailedFiles one at a time whenever an
 * intent reaches this IntentService. For each file it stamps the start time on the queue entry and
 * finds a server URL, either cached in AppSession or requested from ConverterApi by paid status.
 * It then uploads from a web URL or a content URI. A successful upload whose queue entry is still
 * live marks that entry 2, records timings, moves the file to the completed list and schedules
 * polling through AlarmManager or JobScheduler. Any failure sets status 8 and broadcasts a failed
 * refresh. activeIndex marks the file in flight so onTaskRemoved can fail it.
 */
package com.cyvetix.audioconverter;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;

import io.fabric.sdk.android.Fabric;

public class UploadFileService extends IntentService {

    /**
     * Index into failedFiles of the upload in progress, or -1 between uploads; onTaskRemoved reads
     * it.
     */
    private int activeIndex = -1;
    private ArrayList<ConversionFile> failedFiles;

    public UploadFileService() {
        super("ConversionApp");
        // If the process dies mid-intent, the system restarts the service and redelivers the
        // intent, so files still in the stored list are tried again.
        setIntentRedelivery(true);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, UploadFileService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Crash reporting is set up on every intent, before any Crashlytics.log or Answers call
        // below.
        Fabric.with(this, new Crashlytics());
        final ConversionDatabase db = new ConversionDatabase(this);
        ConverterApi api = new ConverterApi(getApplicationContext());
        ArrayList<ConversionFile> completedFiles = db.loadCompletedFiles();
        boolean uploaded;
        // Files removed from the database during the loop stay in this in-memory copy, so index i
        // stays valid as it advances.
        failedFiles = db.loadFailedFiles();
        if (failedFiles.size() > 0) {
            for (int i=0; i<failedFiles.size(); i++) {
                AppSession.getInstance(this).setMaxRetries(0);

                Crashlytics.log("UploadFileService uploading file, filename: " + failedFiles.get(i).getFileName());
                Crashlytics.log("UploadFileService uploading file, filesize: " + failedFiles.get(i).getFileSize());

                // queuedItem is a separate object read from the conversion list by key; changes to
                // it are not visible through failedFiles.get(i) until saved and read again.
                ConversionFile queuedItem = AudioFileUtils.findItem(failedFiles.get(i).getKey(), db.getConversionFiles());
                // The start time is set only once, so a retried file keeps its first start and the
                // logged upload time spans every attempt.
                if (queuedItem != null && queuedItem.getStartTime()==0) {
                    queuedItem.setStartTime(System.currentTimeMillis());
                    db.saveConversionFile(queuedItem);
                }
                String token = FirebaseInstanceId.getInstance().getToken();
                Log.d("ConversionApp", "Token:" + token);

                if (failedFiles.get(i).getSourceUri()!=null) {

                    String uploadUrl = AppSession.getInstance(this).getServerUrl();
                    // Only an upload with no cached URL asks for a server; paid users pass "1",
                    // others pass "0", and the first returned entry becomes the cached URL.
                    if (uploadUrl==null) {
                        ArrayList<String> uploadUrlList;
                        if (db.isPaidUser()) {
                            uploadUrlList = api.requestInstance("1");
                        } else {
                            uploadUrlList = api.requestInstance("0");
                        }

                        if (uploadUrlList == null || uploadUrlList.get(0) == null) {
                            // status 8 marks the file as failed
                            failedFiles.get(i).setStatus(8);
                            // Status is saved before the file leaves the stored list, so the queue
                            // entry keeps the failure mark; only receivers holding the PRIVATE
                            // permission get the broadcast.
                            db.saveConversionFile(failedFiles.get(i));
                            db.removeFile(failedFiles.get(i));
                            Intent intentFail = new Intent("com.cyvetix.audioconverter.ACTION_REFRESH_UI");
                            intentFail.putExtra("intent_status", "failed");
                            this.sendBroadcast(intentFail, "com.cyvetix.audioconverter.PRIVATE");
                            db.setUploading(false);

                            if (failedFiles.get(i).getSourceUri() != null) {
                                CustomEvent event = new CustomEvent("Conversions")
                                        .putCustomAttribute("Output", "Fail")
                                        .putCustomAttribute("Failure reason", "getInstance call");
                                Answers.getInstance().logCustom(event);
                            }
                            // Moves to the next file without uploading; activeIndex is still -1
                            // here.
                            continue;
                        } else {
                            AppSession.getInstance(this).setServerUrl(uploadUrlList.get(0));
                            uploadUrl = AppSession.getInstance(this).getServerUrl();
                        }
                    }

                    // activeIndex is set only around the blocking upload call, so onTaskRemoved
                    // acts only while a transfer is running.
                    activeIndex = i;
                    // Any source containing "http", including https, goes through uploadFromUrl;
                    // everything else is treated as a content URI.
                    if (failedFiles.get(i).getSourceUri().contains("http"))
                        uploaded = api.uploadFromUrl(failedFiles.get(i), uploadUrl, token);
                    else
                        uploaded = api.uploadFromUri(failedFiles.get(i), uploadUrl, token);
                    activeIndex = -1;
                    if (uploaded) {
                        boolean queued = false, completed = true;
                        // Persists the file as the upload call left it; the result URL copied to
                        // queuedItem next is stored only if the branch below saves queuedItem.
                        db.saveConversionFile(failedFiles.get(i));
                        if (queuedItem != null)
                            queuedItem.setResultUrl(failedFiles.get(i).getResultUrl());

                        Crashlytics.log("UploadFileService upload complete, filename: " + failedFiles.get(i).getFileName());

                        // Re-reads the queue because it may have changed during the upload: queued
                        // means an entry with this key still exists, and completed turns false if
                        // that entry is marked 8.
                        ArrayList<ConversionFile> queuedFiles = db.getConversionFiles();
                        for (int k=0; k<queuedFiles.size(); k++) {
                            if (failedFiles.get(i).getKey().equals(queuedFiles.get(k).getKey())) {
                                queued = true;
                                if (queuedFiles.get(k).getStatus()==8) completed = false;
                            }
                        }

                        if (completed && queued) {
                            if (queuedItem != null) {

                                long endTime = System.currentTimeMillis();
                                // Upload time in whole seconds since the first start; for example,
                                // a start at 10,000 ms and an end at 55,500 ms give 45,500 / 1000
                                // = 45.
                                CustomEvent event = new CustomEvent("Time frames")
                                        .putCustomAttribute("Upload time (sec)", (endTime - queuedItem.getStartTime()) / 1000);
                                Answers.getInstance().logCustom(event);

                                queuedItem.setEndTime(endTime);
                                failedFiles.get(i).setEndTime(endTime);
                                queuedItem.setStatus(2);
                                db.saveConversionFile(queuedItem);
                            }

                            // completedFiles was loaded once before the loop, so the duplicate
                            // check does not see files added earlier in this same run.
                            if (!AudioFileUtils.containsItem(completedFiles, failedFiles.get(i)))
                                db.addFile(failedFiles.get(i));

                            // The long end time is cast to int, keeping its low 32 bits, to serve
                            // as an alarm request code; pid and pid + 1 give this file's two
                            // alarms distinct PendingIntents. If queuedItem was null, the end time
                            // is whatever the loaded file carried.
                            int pid = (int) failedFiles.get(i).getEndTime();
                            String intentId = failedFiles.get(i).getKey();

                            db.removeFile(failedFiles.get(i));
                            Intent refreshIntent = new Intent("com.cyvetix.audioconverter.ACTION_REFRESH_UI");
                            if (!db.isPaidUser()) {
                                refreshIntent.putExtra("intent_status", "slow_conversion_start");
                            } else {
                                refreshIntent.putExtra("intent_status", "conversion_start");
                            }
                            this.sendBroadcast(refreshIntent, "com.cyvetix.audioconverter.PRIVATE");

                            if (db.isFcmEnabled()) {
                                CustomEvent event = new CustomEvent("Play Services")
                                        .putCustomAttribute("FCM", "Yes");
                                Answers.getInstance().logCustom(event);

                                // PollService gets the file key under INTENT_ID, so each alarm
                                // polls for this one file.
                                Intent pollIntent = PollService.createIntent(this);
                                pollIntent.putExtra("INTENT_ID", intentId);
                                // in slow mode poll once after 80 minutes
                                PendingIntent pollPendingIntent = PendingIntent.getService(this, pid, pollIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                                AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

                                // ELAPSED_REALTIME alarms count time since boot, including sleep,
                                // and do not wake the device when they fire.
                                if (!db.isPaidUser())
                                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 80L * 60L * 1000L, pollPendingIntent);

                                // poll after 3 hours, then every 10 minutes
                                Intent pollIntent2 = PollService.createIntent(this);
                                pollIntent2.putExtra("INTENT_ID", intentId);
                                // With FLAG_UPDATE_CURRENT, a later file that produces the same
                                // request code reuses this PendingIntent and replaces its
                                // INTENT_ID.
                                PendingIntent pollPendingIntent2 = PendingIntent.getService(this, pid + 1, pollIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
                                AlarmManager alarmManager2 = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                                // First fires about 10,800,000 ms from now, then roughly every
                                // 600,000 ms; being inexact, it may be batched, and it repeats
                                // until its PendingIntent is cancelled.
                                alarmManager2.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 180L * 60L * 1000L, 10L * 60L * 1000L, pollPendingIntent2);

                            } else {
                                CustomEvent event = new CustomEvent("Play Services")
                                        .putCustomAttribute("FCM", "No");
                                Answers.getInstance().logCustom(event);

                                // JobScheduler exists only from API 21, so older devices use a
                                // repeating AlarmManager poll instead.
                                if (Build.VERSION.SDK_INT < 21) {
                                    // Request code 0 with no extras yields one shared
                                    // PendingIntent for all files, so each new schedule replaces
                                    // the previous NoPlayPollService alarm rather than adding
                                    // another.
                                    PendingIntent pollPendingIntent = PendingIntent.getService(this, 0, NoPlayPollService.getIntent(this), 0);
                                    AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                                    long fastStartTime = 7000L;
                                    long fastInterval = 10000L;
                                    long slowStartTime = 3600000L;
                                    long slowInterval = 15000L;
                                    // Free users get a first poll after 3,600,000 ms (one hour)
                                    // and then every 15,000 ms, with the wall-clock time stored
                                    // first; paid users start after 7,000 ms and repeat every
                                    // 10,000 ms.
                                    if (!db.isPaidUser()) {
                                        db.saveLastAlarmTime(System.currentTimeMillis());
                                        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + slowStartTime, slowInterval, pollPendingIntent);
                                    } else {
                                        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + fastStartTime, fastInterval, pollPendingIntent);
                                    }
                                } else {
                                    if (db.isPaidUser()) {
                                        ComponentName jobService = new ComponentName(this, NoPlayPollJobService.class);
                                        JobScheduler jobScheduler = (JobScheduler) this.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                        // The fixed job id 1 means scheduling again replaces any
                                        // pending poll job; the job runs 7 to 8 seconds from now
                                        // with no network requirement, persists across reboots,
                                        // and backs off linearly from 10 seconds if it asks to be
                                        // rescheduled.
                                        JobInfo.Builder builder = new JobInfo.Builder(1, jobService)
                                                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                                                .setMinimumLatency(7000) // 7 sec
                                                .setOverrideDeadline(8000) // 8 sec
                                                .setBackoffCriteria(10000, JobInfo.BACKOFF_POLICY_LINEAR)
                                                .setPersisted(true);
                                        JobInfo jobInfo = builder.build();
                                        jobScheduler.schedule(jobInfo);
                                    } else {
                                        PendingIntent pollPendingIntent = PendingIntent.getService(this, 0, NoPlayPollService.getIntent(this), 0);
                                        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                                        long slowStartTime = 3600000L;
                                        long slowInterval = 15000L;
                                        db.saveLastAlarmTime(System.currentTimeMillis());
                                        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + slowStartTime, slowInterval, pollPendingIntent);
                                    }
                                }
                            }
                        } else {
                            // Upload succeeded but the queue entry is gone or marked 8, so the
                            // file just leaves the stored list with no broadcast or polling.
                            db.removeFile(failedFiles.get(i));
                        }
                    } else {
                        // Upload returned false: same failure handling as a missing server URL,
                        // logged with reason Upload.
                        failedFiles.get(i).setStatus(8);
                        db.saveConversionFile(failedFiles.get(i));
                        db.removeFile(failedFiles.get(i));
                        Intent intentFail = new Intent("com.cyvetix.audioconverter.ACTION_REFRESH_UI");
                        intentFail.putExtra("intent_status", "failed");
                        this.sendBroadcast(intentFail, "com.cyvetix.audioconverter.PRIVATE");
                        db.setUploading(false);
                        if (failedFiles.get(i).getSourceUri() != null) {
                            CustomEvent event = new CustomEvent("Conversions")
                                    .putCustomAttribute("Output", "Fail")
                                    .putCustomAttribute("Failure reason", "Upload");
                            Answers.getInstance().logCustom(event);
                        }
                    }
                } else {
                    // With no source URI there is nothing to upload, so the file fails at once.
                    failedFiles.get(i).setStatus(8);
                    db.saveConversionFile(failedFiles.get(i));
                    db.removeFile(failedFiles.get(i));
                    Intent intentFail = new Intent("com.cyvetix.audioconverter.ACTION_REFRESH_UI");
                    intentFail.putExtra("intent_status", "failed");
                    this.sendBroadcast(intentFail, "com.cyvetix.audioconverter.PRIVATE");
                    db.setUploading(false);
                    if (failedFiles.get(i).getSourceUri() == null) {
                        CustomEvent event = new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "URI null");
                        Answers.getInstance().logCustom(event);
                    }
                }
            }
        }
    }

    /**
     * Runs when the user removes the app's task; if an upload is in flight, its file is marked 8
     * and dropped from the stored list. Any exception is swallowed, and the finally block stops
     * the service in every case.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            if (activeIndex != -1) {
                final ConversionDatabase db = new ConversionDatabase(this);
                // Marks the entry at activeIndex in the list that onHandleIntent walks; the files
                // before it have already left the stored list.
                failedFiles.get(activeIndex).setStatus(8);
                db.saveConversionFile(failedFiles.get(activeIndex));
                db.removeFile(failedFiles.get(activeIndex));
                // Clears the uploading flag, as every other failure path does.
                db.setUploading(false);
                CustomEvent event = new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Task removed");
                Answers.getInstance().logCustom(event);
            }
        } catch (Exception ignore) {

        } finally {
            stopSelf();
        }
    }
}
