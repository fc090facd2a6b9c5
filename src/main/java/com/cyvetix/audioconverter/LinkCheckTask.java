/*
 * Checks that a URL typed into a dialog answers an HTTP request with 200 before it is offered for
 * conversion. onPreExecute reads the URL and shows progress on the UI thread, and doInBackground
 * opens the connection off it. onPostExecute then either closes the dialog, builds a pending
 * ConversionFile on the activity and opens its conversion chooser, or shows an error. The three
 * icons mark the state: all hidden while checking, the second on success, the third on failure.
 */
package com.cyvetix.audioconverter;

import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

class LinkCheckTask extends AsyncTask<Void, Void, Void> {
    final MainActivity activity;
    final ImageView icon1;
    final ImageView icon2;
    final ImageView icon3;
    final TextView errorText;
    final ProgressBar progressBar;
    final EditText urlInput;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order.
     */
    boolean reachable = false;

    final AlertDialog dialog;

    String url;

    LinkCheckTask(final MainActivity activity, final ImageView icon,
                  final ImageView icon2, final ImageView icon3,
                  final TextView errorText,
                  final ProgressBar progressBar, EditText urlInput, final AlertDialog dialog) {
        this.activity = activity;
        this.icon1 = icon;
        this.icon2 = icon2;
        this.icon3 = icon3;
        this.errorText = errorText;
        this.progressBar = progressBar;
        this.urlInput = urlInput;
        this.dialog = dialog;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            // Only 200 counts as reachable. Any other code, a malformed URL or an I/O error leaves
            // reachable false.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                reachable = true;
            } else {
                reachable = false;
            }
            con.disconnect();
        } catch (Exception e) {
            reachable = false;
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
        icon1.setVisibility(View.GONE);
        icon2.setVisibility(View.GONE);
        icon3.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);

        // The URL is read here on the UI thread, because the EditText cannot be touched from
        // doInBackground.
        url = urlInput.getText().toString();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        progressBar.setVisibility(View.INVISIBLE);

        if (reachable) {
            dialog.dismiss();

            errorText.setVisibility(View.INVISIBLE);
            icon1.setVisibility(View.GONE);
            icon2.setVisibility(View.VISIBLE);
            icon3.setVisibility(View.GONE);

            ConversionFile fileToAdd = new ConversionFile();
            fileToAdd.setStatus(1);
            // The subtitle is the text after the last dot, and the file name is the text after the
            // last slash with %20 turned back into spaces. A URL ending in "/My%20Song.mp3" gives
            // subtitle "mp3" and name "My Song.mp3".
            fileToAdd.setSubtitle(url.substring(url.lastIndexOf(".") + 1, url.length()));
            fileToAdd.setUploadUrl("RUNNING");
            fileToAdd.setKey(UUID.randomUUID().toString());
            fileToAdd.setSourceUri(url.toString());
            fileToAdd.setFileName(url.substring(url.lastIndexOf("/") + 1, url.length()));
            fileToAdd.setFileName(fileToAdd.getFileName().replace("%20", " "));
            fileToAdd.setCreated(System.currentTimeMillis());

            // The activity's pending list holds only this file, replacing any earlier one.
            activity.pendingFiles = new ArrayList<>();
            activity.pendingFiles.add(fileToAdd);

            activity.showConversionChooser(fileToAdd);
        } else {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(activity.getString(R.string.link_not_reachable));
            icon1.setVisibility(View.GONE);
            icon2.setVisibility(View.GONE);
            icon3.setVisibility(View.VISIBLE);
        }
    }
}
