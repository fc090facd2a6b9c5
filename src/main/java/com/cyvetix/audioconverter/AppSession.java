/*
 * Holds process-wide converter state in one lazily created instance: file lists, the server URL,
 * login and account data, and format and language options. The queued, failed and language lists
 * are read from ConversionDatabase on first access and then cached. reload() re-reads four lists
 * at once. Every other field stays null, zero or false until its setter fills it.
 * UploadFileService stores the server URL and retry limit here, so later work in the same process
 * reuses them.
 */
package com.cyvetix.audioconverter;

import android.content.Context;

import java.util.ArrayList;

public class AppSession {
    /**
     * Shared instance; null until the first getInstance call, or again after setInstance(null).
     */
    private static AppSession instance = null;
    private ArrayList<ConversionFile> queuedFiles;
    private ArrayList<ConversionFile> completedFiles;
    private ArrayList<ConversionFile> failedFiles;
    private ArrayList<ConversionFile> convertedFiles;
    private ConversionFile currentFile;
    private String uploadToken, accountName;
    private int retryCount, maxRetries;
    private boolean ready, isLoggedIn;
    private ConversionDatabase database;
    private ArrayList<ConverterInfo> formats;
    private ArrayList<ConversionFile> pendingUploads;
    private ArrayList<LabelValue> formatOptions, languages;
    private String serverUrl;

    /**
     * Only getInstance creates instances; the database helper is built once here and reused by
     * every lazy getter and by reload().
     */
    private AppSession(Context context) {
        // constructor accessible only within class
        database = new ConversionDatabase(context);
    }

    public static AppSession getInstance(Context context) {
        if(instance == null) {
            // Keeps the application context rather than the caller's, so the long-lived singleton
            // does not hold on to an activity.
            instance = new AppSession(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Replaces the shared instance outright; passing null makes the next getInstance build a new
     * one whose lists are not yet loaded.
     */
    public static void setInstance(AppSession instance) {
        AppSession.instance = instance;
    }

    public ArrayList<ConversionFile> getQueuedFiles() {
        // Loads from the database only while the cache is null, so setQueuedFiles(null) forces a
        // fresh read on the next call.
        if (queuedFiles==null)
            queuedFiles = database.getConversionFiles();
        return queuedFiles;
    }

    public void setQueuedFiles(ArrayList<ConversionFile> queuedFiles) {
        this.queuedFiles = queuedFiles;
    }

    public void setCompletedFiles(ArrayList<ConversionFile> completedFiles) {
        this.completedFiles = completedFiles;
    }

    public void setCurrentFile(ConversionFile currentFile) {
        this.currentFile = currentFile;
    }

    public ArrayList<ConversionFile> getFailedFiles() {
        if (failedFiles==null)
            failedFiles = database.loadFailedFiles();
        return failedFiles;
    }

    public void setFailedFiles(ArrayList<ConversionFile> failedFiles) {
        this.failedFiles = failedFiles;
    }

    /**
     * Overwrites the cached queued, completed, failed and converted lists with new database reads;
     * languages and the setter-only fields keep their current values.
     */
    public void reload() {
        queuedFiles = database.getConversionFiles();
        completedFiles = database.loadCompletedFiles();
        failedFiles = database.loadFailedFiles();
        convertedFiles = database.getDownloadQueue();
    }

    public ArrayList<ConverterInfo> getFormats() {
        return formats;
    }

    public void setFormats(ArrayList<ConverterInfo> formats) {
        this.formats = formats;
    }

    public ArrayList<ConversionFile> getPendingUploads() {
        return pendingUploads;
    }

    public void setConvertedFiles(ArrayList<ConversionFile> convertedFiles) {
        this.convertedFiles = convertedFiles;
    }

    public void setPendingUploads(ArrayList<ConversionFile> pendingUploads) {
        this.pendingUploads = pendingUploads;
    }

    public String getUploadToken() {
        return uploadToken;
    }

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        isLoggedIn = loggedIn;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public ArrayList<LabelValue> getFormatOptions() {
        return formatOptions;
    }

    public void setFormatOptions(ArrayList<LabelValue> formatOptions) {
        this.formatOptions = formatOptions;
    }

    /**
     * Null until set; UploadFileService treats null as the cue to request a server and then stores
     * the first returned URL here.
     */
    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public ArrayList<LabelValue> getLanguages() {
        if (languages==null)
            languages = database.loadLanguages();
        return languages;
    }

    public void setLanguages(ArrayList<LabelValue> languages) {
        this.languages = languages;
    }
}
