/*
 * Polls the conversion server for each file that db.loadCompletedFiles returns and settles each
 * one by the status it reports. A failure sets status 5, removes the file from polling, saves it
 * and sends a failure notification. A SUCCEED result gives the file a unique output name and
 * status 3, queues it for download and starts DownloadFileService. A server URL is requested first
 * when AppSession holds none, and without a network a one-time connection notice is sent instead.
 * Notifications go out as ordered broadcasts under the app's private permission, and the run ends
 * by rescheduling a single alarm for a paying user's one pending upload.
 */
package com.cyvetix.audioconverter;

import android.Manifest;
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
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * An IntentService, so onHandleIntent runs on a worker thread and queued start requests are
 * handled one at a time.
 */
public class NoPlayPollService extends IntentService {


    /**
     * Explicit intent for this service; the alarm code below builds its PendingIntent from this
     * same intent with request code 0, which is what lets a later cancel find the scheduled one.
     */
    public static Intent getIntent(final Context context) {
        return new Intent(context, NoPlayPollService.class);
    }

    public NoPlayPollService() {
        // The string passed to super names the service's worker thread.
        super("ConversionApp");
        // With redelivery on, if the process is killed during onHandleIntent the system restarts
        // the service and hands it the same intent again, so a poll is not silently dropped.
        setIntentRedelivery(true);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        // Fabric is initialised here, before any of the Crashlytics.log or Answers calls that
        // follow in this method.
        Fabric.with(this, new Crashlytics());

        Crashlytics.log("NoPlayPollService started");
        // New database and API helpers are made for each run; nothing is held in fields between
        // runs.
        ConversionDatabase db = new ConversionDatabase(this);
        ConverterApi api = new ConverterApi(this);

        if(db.isPaidUser()) {
            Crashlytics.log("Paying user");
        } else {
            Crashlytics.log("Free user");
        }

        // A snapshot taken once; its entries are changed in memory and written back per item, and
        // the index into it is reused as the notification id.
        ArrayList<ConversionFile> items = db.loadCompletedFiles();

        // With a network the items are polled; without one, only the connection notice further
        // down may be shown.
        if (AudioFileUtils.isNetworkAvailable(getApplicationContext())) {

        // The index i is passed to showFailedNotification as the id, so failures in one run get
        // ids 0, 1, 2 and so on, and a later run that reuses an id replaces the earlier
        // notification.
        for (int i = 0; i < items.size(); i++) {

            // The server URL is cached in the AppSession singleton, so once one request succeeds
            // the later items in this run skip this block.
            if (AppSession.getInstance(this).getServerUrl() == null) {
                ArrayList<String> instanceStrings;
                String premium;
                // The premium flag is sent as the string "1" for a paying user and "0" otherwise.
                if (db.isPaidUser()) {
                    premium = "1";
                } else {
                    premium = "0";
                }
                instanceStrings = api.requestInstance(premium);

                // A null list or a null first entry counts as failing to get a server.
                if (instanceStrings == null || instanceStrings.get(0) == null) {
                    Intent notifIntent = new Intent(this, MainActivity.class);
                    // Request code 0 with FLAG_UPDATE_CURRENT means every failure notification
                    // here shares one PendingIntent that opens MainActivity.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification notification = new NotificationCompat.Builder(this)
                            .setContentTitle(this.getString(R.string.app_name) + " " + this.getString(R.string.conversion_failed))
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setTicker(this.getString(R.string.app_name) + " " + this.getString(R.string.conversion_failed))
                            .setContentText(items.get(i).getFileName() + " " + this.getString(R.string.failed_to_convert))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .build();

                    // The item's index is the notification id.
                    showFailedNotification(i, notification);

                    // Status 5 is written through both removePollingFile and saveConversionFile, then
                    // processing is cleared. Every failure path below repeats this same sequence.
                    items.get(i).setStatus(5);
                    db.removePollingFile(items.get(i));
                    db.saveConversionFile(items.get(i));
                    db.setConversionRunning(false);
                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                            .putCustomAttribute("Output", "Fail")
                            .putCustomAttribute("Failure reason", "getInstance call")
                    );
                    // The URL is still unset, so the next item tries requestInstance again instead
                    // of polling.
                    continue;
                } else {
                    // The first entry is the server URL used for every status request that
                    // follows.
                    AppSession.getInstance(this).setServerUrl(instanceStrings.get(0));
                }
            }

            // If no server URL is set at this point, polling stops for all remaining items and
            // control goes on to the alarm cancel after the loop.
            if (AppSession.getInstance(this).getServerUrl() == null) break;

            // The result is read three ways below: null is a failed request, one entry is just the
            // status, and two entries are a token followed by the status.
            ArrayList<String> convStatus = api.requestConversionStatus(items.get(i).getResultUrl(), AppSession.getInstance(NoPlayPollService.this).getServerUrl());
            // The token stays empty when the server sends only a status; on success it becomes the
            // item's output name.
            String token = "";
            String stat;

            // A failed status request is handled like every other failure, with its own analytics
            // reason.
            if (convStatus == null) {
                Intent notifIntent = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = new NotificationCompat.Builder(this)
                        .setContentTitle(this.getString(R.string.app_name) + " " + this.getString(R.string.conversion_failed))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setTicker(this.getString(R.string.app_name) + " " + this.getString(R.string.conversion_failed))
                        .setContentText(items.get(i).getFileName() + " " + this.getString(R.string.failed_to_convert))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .build();

                showFailedNotification(i, notification);

                items.get(i).setStatus(5);
                db.removePollingFile(items.get(i));
                db.saveConversionFile(items.get(i));
                db.setConversionRunning(false);
                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "getConversionStatus call")
                );
                continue;
            } else if (convStatus.size() == 1) {
                // A single entry is the status alone.
                stat = convStatus.get(0);
            } else {
                // With two or more entries, the first is the token and the second the status; any
                // further entries are ignored.
                token = convStatus.get(0);
                stat = convStatus.get(1);
            }

            // The status string is written into the item's upload URL field in memory; it reaches
            // the database only on paths that call saveConversionFile.
            items.get(i).setUploadUrl(stat);
            // The stored list is re-read so the item's current stored status can be checked by
            // key.
            ArrayList<ConversionFile> allUploads = db.getConversionFiles();
            boolean updated = false;
            boolean exists = false;

            // Linear scan by key; if several stored records share the key, any one of them with
            // status 7 is enough to set updated.
            for (int l = 0; l < allUploads.size(); l++)
                if (items.get(i).getKey().equals(allUploads.get(l).getKey())) {
                    exists = true;
                    // Status 7 on the stored copy means this poll result is not applied.
                    if (allUploads.get(l).getStatus() == 7) updated = true;
                }

            // Uploads no longer stored, or stored with status 7, are only updated
            if (!exists) updated = true;

            if (updated) {
                // The item only leaves the polling list; no notification is sent and its status is
                // not saved.
                db.removePollingFile(items.get(i));
            } else if (stat.equals("PROCESSING") || stat.equals("REQUESTED")) {

                // Whole minutes since the conversion started, truncated. For example, 10,740,000 ms /
                // 1000 / 60 = 179, which reaches the limit, while 178 min 59 s gives 178.
                Long timeSinceStart = (System.currentTimeMillis() - items.get(i).getEndTime()) / 1000 / 60;

                // This block and the next test opposite values of isPaidUser, so any user's
                // conversion that has been PROCESSING or REQUESTED for 179 whole minutes or more
                // is failed with reason "Conversion stuck". Below 179 minutes nothing happens and
                // the item stays in the polling list for the next run.
                if (!db.isPaidUser() && (timeSinceStart >= 179)) {
                    Intent notifIntent = new Intent(this, MainActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification notification = new NotificationCompat.Builder(this)
                            .setContentTitle(this.getString(R.string.app_name) + " " + this.getString(R.string.conversion_failed))
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setTicker(this.getString(R.string.app_name) + " " + this.getString(R.string.conversion_failed))
                            .setContentText(items.get(i).getFileName() + " " + this.getString(R.string.failed_to_convert))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .build();

                    // Same id scheme as the other failures: the item's index.
                    showFailedNotification(i, notification);
                    items.get(i).setStatus(5);
                    db.removePollingFile(items.get(i));
                    db.saveConversionFile(items.get(i));
                    db.setConversionRunning(false);
                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                            .putCustomAttribute("Output", "Fail")
                            .putCustomAttribute("Failure reason", "Conversion stuck"));

                    // A second event records the user type next to the failure.
                    if (db.isPaidUser()) {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Users", "Paying"));
                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Users", "Free"));
                    }
                }

                // The paying user's branch of the same 179-minute limit, with the same failure
                // sequence.
                if (db.isPaidUser() && (timeSinceStart >= 179)) {
                    Intent notifIntent = new Intent(this, MainActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification notification = new NotificationCompat.Builder(this)
                            .setContentTitle(this.getString(R.string.app_name) + " " + this.getString(R.string.conversion_failed))
                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setTicker(this.getString(R.string.app_name) + " " + this.getString(R.string.conversion_failed))
                            .setContentText(items.get(i).getFileName() + " " + this.getString(R.string.failed_to_convert))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .build();

                    showFailedNotification(i, notification);
                    items.get(i).setStatus(5);
                    db.removePollingFile(items.get(i));
                    db.saveConversionFile(items.get(i));
                    db.setConversionRunning(false);
                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                            .putCustomAttribute("Output", "Fail")
                            .putCustomAttribute("Failure reason", "Conversion stuck"));
                    // User type logged as a separate event, as in the free branch.
                    if (db.isPaidUser()) {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Users", "Paying"));
                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Users", "Free"));
                    }
                }

            } else if (stat.equals("SUCCEED")) {
                // Logged as soon as the server reports success, before any local storage checks
                // that may still fail.
                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Server output", "Success"));

                // From API 23, external storage write is a runtime permission and must be checked
                // here; on older versions it is granted at install, so the else branch writes
                // without checking.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(NoPlayPollService.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                        // The regex "\\.[^.]*$" strips the last extension, and the output path
                        // value is appended as the new one: "song.wav" with "mp3" gives "song.mp3"
                        // for makeUniqueFileName. A null result is treated as storage being
                        // unavailable.
                        String path = AudioFileUtils.makeUniqueFileName(items.get(i).getFileName().replaceFirst("\\.[^.]*$", "") + "." + items.get(i).getOutputPath(), NoPlayPollService.this);

                        if (path != null) {

                            // The item takes the unique name, the token as its output name and
                            // status 3 before it is saved.
                            items.get(i).setFileName(path);
                            items.get(i).setOutputName(token);
                            items.get(i).setStatus(3);

                            long finish = System.currentTimeMillis();
                            // The stored record with the same key supplies the start time; if none
                            // is found, no timing event is logged and no duration is set.
                            ConversionFile calcItem = AudioFileUtils.findItem(items.get(i).getKey(), db.getConversionFiles());
                            if (calcItem != null) {
                                if(db.isPaidUser()) {
                                    // Paid conversion time is logged in whole seconds and free
                                    // time in whole minutes: 150,000 ms gives 150 for paid and 2
                                    // for free, by integer division.
                                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                            .putCustomAttribute("Conversion time paid (sec)", ((finish - calcItem.getStartTime()) / 1000)));
                                    // setDuration receives the current wall-clock time, not the
                                    // elapsed difference.
                                    items.get(i).setDuration(System.currentTimeMillis());
                                } else {
                                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                            .putCustomAttribute("Conversion time free (min)", ((finish - calcItem.getStartTime()) / 60000)));
                                    items.get(i).setDuration(System.currentTimeMillis());
                                }
                            }
                            // Order: save the updated item, take it off the polling list, add it
                            // to the download list, and only then tell the UI and start the
                            // download.
                            db.saveConversionFile(items.get(i));
                            db.removePollingFile(items.get(i));
                            db.addDownloadFile(items.get(i));
                            Crashlytics.log("NoPlayPollService converted file:" + items.get(i).getFileName());
                            // Only receivers that hold the app's private permission get this
                            // refresh broadcast.
                            sendBroadcast(new Intent("com.cyvetix.audioconverter.ACTION_REFRESH_UI"), "com.cyvetix.audioconverter.PRIVATE");
                            Intent download = DownloadFileService.newIntent(this);
                            // DownloadFileService is started once for each file that succeeds.
                            startService(download);

                        } else {
                            // onHandleIntent runs on a worker thread, so the Toast is posted to
                            // the main looper rather than shown directly.
                            new Handler(this.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(NoPlayPollService.this, NoPlayPollService.this.getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                                }
                            });

                            Intent notifIntent = new Intent(this, MainActivity.class);
                            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            // The ticker here shows the storage message instead of the generic
                            // failure text used elsewhere.
                            Notification notification = new NotificationCompat.Builder(this)
                                    .setContentTitle(this.getString(R.string.app_name) + " " + this.getString(R.string.conversion_failed))
                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                    .setSmallIcon(R.drawable.notification_icon)
                                    .setTicker(this.getString(R.string.storage_not_available))
                                    .setContentText(items.get(i).getFileName() + " " + this.getString(R.string.failed_to_convert))
                                    .setContentIntent(pendingIntent)
                                    .setAutoCancel(true)
                                    .build();

                            showFailedNotification(i, notification);
                            items.get(i).setStatus(5);
                            db.removePollingFile(items.get(i));
                            db.saveConversionFile(items.get(i));
                            // The running flag is cleared on each failure path, as in the sequence
                            // described above.
                            db.setConversionRunning(false);
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Output", "Fail")
                                    .putCustomAttribute("Failure reason", "Storage not available"));
                            if (db.isPaidUser()) {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Users", "Paying"));
                            } else {
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Users", "Free"));
                            }
                        }
                    } else {
                        // Permission was not granted, so the converted file is failed with reason
                        // "Storage permission" and the user sees a Toast.
                        new Handler(this.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(NoPlayPollService.this, NoPlayPollService.this.getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                            }
                        });

                        Intent notifIntent = new Intent(this, MainActivity.class);
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        Notification notification = new NotificationCompat.Builder(this)
                                .setContentTitle(this.getString(R.string.app_name) + " " + this.getString(R.string.conversion_failed))
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setTicker(this.getString(R.string.app_name) + " " + this.getString(R.string.conversion_failed))
                                .setContentText(items.get(i).getFileName() + " " + this.getString(R.string.failed_to_convert))
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .build();

                        showFailedNotification(i, notification);
                        items.get(i).setStatus(5);
                        db.removePollingFile(items.get(i));
                        db.saveConversionFile(items.get(i));
                        db.setConversionRunning(false);
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "Storage permission"));
                        if (db.isPaidUser()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Users", "Paying"));
                        } else {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Users", "Free"));
                        }
                    }
                } else {
                    // Pre-23 path: the same naming and success steps as above, without a
                    // permission check.
                    String path = AudioFileUtils.makeUniqueFileName(items.get(i).getFileName().replaceFirst("\\.[^.]*$", "") + "." + items.get(i).getOutputPath(), NoPlayPollService.this);

                    if (path != null) {

                        items.get(i).setFileName(path);
                        items.get(i).setOutputName(token);
                        items.get(i).setStatus(3);


                        long finish = System.currentTimeMillis();
                        // Start time for the timing event comes from the stored record, as above.
                        ConversionFile calcItem = AudioFileUtils.findItem(items.get(i).getKey(), db.getConversionFiles());

                        if (calcItem != null) {
                            if(db.isPaidUser()) {
                                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                        .putCustomAttribute("Conversion time paid (sec)", ((finish - calcItem.getStartTime()) / 1000)));
                                items.get(i).setDuration(System.currentTimeMillis());
                            } else {
                                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                        .putCustomAttribute("Conversion time free (min)", ((finish - calcItem.getStartTime()) / 60000)));
                                items.get(i).setDuration(System.currentTimeMillis());
                            }
                        }
                        db.saveConversionFile(items.get(i));
                        db.removePollingFile(items.get(i));
                        db.addDownloadFile(items.get(i));
                        Crashlytics.log("NoPlayPollService converted file:" + items.get(i).getFileName());

                        // Same UI refresh broadcast and download start as the API 23 path.
                        sendBroadcast(new Intent("com.cyvetix.audioconverter.ACTION_REFRESH_UI"), "com.cyvetix.audioconverter.PRIVATE");
                        Intent download = DownloadFileService.newIntent(this);
                        startService(download);

                    } else {
                        // The Toast is posted to the main looper because this code runs on the
                        // worker thread.
                        new Handler(this.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(NoPlayPollService.this, NoPlayPollService.this.getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                            }
                        });

                        Intent notifIntent = new Intent(this, MainActivity.class);
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        Notification notification = new NotificationCompat.Builder(this)
                                .setContentTitle(this.getString(R.string.app_name) + " " + this.getString(R.string.conversion_failed))
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setTicker(this.getString(R.string.storage_not_available))
                                .setContentText(items.get(i).getFileName() + " " + this.getString(R.string.failed_to_convert))
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .build();
                        showFailedNotification(i, notification);
                        items.get(i).setStatus(5);
                        db.removePollingFile(items.get(i));
                        db.saveConversionFile(items.get(i));
                        db.setConversionRunning(false);
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "Storage not available"));
                        if (db.isPaidUser()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Users", "Paying"));
                        } else {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Users", "Free"));
                        }
                    }
                }
            } else if (stat.equals("FAILED")) {
                // A server-side FAILED is the one path that logs both a failure reason and a
                // "Server output" event. Any status string other than PROCESSING, REQUESTED,
                // SUCCEED or FAILED matches no branch and leaves the item in the polling list.
                Intent notifIntent = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = new NotificationCompat.Builder(this)
                        .setContentTitle(this.getString(R.string.app_name) + " " + this.getString(R.string.conversion_failed))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setTicker(this.getString(R.string.app_name) + " " + this.getString(R.string.conversion_failed))
                        .setContentText(items.get(i).getFileName() + " " + this.getString(R.string.failed_to_convert))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .build();

                showFailedNotification(i, notification);

                items.get(i).setStatus(5);
                db.removePollingFile(items.get(i));
                db.saveConversionFile(items.get(i));
                db.setConversionRunning(false);
                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Conversion"));
                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Server output", "Fail"));
                if (db.isPaidUser()) {
                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                            .putCustomAttribute("Users", "Paying"));
                } else {
                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                            .putCustomAttribute("Users", "Free"));
                }
            }
        }

        // Reached only when the network was available. A PendingIntent built from the same intent
        // with request code 0 matches the one the alarm uses, so the AlarmManager cancel removes
        // the scheduled poll.
        Intent alarmIntent = getIntent(this);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, alarmIntent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Cancelling the PendingIntent too invalidates it, so a later getService call makes a new
        // one.
        pendingIntent.cancel();

    } else {

            // Without a network, the user is told only once while uploads are pending; the
            // isNetworkNotificationShown flag blocks repeats. The fixed id 11 makes any later one replace the
            // earlier one. The NETWORK_NOTIFICATION extra marks the launch for MainActivity.
            if (items.size() > 0 && !db.isNetworkNotificationShown()) {

                Intent notifIntent = new Intent(this, MainActivity.class);
                notifIntent.putExtra("NETWORK_NOTIFICATION", true);
                // Request code 11 keeps this PendingIntent apart from the request-code-0 one used
                // by failure notifications; intents that differ only in extras count as equal, so
                // sharing code 0 would let FLAG_UPDATE_CURRENT overwrite the NETWORK_NOTIFICATION
                // extra.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 11, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = new NotificationCompat.Builder(this)
                        .setContentTitle(this.getString(R.string.connection_required))
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setTicker(this.getString(R.string.connection_required))
                        .setContentText(this.getString(R.string.network_connection_dialog_text))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .build();

                showNetworkNotification(11, notification);
                // Stored in the database, so later runs skip the notice while the flag stays true.
                db.setNetworkNotificationShown(true);
            }
        }

        // Re-read after the loop so that files removed from polling above are no longer counted.
        ArrayList<ConversionFile> processingItems = db.loadCompletedFiles();

        // A paying user's single pending conversion: poll again once an hour has passed since it started
        if (db.isPaidUser() && processingItems.size() == 1 && db.getPendingKey() != null && db.getPendingKey().equals(processingItems.get(0).getKey())) {

            // Any existing alarm for this intent is cancelled first, so at most one is scheduled
            // after this block.
            Intent alarmIntent2 = NoPlayPollService.getIntent(this);
            PendingIntent pendingIntent2 = PendingIntent.getService(this, 0, alarmIntent2, 0);
            AlarmManager alarmManager2 = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager2.cancel(pendingIntent2);
            pendingIntent2.cancel();

            // Without a stored record for the pending key no start time is known, the alarm stays
            // cancelled and nothing is rescheduled.
            ConversionFile calcItem = AudioFileUtils.findItem(processingItems.get(0).getKey(), db.getConversionFiles());
            if (calcItem != null) {
                long finish = System.currentTimeMillis();
                long initial = calcItem.getStartTime();
                long elapsed = finish - initial;
                // One hour minus the time since the start: a conversion started 40 minutes ago
                // gives 3,600,000 - 2,400,000 = 1,200,000 ms, so the next poll is about 20 minutes
                // away.
                long timeLeft = 60 * 60 * 1000 - elapsed;

                // Once an hour or more has passed, timeLeft is zero or negative and no new alarm
                // is set.
                if (timeLeft > 0) {

                    PendingIntent pendingIntent3 = PendingIntent.getService(this, 0, getIntent(this), 0);
                    AlarmManager alarmManager3 = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    // The wall-clock time the alarm was set is saved to the database.
                    db.saveLastAlarmTime(System.currentTimeMillis());
                    // ELAPSED_REALTIME counts time since boot and does not wake the device, so a
                    // fire that falls during sleep waits until it wakes. The first fire is
                    // timeLeft from now; 15,000 ms is the repeat interval, which the system may
                    // shift because the alarm is inexact.
                    alarmManager3.setInexactRepeating(
                            AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + timeLeft,
                            15 * 1000, pendingIntent3);

                }
            }
        }
    }

    /**
     * Sends the Notification and its id as an ordered broadcast that only holders of the private
     * permission receive. It starts with result code RESULT_OK, which the receiver checks before
     * posting, so an earlier receiver in the order can stop the notification by changing the
     * result. The intent_status extra marks it as a failure.
     */
    void showFailedNotification(int reqCode, Notification notification) {

        Intent intent1 = new Intent("com.cyvetix.audioconverter.ACTION_SHOW_NOTIFICATION");
        intent1.putExtra("REQUEST_CODE", reqCode);
        intent1.putExtra("NOTIFICATION", notification);
        intent1.putExtra("intent_status", "failed");
        sendOrderedBroadcast(intent1, "com.cyvetix.audioconverter.PRIVATE", null, null, Activity.RESULT_OK, null, null);

    }

    /**
     * Same ordered broadcast with the RESULT_OK starting code, under its own action and without
     * the intent_status extra; here the id is always 11.
     */
    void showNetworkNotification(int reqCode, Notification notification) {

        Intent intent1 = new Intent("com.cyvetix.audioconverter.ACTION_SHOW_NETWORK_NOTIFICATION");
        intent1.putExtra("REQUEST_CODE", reqCode);
        intent1.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(intent1, "com.cyvetix.audioconverter.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }
}
