/*
 * Handles push messages that report the result of a server-side audio conversion, and moves the
 * matching stored conversion record to its next state. onMessageReceived turns the message data
 * map into text, and processConversionResult cuts the result, status and id out of that text. It
 * then looks up the record in ConversionDatabase whose getResultUrl equals the id, and either
 * queues it for download or marks it failed. On success it saves the record, moves it from the
 * polling list to the download list, asks the UI to refresh and starts DownloadFileService. On
 * failure it builds a notification and hands it to broadcastNotification, whose ordered broadcast
 * NetworkNotificationReceiver turns into a posted notification.
 */
package com.cyvetix.audioconverter;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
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
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;

import io.fabric.sdk.android.Fabric;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Messages with an empty data map carry no result and are ignored; only the data payload
        // is read here.
        if (remoteMessage.getData().size() > 0) {

            // The map's text form, for example "{result=R, status=SUCCEED, conversionId=42}", is
            // what the substring parsing below works on. If one of the three keys is absent,
            // indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
            String notificationResult = remoteMessage.getData().toString();

            processConversionResult(notificationResult);
        }
    }

    /**
     * Runs on the thread Firebase delivers messages on, not the UI thread, so every toast below is
     * posted to the main looper instead of being shown directly.
     */
    private void processConversionResult(String notificationResult) {

        // Fabric is started with Crashlytics here, before any Answers event below is logged.
        Fabric.with(MyFirebaseMessagingService.this, new Crashlytics());

        String resultString = notificationResult;

        // The message data is parsed as "result=..., status=..., conversionId=...}"
        String resultUrl = resultString.substring(resultString.indexOf("result="), resultString.indexOf(","));
        // With "{result=R, status=SUCCEED, conversionId=42}", the first cut gives "result=R",
        // which runs up to the first comma; keeping what follows the first '=' leaves "R", later
        // stored as the output name.
        resultUrl = resultUrl.substring(resultUrl.indexOf("=") + 1, resultUrl.length());

        // Dropping everything up to and including the first comma leaves " status=SUCCEED,
        // conversionId=42}", so the next indexOf(",") finds the comma after the status.
        resultString = resultString.substring(resultString.indexOf(",") + 1, resultString.length());

        String conversionStatus = resultString.substring(resultString.indexOf("status="), resultString.indexOf(","));
        // Gives "SUCCEED" in the example. Only "SUCCEED" and "FAILED" are acted on below; any
        // other status leaves the record untouched.
        conversionStatus = conversionStatus.substring(conversionStatus.indexOf("=") + 1, conversionStatus.length());

        // Leaves " conversionId=42}", so the id is read up to the closing brace of the map text.
        resultString = resultString.substring(resultString.indexOf(",") + 1, resultString.length());

        String resultUrlId = resultString.substring(resultString.indexOf("conversionId="), resultString.indexOf("}"));
        // Gives "42", the value compared with each stored record's getResultUrl.
        resultUrlId = resultUrlId.substring(resultUrlId.indexOf("=") + 1, resultUrlId.length());

        ConversionFile uploadItem = null;

        // Index of the matched record in the database list. It becomes the notification id and
        // request code passed to broadcastNotification.
        int uploadItemPos = 0;

        ConversionDatabase conversionDatabase = new ConversionDatabase(this);

        ArrayList<ConversionFile> uploadItems = conversionDatabase.getConversionFiles();
        // The loop has no break, so if several records share the id, the last one and its index
        // win. Records with a null result URL are skipped before equals is called.
        for (int i = 0; i < uploadItems.size(); i++) {
            if (uploadItems.get(i).getResultUrl() != null && uploadItems.get(i).getResultUrl().equals(resultUrlId)) {
                uploadItem = uploadItems.get(i);
                uploadItemPos = i;
            }
        }

        // With no matching record, the message is dropped with no notification, database change or
        // analytics event.
        if (uploadItem != null) {

            if (conversionStatus.equals("SUCCEED")) {

                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Server output", "Success"));

                // From API 23 on, storage permission is granted at runtime and is checked here.
                // Below 23 it is granted at install, so the outer else runs the same renaming and
                // download steps without a check.
                if (Build.VERSION.SDK_INT >= 23) {

                    // Without write permission, nothing is downloaded; the record is failed with
                    // reason "Storage permission".
                    if (ContextCompat.checkSelfPermission(MyFirebaseMessagingService.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                        // The extension is swapped for getOutputPath, e.g. "song.wav" with "mp3"
                        // becomes "song.mp3"; a name without a '.' is kept whole.
                        String filename = uploadItem.getFileName().replaceFirst("\\.[^.]*$", "") + "." + uploadItem.getOutputPath();
                        // A null result from makeUniqueFileName is treated as storage not being
                        // available, and the else branch reports a failure instead of downloading.
                        String newFileName = AudioFileUtils.makeUniqueFileName(filename, MyFirebaseMessagingService.this);

                        if (newFileName != null) {

                            uploadItem.setFileName(newFileName);
                            uploadItem.setOutputName(resultUrl);
                            // Status 3 is set on the success path before the download starts;
                            // every failure path below sets status 5.
                            uploadItem.setStatus(3);

                            long endTime = System.currentTimeMillis();
                            // The stored copy is read again by key before this record is saved, so
                            // its getEndTime still holds the old value. The gap from now is
                            // logged: 90,000 ms gives 90 for paid users (seconds) and 1 for free
                            // users (whole minutes, by integer division).
                            ConversionFile prevItem = AudioFileUtils.findItem(uploadItem.getKey(), conversionDatabase.getConversionFiles());
                            if (prevItem != null) {
                                if(conversionDatabase.isPaidUser()){
                                    Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Merge time paid (sec)", (endTime - prevItem.getEndTime()) / 1000));

                                    // In both branches setDuration receives the current clock
                                    // time, not the logged gap, and only when prevItem was found.
                                    uploadItem.setDuration(System.currentTimeMillis());
                                }else{
                                    Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Merge time free (min)", (endTime - prevItem.getEndTime()) / 60000));

                                    uploadItem.setDuration(System.currentTimeMillis());
                                }

                            }
                            // The record is saved with its new name, output name and status before
                            // it moves from the polling list to the download list. Only then is
                            // the UI refresh sent and the download service started, so anything
                            // reading the database afterwards sees the updated record.
                            conversionDatabase.saveConversionFile(uploadItem);
                            conversionDatabase.removePollingFile(uploadItem);
                            conversionDatabase.addDownloadFile(uploadItem);
                            // Only receivers holding the app's private permission get this refresh
                            // broadcast.
                            sendBroadcast(new Intent("com.cyvetix.audioconverter.ACTION_REFRESH_UI"), "com.cyvetix.audioconverter.PRIVATE");

                            // DownloadFileService is started with no record in its intent; the
                            // record reaches it through the download list just written.
                            startService(DownloadFileService.newIntent(MyFirebaseMessagingService.this));

                        } else {

                            // The toast is posted to the main looper because this method runs off
                            // the UI thread.
                            new Handler(getMainLooper()).post(new Runnable() {

                                @Override
                                public void run() {

                                    Toast.makeText(MyFirebaseMessagingService.this, getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                                }
                            });

                            // Tapping the notification opens MainActivity. Request code 0 with
                            // FLAG_UPDATE_CURRENT makes every failure notification here share one
                            // PendingIntent.
                            Intent intent = new Intent(MyFirebaseMessagingService.this, MainActivity.class);
                            PendingIntent pIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                            String notificationTitle = getString(R.string.app_name) + " " + getString(R.string.conversion_failed);
                            String notificationText = uploadItem.getFileName() + " " + getString(R.string.failed_to_convert);

                            Notification notification = new NotificationCompat.Builder(MyFirebaseMessagingService.this)
                                    .setContentTitle(notificationTitle)
                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                    .setSmallIcon(R.drawable.notification_icon)
                                    .setTicker(getString(R.string.storage_not_available))
                                    .setContentText(notificationText)
                                    .setContentIntent(pIntent)
                                    .setAutoCancel(true)
                                    .build();

                            // The notification is not posted directly; broadcastNotification sends
                            // it in an ordered broadcast for NetworkNotificationReceiver to post
                            // under id uploadItemPos.
                            broadcastNotification(uploadItemPos, notification);

                            uploadItem.setStatus(5);
                            conversionDatabase.saveConversionFile(uploadItem);
                            // The failure is stored as status 5 and the running flag is cleared,
                            // so the database no longer reports a conversion in progress.
                            conversionDatabase.setConversionRunning(false);
                            // Two separate events are logged: one with the failure reason, then
                            // one that tags the user as paying or free.
                            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage not available"));
                            if(conversionDatabase.isPaidUser()){
                                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Paying"));
                            }else{
                                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Free"));
                            }
                        }
                    } else {

                        // The permission-denied path has the same steps as the storage failure,
                        // but with its own toast, ticker text and failure reason.
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(MyFirebaseMessagingService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                            }
                        });

                        Intent intent = new Intent(MyFirebaseMessagingService.this, MainActivity.class);
                        PendingIntent pIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        String notificationTitle = getString(R.string.app_name) + " " + getString(R.string.conversion_failed);
                        String notificationText = uploadItem.getFileName() + " " + getString(R.string.failed_to_convert);

                        Notification notification = new NotificationCompat.Builder(MyFirebaseMessagingService.this)
                                .setContentTitle(notificationTitle)
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.failed_to_convert))
                                .setContentText(notificationText)
                                .setContentIntent(pIntent)
                                .setAutoCancel(true)
                                .build();

                        broadcastNotification(uploadItemPos, notification);

                        uploadItem.setStatus(5);
                        conversionDatabase.saveConversionFile(uploadItem);
                        conversionDatabase.setConversionRunning(false);
                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage permission"));
                        if(conversionDatabase.isPaidUser()){
                            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Paying"));
                        }else{
                            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Free"));
                        }
                    }
                } else {

                    // Same renaming as in the API 23 path: "song.wav" with output "mp3" gives
                    // "song.mp3", here without any permission check.
                    String filename = uploadItem.getFileName().replaceFirst("\\.[^.]*$", "") + "." + uploadItem.getOutputPath();
                    String newFileName = AudioFileUtils.makeUniqueFileName(filename, MyFirebaseMessagingService.this);

                    // As above, a null name means storage is not available and the record is
                    // failed rather than downloaded.
                    if (newFileName != null) {

                        uploadItem.setFileName(newFileName);
                        uploadItem.setOutputName(resultUrl);
                        uploadItem.setStatus(3);

                        long endTime = System.currentTimeMillis();
                        ConversionFile prevItem = AudioFileUtils.findItem(uploadItem.getKey(), conversionDatabase.getConversionFiles());
                        if (prevItem != null) {
                            if(conversionDatabase.isPaidUser()){
                                Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Merge time paid (sec)", (endTime - prevItem.getEndTime()) / 1000));

                                uploadItem.setDuration(System.currentTimeMillis());
                            }else{
                                Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Merge time free (min)", (endTime - prevItem.getEndTime()) / 60000));

                                uploadItem.setDuration(System.currentTimeMillis());
                            }

                        }
                        conversionDatabase.saveConversionFile(uploadItem);
                        conversionDatabase.removePollingFile(uploadItem);
                        conversionDatabase.addDownloadFile(uploadItem);
                        sendBroadcast(new Intent("com.cyvetix.audioconverter.ACTION_REFRESH_UI"), "com.cyvetix.audioconverter.PRIVATE");

                        startService(DownloadFileService.newIntent(MyFirebaseMessagingService.this));

                    } else {

                        new Handler(getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {

                                Toast.makeText(MyFirebaseMessagingService.this, getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                            }
                        });

                        Intent intent = new Intent(MyFirebaseMessagingService.this, MainActivity.class);
                        PendingIntent pIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        String notificationTitle = getString(R.string.app_name) + " " + getString(R.string.conversion_failed);
                        String notificationText = uploadItem.getFileName() + " " + getString(R.string.failed_to_convert);

                        Notification notification = new NotificationCompat.Builder(MyFirebaseMessagingService.this)
                                .setContentTitle(notificationTitle)
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setTicker(getString(R.string.storage_not_available))
                                .setContentText(notificationText)
                                .setContentIntent(pIntent)
                                .setAutoCancel(true)
                                .build();

                        broadcastNotification(uploadItemPos, notification);

                        uploadItem.setStatus(5);
                        conversionDatabase.saveConversionFile(uploadItem);
                        conversionDatabase.setConversionRunning(false);
                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage not available"));
                        if(conversionDatabase.isPaidUser()){
                            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Paying"));
                        }else{
                            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Free"));
                        }
                    }
                }

            } else if (conversionStatus.equals("FAILED")) {

                // A "FAILED" status from the server shows no toast; it posts only the
                // notification, sets status 5, and logs the reason "Compress" plus a server-output
                // event.
                Intent intent = new Intent(MyFirebaseMessagingService.this, MainActivity.class);
                PendingIntent pIntent = PendingIntent.getActivity(MyFirebaseMessagingService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                String notificationTitle = getString(R.string.app_name) + " " + getString(R.string.conversion_failed);
                String notificationText = uploadItem.getFileName() + " " + getString(R.string.failed_to_convert);

                Notification notification = new NotificationCompat.Builder(MyFirebaseMessagingService.this)
                        .setContentTitle(notificationTitle)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                        .setContentText(notificationText)
                        .setContentIntent(pIntent)
                        .setAutoCancel(true)
                        .build();

                broadcastNotification(uploadItemPos, notification);

                // The failed record is saved before the running flag is cleared, as in the other
                // failure paths.
                uploadItem.setStatus(5);
                conversionDatabase.saveConversionFile(uploadItem);

                conversionDatabase.setConversionRunning(false);
                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Compress"));
                if(conversionDatabase.isPaidUser()){
                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Paying"));
                }else{
                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Free"));
                }
                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Server output", "Fail"));
            }
        }
    }

    /**
     * Starts the ordered broadcast with result code RESULT_OK and limits it to the app's private
     * permission. NetworkNotificationReceiver posts only while the code is still RESULT_OK, so a
     * receiver earlier in the order can stop the notification by changing the code.
     */
    void broadcastNotification(int conversionPos, Notification notification) {

        Intent successfulIntent = new Intent("com.cyvetix.audioconverter.ACTION_SHOW_NOTIFICATION");
        // conversionPos is the id NetworkNotificationReceiver posts under, so a later notification
        // for the same position replaces the earlier one.
        successfulIntent.putExtra("REQUEST_CODE", conversionPos);
        successfulIntent.putExtra("NOTIFICATION", notification);
        // Every caller in this class is a failure path, so the status extra is always "failed".
        successfulIntent.putExtra("intent_status", "failed");
        this.sendOrderedBroadcast(successfulIntent, "com.cyvetix.audioconverter.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }

}
