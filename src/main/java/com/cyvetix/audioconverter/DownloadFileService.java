/*
 * Works through the stored download queue on the service's worker thread, one file at a time. Each
 * queued ConversionFile is downloaded through ConverterApi, its matching record in the conversion
 * list is updated and saved, and the item is taken off the queue. A success or failure
 * notification is then sent as an ordered broadcast for a receiver to show. If a file's record has
 * vanished or carries status 9 after its download, the file counts as cancelled and is only
 * dropped from the queue. The fields downloadFiles and currentDownloadIndex are shared with
 * onTaskRemoved, which uses them to mark the file being downloaded as failed when the task is
 * removed.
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
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadFileService extends IntentService {
    /**
     * Position in the conversion list of the record the loop last saved, passed as the request
     * code of the notification broadcast. It keeps its earlier value when a queued file has no
     * matching record.
     */
    private int activeIndex;
    /**
     * Index into downloadFiles of the file whose download call is running, or -1 between
     * downloads. onTaskRemoved acts only when this is not -1.
     */
    private int currentDownloadIndex = -1;
    /**
     * Reset for every queued file; set when the record disappears or turns to status 9 during the
     * download.
     */
    private boolean cancelled;
    private ArrayList<ConversionFile> downloadFiles;

    public DownloadFileService() {
        super("ConversionApp");

        // With redelivery on, a process killed before onHandleIntent returns gets the same intent
        // handed back on restart. The walk then starts again from whatever is still in the stored
        // queue.
        setIntentRedelivery(true);
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, DownloadFileService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The crash reporter is set up before any Crashlytics.log call below.
        Fabric.with(this, new Crashlytics());

        ConversionDatabase appPreferences = new ConversionDatabase(this);

        ConverterApi converterApi = new ConverterApi(this);

        // Both lists are read once here; changes made elsewhere during the loop are seen only
        // where getConversionFiles is called again.
        downloadFiles = appPreferences.getDownloadQueue();
        ArrayList<ConversionFile> files = appPreferences.getConversionFiles();

        // An empty queue returns at once without touching any state.
        if (downloadFiles.size() > 0) {
            for (int i = 0; i < downloadFiles.size(); i++) {
                // Each file starts with the session's retry count at zero and not cancelled, so
                // nothing carries over from the previous file.
                AppSession.getInstance(this).setRetryCount(0);
                cancelled = false;

                boolean success;

                // With no network, or on API 23+ without storage write permission, no download is
                // tried. The file then takes the failure path below: status 9, removal from the
                // queue and a failure notification.
                if (AudioFileUtils.isNetworkAvailable(getApplicationContext())) {
                    if (Build.VERSION.SDK_INT >= 23
                            && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                        // A Toast has to be shown from the main thread, so it is posted to a
                        // Handler on the main looper from this worker thread.
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DownloadFileService.this, getString(R.string.permission_denied_download),
                                        Toast.LENGTH_LONG).show();
                            }
                        });

                        success = false;
                    } else {
                        Crashlytics.log("DownloadFileService starting download, filename:" + downloadFiles.get(i).getFileName());

                        // Set only around the blocking download call, so onTaskRemoved marks a
                        // file as failed only while it is actually downloading.
                        currentDownloadIndex = i;

                        success = converterApi.downloadFile(downloadFiles.get(i));

                        currentDownloadIndex = -1;

                        Crashlytics.log("DownloadFileService download of: " + downloadFiles.get(i).getFileName() + " | status: " + success);

                        // The stored list is read again after the download. If the entry was
                        // removed, or set to status 9 meanwhile, the file counts as cancelled. It
                        // then only leaves the queue, with no status update and no notification.
                        ArrayList<ConversionFile> conversionFiles = appPreferences.getConversionFiles();
                        boolean fileExists = false;
                        for (int j = 0; j < conversionFiles.size(); ++j) {
                            if (downloadFiles.get(i).getKey().equals(conversionFiles.get(j).getKey())) {
                                fileExists = true;

                                if (conversionFiles.get(j).getStatus() == 9) {
                                    cancelled = true;

                                    break;
                                }
                            }
                        }

                        if (!fileExists) {
                            cancelled = true;
                        }
                    }
                } else {
                    success = false;
                }

                if (cancelled) {
                    appPreferences.removeFromDownloadQueue(downloadFiles.get(i));
                    continue;
                }

                // Updates the first record in the start-of-run list with the same key. Success
                // copies date, size and source URI from the queued copy and sets status 4; failure
                // sets status 9. Only that one record is saved.
                for (int j = 0; j < files.size(); ++j) {
                    if (files.get(j).getKey().equals(downloadFiles.get(i).getKey())) {
                        if (success) {
                            files.get(j).setStatus(4);
                            files.get(j).setDate(downloadFiles.get(i).getDate());
                            files.get(j).setFileSize(downloadFiles.get(i).getFileSize());
                            files.get(j).setSourceUri(downloadFiles.get(i).getSourceUri());
                            // The title gets the MIME type guessed from the file name's extension,
                            // which is null when the extension is unknown.
                            files.get(j).setTitle(URLConnection.guessContentTypeFromName(downloadFiles.get(i).getFileName()));

                            // Download time is measured from the stored record's duration field,
                            // read here as a start timestamp in milliseconds. For example, endTime
                            // 1,000,000 and duration 940,000 give 60 seconds.
                            long endTime = System.currentTimeMillis();
                            ConversionFile c = AudioFileUtils.findItem(files.get(j).getKey(), appPreferences.getConversionFiles());
                            if (c != null) {
                                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                        .putCustomAttribute("Download time (sec)", ((endTime - c.getDuration()) / 1000)));
                            }
                        } else {
                            files.get(j).setStatus(9);
                        }

                        activeIndex = j;

                        appPreferences.saveConversionFile(files.get(j));
                        break;
                    }
                }

                // Key and end time are read before the queue entry is removed. The end time, cast
                // to int, keeps only its low 32 bits and becomes the first alarm's request code.
                // requestCode + 1 gives the second alarm its own PendingIntent.
                final String intentId = downloadFiles.get(i).getKey();
                int requestCode = (int) downloadFiles.get(i).getEndTime();

                appPreferences.removeFromDownloadQueue(downloadFiles.get(i));

                if (success) {
                    Intent intentAction = new Intent(this, MainActivity.class);
                    intentAction.putExtra("SUCCESSFUL_NOTIFICATION", true);
                    // Request code 0 with FLAG_UPDATE_CURRENT means every success notification
                    // shares one PendingIntent, whose extras are replaced each time.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

                    Notification n = new NotificationCompat.Builder(this)
                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_complete_l)).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_complete_l))
                            .setContentText(downloadFiles.get(i).getFileName() + " " + getString(R.string.is_ready))
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .build();

                    Crashlytics.log("DownloadFileService send notification for successful download, filename" + downloadFiles.get(i).getFileName());
                    showSuccessNotification(activeIndex, n);

                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                            .putCustomAttribute("Output", "Success"));

                    if (appPreferences.isPaidUser()) {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Users", "Paying"));
                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Users", "Free"));
                    }

                    if (appPreferences.isFcmEnabled()) {
                        if (!appPreferences.isPaidUser()) {
                            Intent notificationPollServiceIntent = PollService.createIntent(this);
                            notificationPollServiceIntent.putExtra("INTENT_ID", intentId);

                            final PendingIntent pollPendingIntent = PendingIntent.getService(this, requestCode, notificationPollServiceIntent,
                                    PendingIntent.FLAG_UPDATE_CURRENT);
                            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
                            // The multiply runs before the integer divide, so this is exactly 80
                            // minutes (4,800,000 ms).
                            final long interval = AlarmManager.INTERVAL_HOUR * 4 / 3;
                            alarm.set(AlarmManager.ELAPSED_REALTIME,
                                    SystemClock.elapsedRealtime() + interval, pollPendingIntent);
                            alarm.cancel(pollPendingIntent);
                            pollPendingIntent.cancel();
                        }


                        Intent pollServiceIntent = PollService.createIntent(this);
                        pollServiceIntent.putExtra("INTENT_ID", intentId);

                        final PendingIntent premiumPollPendingIntent = PendingIntent.getService(this, requestCode + 1, pollServiceIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                        // Three hours, 10,800,000 ms.
                        final long intervalMs = AlarmManager.INTERVAL_HOUR * 3;
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                                SystemClock.elapsedRealtime() + intervalMs, premiumPollPendingIntent);
                        alarmManager.cancel(premiumPollPendingIntent);
                        premiumPollPendingIntent.cancel();
                    }
                } else {
                    PendingIntent failureIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    Notification failNotification = new NotificationCompat.Builder(this)
                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.download_failed)).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.download_failed))
                            .setContentText(downloadFiles.get(i).getFileName() + " " + getString(R.string.failed_to_download))
                            .setContentIntent(failureIntent)
                            .setAutoCancel(true)
                            .build();

                    Crashlytics.log("DownloadFileService send notification for failed download, filename" + downloadFiles.get(i).getFileName());
                    showFailureNotification(activeIndex, failNotification);

                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                            .putCustomAttribute("Output", "Fail")
                            .putCustomAttribute("Failure reason", "Download"));

                    if (appPreferences.isPaidUser()) {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Users", "Paying"));
                    } else {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Users", "Free"));
                    }
                }

                // Cleared after every file rather than once after the loop.
                appPreferences.setDownloadRunning(false);
            }
        }
    }

    /**
     * Sends the built notification as an ordered broadcast that only receivers holding the app's
     * private permission get, in priority order. The result code starts as RESULT_OK.
     * FileChooserActivity's receiver sets it to RESULT_CANCELED while that screen is started.
     */
    void showSuccessNotification(int requestCode, Notification notification) {
        Intent i = new Intent("com.cyvetix.audioconverter.ACTION_SHOW_NOTIFICATION");
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(i, "com.cyvetix.audioconverter.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Same broadcast as for success, plus intent_status "failed" so a receiver can tell the two
     * apart.
     */
    void showFailureNotification(int requestCode, Notification notification) {
        Intent i = new Intent("com.cyvetix.audioconverter.ACTION_SHOW_NOTIFICATION");
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        i.putExtra("intent_status", "failed");
        sendOrderedBroadcast(i, "com.cyvetix.audioconverter.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            if (currentDownloadIndex != -1) {
                final ConversionDatabase appPreferences = new ConversionDatabase(this);

                // The queue that onHandleIntent walks: files done before this one have left the
                // stored queue, so a fresh read would not hold it at currentDownloadIndex.
                ArrayList<ConversionFile> conversionFiles = downloadFiles;

                conversionFiles.get(currentDownloadIndex).setStatus(9);

                appPreferences.saveConversionFile(conversionFiles.get(currentDownloadIndex));
                appPreferences.removeFromDownloadQueue(conversionFiles.get(currentDownloadIndex));

                appPreferences.setDownloadRunning(false);

                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Task removed"));
            }
        } catch (Exception e) {
            // Ignored; the service is stopped either way.
        } finally {
            stopSelf();
        }
    }
}
