/*
 * Tests the FileDatabase tables directly through the singleton that AppTestBase resets. The four
 * file tables each return every field of records built by file. Conversions are updated and
 * deleted by key or by file name. saveFiles replaces rows only when given a non-empty list. Files
 * added from disk get derived fields. The two format tables keep separate contents.
 */
package com.cyvetix.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDatabaseTest extends AppTestBase {
    private FileDatabase files;

    @Before
    public void open() {
        files = FileDatabase.getInstance(app);
    }

    @Test
    public void everyFieldComesBackFromEachFileTable() {
        files.insertFile(file("f"));
        files.insertUploadingFile(file("u"));
        files.insertProcessingFile(file("p"));
        files.insertDownloadingFile(file("d"));
        // Each stored row is compared with a newly built file(...), not the inserted object, so
        // every field must survive a write and read.
        assertEquals(fields(file("f")), fields(files.loadFiles().get(0)));
        assertEquals(fields(file("u")), fields(files.loadUploadingFiles().get(0)));
        assertEquals(fields(file("p")), fields(files.loadProcessingFiles().get(0)));
        assertEquals(fields(file("d")), fields(files.loadDownloadingFiles().get(0)));
    }

    @Test
    public void conversionsAreUpdatedAndDeletedByKeyOrName() {
        files.insertFile(file("a"));
        files.insertFile(file("b"));
        ConversionFile a = file("a");
        a.setStatus(5);
        // updateFileByJobId finds the row by key, and updateFileByName finds it by the old name
        // "b.wav" and writes the new one. The rows come back in insertion order with the new
        // values.
        files.updateFileByJobId(a);
        ConversionFile b = file("b");
        b.setFileName("renamed.wav");
        files.updateFileByName(b, "b.wav");
        ArrayList<ConversionFile> rows = files.loadFiles();
        assertEquals(Arrays.asList(fields(a), fields(b)), Arrays.asList(fields(rows.get(0)), fields(rows.get(1))));

        ConversionFile probe = new ConversionFile();
        probe.setKey("a");
        // The probe carries only the key "a", so the delete matches on key. The name-based delete
        // that follows keeps that key but removes b's row through the name "renamed.wav".
        files.deleteFileByJobId(probe);
        assertEquals(Arrays.asList("b"), keys(files.loadFiles()));
        probe.setFileName("renamed.wav");
        files.deleteFileByName(probe);
        assertTrue(files.loadFiles().isEmpty());
    }

    @Test
    public void listTablesLoadTheirOwnRowsWithNoConversionsAndDeleteByKey() {
        // Every table gets the same keys, so the checks below show that each delete removes k1
        // from its own table only and leaves k2.
        for (String key : new String[]{"k1", "k2"}) {
            files.insertUploadingFile(file(key));
            files.insertProcessingFile(file(key));
            files.insertDownloadingFile(file(key));
        }
        assertEquals(Arrays.asList("k1", "k2"), keys(files.loadUploadingFiles()));
        assertEquals(Arrays.asList("k1", "k2"), keys(files.loadProcessingFiles()));
        assertEquals(Arrays.asList("k1", "k2"), keys(files.loadDownloadingFiles()));

        files.deleteUploadingFile(file("k1"));
        files.deleteProcessingFile(file("k1"));
        files.deleteDownloadingFile(file("k1"));
        assertEquals(Arrays.asList("k2"), keys(files.loadUploadingFiles()));
        assertEquals(Arrays.asList("k2"), keys(files.loadProcessingFiles()));
        assertEquals(Arrays.asList("k2"), keys(files.loadDownloadingFiles()));
    }

    @Test
    public void saveFilesReplacesRowsOnlyWithANonEmptyList() {
        files.insertFile(file("old"));
        // Both null and an empty list leave the existing row in place.
        files.saveFiles(null);
        files.saveFiles(new ArrayList<ConversionFile>());
        assertEquals(Arrays.asList("old"), keys(files.loadFiles()));
        // A non-empty list replaces the old rows entirely, keeping the list's order.
        files.saveFiles(new ArrayList<>(Arrays.asList(file("n1"), file("n2"))));
        ArrayList<ConversionFile> rows = files.loadFiles();
        assertEquals(Arrays.asList(fields(file("n1")), fields(file("n2"))), Arrays.asList(fields(rows.get(0)), fields(rows.get(1))));
    }

    @Test
    public void filesFromDiskAreAddedReadyUnlessTheNameHasNoDot() throws Exception {
        File song = new File(app.getCacheDir(), "song.live.mp3");
        Files.write(song.toPath(), new byte[2048]);
        File bare = new File(app.getCacheDir(), "bare");
        bare.createNewFile();
        // The file without a dot is skipped. song.live.mp3 keeps its full name, gets status 4 and
        // its path as source, takes the text after the last dot, "mp3", as output path, and its
        // 2048 bytes are shown as "2 KB".
        files.insertFileFromDisk(bare);
        files.insertFileFromDisk(song);
        ArrayList<ConversionFile> rows = files.loadFiles();
        assertEquals(1, rows.size());
        ConversionFile row = rows.get(0);
        assertEquals(Arrays.<Object>asList("song.live.mp3", 4, song.getPath(), "mp3", "2 KB"),
                Arrays.<Object>asList(row.getFileName(), row.getStatus(), row.getSourceUri(), row.getOutputPath(), row.getFileSize()));
    }

    @Test
    public void formatTablesKeepTheirOwnPairs() {
        assertTrue(files.isSupportedFormatsEmpty());
        files.saveSupportedFormats(pairs("wav", "aiff"));
        // The second save replaces the first rather than adding to it, since wav:aiff appears
        // once. Saving null leaves the stored pairs unchanged.
        files.saveSupportedFormats(pairs("wav", "aiff", "au", "wav"));
        files.saveSupportedFormats(null);
        assertFalse(files.isSupportedFormatsEmpty());
        assertTrue(files.isSecondSupportedFormatsEmpty());
        files.saveSecondSupportedFormats(pairs("en", "English"));
        // An empty list also leaves the second table's stored pair in place.
        files.saveSecondSupportedFormats(new ArrayList<LabelValue>());
        assertFalse(files.isSecondSupportedFormatsEmpty());
        // Pairs come back in the order they were saved, and neither table sees the other's rows.
        assertEquals(Arrays.asList("wav:aiff", "au:wav"), text(files.loadSupportedFormats()));
        assertEquals(Arrays.asList("en:English"), text(files.loadSecondSupportedFormats()));
    }

    private static ArrayList<LabelValue> pairs(String... labelsAndValues) {
        ArrayList<LabelValue> list = new ArrayList<>();
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            list.add(new LabelValue(labelsAndValues[i], labelsAndValues[i + 1]));
        }
        return list;
    }

    private static List<String> text(List<LabelValue> pairs) {
        List<String> text = new ArrayList<>();
        for (LabelValue pair : pairs) {
            text.add(pair.getLabel() + ":" + pair.getValue());
        }
        return text;
    }

    private static List<String> keys(List<ConversionFile> list) {
        List<String> keys = new ArrayList<>();
        for (ConversionFile f : list) {
            keys.add(f.getKey());
        }
        return keys;
    }
}
