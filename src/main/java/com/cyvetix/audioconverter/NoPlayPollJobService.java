/*
 * Runs a background poll pass over pending audio conversions each time the job scheduler starts
 * this service. onStartJob hands the JobParameters to a PollTask, whose doInBackground does all
 * the work off the main thread and calls jobFinished itself. For each file in the stored list it
 * makes sure an AppSession server URL exists, asks ConverterApi for that file's status, and then
 * does one of four things: drops the file from polling, leaves it for a later run, marks it
 * failed, or renames it, queues it for download and starts DownloadFileService. Failure and
 * offline notifications are not posted here; they travel as extras on ordered broadcasts that
 * require the app's private permission. Shared state lives in ConversionDatabase and the
 * AppSession singleton, and outcomes are logged to Crashlytics and Answers.
 */
package com.cyvetix.audioconverter;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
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
 * A JobService started by the platform scheduler. TargetApi marks it as relying on API 21, where
 * JobService and JobParameters first exist.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NoPlayPollJobService extends JobService {

    /**
     * Holds the task from the latest onStartJob call; each start replaces it with a new PollTask.
     */
    PollTask pollTask;

    /**
     * Returning true tells the scheduler that work goes on on another thread. The job stays active
     * until PollTask calls jobFinished.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        pollTask = new PollTask();
        // AsyncTask.execute runs doInBackground on a worker thread, so the network calls and
        // database reads below never block the main thread that called onStartJob.
        pollTask.execute(params);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Nothing here touches pollTask, so a doInBackground already under way is not cancelled by
        // this call.
        return false; // Don´t re-schedule
    }

    /**
     * Carries one JobParameters in and returns nothing. All polling, persistence and broadcasting
     * happen inside doInBackground, which needs the parameters only to report completion through
     * jobFinished.
     */
    private class PollTask extends AsyncTask<JobParameters, Void, Void> {

        @Override
        protected Void doInBackground(JobParameters... params) {

            // Only the first argument is read; onStartJob always passes exactly one.
            JobParameters jobParameters = params[0];

            // Crashlytics is set up before the first Crashlytics.log call below. It runs on every
            // pass because the job can start in a process where nothing else has done so.
            Fabric.with(NoPlayPollJobService.this, new Crashlytics());
            Crashlytics.log("NoPlayPollJobService started");


            // A fresh store and API client are built for each pass. The store is read again
            // several times below, so changes made elsewhere during the pass can show up.
            ConversionDatabase appPreferences = new ConversionDatabase(NoPlayPollJobService.this);
            ConverterApi converterApi = new ConverterApi(NoPlayPollJobService.this);

            // Records the user tier in the crash log. The same isPaidUser flag later picks the
            // instance type and the time units for analytics.
            if(appPreferences.isPaidUser()) {
                Crashlytics.log("Paying user");
            } else {
                Crashlytics.log("Free user");
            }

            // These are the files this pass walks. Every path that reaches a final outcome takes
            // the file out with removePollingFile, so it is not polled again.
            ArrayList<ConversionFile> conversionFiles = appPreferences.loadCompletedFiles();

            // Without a network, no file is touched. The else branch instead shows a one-time
            // notification and asks for the job to be rescheduled.
            if (AudioFileUtils.isNetworkAvailable(getApplicationContext())) {

                // The index i is also sent as REQUEST_CODE with each failure broadcast, so
                // different files in one pass carry different values.
                for (int i=0; i < conversionFiles.size(); i++) {

                    // The server URL is kept in the AppSession singleton. After it is set once,
                    // later iterations and later passes in the same process skip this request.
                    if(AppSession.getInstance(NoPlayPollJobService.this).getServerUrl() == null) {

                        ArrayList<String> result;

                        // The argument is "1" for paid users and "0" for free users; the first
                        // element of the reply is used as the server URL.
                        if (appPreferences.isPaidUser())
                            result = converterApi.requestInstance("1");
                        else
                            result = converterApi.requestInstance("0");

                        if (result != null && result.get(0) != null) {

                            // Stores the URL for every following call to requestConversionStatus.
                            AppSession.getInstance(NoPlayPollJobService.this).setServerUrl(result.get(0));


                        } else {

                            // Request code 0 with FLAG_UPDATE_CURRENT makes every failure
                            // notification in this class share one PendingIntent that opens
                            // MainActivity.
                            PendingIntent contentIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, new Intent(NoPlayPollJobService.this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                            // The title and ticker join the app name with the conversion_failed
                            // text, and the body names the file. Auto-cancel removes the
                            // notification when it is tapped.
                            Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                                    .setSmallIcon(R.drawable.notification_icon)
                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                    .setContentText(conversionFiles.get(i).getFileName() + " " +
                                            getString(R.string.failed_to_convert))
                                    .setContentIntent(contentIntent)
                                    .setAutoCancel(true)
                                    .build();

                            // Hands the built notification to broadcastFailureNotification instead
                            // of posting it, so a receiver holding the private permission decides
                            // how to show it.
                            broadcastFailureNotification(i, notification);

                            // This is the failure sequence repeated across the class. The status
                            // is set on the in-memory object first so that saveConversionFile
                            // persists it, the file leaves polling, and the conversion-running
                            // flag is cleared.
                            conversionFiles.get(i).setStatus(5);
                            appPreferences.removePollingFile(conversionFiles.get(i));
                            appPreferences.saveConversionFile(conversionFiles.get(i));
                            appPreferences.setConversionRunning(false);

                            // Send event to Answers
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Output", "Fail")
                                    .putCustomAttribute("Failure reason", "getInstance call"));
                            // Skips the status request, because without a server URL this file
                            // cannot be polled.
                            continue;
                        }
                    }

                    // Stays null when no server URL is available, and the null check below then
                    // sends the file down the failure path.
                    ArrayList<String> resultStatus=null;

                    if(AppSession.getInstance(NoPlayPollJobService.this).getServerUrl() != null) {

                        // Asks the instance stored in AppSession about the conversion identified
                        // by the file's result URL.
                        resultStatus = converterApi.requestConversionStatus(conversionFiles.get(i).getResultUrl(), AppSession.getInstance(NoPlayPollJobService.this).getServerUrl());

                    } else {

                        // Asks the scheduler to run the job again. The loop does not stop here,
                        // and the null resultStatus below still marks this file failed.
                        jobFinished(jobParameters, true);

                    }

                    // A null reply means the status call itself failed, and the failure is logged
                    // with the reason "getConversionStatus call".
                    if (resultStatus == null) {

                        PendingIntent contentIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, new Intent(NoPlayPollJobService.this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                        Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                .setContentText(conversionFiles.get(i).getFileName() + " " +
                                        getString(R.string.failed_to_convert))
                                .setContentIntent(contentIntent)
                                .setAutoCancel(true)
                                .build();

                        broadcastFailureNotification(i, notification);

                        conversionFiles.get(i).setStatus(5);
                        appPreferences.removePollingFile(conversionFiles.get(i));
                        appPreferences.saveConversionFile(conversionFiles.get(i));
                        appPreferences.setConversionRunning(false);

                        // Send event to Answers
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "getConversionStatus call"));

                    } else {

                        String downloadLink, status;

                        // A one-element reply carries only the status. With two elements, the
                        // first is the download link and the second the status, for example
                        // ["link", "SUCCEED"] gives downloadLink "link" and status "SUCCEED".
                        if(resultStatus.size()==1) {

                            status = resultStatus.get(0);
                            // An empty link is what setOutputName later receives when the server
                            // sends no link.
                            downloadLink = "";

                        } else {

                            downloadLink = resultStatus.get(0);
                            status = resultStatus.get(1);

                        }

                        // The status string is stored on the in-memory file through setUploadUrl.
                        // It reaches storage only on the paths below that call saveConversionFile.
                        conversionFiles.get(i).setUploadUrl(status);

                        // Stop polling files that are no longer stored or have status 7
                        boolean removed = false;
                        // found records whether the stored list still holds a file with this key;
                        // removed ends polling for the file.
                        boolean found = false;

                        // Read again for each file, so a file deleted or changed elsewhere during
                        // the pass is seen here.
                        ArrayList<ConversionFile> storedFiles = appPreferences.getConversionFiles();

                        for (int j = 0; j < storedFiles.size(); j++) {

                            // Files are matched by getKey, not by position or name.
                            if(conversionFiles.get(i).getKey().equals(storedFiles.get(j).getKey())){

                                found = true;

                                // A stored status of 7 ends polling even though the server status
                                // has not been checked.
                                if(storedFiles.get(j).getStatus()==7) {

                                    removed = true;

                                }
                            }
                        }

                        // A file whose key no longer appears in storage is treated the same way as
                        // one with status 7.
                        if(!found)
                            removed = true;

                        if (removed) {

                            // Only the polling entry is removed. The status is not changed,
                            // nothing is saved and no notification is sent.
                            appPreferences.removePollingFile(conversionFiles.get(i));


                        } else if (status.equals("PROCESSING") || status.equals("REQUESTED")) {

                            // Status strings other than PROCESSING, REQUESTED, SUCCEED and FAILED
                            // match no branch, so the file stays in polling for the next run.
                            Long dur = System.currentTimeMillis();

                            // Elapsed whole minutes since getEndTime, using integer division. For
                            // example, 10,800,000 ms gives 180 minutes, which reaches the 179
                            // limit; 10,799,999 ms gives 179 and also fails; 10,739,999 ms gives
                            // 178 and keeps polling.
                            dur = (dur - conversionFiles.get(i).getEndTime())/1000/60;

                            // Below 179 minutes nothing happens and the file is polled again on a
                            // later run.
                            if (!appPreferences.isPaidUser() && dur >= 179) {

                                PendingIntent contentIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, new Intent(NoPlayPollJobService.this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                                Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                        .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setContentText(conversionFiles.get(i).getFileName() + " " +
                                                getString(R.string.failed_to_convert))
                                        .setContentIntent(contentIntent)
                                        .setAutoCancel(true)
                                        .build();

                                // Same notification path as the other failures. The file is then
                                // marked failed with the reason "Conversion stuck".
                                broadcastFailureNotification(i, notification);

                                conversionFiles.get(i).setStatus(5);
                                appPreferences.removePollingFile(conversionFiles.get(i));
                                appPreferences.saveConversionFile(conversionFiles.get(i));
                                appPreferences.setConversionRunning(false);

                                // Send event to Answers
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Output", "Fail")
                                        .putCustomAttribute("Failure reason", "Conversion stuck"));

                                // Logs the user tier as a separate Answers event next to the
                                // failure reason.
                                if (appPreferences.isPaidUser())
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Paying"));
                                else
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Free"));

                            }

                            // Same 179-minute limit and same failure handling as the free-user
                            // branch; only the isPaidUser test differs.
                            if (appPreferences.isPaidUser() && dur >= 179) {


                                // The free-user branch and this one have complementary isPaidUser
                                // tests, so at most one of them fires for a given file.
                                PendingIntent contentIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, new Intent(NoPlayPollJobService.this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                                Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                        .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                                        .setSmallIcon(R.drawable.notification_icon)
                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                        .setContentText(conversionFiles.get(i).getFileName() + " " +
                                                getString(R.string.failed_to_convert))
                                        .setContentIntent(contentIntent)
                                        .setAutoCancel(true)
                                        .build();

                                // From here on, the handling matches the free-user branch above.
                                broadcastFailureNotification(i, notification);

                                conversionFiles.get(i).setStatus(5);
                                appPreferences.removePollingFile(conversionFiles.get(i));
                                appPreferences.saveConversionFile(conversionFiles.get(i));
                                appPreferences.setConversionRunning(false);

                                // Send event to Answers
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Output", "Fail")
                                        .putCustomAttribute("Failure reason", "Conversion stuck"));

                                // The tier flag is read again here, so the event reflects the
                                // stored value at this moment.
                                if (appPreferences.isPaidUser())
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Paying"));
                                else
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Free"));
                            }

                        } else if (status.equals("SUCCEED")) {

                            // CONVERSION SUCCESSFUL


                            // Send event to Answers
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Server output", "Success"));

                            // Storage permission is requested at runtime only from API 23 on.
                            // Below that it is granted at install time, and the else branch saves
                            // the file without checking.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                                // The result is needed before a file is renamed and queued for
                                // download. Without the permission, the file fails with the reason
                                // "Storage permission".
                                if (ContextCompat.checkSelfPermission(NoPlayPollJobService.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                                    // doInBackground runs on a worker thread with no Looper, so
                                    // the Toast is posted to the main looper instead of being
                                    // shown here.
                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(NoPlayPollJobService.this,
                                                            getString(R.string.permission_denied),
                                                            Toast.LENGTH_LONG
                                                    ).show();
                                        }
                                    });

                                    // Same PendingIntent as the other failures. Only this path's
                                    // ticker uses failed_to_convert instead of conversion_failed.
                                    PendingIntent contentIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, new Intent(NoPlayPollJobService.this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                                    Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.failed_to_convert))
                                            .setContentText(conversionFiles.get(i).getFileName() + " " +
                                                    getString(R.string.failed_to_convert))
                                            .setContentIntent(contentIntent)
                                            .setAutoCancel(true)
                                            .build();

                                    // Failure handling matches the other branches; only the
                                    // analytics reason differs.
                                    broadcastFailureNotification(i, notification);

                                    conversionFiles.get(i).setStatus(5);
                                    appPreferences.removePollingFile(conversionFiles.get(i));
                                    appPreferences.saveConversionFile(conversionFiles.get(i));
                                    appPreferences.setConversionRunning(false);

                                    // Send event to Answers
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Storage permission"));

                                    // Logs the user tier alongside the permission failure.
                                    if (appPreferences.isPaidUser())
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Paying"));
                                    else
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Free"));


                                } else {


                                    // The part before the last dot (the whole name when it has
                                    // none) is kept and getOutputPath() supplies the text after
                                    // it. For example, "song.wav" with "mp3" gives "song.mp3",
                                    // which makeUniqueFileName may then alter. A null result is
                                    // handled below as storage not available.
                                    String newFileName = AudioFileUtils.makeUniqueFileName(conversionFiles.get(i).getFileName().replaceFirst("\\.[^.]*$", "") + "." + conversionFiles.get(i).getOutputPath(), NoPlayPollJobService.this);

                                    // makeUniqueFileName returning null means no output name could
                                    // be made, and the else branch reports storage as not
                                    // available.
                                    if (newFileName != null) {

                                        // The file takes the new output name. outputName gets the
                                        // server's download link, or "" when only a status came
                                        // back.
                                        conversionFiles.get(i).setFileName(newFileName);
                                        conversionFiles.get(i).setOutputName(downloadLink);
                                        conversionFiles.get(i).setStatus(3);

                                        // Taken before findItem so the timing below measures up to
                                        // the success reply.
                                        Long dur = System.currentTimeMillis();

                                        // The stored copy supplies getEndTime. When no stored file
                                        // has this key, no timing is logged and setDuration is not
                                        // called.
                                        ConversionFile temp = AudioFileUtils.findItem(conversionFiles.get(i).getKey(), appPreferences.getConversionFiles());

                                        if(temp != null) {

                                            // Paid conversions are timed in seconds and free ones
                                            // in minutes. For example, 90,000 ms gives 90 for paid
                                            // and 1 for free.
                                            if(appPreferences.isPaidUser()) {

                                                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                        .putCustomAttribute("Conversion time paid (sec)", (dur - temp.getEndTime())/1000));

                                                // setDuration receives the current time in
                                                // milliseconds, not the elapsed span logged above.
                                                conversionFiles.get(i).setDuration(System.currentTimeMillis());

                                            } else {

                                                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                        .putCustomAttribute("Conversion time free (min)", (dur - temp.getEndTime())/1000/60));

                                                // Same timestamp as in the paid branch.
                                                conversionFiles.get(i).setDuration(System.currentTimeMillis());

                                            }
                                        }

                                        // The file is saved with status 3 and its new name, taken
                                        // out of polling, and queued for download, all before the
                                        // UI refresh and before DownloadFileService is started.
                                        appPreferences.saveConversionFile(conversionFiles.get(i));
                                        appPreferences.removePollingFile(conversionFiles.get(i));
                                        // The file is in the download list before
                                        // DownloadFileService starts, so the service can find it.
                                        appPreferences.addDownloadFile(conversionFiles.get(i));

                                        // The file name logged here is the new, unique output
                                        // name.
                                        Crashlytics.log("PollService converted file:" + conversionFiles.get(i).getFileName());

                                        // Only receivers holding the app's private permission get
                                        // this refresh broadcast.
                                        Intent refreshIntent = new Intent("com.cyvetix.audioconverter.ACTION_REFRESH_UI");
                                        sendBroadcast(refreshIntent,
                                                "com.cyvetix.audioconverter.PRIVATE");

                                        // Starts the download service after the file is queued for
                                        // download.
                                        startService(DownloadFileService.newIntent(NoPlayPollJobService.this));

                                    } else {

                                        // Same main-thread Toast as above, this time with
                                        // storage_not_available.
                                        new Handler(getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(NoPlayPollJobService.this,
                                                                getString(R.string.storage_not_available),
                                                                Toast.LENGTH_LONG
                                                        ).show();
                                            }
                                        });

                                        // The notification differs from other failures only in its
                                        // storage_not_available ticker.
                                        PendingIntent contentIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, new Intent(NoPlayPollJobService.this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                                        Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                                                .setSmallIcon(R.drawable.notification_icon)
                                                .setTicker(getString(R.string.storage_not_available))
                                                .setContentText(conversionFiles.get(i).getFileName() + " " +
                                                        getString(R.string.failed_to_convert))
                                                .setContentIntent(contentIntent)
                                                .setAutoCancel(true)
                                                .build();

                                        // Failure handling matches the other branches, with the
                                        // reason "Storage not available".
                                        broadcastFailureNotification(i, notification);

                                        conversionFiles.get(i).setStatus(5);
                                        appPreferences.removePollingFile(conversionFiles.get(i));
                                        appPreferences.saveConversionFile(conversionFiles.get(i));
                                        appPreferences.setConversionRunning(false);

                                        // Send event to Answers
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Storage not available"));

                                        // Logs the user tier next to the storage failure.
                                        if (appPreferences.isPaidUser())
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Paying"));
                                        else
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Users", "Free"));


                                    }

                                }

                            } else {

                                // Below API 23 no runtime check is needed. Naming, timing,
                                // queueing and failure handling match the permission-granted
                                // branch above.
                                String newFileName = AudioFileUtils.makeUniqueFileName(conversionFiles.get(i).getFileName().replaceFirst("\\.[^.]*$", "") + "." + conversionFiles.get(i).getOutputPath(), NoPlayPollJobService.this);

                                // A null name leads to the same storage-not-available failure as
                                // above.
                                if (newFileName != null) {

                                    // The new name, download link and status are set before the
                                    // save below so all three are persisted together.
                                    conversionFiles.get(i).setFileName(newFileName);
                                    conversionFiles.get(i).setOutputName(downloadLink);
                                    conversionFiles.get(i).setStatus(3);

                                    // End point for the elapsed-time analytics below.
                                    Long dur = System.currentTimeMillis();

                                    // Timing is skipped when no stored file has this key.
                                    ConversionFile temp = AudioFileUtils.findItem(conversionFiles.get(i).getKey(), appPreferences.getConversionFiles());

                                    if(temp != null) {

                                        // Paid users are timed in seconds and free users in whole
                                        // minutes, as above.
                                        if(appPreferences.isPaidUser()) {

                                            Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                    .putCustomAttribute("Conversion time paid (sec)", (dur - temp.getEndTime())/1000));

                                            // Stores the current time in milliseconds through
                                            // setDuration.
                                            conversionFiles.get(i).setDuration(System.currentTimeMillis());

                                        } else {

                                            Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                    .putCustomAttribute("Conversion time free (min)", (dur - temp.getEndTime())/1000/60));

                                            // Same timestamp call as in the paid branch.
                                            conversionFiles.get(i).setDuration(System.currentTimeMillis());

                                        }
                                    }

                                    // Save first, then leave polling, then queue for download, all
                                    // before the UI refresh and service start below.
                                    appPreferences.saveConversionFile(conversionFiles.get(i));
                                    appPreferences.removePollingFile(conversionFiles.get(i));
                                    appPreferences.addDownloadFile(conversionFiles.get(i));

                                    // Records the renamed output file in the crash log.
                                    Crashlytics.log("PollService converted file:" + conversionFiles.get(i).getFileName());

                                    // Same permission-guarded refresh broadcast as in the API 23
                                    // branch.
                                    Intent refreshIntent = new Intent("com.cyvetix.audioconverter.ACTION_REFRESH_UI");
                                    sendBroadcast(refreshIntent,
                                            "com.cyvetix.audioconverter.PRIVATE");

                                    // Starts the service after the file sits in the download list.
                                    startService(DownloadFileService.newIntent(NoPlayPollJobService.this));

                                } else {

                                    // Shows the storage Toast from the main looper, because this
                                    // code runs on the worker thread.
                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(NoPlayPollJobService.this,
                                                            getString(R.string.storage_not_available),
                                                            Toast.LENGTH_LONG
                                                    ).show();
                                        }
                                    });

                                    // Opens MainActivity through the same shared PendingIntent as
                                    // the other failures.
                                    PendingIntent contentIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, new Intent(NoPlayPollJobService.this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                                    // The ticker is storage_not_available, matching the API 23
                                    // storage branch.
                                    Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setTicker(getString(R.string.storage_not_available))
                                            .setContentText(conversionFiles.get(i).getFileName() + " " +
                                                    getString(R.string.failed_to_convert))
                                            .setContentIntent(contentIntent)
                                            .setAutoCancel(true)
                                            .build();

                                    // Sends the notification through the permission-guarded
                                    // ordered broadcast.
                                    broadcastFailureNotification(i, notification);

                                    // Failed status, removal from polling, save and cleared
                                    // running flag, in that order.
                                    conversionFiles.get(i).setStatus(5);
                                    appPreferences.removePollingFile(conversionFiles.get(i));
                                    appPreferences.saveConversionFile(conversionFiles.get(i));
                                    appPreferences.setConversionRunning(false);

                                    // Send event to Answers
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Storage not available"));

                                    // Logs the user tier next to the storage failure.
                                    if (appPreferences.isPaidUser())
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Paying"));
                                    else
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Free"));


                                }

                            }

                        } else if (status.equals("FAILED")) {

                            // The server reported a failed conversion. The file goes through the
                            // usual failure path with the reason "Conversion".
                            PendingIntent contentIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0, new Intent(NoPlayPollJobService.this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                            Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                    .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                                    .setSmallIcon(R.drawable.notification_icon)
                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                    .setContentText(conversionFiles.get(i).getFileName() + " " +
                                            getString(R.string.failed_to_convert))
                                    .setContentIntent(contentIntent)
                                    .setAutoCancel(true)
                                    .build();

                            // Passes loop index i as the request code with the notification.
                            broadcastFailureNotification(i, notification);

                            // Marks the file failed in memory before saving it, then takes it out
                            // of polling.
                            conversionFiles.get(i).setStatus(5);
                            appPreferences.removePollingFile(conversionFiles.get(i));
                            appPreferences.saveConversionFile(conversionFiles.get(i));
                            appPreferences.setConversionRunning(false);

                            // Send event to Answers
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Output", "Fail")
                                    .putCustomAttribute("Failure reason", "Conversion"));

                            // Logs the user tier for this failure.
                            if (appPreferences.isPaidUser())
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Users", "Paying"));
                            else
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Users", "Free"));

                            // Logs a separate server-side failure event next to the client-side
                            // one, matching the success event logged for SUCCEED.
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Server output", "Fail"));

                        }
                    }
                }

                // Reached after the loop, including when the list is empty. The job is reported
                // done without a reschedule; files still processing wait for the next scheduled
                // start.
                jobFinished(jobParameters, false);

            } else {

                // The flag is persisted, so the offline notification appears once until other code
                // clears it, even across passes.
                if(!appPreferences.isNetworkNotificationShown()) {

                    Intent intent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                    // MainActivity receives this extra when the notification is tapped.
                    intent.putExtra("NETWORK_NOTIFICATION", true);
                    // Request code 11, not the failure PendingIntents' 0: extras are not compared
                    // when PendingIntents are matched, so sharing 0 would drop NETWORK_NOTIFICATION.
                    PendingIntent contentIntent = PendingIntent.getActivity(NoPlayPollJobService.this,
                            11, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Built like the failure notifications, but with the connection texts and the
                    // PendingIntent that carries the network extra.
                    Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                            .setContentTitle(getString(R.string.connection_required))
                            .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setContentTitle(getString(R.string.connection_required))
                            .setTicker(getString(R.string.connection_required))
                            .setContentText(getString(R.string.network_connection_dialog_text))
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .build();

                    // Sends 11 as the request code, the same value used for the PendingIntent
                    // above.
                    broadcastNetworkNotification(11, notification);

                    // Set after the broadcast so the next offline pass skips the notification.
                    appPreferences.setNetworkNotificationShown(true);

                }

                // No file was processed, so the job asks the scheduler for another attempt.
                jobFinished(jobParameters, true);
            }

            // AsyncTask's Void result is always null here. Completion is reported through
            // jobFinished, not through the return value.
            return null;
        }
    }

    /**
     * Wraps a built notification in an ACTION_SHOW_NOTIFICATION broadcast instead of posting it.
     * It takes the notification and a request code, which the callers pass as the file's loop
     * index.
     */
    void broadcastFailureNotification(int index, Notification notification) {

        Intent intent = new Intent("com.cyvetix.audioconverter.ACTION_SHOW_NOTIFICATION");
        // Notification is Parcelable, so it can travel as an intent extra together with the
        // request code.
        intent.putExtra("REQUEST_CODE", index);
        intent.putExtra("NOTIFICATION", notification);
        // Marks this broadcast as a failure.
        intent.putExtra("intent_status", "failed");

        // Only receivers holding the private permission get it. Being ordered, they run one at a
        // time and start with RESULT_OK as the result code; no final receiver or scheduler handler
        // is given.
        sendOrderedBroadcast(intent,
                "com.cyvetix.audioconverter.PRIVATE",
                null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Same ordered, permission-guarded delivery as broadcastFailureNotification, but with its own
     * action and without the intent_status extra.
     */
    void broadcastNetworkNotification(int index, Notification notification) {

        // A separate action, so the offline notice can be handled apart from conversion failures.
        Intent intent = new Intent("com.cyvetix.audioconverter.ACTION_SHOW_NETWORK_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", index);
        // The built notification travels as a Parcelable extra, as in the failure broadcast.
        intent.putExtra("NOTIFICATION", notification);

        // Ordered broadcast with RESULT_OK as the starting result code and no final receiver.
        sendOrderedBroadcast(intent,
                "com.cyvetix.audioconverter.PRIVATE",
                null, null, Activity.RESULT_OK, null, null);
    }
}
