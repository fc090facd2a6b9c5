/*
 * Drives MainActivity with Robolectric. It covers list rendering and the refresh broadcast with
 * its snackbars, marking ready files that have vanished, and the network notification dialog. It
 * also covers both ways of adding input, picking a file in FileChooserActivity and checking a link
 * against a local HTTP server, each ending with a queued conversion and a started
 * UploadFileService.
 */
package com.cyvetix.audioconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    /**
     * The key and the file name are set to the same value, so a row can be matched to its record
     * by the name shown.
     */
    private static ConversionFile record(String name, int status, String source) {
        ConversionFile file = new ConversionFile();
        file.setKey(name);
        file.setFileName(name);
        file.setStatus(status);
        file.setSourceUri(source);
        return file;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Each visible row becomes "name|status;", so one string comparison checks the order, the
     * names and the status texts together.
     */
    private String rowsOf(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.main_recycler_view);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(text(list.getChildAt(i), R.id.filename_textview)).append('|')
                    .append(text(list.getChildAt(i), R.id.file_status_textview)).append(';');
        }
        return rows.toString();
    }

    /**
     * Tries up to 200 times, 50 ms apart, for about ten seconds. Each round idles the main looper
     * so that results posted back from background work are delivered. Fails if the condition never
     * holds.
     */
    private void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private void pickFirstConversion() {
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.choose_conversions_recycler_view);
        rows.getChildAt(0).performClick();
    }

    /**
     * Checks the first conversion record: it has the given source, status 1 and output "aiff", and
     * the pending list holds the same source. It also takes the next started service intent and
     * expects UploadFileService.
     */
    private void assertQueuedWithUpload(String source) {
        ConversionFile queued = db.getConversionFiles().get(0);
        assertEquals(source, queued.getSourceUri());
        assertEquals(1, queued.getStatus());
        assertEquals("aiff", queued.getOutputPath());
        assertEquals(source, db.loadFailedFiles().get(0).getSourceUri());
        assertEquals(UploadFileService.class.getName(), nextStartedService().getComponent().getClassName());
    }

    @Test
    public void listShowsConversionsAndRefreshBroadcastReloadsItWithSnackbar() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // With an empty database, the "no conversions" text is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_conversions_text).getVisibility());

        // The record is added after the activity is up, so only a broadcast-triggered reload can
        // put it on screen.
        db.addConversion(record("a.wav", 2, "/sdcard/a.wav"));
        String[][] statuses = {{"failed", "" + R.string.upload_failed}, {"conversion_start", "" + R.string.conversion_started},
                {"slow_conversion_start", "" + R.string.slow_conversion_started}};
        for (String[] status : statuses) {
            // Each intent_status value should raise a snackbar with its own text, listed next to
            // it in statuses.
            app.sendBroadcast(new Intent("com.cyvetix.audioconverter.ACTION_REFRESH_UI").putExtra("intent_status", status[0]),
                    "com.cyvetix.audioconverter.PRIVATE");
            ShadowLooper.idleMainLooper();
            ViewGroup coordinator = main.findViewById(R.id.main_coordinator);
            // The snackbar is read as the coordinator's last child, since a newly shown snackbar
            // is added after the existing views.
            View bar = coordinator.getChildAt(coordinator.getChildCount() - 1);
            assertTrue(bar instanceof Snackbar.SnackbarLayout);
            assertEquals(main.getString(Integer.parseInt(status[1])), text(bar, android.support.design.R.id.snackbar_text));
        }
        // Advancing the main looper by a second lets work posted with a delay run before the rows
        // are read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("a.wav|" + AudioFileUtils.getStatusText(2, app) + ";", rowsOf(main));
        assertEquals(View.GONE, main.findViewById(R.id.no_conversions_text).getVisibility());
        // A negative translation means the button bar has been moved upward.
        assertTrue(main.findViewById(R.id.main_button_bar).getTranslationY() < 0);
    }

    @Test
    public void readyFileThatIsGoneIsShownAndSavedAsFileNotFound() throws Exception {
        // The WAV content is written only so the file exists. The status check looks at whether
        // the path is present, not at the format.
        File ready = writeWav(new File(app.getCacheDir(), "ready.aiff"), 80);
        db.addConversion(record("ready.aiff", 4, ready.getPath()));
        db.addConversion(record("gone.aiff", 4, new File(app.getCacheDir(), "gone.aiff").getPath()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        // The vanished file is shown with the file_not_found text and saved as status 6, while the
        // file that exists stays at 4.
        assertEquals("ready.aiff|" + AudioFileUtils.getStatusText(4, app) + ";gone.aiff|"
                + app.getString(R.string.file_not_found) + ";", rowsOf(main));
        ArrayList<ConversionFile> saved = db.getConversionFiles();
        assertEquals(4, saved.get(0).getStatus());
        assertEquals(6, saved.get(1).getStatus());
    }

    @Test
    public void networkNotificationOpensConnectionDialogAndClearsFlag() {
        // The flag is set first so the test can see the activity clear it.
        db.setNetworkNotificationShown(true);
        Intent intent = new Intent(app, MainActivity.class).putExtra("NETWORK_NOTIFICATION", true);
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.network_connection_dialog_text), text(dialog.getWindow().getDecorView(), android.R.id.message));
        assertFalse(db.isNetworkNotificationShown());
    }

    @Test
    public void fileChosenOnStorageIsQueuedWithChosenConversion() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Music");
        folder.mkdirs();
        File wav = writeWav(new File(folder, "song.wav"), 800);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.add_file_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FileChooserActivity.class.getName(), request.intent.getComponent().getClassName());

        final FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, request.intent).setup().get();
        final RecyclerView files = chooser.findViewById(R.id.filechooser_activity_recycler_view);
        // The chooser fills its list in the background. Its two rows are a folder row showing the
        // directory path and the WAV shown without its extension.
        waitUntil(() -> files.getChildCount() == 2);
        assertEquals(folder.getPath(), text(files.getChildAt(0), R.id.directory_path));
        assertEquals("song", text(files.getChildAt(1), R.id.filename_textview));
        files.getChildAt(1).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Picking a file puts it into the session's pending uploads before the result reaches
        // MainActivity.
        ArrayList<ConversionFile> picked = AppSession.getInstance(app).getPendingUploads();
        assertEquals(wav.getPath(), picked.get(0).getSourceUri());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, delivering the result and choosing a conversion shows the
        // no_connection toast and queues nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        ShadowLooper.idleMainLooper();
        pickFirstConversion();
        assertEquals(app.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(db.getConversionFiles().isEmpty());

        shadowOf(cm).setActiveNetworkInfo(online);
        // The same picked files are set as pending again before the result is redelivered, so the
        // online attempt starts from the same input.
        AppSession.getInstance(app).setPendingUploads(picked);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        ShadowLooper.idleMainLooper();
        pickFirstConversion();
        assertQueuedWithUpload(wav.getPath());
    }

    @Test
    public void linkIsCheckedThenQueuedWithChosenConversion() throws Exception {
        final byte[] bytes = Files.readAllBytes(writeWav(new File(app.getCacheDir(), "clip.wav"), 800).toPath());
        // The local server answers /clip.wav with the WAV bytes and every other path with 404 and
        // no body.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/clip.wav");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
            if (found) exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        files.start();
        try {
            String base = "http://127.0.0.1:" + files.getAddress().getPort() + "/";
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.add_link_button).performClick();
            ShadowLooper.idleMainLooper();
            final Dialog linkDialog = ShadowDialog.getLatestDialog();
            final TextView error = linkDialog.findViewById(R.id.link_error_text);

            ((EditText) linkDialog.findViewById(R.id.link_input)).setText(base + "missing.wav");
            linkDialog.findViewById(R.id.check_link_button).performClick();
            // The link check finishes off the main thread, so the test waits for the error text to
            // appear.
            waitUntil(() -> error.getVisibility() == View.VISIBLE);
            assertEquals(app.getString(R.string.link_not_reachable), error.getText().toString());
            assertEquals(View.VISIBLE, linkDialog.findViewById(R.id.link_unreachable_icon).getVisibility());

            ((EditText) linkDialog.findViewById(R.id.link_input)).setText(base + "clip.wav");
            linkDialog.findViewById(R.id.check_link_button).performClick();
            // A reachable link closes the link dialog and opens the next dialog, which becomes the
            // latest one.
            waitUntil(() -> ShadowDialog.getLatestDialog() != linkDialog);
            assertFalse(linkDialog.isShowing());
            ShadowLooper.idleMainLooper();
            pickFirstConversion();
            assertQueuedWithUpload(base + "clip.wav");
            // The file name is taken from the last segment of the link.
            assertEquals("clip.wav", db.getConversionFiles().get(0).getFileName());
        } finally {
            // The server is stopped even when an assertion fails, so its port and thread don't
            // outlive the test.
            files.stop(0);
        }
    }
}
