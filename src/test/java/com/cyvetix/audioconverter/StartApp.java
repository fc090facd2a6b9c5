/*
 * Starts the local conversion server on the port from the app's instance_service_url, so the app's
 * requests reach it. It then launches MainActivity, prints each visible row's file name and status
 * plus the empty text when shown, and renders the window into target/main-screen.png. The server
 * is stopped in finally even if a step throws.
 */
package com.cyvetix.audioconverter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import conversionserver.ConversionServer;

/**
 * The start: runs the app in its host, Robolectric. It starts the conversion server stand-in,
 * launches MainActivity, prints the rows it shows and saves the screen as target/main-screen.png.
 * Not part of the default test run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String instanceUrl = RuntimeEnvironment.getApplication().getString(R.string.instance_service_url);
        HttpServer server = ConversionServer.start(Uri.parse(instanceUrl).getPort());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Idling the main looper lets work posted during startup fill the list before it is
            // read.
            ShadowLooper.idleMainLooper();

            RecyclerView list = (RecyclerView) activity.findViewById(R.id.main_recycler_view);
            System.out.println("MainActivity shows " + list.getAdapter().getItemCount() + " conversion(s)");
            // Only rows already laid out are children, so fewer rows than the adapter count may be
            // printed.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("  " + ((TextView) row.findViewById(R.id.filename_textview)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.file_status_textview)).getText());
            }
            TextView empty = (TextView) activity.findViewById(R.id.no_conversions_text);
            if (empty.getVisibility() == View.VISIBLE) {
                System.out.println("  " + empty.getText());
            }

            View screen = activity.getWindow().getDecorView();
            // The decor view has a size only after setup's layout; Bitmap.createBitmap throws on a
            // zero width or height. NATIVE graphics mode is needed for real drawing.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to target/main-screen.png");
        } finally {
            server.stop(0);
        }
    }
}
