package com.cyvetix.audioconverter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.UUID;

/**
 * General class which contains utilities for collecting, preparing and editing files list.
 */
public class AudioFileUtils {

    /**
     * Return linked file names depending on selected source location and selected extensions.
     * @param folder path of the root folder where search will be perform.
     * @param items initial list where files will store.
     * @param extension extensions of the files.
     * @return filled in list.
     */
    public static ArrayList<ConverterInfo> collectFiles(File folder, ArrayList<ConverterInfo> items, ArrayList<String> extension) {
        File[] files;

        files = folder.listFiles();
        // An unreadable path or one that is not a directory lists as null, and items is returned
        // unchanged.
        if (files == null){
            return items;
        }
        for (int i = 0; i < files.length; i++){
            if (!files[i].isDirectory()){
                for (int j = 0; j < extension.size(); j++){
                    // Matches the extension as given or fully uppercased, so "mp3" accepts ".mp3"
                    // and ".MP3" but not ".Mp3".
                    if (files[i].getName().endsWith("." + extension.get(j)) || files[i].getName().endsWith("." + extension.get(j).toUpperCase())){
                        ConverterInfo item = new ConverterInfo();
                        // Fields are reused: name holds the folder path, mimeType the date text,
                        // extension the file name, description the size text.
                        item.setName(folder.toString());
                        item.setMimeType(formatDate(new Date(files[i].lastModified())));
                        item.setExtension(files[i].getName());
                        item.setDescription(formatFileSize(files[i].length()));
                        items.add(item);
                        // Stops at the first matching extension, so each file is added at most
                        // once.
                        break;
                    }
                }
            }else{
                // Depth-first: a subfolder's files are added before the files that follow it in
                // this folder.
                collectFiles(files[i], items, extension);
            }
        }
        return items;
    }

    /**
     * Regroup list of files for presenting it in the view. Group name collected as root directory name.
     * @param items list of files which will be regrouped.
     * @return list of regrouped files.
     */
    public static ArrayList<ConverterInfo> groupByName(ArrayList<ConverterInfo> items) {
        // Returns null rather than an empty list when there is nothing to group.
        if (items == null || items.size() == 0){
            return null;
        }
        // A stable sort by folder makes each folder's entries adjacent, keeping their order, since
        // collectFiles lists a subfolder's files between those of its parent (A/x, A/B/y, A/z).
        Collections.sort(items, new Comparator<ConverterInfo>() {
            @Override
            public int compare(ConverterInfo first, ConverterInfo second) {
                return first.getName().compareTo(second.getName());
            }
        });
        ArrayList<ConverterInfo> groupedItems = new ArrayList<ConverterInfo>();
        // Header rows are enabled and have no description. File rows below them are disabled.
        ConverterInfo group = new ConverterInfo();
        group.setEnabled(true);
        group.setName(items.get(0).getName());
        group.setMimeType(items.get(0).getMimeType());
        group.setExtension(items.get(0).getExtension());
        groupedItems.add(group);

        ConverterInfo item = new ConverterInfo();
        item.setEnabled(false);
        item.setName(items.get(0).getName());
        String previousName = items.get(0).getName();
        item.setMimeType(items.get(0).getMimeType());
        item.setExtension(items.get(0).getExtension());
        item.setDescription(items.get(0).getDescription());
        groupedItems.add(item);

        // Only consecutive runs share a header, so entries from one folder must be adjacent.
        for (int i = 1; i < items.size(); i++){
            if (!previousName.equals(items.get(i).getName())){
                group = new ConverterInfo();
                group.setEnabled(true);
                group.setName(items.get(i).getName());
                group.setMimeType(items.get(i).getMimeType());
                group.setExtension(items.get(i).getExtension());
                groupedItems.add(group);
            }
            item = new ConverterInfo();
            item.setEnabled(false);
            item.setName(items.get(i).getName());
            previousName = items.get(i).getName();
            item.setMimeType(items.get(i).getMimeType());
            item.setExtension(items.get(i).getExtension());
            item.setDescription(items.get(i).getDescription());
            groupedItems.add(item);
        }
        return groupedItems;
    }

    /**
     * Format file size.
     * @param size file size.
     * @return formatted file size.
     */
    public static String formatFileSize(long size){
        if (size < 1024){
            return size + " bytes";
        }else{
            if (1024 <= size && size < 1048576){
                // Integer division truncates, so 1536 gives "1 KB", 1048575 gives "1023 KB" and
                // 5500000 gives "5 MB".
                return (size / 1024) + " KB";
            }else{
                return (size / 1048576) + " MB";
            }
        }
    }

    /**
     * Format date.
     * @param date date which will be formatted.
     * @return formatted date.
     */
    public static String formatDate(Date date){
        // Uses the default locale and time zone, with the full month name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");
        return dateFormat.format(date);
    }

    /**
     * Return status text depending on status code.
     * @param statusCode status code.
     * @param context application context.
     * @return status text.
     */
    public static String getStatusText(int statusCode, Context context){
        String text = "";
        Context appContext = context.getApplicationContext();
        if (appContext == null){
            return text;
        }
        switch (statusCode){
            // Codes 1 and 10 both map to the uploading text.
            case 1:
            case 10:
                text = appContext.getString(R.string.file_is_uploading);
                break;
            case 2:
                text = appContext.getString(R.string.file_is_converting);
                break;
            case 3:
                text = appContext.getString(R.string.file_is_downloading);
                break;
            case 4:
                // This status is a literal, not a localized resource.
                text = "Ready";
                break;
            case 5:
                text = appContext.getString(R.string.conversion_failed_c);
                break;
            case 6:
                text = appContext.getString(R.string.file_not_found);
                break;
            case 7:
                text = appContext.getString(R.string.conversion_cancelled);
                break;
            case 8:
                text = appContext.getString(R.string.upload_failed);
                break;
            case 9:
                text = appContext.getString(R.string.download_failed_c);
                break;
        }
        // Unknown codes, and a null application context, yield an empty string.
        return text;

    }

    /**
     * Copy item from source to destination.
     * @param source source item.
     * @param dest destination item.
     */
    public static void copyItemFields(ConversionFile source, ConversionFile dest){
        if (source == null || dest == null){
            return;
        }
        dest.setStatus(source.getStatus());
        dest.setOutputName(source.getOutputName());
        dest.setUploadUrl(source.getUploadUrl());
        dest.setSourceUri(source.getSourceUri());
        dest.setDate(source.getDate());
        dest.setFileSize(source.getFileSize());
        dest.setKey(source.getKey());
        dest.setFileName(source.getFileName());
        dest.setCreated(source.getCreated());
        dest.setStartTime(source.getStartTime());
        dest.setEndTime(source.getEndTime());
        dest.setDuration(source.getDuration());
        dest.setTitle(source.getTitle());
        dest.setSubtitle(source.getSubtitle());
        dest.setMimeType(source.getMimeType());
        dest.setOutputPath(source.getOutputPath());
        dest.setResultUrl(source.getResultUrl());
    }

    /**
     * Check if list contains item with specific key.
     * @param list list where key will be searched for.
     * @param item item with specific key.
     * @return check result.
     */
    public static  boolean containsItem(ArrayList<ConversionFile> list, ConversionFile item){
        boolean contains = false;
        for(int i = 0; i < list.size(); i++){
            // A list item with a null key throws NullPointerException.
            if(list.get(i).getKey().equals(item.getKey())){
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Checking if network is connected or not.
     * @param context application context.
     * @return current network status. True - connected, false - not connected.
     */
    public static boolean isNetworkAvailable(Context context){
        Context appContext = context.getApplicationContext();
        if (appContext == null){
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null){
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            boolean isAvailable = (networkInfo != null);
            return isAvailable && (networkInfo != null && networkInfo.isConnected());
        }else{
            return false;
        }
    }

    /**
     * Check file name for collisions. If collision is detected, then add '(i)' where i <= collisionsCount;
     * @param fileName file name which will checked for collisions.
     * @param context application context.
     * @return unique file name.
     */
    public static String makeUniqueFileName(String fileName, Context context){
        Crashlytics.log("Utils: checkForNameCollision().");
        // Extract extension from the base file name.
        String extension = fileName.substring(fileName.lastIndexOf("."), fileName.length());
        String simpleName = fileName.substring(0, fileName.lastIndexOf('.'));
        int collisionsCounter = 1;
        int uniqueFlag;

        File storage = ConverterApi.getStorageDir(context.getApplicationContext());

        if (storage == null){
            // Returns null when the storage directory is unavailable.
            return null;
        }
        // Get list of the files which are located in the default output folder.
        File[] files = storage.listFiles();
        ArrayList<String> fileNames = new ArrayList<String>();

        if (files != null && files.length != 0){
            // Get names of the files for futher checking for collisions.
            for (int i = 0; i < files.length; i++){
                fileNames.add(files[i].getName());
            }
        }
        // Checking for name collision.
        String tempName = fileName;
        uniqueFlag = 0;
        // Rescans from the start after each rename, because the new candidate may match an earlier
        // entry. With "a.mp3" and "a(1).mp3" present, the result is "a(2).mp3". The loop ends
        // because the list is finite and the counter only grows.
        while (uniqueFlag == 0){
            String value;
            uniqueFlag = 1;
            for (int i = 0; i < fileNames.size(); i++){
                value = fileNames.get(i);
                if (tempName.equals(value)){
                    uniqueFlag = 0;
                    tempName = simpleName + "(" + collisionsCounter + ")" + extension;
                    fileName = tempName;
                    collisionsCounter++;
                    break;
                }
            }
        }
        return fileName;
    }

    public static boolean fileExists(String fileName, String extension, Context context){
        boolean match = false;
        // fileName is the bare name. Only the given or fully uppercased extension matches.
        String fileNameUCase = fileName + extension.toUpperCase();
        String fileNameLCase = fileName + extension;
        File storage = ConverterApi.getStorageDir(context.getApplicationContext());

        if (storage == null){
            return false;
        }

        File[] files = storage.listFiles();

        if (files == null){
            return false;
        }

        for(int i = 0; i < files.length; i++){
            if (fileNameLCase.equals(files[i].getName()) || fileNameUCase.equals(files[i].getName()) ){
                match = true;
                break;
            }
        }

        return match;
    }

    /**
     * Mark all missing files in the list with the "file not found" status (6).
     *
     * @param list list where all missing files should be found.
     * @return true if any of the items was changed. False means nothing was changed.
     */
    public static boolean markMissingFiles(ArrayList<ConversionFile> list){
        boolean isListChanged = false;

        if (list == null){
            return isListChanged;
        }

        for (int i = 0; i < list.size(); i++){

            // Items without a source URI are always marked, whatever their status, and the list is
            // reported changed even if they were already 6.
            if (list.get(i).getSourceUri() == null){
                list.get(i).setStatus(6);
                isListChanged = true;
            }else{
                File file = new File(list.get(i).getSourceUri());
                // Only ready items (status 4) are checked against the file system.
                if (list.get(i).getStatus() == 4 && !file.isFile()){
                    list.get(i).setStatus(6);
                    isListChanged = true;
                }

            }
        }
        return isListChanged;
    }

    public static ArrayList<ConversionFile> copyList(ArrayList<ConversionFile> sourceList){

        ArrayList<ConversionFile> destinationList = null;

        // Returns null, not an empty list, for null or empty input.
        if (sourceList != null && sourceList.size() > 0){
            destinationList = new ArrayList<ConversionFile>();

            for (int i = 0; i < sourceList.size(); i++){
                // Each item is a new object, filled field by field from the source.
                ConversionFile buf = new ConversionFile();
                AudioFileUtils.copyItemFields(sourceList.get(i), buf);
                destinationList.add(buf);
            }
        }
        return destinationList;
    }

    /**
     * Sort files list by the default comparator.
     * @param list files list.
     */
    public static void sortByDefault(ArrayList<ConversionFile> list){
        // Sorts the list in place.
        Collections.sort(list, ConversionFile.BY_NAME);
    }

    /**
     * Sort files list by the alternate comparator.
     * @param list files list.
     */
    public static void sortByAlternate(ArrayList<ConversionFile> list){
        Collections.sort(list, ConversionFile.BY_CREATED);
    }

    public static ConversionFile findItem(String key, ArrayList<ConversionFile> list){
        ConversionFile buf = null;

        if (key == null || list == null || list.size() <= 0){
            return buf;
        }

        for (int i = 0; i < list.size(); i++){
            // Returns the first item with this key. List items must have non-null keys.
            if (list.get(i).getKey().equals(key)){
                buf = list.get(i);
                break;
            }
        }

        return buf;
    }

    public static String generateUniqueId(){
        // A full UUID, a dash, then the first 18 characters of a second UUID. The third UUID only
        // supplies the length 36, halved to 18. The result is 55 characters.
        String uniqueId = UUID.randomUUID().toString() + "-" + UUID.randomUUID().toString().substring(0, UUID.randomUUID().toString().length() / 2);
        return uniqueId;
    }
}
