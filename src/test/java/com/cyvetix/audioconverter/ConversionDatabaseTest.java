/*
 * Checks ConversionDatabase persistence. Flags set on one instance are read back by a new instance
 * over the same app. The shipped format pairs are loaded only while the format table is empty.
 * Each of the separate file lists keeps and removes its own records.
 */
package com.cyvetix.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConversionDatabaseTest extends AppTestBase {

    @Test
    public void flagsReadBackInANewInstance() {
        // A fresh store reads all five flags as false. isFcmEnabled becomes true once a token has
        // been saved.
        assertEquals(Arrays.asList(false, false, false, false, false), flags(new ConversionDatabase(app)));
        db.setPaidUser(true);
        db.setNetworkNotificationShown(true);
        db.setUploadsQueued(true);
        db.setSingleFileMode(true);
        db.setFcmToken("token");
        assertEquals(Arrays.asList(true, true, true, true, true), flags(new ConversionDatabase(app)));
    }

    @Test
    public void loadFormatsFillsTheShippedPairsOnlyWhileEmpty() {
        // Each of the three formats pairs with the other two, which gives six pairs. The
        // comparison uses sets, so their order does not matter.
        HashSet<String> pairs = new HashSet<>(Arrays.asList("wav:aiff", "wav:au", "aiff:wav", "aiff:au", "au:wav", "au:aiff"));
        assertEquals(pairs, text(db.loadFormats()));
        // A second call still gives 6, so loading the shipped pairs never adds them twice.
        assertEquals(6, db.loadFormats().size());
        // Once the table holds any pair, loadFormats returns only the stored rows, with no shipped
        // pairs added.
        FileDatabase.getInstance(app).saveSupportedFormats(new ArrayList<>(Arrays.asList(new LabelValue("wav", "au"))));
        assertEquals(new HashSet<>(Arrays.asList("wav:au")), text(db.loadFormats()));
    }

    @Test
    public void eachListKeepsItsOwnFiles() {
        db.addConversion(file("all"));
        db.addPendingFile(file("upload"));
        db.addFile(file("poll"));
        db.addDownloadFile(file("download"));
        // A new record with the same fields but status 8 replaces the stored "all" record instead
        // of being added next to it.
        ConversionFile failed = file("all");
        failed.setStatus(8);
        db.saveConversionFile(failed);
        assertEquals(8, db.getConversionFiles().get(0).getStatus());
        // One pending record feeds getPendingKey, hasPendingUploads and loadFailedFiles. addFile
        // feeds loadCompletedFiles, and addDownloadFile feeds getDownloadQueue.
        assertEquals("upload", db.getPendingKey());
        assertTrue(db.hasPendingUploads());
        assertEquals("upload", db.loadFailedFiles().get(0).getKey());
        assertEquals("poll", db.loadCompletedFiles().get(0).getKey());
        assertEquals("download", db.getDownloadQueue().get(0).getKey());

        // Each removal is given a newly built object with equal values, not the stored instance,
        // and it still takes the record out.
        db.removeFile(file("upload"));
        db.removePollingFile(file("poll"));
        db.removeFromDownloadQueue(file("download"));
        assertFalse(db.hasPendingUploads());
        assertTrue(db.loadCompletedFiles().isEmpty() && db.getDownloadQueue().isEmpty());
    }

    private static List<Boolean> flags(ConversionDatabase d) {
        return Arrays.asList(d.isPaidUser(), d.isNetworkNotificationShown(), d.isUploadsQueued(), d.isSingleFileMode(), d.isFcmEnabled());
    }

    private static HashSet<String> text(List<LabelValue> pairs) {
        HashSet<String> text = new HashSet<>();
        for (LabelValue pair : pairs) {
            text.add(pair.getLabel() + ":" + pair.getValue());
        }
        return text;
    }
}
