/*
 * Describes one audio file as it moves through conversion: source and output locations, upload and
 * result URLs, display text, a status code, timestamps and an optional status callback. Each new
 * instance records its creation time and a formatted date. Otherwise the class only stores values,
 * and two comparators give name and creation-time orderings.
 */
package com.cyvetix.audioconverter;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class ConversionFile implements Comparable {
    private String fileName, fileSize, date, outputName, sourceUri, uploadUrl, resultUrl;
    private String mimeType, title, subtitle, outputPath, key;
    /**
     * Times are in milliseconds. created comes from System.currentTimeMillis, and startTime and
     * endTime stay 0 until a caller sets them; UploadFileService uses a start time of 0 to tell
     * that an upload has not started.
     */
    private long created, startTime, endTime, duration;
    /**
     * Status code set by callers; UploadFileService writes 2 after a successful upload and 8 on
     * failure.
     */
    private int status;
    private MainActivity.StatusListener callback;

    @Override
    public int compareTo(Object o) {
        // Natural ordering delegates to compareDefault, which reports every pair as equal; a
        // ClassCastException follows if o is not a ConversionFile.
        return compareDefault((ConversionFile)o);
    }

    public ConversionFile() {
        // Pattern gives the day without padding, the full month name and a four-digit year, in the
        // default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy");
        Date nowDate = new Date();

        created = System.currentTimeMillis();
        date = sdf.format(nowDate);
        // Key starts non-null, so code that compares keys with getKey().equals(...) needs no null
        // check on a new object.
        key = "";
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getOutputName() {
        return outputName;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    public String getSourceUri() {
        return sourceUri;
    }

    public void setSourceUri(String sourceUri) {
        this.sourceUri = sourceUri;
    }

    public int compareDefault(ConversionFile another) {
        return 0;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public MainActivity.StatusListener getCallback() {
        return callback;
    }

    public void setCallback(MainActivity.StatusListener callback) {
        this.callback = callback;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public String getResultUrl() {
        return resultUrl;
    }

    public void setResultUrl(String resultUrl) {
        this.resultUrl = resultUrl;
    }

    /**
     * Orders by file name ignoring case, descending, because second is compared against first; a
     * null file name throws a NullPointerException.
     */
    public static final Comparator<ConversionFile> BY_NAME = new Comparator<ConversionFile>() {
        @Override
        public int compare(ConversionFile first, ConversionFile second) {
            return second.getFileName().compareToIgnoreCase(first.getFileName());
        }
    };

    /**
     * Orders oldest first by creation time; Long.compareTo avoids the overflow that subtracting
     * two longs could cause.
     */
    static final Comparator<ConversionFile> BY_CREATED = new Comparator<ConversionFile>() {
        @Override
        public int compare(ConversionFile first, ConversionFile second) {
            return Long.valueOf(first.getCreated()).compareTo(second.getCreated());
        }
    };
}
