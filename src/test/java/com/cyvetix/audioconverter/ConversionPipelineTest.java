/*
 * Runs the whole conversion flow. A WAV is shared to AcceptFileActivity, the first conversion and
 * the free option are chosen in its dialogs, the upload service that gets started is run, and then
 * polling and download run. The test checks that the record ends Ready and that the file it points
 * at is a real AIFF with the same length and rate.
 */
package com.cyvetix.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

@RunWith(RobolectricTestRunner.class)
public class ConversionPipelineTest extends AppTestBase {

    @Test
    public void sharedWavIsUploadedPolledAndDownloadedAsAiff() throws Exception {
        File wav = writeWav(new File(app.getCacheDir(), "tone.wav"), 8000);
        // setup takes the activity through create, start and resume. Idling the looper afterwards
        // lets the conversion dialog show.
        Robolectric.buildActivity(AcceptFileActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(wav))).setup();
        ShadowLooper.idleMainLooper();
        RecyclerView conversions = ShadowDialog.getLatestDialog().findViewById(R.id.choose_conversions_recycler_view);
        // The first row is expected to give an AIFF output, as the assertions below check.
        conversions.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_free_conversion).performClick();

        // Choosing the free conversion starts UploadFileService, which is run here on the test
        // thread.
        Intent upload = nextStartedService();
        Robolectric.buildService(UploadFileService.class, upload).create().get().onHandleIntent(upload);
        // Status 2 is what the record holds once the upload has finished.
        assertEquals(2, db.getConversionFiles().get(0).getStatus());

        pollAndDownload();

        ConversionFile converted = db.getConversionFiles().get(0);
        assertEquals(4, converted.getStatus());
        assertEquals("tone.aiff", converted.getFileName());
        // After the download, the source URI points at the converted file. Its 8000 frames at 8000
        // Hz show the one-second input kept both its length and its rate.
        AudioFileFormat output = AudioSystem.getAudioFileFormat(new File(converted.getSourceUri()));
        assertEquals(AudioFileFormat.Type.AIFF, output.getType());
        assertEquals(8000, output.getFrameLength());
        assertEquals(8000f, output.getFormat().getSampleRate(), 0f);
        // Both the polling and the download lists end up empty.
        assertTrue(db.loadCompletedFiles().isEmpty() && db.getDownloadQueue().isEmpty());
    }
}
