/*
 * Exercises the AudioFileUtils helpers: storage file naming and lookup, which depend on the
 * storage being mounted; recursive collection of files by extension; grouping with header rows;
 * size formatting; status texts; marking missing files; and finding and deep-copying
 * ConversionFile lists. Each test builds its own files under the app's cache or storage directory.
 */
package com.cyvetix.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioFileUtilsTest extends AppTestBase {

    @Test
    public void storageNamesAreMadeUniqueAndLookedUpOnlyWhileMounted() throws Exception {
        File dir = ConverterApi.getStorageDir(app);
        // a.mp3 and a(1).mp3 both exist, so the unique name has to count up to (2). c.WAV and
        // d.Mp3 test how the extension's case is matched.
        for (String name : new String[]{"a.mp3", "a(1).mp3", "c.WAV", "d.Mp3"}) {
            new File(dir, name).createNewFile();
        }
        assertEquals("a(2).mp3", AudioFileUtils.makeUniqueFileName("a.mp3", app));
        // The lookup finds files whose extension is exactly the given one or fully upper case, so
        // c.WAV matches ".wav" but the mixed-case d.Mp3 does not match ".mp3".
        assertTrue(AudioFileUtils.fileExists("a", ".mp3", app));
        assertTrue(AudioFileUtils.fileExists("c", ".wav", app));
        assertFalse(AudioFileUtils.fileExists("d", ".mp3", app));
        // Once storage reads as unmounted, makeUniqueFileName returns null and fileExists returns
        // false, even though the files are still there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(AudioFileUtils.makeUniqueFileName("a.mp3", app));
        assertFalse(AudioFileUtils.fileExists("a", ".mp3", app));
    }

    @Test
    public void collectFilesMatchesGivenOrUppercaseExtensionDepthFirst() throws Exception {
        File root = new File(app.getCacheDir(), "music");
        File sub = new File(root, "sub");
        sub.mkdirs();
        // Only r.mp3, s.mp3 and x.MP3 should match. y.Mp3 has a mixed-case extension and z.wav has
        // a different one.
        for (File f : new File[]{new File(root, "r.mp3"), new File(root, "s.mp3"), new File(sub, "x.MP3"), new File(sub, "y.Mp3"), new File(sub, "z.wav")}) {
            f.createNewFile();
        }
        List<String> found = new ArrayList<>();
        // Each result's name and extension joined with "/" are expected to equal the file's full
        // path, so the name holds the folder path and the extension holds the file name.
        for (ConverterInfo info : AudioFileUtils.collectFiles(root, new ArrayList<ConverterInfo>(), new ArrayList<>(Arrays.asList("mp3")))) {
            found.add(info.getName() + "/" + info.getExtension());
        }
        List<String> inListOrder = new ArrayList<>();
        // The expected order comes from listFiles rather than sorted names, because collectFiles
        // walks in that order and a subfolder's match takes the subfolder's place in it.
        for (File f : root.listFiles()) {
            inListOrder.add(f.isDirectory() ? sub + "/x.MP3" : f.toString());
        }
        assertEquals(inListOrder, found);
    }

    @Test
    public void groupByNameAddsOneHeaderPerFolder() {
        ArrayList<ConverterInfo> items = new ArrayList<>();
        // The items come in the order A, A, B, A. The expected rows put all three A items under a
        // single A header before B, so each name gets one header, placed at that name's first
        // appearance.
        for (String folder : new String[]{"A", "A", "B", "A"}) {
            ConverterInfo info = new ConverterInfo();
            info.setName(folder);
            items.add(info);
        }
        List<String> rows = new ArrayList<>();
        for (ConverterInfo row : AudioFileUtils.groupByName(items)) {
            // Header rows are the ones whose getEnabled is true.
            rows.add((row.getEnabled() ? "header " : "") + row.getName());
        }
        assertEquals(Arrays.asList("header A", "A", "A", "A", "header B", "B"), rows);
        // An empty input gives null, not an empty list.
        assertNull(AudioFileUtils.groupByName(new ArrayList<ConverterInfo>()));
    }

    @Test
    public void formatFileSizeSwitchesUnitAtEach1024() {
        // The result is divided down by 1024 and truncated. For example, 1048575 / 1024 = 1023.999
        // is shown as "1023 KB", and exactly 1024 moves up to the next unit.
        assertEquals("1023 bytes", AudioFileUtils.formatFileSize(1023));
        assertEquals("1 KB", AudioFileUtils.formatFileSize(1024));
        assertEquals("1023 KB", AudioFileUtils.formatFileSize(1048575));
        assertEquals("1 MB", AudioFileUtils.formatFileSize(1048576));
    }

    @Test
    public void statusTextOfUploadingReadyAndUnknownCodes() {
        // Codes 1 and 10 both give the uploading text, 4 gives the literal "Ready", and an
        // unmapped code such as 11 gives an empty string.
        assertEquals(app.getString(R.string.file_is_uploading), AudioFileUtils.getStatusText(1, app));
        assertEquals(app.getString(R.string.file_is_uploading), AudioFileUtils.getStatusText(10, app));
        assertEquals("Ready", AudioFileUtils.getStatusText(4, app));
        assertEquals("", AudioFileUtils.getStatusText(11, app));
    }

    @Test
    public void markMissingFilesSetsNotFoundOnGoneReadyFilesAndNullSources() throws Exception {
        File kept = new File(app.getCacheDir(), "kept.wav");
        kept.createNewFile();
        String gone = new File(app.getCacheDir(), "gone.wav").getPath();
        // A status 4 record whose path is gone becomes 6, and a status 4 record whose file exists
        // stays 4. A null source becomes 6 whatever its status. A status 2 record with a missing
        // path stays 2, because only status 4 records are checked on disk.
        ArrayList<ConversionFile> list = new ArrayList<>(Arrays.asList(
                item(4, gone), item(4, kept.getPath()), item(2, null), item(2, gone)));
        assertTrue(AudioFileUtils.markMissingFiles(list));
        List<Integer> statuses = new ArrayList<>();
        for (ConversionFile f : list) {
            statuses.add(f.getStatus());
        }
        assertEquals(Arrays.asList(6, 4, 6, 2), statuses);
        // The method returns true only when it changed a status. Here nothing qualifies (the gone
        // path belongs to a status 3 record), so it returns false.
        assertFalse(AudioFileUtils.markMissingFiles(new ArrayList<>(Arrays.asList(item(4, kept.getPath()), item(3, gone)))));
    }

    @Test
    public void itemsAreFoundByKeyAndCopiedIntoNewObjects() {
        ArrayList<ConversionFile> list = new ArrayList<>(Arrays.asList(file("a"), file("b")));
        ConversionFile probe = new ConversionFile();
        probe.setKey("b");
        // findItem returns the stored instance itself. containsItem matches a probe that carries
        // only the key, so it compares by key.
        assertSame(list.get(1), AudioFileUtils.findItem("b", list));
        assertTrue(AudioFileUtils.containsItem(list, probe));
        probe.setKey("c");
        assertNull(AudioFileUtils.findItem("c", list));
        assertFalse(AudioFileUtils.containsItem(list, probe));

        // The copies are new objects that carry every field of their originals, as the fields
        // comparison shows.
        ArrayList<ConversionFile> copy = AudioFileUtils.copyList(list);
        for (int i = 0; i < 2; i++) {
            assertNotSame(list.get(i), copy.get(i));
            assertEquals(fields(list.get(i)), fields(copy.get(i)));
        }
        // An empty list gives null rather than an empty copy.
        assertNull(AudioFileUtils.copyList(new ArrayList<ConversionFile>()));
    }

    private static ConversionFile item(int status, String source) {
        ConversionFile f = new ConversionFile();
        f.setStatus(status);
        f.setSourceUri(source);
        return f;
    }
}
