/*
 * Gathers the app's stored state behind one object. The four conversion lists live in the shared
 * FileDatabase instance: every conversion, files waiting to upload, files being converted and
 * polled, and files waiting to download. Single flags and strings live in a private
 * SharedPreferences file. Each method passes straight through to one of these stores, so a caller
 * moves a file between stages itself, by removing it from one list and adding it to the next.
 * Preference writes use apply, so later reads in the same process see them at once while the disk
 * write finishes in the background.
 */
package com.cyvetix.audioconverter;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * One place for the conversion lists, kept in FileDatabase, and the app's stored flags, kept in
 * SharedPreferences.
 */
public class ConversionDatabase {
    private final Context context;
    private final FileDatabase fileDatabase;
    private final SharedPreferences preferences;

    public ConversionDatabase(Context context) {
        // Keeps only the application context, so this object can outlive the screen or service
        // that built it without holding on to it.
        this.context = context.getApplicationContext();
        fileDatabase = FileDatabase.getInstance(context);
        preferences = context.getSharedPreferences("conversion_preferences", Context.MODE_PRIVATE);
    }

    // Every conversion.
    public ArrayList<ConversionFile> getConversionFiles() {
        return fileDatabase.loadFiles();
    }

    public void addConversion(ConversionFile file) {
        fileDatabase.insertFile(file);
    }

    public void saveConversionFile(ConversionFile file) {
        // Finds the stored row by the file's job id, so the file must already have been stored
        // with addConversion.
        fileDatabase.updateFileByJobId(file);
    }

    // Waiting to upload.
    public ArrayList<ConversionFile> loadFailedFiles() {
        // Reads the upload waiting list, the one addPendingFile fills and removeFile empties.
        return fileDatabase.loadUploadingFiles();
    }

    public void addPendingFile(ConversionFile file) {
        fileDatabase.insertUploadingFile(file);
        // Besides adding to the upload list, records this file's key as the single pending key.
        // Each call overwrites it, so after several files are queued getPendingKey returns the
        // last one's key.
        preferences.edit().putString("pending_key", file.getKey()).apply();
    }

    public void removeFile(ConversionFile file) {
        fileDatabase.deleteUploadingFile(file);
    }

    public boolean hasPendingUploads() {
        // Loads the whole upload list just to test whether it has any row.
        return loadFailedFiles().size() > 0;
    }

    // Uploaded, being converted and polled.
    public ArrayList<ConversionFile> loadCompletedFiles() {
        // Returns the list that addFile fills and removePollingFile empties.
        return fileDatabase.loadProcessingFiles();
    }

    public void addFile(ConversionFile file) {
        fileDatabase.insertProcessingFile(file);
    }

    public void removePollingFile(ConversionFile file) {
        fileDatabase.deleteProcessingFile(file);
    }

    // Waiting to download.
    public ArrayList<ConversionFile> getDownloadQueue() {
        return fileDatabase.loadDownloadingFiles();
    }

    public void addDownloadFile(ConversionFile file) {
        fileDatabase.insertDownloadingFile(file);
    }

    public void removeFromDownloadQueue(ConversionFile file) {
        fileDatabase.deleteDownloadingFile(file);
    }

    /**
     * The conversion pairs, label the input extension and value the output extension. The first
     * call fills the table from the shipped list.
     */
    public ArrayList<LabelValue> loadFormats() {
        // Seeding runs only while the table is empty. Once it has rows, later edits to the shipped
        // array do not reach it.
        if (fileDatabase.isSupportedFormatsEmpty()) {
            ArrayList<LabelValue> formats = new ArrayList<>();
            for (String pair : context.getResources().getStringArray(R.array.supported_conversions)) {
                // Splits at the first colon: an entry "wav:aiff" gives label "wav" and value
                // "aiff", and any further colons stay in the value. Every entry needs a colon,
                // because indexOf returns -1 otherwise and substring(0, -1) throws.
                formats.add(new LabelValue(pair.substring(0, pair.indexOf(':')), pair.substring(pair.indexOf(':') + 1)));
            }
            fileDatabase.saveSupportedFormats(formats);
        }
        // Reads back from the table even right after seeding, so both paths return what the table
        // holds.
        return fileDatabase.loadSupportedFormats();
    }

    public ArrayList<LabelValue> loadLanguages() {
        return fileDatabase.loadSecondSupportedFormats();
    }

    public String getPendingKey() {
        // Null until addPendingFile has stored a key.
        return preferences.getString("pending_key", null);
    }

    public boolean isPaidUser() {
        return preferences.getBoolean("fast_conversions", false);
    }

    public void setPaidUser(boolean paid) {
        preferences.edit().putBoolean("fast_conversions", paid).apply();
    }

    public boolean isFcmEnabled() {
        // Tests only whether some token was stored, not the token itself.
        return preferences.getString("fcm_token", null) != null;
    }

    public void setFcmToken(String token) {
        preferences.edit().putString("fcm_token", token).apply();
    }

    public boolean isNetworkNotificationShown() {
        return preferences.getBoolean("network_notification_shown", false);
    }

    public void setNetworkNotificationShown(boolean shown) {
        preferences.edit().putBoolean("network_notification_shown", shown).apply();
    }

    // The ends of a free conversion (upload, conversion, download) clear the one-at-a-time flag.
    public void setConversionRunning(boolean running) {
        // These three setters all write the same single_file_mode flag, so whichever ran last
        // decides what isSingleFileMode reports.
        setSingleFileMode(running);
    }

    public void setUploading(boolean uploading) {
        setSingleFileMode(uploading);
    }

    public void setDownloadRunning(boolean running) {
        setSingleFileMode(running);
    }

    public boolean isUploadsQueued() {
        return preferences.getBoolean("uploads_queued", false);
    }

    public void setUploadsQueued(boolean queued) {
        preferences.edit().putBoolean("uploads_queued", queued).apply();
    }

    public boolean isSingleFileMode() {
        return preferences.getBoolean("single_file_mode", false);
    }

    public void setSingleFileMode(boolean singleFileMode) {
        preferences.edit().putBoolean("single_file_mode", singleFileMode).apply();
    }

    public void saveLastAlarmTime(long time) {
        preferences.edit().putLong("last_alarm_time", time).apply();
    }

    public String getServerUrl() {
        // These getters give null, or false for isLoggedIn, until their key is written; no setter
        // for these keys is in this class.
        return preferences.getString("server_url", null);
    }

    public String getAccountName() {
        return preferences.getString("account_name", null);
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean("logged_in", false);
    }
}
