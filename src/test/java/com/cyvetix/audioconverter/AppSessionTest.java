/*
 * Checks that AppSession reads its lists from storage on first access and then keeps serving those
 * cached lists, ignoring rows added later, until reload is called. The rows are added through the
 * ConversionDatabase and FileDatabase that AppTestBase resets before each test.
 */
package com.cyvetix.audioconverter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppSessionTest extends AppTestBase {

    @Test
    public void listsAreLoadedOnceAndCachedUntilReload() {
        // One call to add puts one row in each of the two lists the session reads, so both counts
        // start at 1 while the language list is still empty.
        add("a");
        AppSession session = AppSession.getInstance(app);
        assertEquals(1, session.getQueuedFiles().size());
        assertEquals(1, session.getFailedFiles().size());
        assertEquals(0, session.getLanguages().size());
        // These rows are written after the session's first reads, so the unchanged counts below
        // show the session still serves its cached lists rather than rereading storage.
        add("b");
        FileDatabase.getInstance(app).saveSecondSupportedFormats(new ArrayList<>(Arrays.asList(new LabelValue("en", "English"))));
        assertEquals(1, session.getQueuedFiles().size());
        assertEquals(1, session.getFailedFiles().size());
        assertEquals(0, session.getLanguages().size());
        // Only reload makes the session read storage again, which brings in the "b" rows and
        // doubles both counts.
        session.reload();
        assertEquals(2, session.getQueuedFiles().size());
        assertEquals(2, session.getFailedFiles().size());
    }

    /**
     * Adds the same record, with only its key set, to both the conversion list and the pending
     * list.
     */
    private void add(String key) {
        ConversionFile f = new ConversionFile();
        f.setKey(key);
        db.addConversion(f);
        db.addPendingFile(f);
    }
}
