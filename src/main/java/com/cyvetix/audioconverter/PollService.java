/*
 * Polls a remote conversion server for each file that the database returns from
 * loadCompletedFiles, then settles each file according to the status the server reports. For each
 * file it first makes sure AppSession holds a server URL, asking ConverterApi.requestInstance with
 * "1" for paid users and "0" for others, then calls requestConversionStatus with the file's result
 * URL. SUCCEED renames the file, sets status 3, moves it from polling to the download list,
 * broadcasts a UI refresh and starts DownloadFileService. FAILED, a failed server call, a storage
 * problem or a conversion pending for 179 minutes or more sets status 5 and sends a failure
 * notification through an ordered broadcast. With no network it only posts a single "connection
 * required" notification, and only when the intent's INTENT_ID matches a loaded file's key.
 */
package com.cyvetix.audioconverter;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * IntentService runs onHandleIntent on one worker thread and handles queued intents one at a time,
 * so a pass never overlaps another pass of the same service. This is also why each Toast below is
 * posted to the main looper instead of being shown directly.
 */
public class PollService extends IntentService {

    /**
     * Holds the INTENT_ID extra of the intent being handled. It is assigned only when the intent
     * has extras, so otherwise it keeps the value it already had, which is null for a fresh
     * instance. The offline branch compares it with file keys, and it is put back into the rebuilt
     * intent whose alarm is cancelled.
     */
    private String conversionIntentId;

    /**
     * The string passed to super names the IntentService worker thread.
     */
    public PollService() {
        super("ConversionApp");
        // With redelivery on, the service returns START_REDELIVER_INTENT, so an intent whose
        // onHandleIntent had not returned when the process died is delivered again after restart.
        // A pass can therefore run twice for the same intent.
        setIntentRedelivery(true);
    }

    /**
     * Returns an explicit intent with no extras. Callers that need the offline check or the alarm
     * match add INTENT_ID themselves, as the cancel step in the pending branch does.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, PollService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Fabric is set up at the start of every pass, before any Crashlytics.log or Answers call
        // below uses it.
        Fabric.with(this, new Crashlytics());

        Crashlytics.log("PollService started");

        // A new database and API helper are built for each intent. Neither is kept in a field, so
        // nothing is carried between passes except conversionIntentId and AppSession.
        ConversionDatabase database = new ConversionDatabase(PollService.this);
        ConverterApi api = new ConverterApi(PollService.this);
        // isPaidUser is called again at each later decision instead of being stored in a local,
        // here only to tag the crash log.
        if (database.isPaidUser())
            Crashlytics.log("Paying user");
        else
            Crashlytics.log("Free user");

        // A null intent or one without extras leaves conversionIntentId untouched. The cast means
        // INTENT_ID must hold a String, or a ClassCastException ends the pass.
        if (intent != null && intent.getExtras() != null) {
            conversionIntentId = (String) intent.getExtras().get("INTENT_ID");
        }
        // The list is read once, before the network check, and both branches work on this
        // snapshot. An empty list makes the pass do nothing in either branch.
        ArrayList<ConversionFile> conversionFileList = database.loadCompletedFiles();
        // Without network, no server call is made and the pass goes straight to the single network
        // notification branch at the end.
        if (AudioFileUtils.isNetworkAvailable(getApplicationContext())) {
            // The loop index i also becomes the notification request code in
            // showFailureNotification. Two failures in one pass get different codes, for example 0
            // and 1, but the same indexes come back in later passes.
            for (int i = 0; i < conversionFileList.size(); i++) {
                // The server URL is fetched only when AppSession has none. After it is stored,
                // later files in this pass and later passes reuse it without calling
                // requestInstance.
                if (AppSession.getInstance(PollService.this).getServerUrl() == null) {
                    ArrayList<String> data;
                    if (database.isPaidUser())
                        data = api.requestInstance("1");
                    else
                        data = api.requestInstance("0");
                    // The failure path is taken when the call returned nothing or when its first
                    // element, the URL, is null.
                    if (data == null || data.get(0) == null) {
                        Intent intentGotoMainActivity = new Intent(PollService.this, MainActivity.class);
                        // Each failure notification uses request code 0 with FLAG_UPDATE_CURRENT,
                        // so they all share one PendingIntent that opens MainActivity.
                        PendingIntent pIntent = PendingIntent.getActivity(PollService.this, 0, intentGotoMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(PollService.this)
                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                .setContentText(conversionFileList.get(i).getFileName() + " " + getString(R.string.failed_to_convert))
                                .setContentIntent(pIntent)
                                .setAutoCancel(true);
                        Notification notification = mBuilder.build();
                        showFailureNotification(i, notification);
                        // Every failure path follows the same steps: set status 5, call removePollingFile
                        // then saveConversionFile, clear the converting flag, and log a "Conversions" event
                        // naming the reason.
                        conversionFileList.get(i).setStatus(5);
                        database.removePollingFile(conversionFileList.get(i));
                        database.saveConversionFile(conversionFileList.get(i));
                        database.setConversionRunning(false);
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "getInstance call"));
                        // Skips status polling for this file only. The URL is still unset, so the
                        // next file asks requestInstance again.
                        continue;
                    } else {
                        // The first element of the response is the server URL stored for every
                        // following status request.
                        AppSession.getInstance(PollService.this).setServerUrl(data.get(0));
                    }
                }
                // A missing URL here ends the whole pass with return, not just this file, so the
                // remaining files wait for the next intent.
                if (AppSession.getInstance(PollService.this).getServerUrl() == null)
                    return;
                // Asks the server for this file's state, sending its result URL and the stored
                // server URL. The reply is read below as either [status] or [output name, status].
                ArrayList<String> data = api.requestConversionStatus(conversionFileList.get(i).getResultUrl(), AppSession.getInstance(PollService.this).getServerUrl());
                // Stays empty when the reply has a single element, and that empty value is what
                // setOutputName receives on success.
                String outputName = "";
                // A null reply takes the same failure steps as a failed instance request, with
                // "getConversionStatus call" as the reason. No continue is needed because the rest
                // of the handling sits in the else branch.
                if (data == null) {
                    Intent intentGotoMainActivity = new Intent(PollService.this, MainActivity.class);
                    PendingIntent pIntent = PendingIntent.getActivity(PollService.this, 0, intentGotoMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(PollService.this)
                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                            .setContentText(conversionFileList.get(i).getFileName() + " " + getString(R.string.failed_to_convert))
                            .setContentIntent(pIntent)
                            .setAutoCancel(true);
                    Notification notification = mBuilder.build();
                    showFailureNotification(i, notification);
                    conversionFileList.get(i).setStatus(5);
                    database.removePollingFile(conversionFileList.get(i));
                    database.saveConversionFile(conversionFileList.get(i));
                    database.setConversionRunning(false);
                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                            .putCustomAttribute("Output", "Fail")
                            .putCustomAttribute("Failure reason", "getConversionStatus call"));
                } else {
                    String status;
                    // Decides how the reply is read. For example, ["SUCCEED"] gives status
                    // "SUCCEED" and no output name, while ["track_out.mp3", "SUCCEED"] gives
                    // output name "track_out.mp3" and the same status. Elements after the second
                    // are ignored.
                    if (data.size() == 1)
                        status = data.get(0);
                    else {
                        outputName = data.get(0);
                        status = data.get(1);
                    }
                    // The status text is stored in the upload URL field of the in-memory entry. It
                    // reaches the database only where a later saveConversionFile runs.
                    conversionFileList.get(i).setUploadUrl(status);

                    // Entries still in state 7, or no longer stored, are only updated
                    ArrayList<ConversionFile> tempFilelist = database.getConversionFiles();
                    // shouldSave means the entry only leaves polling, and checkPassed records
                    // whether its key was found in the fresh read. The loop does not break, so
                    // with duplicate keys any match in state 7 sets shouldSave.
                    boolean shouldSave = false, checkPassed = false;
                    for (int u = 0; u < tempFilelist.size(); u++) {
                        // Matching is by key against a fresh read of the database, not against the
                        // entry returned by loadCompletedFiles.
                        if (conversionFileList.get(i).getKey().equals(tempFilelist.get(u).getKey())) {
                            checkPassed = true;
                            if (tempFilelist.get(u).getStatus() == 7)
                                shouldSave = true;
                        }
                    }
                    // A key not found in the fresh read sets shouldSave as well, for example when
                    // the entry was deleted from the database after loadCompletedFiles returned.
                    if (!checkPassed)
                        shouldSave = true;
                    // In this branch the entry only leaves polling. No
                    // success, failure or timeout handling runs for it in this pass.
                    if (shouldSave)
                        database.removePollingFile(conversionFileList.get(i));
                    else {
                        // PROCESSING and REQUESTED go to the pending branch. Statuses other than
                        // these, SUCCEED and FAILED match no branch, so the file stays in polling
                        // untouched except for the in-memory upload URL.
                        if (!status.equals("PROCESSING") && !status.equals("REQUESTED")) {
                            // Logs the server's success before the storage checks, so this event
                            // is logged even when the permission or storage check then turns the
                            // file into a failure.
                            if (status.equals("SUCCEED")) {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Server output", "Success"));
                                // The runtime permission check applies from API 23 on. Below that
                                // the permission is granted at install, and the else branch runs
                                // the same success steps without checking.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // A missing WRITE_EXTERNAL_STORAGE permission leads to the
                                    // "Storage permission" failure further down instead of the
                                    // rename.
                                    if (ContextCompat.checkSelfPermission(PollService.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                        // The new name keeps everything before the last '.' and
                                        // appends the output path as extension. For example,
                                        // "song.wav" with output path "mp3" gives "song.mp3"
                                        // before makeUniqueFileName adjusts it. A name without any
                                        // '.' is kept whole.
                                        String tempFileName = AudioFileUtils.makeUniqueFileName(conversionFileList.get(i).getFileName().replaceFirst("\\.[^.]*$", "") + "." + conversionFileList.get(i).getOutputPath(), this);
                                        // A null name is reported as storage not being available,
                                        // in both the toast and the notification.
                                        if (tempFileName != null) {
                                            // Renaming, output name and status 3 are set in memory
                                            // first, so the save and the download entry below both
                                            // carry them.
                                            conversionFileList.get(i).setFileName(tempFileName);
                                            conversionFileList.get(i).setOutputName(outputName);
                                            conversionFileList.get(i).setStatus(3);
                                            // The end of the measured interval is taken before the
                                            // fresh database read, so the time of that read is not
                                            // counted.
                                            long durationEnd = System.currentTimeMillis();
                                            // The start time comes from the stored record found by
                                            // key, not from the in-memory entry. When no record
                                            // matches, no timing event is logged and setDuration
                                            // is skipped, but the save and download steps still
                                            // run.
                                            ConversionFile fileItem = AudioFileUtils.findItem(conversionFileList.get(i).getKey(), database.getConversionFiles());
                                            if (fileItem != null) {
                                                if (database.isPaidUser()) {
                                                    // Paid users are timed in whole seconds. For
                                                    // example, an end time of 1,000,000 ms and a current
                                                    // time of 1,125,500 ms give 125,500 / 1000 = 125.
                                                    long time = (durationEnd - fileItem.getEndTime()) / 1000;
                                                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                            .putCustomAttribute("Conversion time paid (sec)", time));
                                                    // setDuration receives the current time in
                                                    // milliseconds, not the elapsed value logged above.
                                                    conversionFileList.get(i).setDuration(System.currentTimeMillis());
                                                } else {
                                                    // Free users are timed in whole minutes, with both
                                                    // divisions truncating. The same 125,500 ms gives
                                                    // 125 seconds and then 2 minutes.
                                                    long time = (durationEnd - fileItem.getEndTime()) / 1000 / 60;
                                                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                            .putCustomAttribute("Conversion time free (min)", time));
                                                    conversionFileList.get(i).setDuration(System.currentTimeMillis());
                                                }
                                            }
                                            // The record is saved with status 3 before it leaves
                                            // polling and joins the download list, so a later read
                                            // finds it already settled.
                                            database.saveConversionFile(conversionFileList.get(i));
                                            database.removePollingFile(conversionFileList.get(i));
                                            database.addDownloadFile(conversionFileList.get(i));
                                            Crashlytics.log("PollService converted file:" + conversionFileList.get(i).getFileName());
                                            Intent intentRefreshUI = new Intent("com.cyvetix.audioconverter.ACTION_REFRESH_UI");
                                            // Only receivers holding the
                                            // com.cyvetix.audioconverter.PRIVATE permission get
                                            // this broadcast.
                                            sendBroadcast(intentRefreshUI, "com.cyvetix.audioconverter.PRIVATE");
                                            // DownloadFileService is started only after
                                            // addDownloadFile has queued the entry it needs to
                                            // find.
                                            startService(DownloadFileService.newIntent(PollService.this));
                                        } else {
                                            // onHandleIntent's worker thread has no Looper, so the
                                            // Toast is posted to a Handler on the main looper,
                                            // where it can be shown.
                                            new Handler(getMainLooper()).post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    Toast.makeText(PollService.this, getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                            // Unlike the other failure notifications, this one
                                            // uses storage_not_available as its ticker, while
                                            // title and content text stay the same.
                                            Intent intentGotoMainActivity = new Intent(PollService.this, MainActivity.class);
                                            PendingIntent pIntent = PendingIntent.getActivity(PollService.this, 0, intentGotoMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
                                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(PollService.this)
                                                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                    .setSmallIcon(R.drawable.notification_icon)
                                                    .setTicker(getString(R.string.storage_not_available))
                                                    .setContentText(conversionFileList.get(i).getFileName() + " " + getString(R.string.failed_to_convert))
                                                    .setContentIntent(pIntent)
                                                    .setAutoCancel(true);
                                            Notification notification = mBuilder.build();
                                            showFailureNotification(i, notification);
                                            conversionFileList.get(i).setStatus(5);
                                            database.removePollingFile(conversionFileList.get(i));
                                            database.saveConversionFile(conversionFileList.get(i));
                                            database.setConversionRunning(false);
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Output", "Fail")
                                                    .putCustomAttribute("Failure reason", "Storage not available"));
                                            // This failure also logs a separate event that tags
                                            // whether the user pays.
                                            if (database.isPaidUser())
                                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                        .putCustomAttribute("Users", "Paying"));
                                            else
                                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                        .putCustomAttribute("Users", "Free"));
                                        }
                                    } else {
                                        // Denied permission shows a permission_denied toast and
                                        // then takes the common failure steps with "Storage
                                        // permission" as the reason.
                                        new Handler(getMainLooper()).post(new Runnable() {

                                            @Override
                                            public void run() {
                                                Toast.makeText(PollService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        Intent intentGotoMainActivity = new Intent(PollService.this, MainActivity.class);
                                        PendingIntent pIntent = PendingIntent.getActivity(PollService.this, 0, intentGotoMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
                                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(PollService.this)
                                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setContentText(conversionFileList.get(i).getFileName() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(pIntent)
                                                .setAutoCancel(true);
                                        Notification notification = mBuilder.build();
                                        showFailureNotification(i, notification);
                                        conversionFileList.get(i).setStatus(5);
                                        database.removePollingFile(conversionFileList.get(i));
                                        database.saveConversionFile(conversionFileList.get(i));
                                        database.setConversionRunning(false);
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Storage permission"));
                                        if (database.isPaidUser())
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Paying"));
                                        else
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Free"));
                                    }
                                } else {
                                    // Same rename and settle steps as the permission-checked path,
                                    // for devices below API 23.
                                    String tempFileName = AudioFileUtils.makeUniqueFileName(conversionFileList.get(i).getFileName().replaceFirst("\\.[^.]*$", "") + "." + conversionFileList.get(i).getOutputPath(), this);
                                    if (tempFileName != null) {
                                        conversionFileList.get(i).setFileName(tempFileName);
                                        conversionFileList.get(i).setOutputName(outputName);
                                        conversionFileList.get(i).setStatus(3);
                                        long durationEnd = System.currentTimeMillis();
                                        ConversionFile fileItem = AudioFileUtils.findItem(conversionFileList.get(i).getKey(), database.getConversionFiles());
                                        if (fileItem != null) {
                                            if (database.isPaidUser()) {
                                                long time = (durationEnd - fileItem.getEndTime()) / 1000;
                                                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                        .putCustomAttribute("Conversion time paid (sec)", time));
                                                conversionFileList.get(i).setDuration(System.currentTimeMillis());
                                            } else {
                                                long time = (durationEnd - fileItem.getEndTime()) / 1000 / 60;
                                                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                        .putCustomAttribute("Conversion time free (min)", time));
                                                conversionFileList.get(i).setDuration(System.currentTimeMillis());
                                            }
                                        }
                                        database.saveConversionFile(conversionFileList.get(i));
                                        database.removePollingFile(conversionFileList.get(i));
                                        database.addDownloadFile(conversionFileList.get(i));
                                        // The log records the new, unique file name, because
                                        // setFileName has already run.
                                        Crashlytics.log("PollService converted file:" + conversionFileList.get(i).getFileName());
                                        Intent intentRefreshUI = new Intent("com.cyvetix.audioconverter.ACTION_REFRESH_UI");
                                        // The refresh broadcast is sent with the same PRIVATE
                                        // permission as in the permission-checked path.
                                        sendBroadcast(intentRefreshUI, "com.cyvetix.audioconverter.PRIVATE");
                                        startService(DownloadFileService.newIntent(PollService.this));
                                    } else {
                                        new Handler(getMainLooper()).post(new Runnable() {

                                            @Override
                                            public void run() {
                                                Toast.makeText(PollService.this, getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        Intent intentGotoMainActivity = new Intent(PollService.this, MainActivity.class);
                                        PendingIntent pIntent = PendingIntent.getActivity(PollService.this, 0, intentGotoMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
                                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(PollService.this)
                                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setTicker(getString(R.string.storage_not_available))
                                                .setContentText(conversionFileList.get(i).getFileName() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(pIntent)
                                                .setAutoCancel(true);
                                        Notification notification = mBuilder.build();
                                        showFailureNotification(i, notification);
                                        conversionFileList.get(i).setStatus(5);
                                        database.removePollingFile(conversionFileList.get(i));
                                        database.saveConversionFile(conversionFileList.get(i));
                                        database.setConversionRunning(false);
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Storage not available"));
                                        if (database.isPaidUser())
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Paying"));
                                        else
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Free"));
                                    }
                                }
                            } else if (status.equals("FAILED")) {
                                // A FAILED status from the server takes the common failure steps
                                // with "Conversion" as the reason. It logs an extra "Server
                                // output" event, and a user-type event as in the storage cases.
                                Intent intentGotoMainActivity = new Intent(PollService.this, MainActivity.class);
                                PendingIntent pIntent = PendingIntent.getActivity(PollService.this, 0, intentGotoMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
                                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(PollService.this)
                                        .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setContentText(conversionFileList.get(i).getFileName() + " " + getString(R.string.failed_to_convert))
                                        .setContentIntent(pIntent)
                                        .setAutoCancel(true);
                                Notification notification = mBuilder.build();
                                showFailureNotification(i, notification);
                                conversionFileList.get(i).setStatus(5);
                                database.removePollingFile(conversionFileList.get(i));
                                database.saveConversionFile(conversionFileList.get(i));
                                database.setConversionRunning(false);
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Output", "Fail")
                                        .putCustomAttribute("Failure reason", "Conversion"));
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Server output", "Fail"));

                                if (database.isPaidUser())
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Paying"));
                                else
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Free"));
                            }
                        } else {
                            // Conversions still pending after 179 minutes are treated as failed
                            Long stuckTime = (System.currentTimeMillis() - conversionFileList.get(i).getEndTime()) / 1000 / 60;
                            // The free-user and paid-user checks use the same 179-minute limit and
                            // run the same steps. They differ only in which isPaidUser result they
                            // require.
                            if (!database.isPaidUser() && stuckTime >= 179) {
                                Intent intentGotoMainActivity = new Intent(PollService.this, MainActivity.class);
                                PendingIntent pIntent = PendingIntent.getActivity(PollService.this, 0, intentGotoMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
                                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(PollService.this)
                                        .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setContentText(conversionFileList.get(i).getFileName() + " " + getString(R.string.failed_to_convert))
                                        .setContentIntent(pIntent)
                                        .setAutoCancel(true);
                                Notification notification = mBuilder.build();
                                showFailureNotification(i, notification);
                                conversionFileList.get(i).setStatus(5);
                                database.removePollingFile(conversionFileList.get(i));
                                database.saveConversionFile(conversionFileList.get(i));
                                database.setConversionRunning(false);
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Output", "Fail")
                                        .putCustomAttribute("Failure reason", "Conversion stuck"));
                                if (database.isPaidUser())
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Paying"));
                                else
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Free"));
                            }
                            // Paid users reach the same timeout handling, with the same
                            // "Conversion stuck" reason, as the free-user check above.
                            if (database.isPaidUser() && stuckTime >= 179) {
                                Intent intentGotoMainActivity = new Intent(PollService.this, MainActivity.class);
                                PendingIntent pIntent = PendingIntent.getActivity(PollService.this, 0, intentGotoMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
                                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(PollService.this)
                                        .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setContentText(conversionFileList.get(i).getFileName() + " " + getString(R.string.failed_to_convert))
                                        .setContentIntent(pIntent)
                                        .setAutoCancel(true);
                                Notification notification = mBuilder.build();
                                showFailureNotification(i, notification);
                                conversionFileList.get(i).setStatus(5);
                                database.removePollingFile(conversionFileList.get(i));
                                database.saveConversionFile(conversionFileList.get(i));
                                database.setConversionRunning(false);
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Output", "Fail")
                                        .putCustomAttribute("Failure reason", "Conversion stuck"));
                                if (database.isPaidUser())
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Paying"));
                                else
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Free"));
                            }

                            // Rebuilds the service intent with the current INTENT_ID. Extras play
                            // no part when AlarmManager matches a PendingIntent, so what matters
                            // is the component and the request code.
                            Intent intent2 = PollService.createIntent(PollService.this);
                            intent2.putExtra("INTENT_ID", conversionIntentId);
                            // The cast applies to the end time before adding 1, so a long end time
                            // is cut to its low 32 bits. For example, 4,294,967,301 ms becomes 5,
                            // giving request code 6. FLAG_UPDATE_CURRENT returns the existing
                            // PendingIntent or creates one.
                            PendingIntent pi = PendingIntent.getService(PollService.this, (int) conversionFileList.get(i).getEndTime() + 1, intent2, PendingIntent.FLAG_UPDATE_CURRENT);
                            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            // Runs for every file that is still pending in this pass, whether or
                            // not it just timed out, and removes any alarm set with a matching
                            // intent and request code.
                            am.cancel(pi);
                        }
                    }
                }
            }
        } else {
            // Offline with an empty list, the pass does nothing.
            if (conversionFileList.size() > 0) {
                boolean isScheduledConversionEnabled = false;
                // The loop does not break and only sets the flag, so any one key equal to
                // conversionIntentId enables the notification. A null ID never matches.
                for (int i = 0; i < conversionFileList.size(); i++) {
                    if (conversionIntentId != null) {
                        if (conversionIntentId.equals(conversionFileList.get(i).getKey()))
                            isScheduledConversionEnabled = true;
                    }
                }
                if (isScheduledConversionEnabled) {
                    // The flag is set right after posting, so later offline passes post nothing
                    // while it stays true.
                    if (!database.isNetworkNotificationShown()) {
                        Intent intentGotoMainActivity = new Intent(PollService.this, MainActivity.class);
                        // MainActivity receives NETWORK_NOTIFICATION as true when the user opens
                        // it from this notification.
                        intentGotoMainActivity.putExtra("NETWORK_NOTIFICATION", true);
                        // Request code 11, not the failure PendingIntents' 0: extras do not count when
                        // PendingIntents are matched, so sharing 0 would drop NETWORK_NOTIFICATION.
                        PendingIntent pIntent = PendingIntent.getActivity(PollService.this, 11, intentGotoMainActivity, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(PollService.this)
                                .setContentTitle(getString(R.string.connection_required))
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setTicker(getString(R.string.connection_required))
                                .setContentText(getString(R.string.network_connection_dialog_text))
                                .setContentIntent(pIntent)
                                .setAutoCancel(true);
                        Notification notification = mBuilder.build();
                        // The same value 11 is passed on as REQUEST_CODE, so the receiver gets it
                        // for the network notification.
                        showNetworkNotification(11, notification);
                        database.setNetworkNotificationShown(true);
                    }
                }
            }
        }
    }

    /**
     * Sends the built notification, its request code and the "failed" status as extras of an
     * ordered broadcast. Only receivers holding the PRIVATE permission get it, one after another
     * in priority order, and the result code starts at RESULT_OK. No final result receiver is
     * given, so nothing here waits for or reads the outcome.
     */
    void showFailureNotification(int noti, Notification notification) {
        String status = "failed";
        Intent intent = new Intent("com.cyvetix.audioconverter.ACTION_SHOW_NOTIFICATION");
        // noti is the loop index of the failed file, carried to the receiver under REQUEST_CODE.
        intent.putExtra("REQUEST_CODE", noti);
        intent.putExtra("NOTIFICATION", notification);
        intent.putExtra("intent_status", status);
        sendOrderedBroadcast(intent, "com.cyvetix.audioconverter.PRIVATE", null, null,
                Activity.RESULT_OK, null, null);
    }

    /**
     * Works the same way as showFailureNotification, but uses its own action and sends no
     * intent_status extra. Receivers can tell the two cases apart by action alone.
     */
    void showNetworkNotification(int noti, Notification notification) {
        Intent intent = new Intent("com.cyvetix.audioconverter.ACTION_SHOW_NETWORK_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", noti);
        intent.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(intent, "com.cyvetix.audioconverter.PRIVATE", null, null,
                Activity.RESULT_OK, null, null);
    }
}
