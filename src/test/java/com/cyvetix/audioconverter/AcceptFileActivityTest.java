/*
 * Robolectric tests that drive AcceptFileActivity with view and multi-send intents. They check
 * what a shared file leads to through ConversionDatabase, the started services and activities,
 * toasts and dialogs. They cover the chooser rows, the extension taken from a content type, and
 * refusals for unsupported, mixed, too many, offline and permission-denied shares. They also cover
 * the one-at-a-time rule for free users and the purchase path. The app, db, writeWav,
 * nextStartedService and pollAndDownload members come from AppTestBase.
 */
package com.cyvetix.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AcceptFileActivityTest extends AppTestBase {

    /**
     * One URI goes as the data of a view intent. Several go as ClipData on a multi-send intent,
     * the first through newRawUri and the rest as added items.
     */
    private AcceptFileActivity share(Uri... uris) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uris[0]);
        if (uris.length > 1) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            ClipData clip = ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            intent.setClipData(clip);
        }
        // setup runs create, start and resume. Idling the main looper then runs posted work, so
        // dialogs and toasts exist before the caller checks them.
        AcceptFileActivity activity = Robolectric.buildActivity(AcceptFileActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private Uri wav() throws Exception {
        // Every call rewrites the same tone.wav in the cache folder, so repeated shares in one
        // test send the same name.
        return Uri.fromFile(writeWav(new File(app.getCacheDir(), "tone.wav"), 800));
    }

    private RecyclerView chooserRows() {
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.choose_conversions_recycler_view);
        // Fails when the latest dialog is not showing, so callers know the chooser actually
        // opened.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return rows;
    }

    private void pickFirstConversion() {
        chooserRows().getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void assertToast(int text) {
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedWavOffersItsConversionsAndFreeConversionQueuesUpload() throws Exception {
        // A pair from a type to itself is added to check that the chooser drops it.
        ArrayList<LabelValue> formats = db.loadFormats();
        formats.add(new LabelValue("wav", "wav"));
        AppSession.getInstance(app).setFormatOptions(formats);
        AcceptFileActivity activity = share(wav());

        RecyclerView rows = chooserRows();
        // Two rows, so the added wav to wav pair is not offered.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("wav to aiff", ((TextView) rows.getChildAt(0).findViewById(R.id.input_to_output_text)).getText().toString());
        assertEquals("wav to au", ((TextView) rows.getChildAt(1).findViewById(R.id.input_to_output_text)).getText().toString());
        pickFirstConversion();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_free_conversion).performClick();

        ConversionFile queued = db.getConversionFiles().get(0);
        // A free conversion stores the file with status 1, the chosen output and its own file
        // name, and the same key appears in the upload list.
        assertEquals(1, queued.getStatus());
        assertEquals("aiff", queued.getOutputPath());
        assertEquals("tone.wav", queued.getFileName());
        assertEquals(queued.getKey(), db.loadFailedFiles().get(0).getKey());
        // Queuing starts the upload service, opens the main screen and finishes the sharing
        // screen.
        assertEquals(UploadFileService.class.getName(), nextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Serves one WAV by its type and a display name without an extension, as a media store does. */
    public static class AudioProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // The display name has no extension, so the activity has to take one from the MIME
            // type.
            cursor.addRow(new Object[]{"My tone", 1600});
            return cursor;
        }
        /**
         * The write methods do nothing, since the tests only read.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void sharedContentWithoutExtensionTakesItFromItsType() {
        // Gives Robolectric's MIME table the wav mapping that the activity looks up.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
        // Registers the provider under the authority used by the shared URI.
        Robolectric.buildContentProvider(AudioProvider.class).create("audio.test");
        share(Uri.parse("content://audio.test/media/42"));
        pickFirstConversion();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_free_conversion).performClick();

        ConversionFile queued = db.getConversionFiles().get(0);
        // The name is the display name plus the extension found for the type.
        assertEquals("My tone.wav", queued.getFileName());
        assertEquals("wav", queued.getSubtitle());
    }

    @Test
    public void unsupportedMixedTooManyOfflineOrDeniedSharesAreRefused() throws Exception {
        File dir = app.getCacheDir();
        // An mp3 share is refused at once with the unsupported type toast.
        assertTrue(share(Uri.fromFile(new File(dir, "song.mp3"))).isFinishing());
        assertToast(R.string.wrong_file_input);

        // A wav together with an aiff is refused as mixed types.
        assertTrue(share(wav(), Uri.fromFile(new File(dir, "b.aiff"))).isFinishing());
        assertToast(R.string.only_one_type);

        // 101 files, one past the limit, are refused. The first 100 of them are accepted with no
        // toast, which fixes the boundary at exactly 100.
        Uri[] many = new Uri[101];
        for (int i = 0; i < many.length; i++) many[i] = Uri.fromFile(new File(dir, "f" + i + ".wav"));
        assertTrue(share(many).isFinishing());
        assertToast(R.string.one_hundred_files_max);
        // Reset so the next check sees only toasts from the 100-file share.
        ShadowToast.reset();
        assertFalse(share(java.util.Arrays.copyOf(many, 100)).isFinishing());
        assertNull(ShadowToast.getLatestToast());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        share(wav());
        pickFirstConversion();
        // The network is removed after the chooser opened, so the check at the button press is
        // what gets tested, and nothing may be stored.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_free_conversion).performClick();
        assertToast(R.string.no_connection);
        assertTrue(db.getConversionFiles().isEmpty());
        // A share made while still offline finishes at once with the same toast, and neither
        // attempt started the upload service.
        assertTrue(share(wav()).isFinishing());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.no_connection)));
        assertNull(nextStartedService());

        // With storage permission denied, the activity asks for it. The denied answer is fed back
        // by hand, which gives the denial toast and finishes the activity.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AcceptFileActivity denied = share(wav());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(denied).getLastRequestedPermission().requestedPermissions[0]);
        denied.onRequestPermissionsResult(denied.PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertToast(R.string.tost_permission_denied);
        assertTrue(denied.isFinishing());
    }

    @Test
    public void freeUserGetsOneConversionAtATime() throws Exception {
        share(wav());
        pickFirstConversion();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_free_conversion).performClick();
        // Cleared so the main screen check further down sees only the start caused by the refusal.
        shadowOf(app).clearNextStartedActivities();

        // A second share still opens while the first file only waits to upload.
        assertFalse("allowed while the first waits to upload", share(wav()).isFinishing());
        Intent upload = nextStartedService();
        // Runs the upload synchronously by calling onHandleIntent directly, so the file leaves the
        // upload list.
        Robolectric.buildService(UploadFileService.class, upload).create().get().onHandleIntent(upload);
        assertFalse(db.hasPendingUploads());

        ShadowDialog.reset();
        // Once the first file has uploaded, a free user's next share is refused with the
        // one-at-a-time toast, shows no dialog and opens the main screen.
        assertTrue(share(wav()).isFinishing());
        assertToast(R.string.one_conversion_at_a_time);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A paid user is not held to the rule.
        db.setPaidUser(true);
        assertFalse(share(wav()).isFinishing());
        assertTrue(chooserRows().getAdapter().getItemCount() > 0);

        db.setPaidUser(false);
        // After polling and downloading bring the first file to status 4, a free user may share
        // again.
        pollAndDownload();
        assertEquals(4, db.getConversionFiles().get(0).getStatus());
        ShadowDialog.reset();
        assertFalse("allowed once the first is ready", share(wav()).isFinishing());
        assertTrue(chooserRows().getAdapter().getItemCount() > 0);
    }

    @Test
    public void purchaseIsUnavailableAndOnlyASuccessfulPurchaseGrantsFastConversions() throws Exception {
        AcceptFileActivity activity = share(wav());
        pickFirstConversion();
        // The purchase button reports the service as unavailable and neither grants fast
        // conversions nor queues anything.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_purchase).performClick();
        assertToast(R.string.service_unavailable);
        assertFalse(db.isPaidUser());
        assertTrue(db.getConversionFiles().isEmpty());
        assertNull(nextStartedService());

        // Calls the listener directly: a result with an error message and no purchase changes
        // nothing.
        activity.purchaseListener.onPurchaseFinished(new IabResult(6, "error"), null);
        assertFalse(db.isPaidUser());
        assertTrue(db.getConversionFiles().isEmpty());

        // A successful result with a purchase sets the paid flag and confirms with a toast. It
        // also queues the picked file with the output chosen earlier and starts the upload
        // service.
        activity.purchaseListener.onPurchaseFinished(new IabResult(0, "ok"), new Purchase("com.cyvetix.audioconverter.lifetime"));
        assertTrue(db.isPaidUser());
        assertToast(R.string.fast_conversions_enabled);
        assertEquals("aiff", db.getConversionFiles().get(0).getOutputPath());
        assertEquals(UploadFileService.class.getName(), nextStartedService().getComponent().getClassName());
    }
}
