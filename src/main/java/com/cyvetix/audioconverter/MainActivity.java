/*
 * Runs the main screen, which shows the conversion list held in AppSession. The list is reloaded
 * at each start and whenever a refresh broadcast arrives while the screen is started. Adding a
 * file goes out to FileChooserActivity, whose picked files come back through AppSession rather
 * than the result intent. A dialog then lists the conversions for the first file's input type.
 * Picking one stamps that output on every picked file, stores the files in the session and in
 * ConversionDatabase, and starts UploadFileService. Adding a link hands the link dialog's views to
 * LinkCheckTask.
 */
package com.cyvetix.audioconverter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * The start screen: the conversions with their status, and the buttons that add a file or a link.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Tags the file chooser request so onActivityResult can tell its answer from others.
     */
    final int FILE_CHOOSER_REQUEST_CODE = 203;
    /**
     * The files picked in the last chooser round. startUploads reads this, so it must be set
     * before the conversion dialog can start uploads.
     */
    ArrayList<ConversionFile> pendingFiles;
    private RecyclerView recyclerView;
    private TextView noConversionsText;

    interface StatusListener {
    }

    /**
     * While this screen is started, a refresh broadcast reloads the list, and its intent_status
     * extra is shown in a Snackbar.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The session is reloaded first because showFiles reads the queued list from the
            // session, not from the database.
            AppSession.getInstance(MainActivity.this).reload();
            showFiles();

            String status = intent.getStringExtra("intent_status");
            // Zero stands for a missing or unknown status, which refreshes the list without a
            // Snackbar.
            int text = 0;
            if ("failed".equals(status)) {
                text = R.string.upload_failed;
            } else if ("conversion_start".equals(status)) {
                text = R.string.conversion_started;
            } else if ("slow_conversion_start".equals(status)) {
                text = R.string.slow_conversion_started;
            }
            if (text != 0) {
                Snackbar.make(findViewById(R.id.main_coordinator), text, Snackbar.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("MainActivity onCreate()");
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        noConversionsText = (TextView) findViewById(R.id.no_conversions_text);
        recyclerView = (RecyclerView) findViewById(R.id.main_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // FileChooserActivity looks for files of these input types, and the chooser offers them.
        if (AppSession.getInstance(this).getFormatOptions() == null) {
            AppSession.getInstance(this).setFormatOptions(new ConversionDatabase(this).loadFormats());
        }

        findViewById(R.id.add_file_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, FileChooserActivity.class), FILE_CHOOSER_REQUEST_CODE);
            }
        });
        findViewById(R.id.add_link_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLinkDialog();
            }
        });

        // Shows the connection dialog only when the launching intent carries this extra set to
        // true.
        if (getIntent().getBooleanExtra("NETWORK_NOTIFICATION", false)) {
            // A later offline poll may warn again.
            new ConversionDatabase(this).setNetworkNotificationShown(false);
            new AlertDialog.Builder(this).setTitle(R.string.connection_required)
                    .setMessage(R.string.network_connection_dialog_text)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering with a permission string lets only senders holding that permission reach the
        // receiver. It is unregistered in onStop, so broadcasts sent while stopped are missed; the
        // reload at the next start covers them.
        registerReceiver(refreshReceiver, new IntentFilter("com.cyvetix.audioconverter.ACTION_REFRESH_UI"),
                "com.cyvetix.audioconverter.PRIVATE", null);
        // Reloads on every start, so changes made while the screen was stopped appear.
        AppSession.getInstance(this).reload();
        showFiles();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked files are read from AppSession, not from the result intent. The list is
        // fetched before the request code is checked, but it is used and cleared only on an OK
        // answer with at least one file.
        ArrayList<ConversionFile> picked = AppSession.getInstance(this).getPendingUploads();
        if (requestCode == FILE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK && picked != null && picked.size() > 0) {
            pendingFiles = picked;
            // Clearing the session copy keeps a later result from offering the same files again.
            AppSession.getInstance(this).setPendingUploads(null);
            // Only the first file decides which conversions are offered, so every picked file gets
            // the output chosen for its input type.
            showConversionChooser(pendingFiles.get(0));
        }
    }

    private void showFiles() {
        // This is the session's own list, so files that startUploads appends show up without a
        // reload.
        final ArrayList<ConversionFile> files = AppSession.getInstance(this).getQueuedFiles();
        // When any file is marked missing, every file is written back, not only the changed ones.
        if (AudioFileUtils.markMissingFiles(files)) {
            ConversionDatabase database = new ConversionDatabase(this);
            for (int i = 0; i < files.size(); i++) {
                database.saveConversionFile(files.get(i));
            }
        }
        noConversionsText.setVisibility(files.size() == 0 ? View.VISIBLE : View.GONE);

        // A new adapter is built on each call, which redraws every row from the current list.
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Rows reuse the chooser's item layout for name, status and input type.
                View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.filechooser_item, parent, false);
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ConversionFile file = files.get(position);
                ((TextView) holder.itemView.findViewById(R.id.filename_textview)).setText(file.getFileName());
                ((TextView) holder.itemView.findViewById(R.id.file_status_textview)).setText(AudioFileUtils.getStatusText(file.getStatus(), MainActivity.this));
                ((TextView) holder.itemView.findViewById(R.id.input_text)).setText(file.getSubtitle());
            }

            @Override
            public int getItemCount() {
                return files.size();
            }
        });
    }

    private void showLinkDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_add_link, null);
        // Created but not shown yet, so the dialog can be handed to LinkCheckTask before it
        // appears.
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.add_link).setView(view).create();

        final ImageView idleIcon = (ImageView) view.findViewById(R.id.link_idle_icon);
        final ImageView reachableIcon = (ImageView) view.findViewById(R.id.link_reachable_icon);
        final ImageView unreachableIcon = (ImageView) view.findViewById(R.id.link_unreachable_icon);
        final TextView errorText = (TextView) view.findViewById(R.id.link_error_text);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.link_progress_bar);
        final EditText linkInput = (EditText) view.findViewById(R.id.link_input);

        view.findViewById(R.id.check_link_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press builds a new task, because an AsyncTask instance can be executed only
                // once.
                new LinkCheckTask(MainActivity.this, idleIcon, reachableIcon, unreachableIcon, errorText,
                        progressBar, linkInput, dialog).execute();
            }
        });
        dialog.show();
    }

    /**
     * Offers the conversions from the file's extension to another one; a pick queues every pending
     * file with that output.
     */
    public void showConversionChooser(final ConversionFile conversionFile) {
        View view = LayoutInflater.from(this).inflate(R.layout.convert_dialog_input_extension, null);
        RecyclerView conversionList = (RecyclerView) view.findViewById(R.id.choose_conversions_recycler_view);
        conversionList.setLayoutManager(new LinearLayoutManager(this));

        final ArrayList<LabelValue> conversions = new ArrayList<>();
        // Keeps pairs whose input matches the file's type, ignoring case, and drops pairs that map
        // a type to itself. With the type "wav" and the pairs wav:aiff, wav:au and wav:wav, two
        // rows remain.
        for (LabelValue format : AppSession.getInstance(this).getFormatOptions()) {
            if (format.getLabel().equalsIgnoreCase(conversionFile.getSubtitle())
                    && !format.getValue().equalsIgnoreCase(conversionFile.getSubtitle())) {
                conversions.add(format);
            }
        }

        // Created before the adapter so that a row click can dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        conversionList.setAdapter(new RecyclerView.Adapter<ConversionViewHolder>() {
            @Override
            public ConversionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(MainActivity.this).inflate(R.layout.conversion_item_choose, parent, false);
                return new ConversionViewHolder(MainActivity.this, v);
            }

            @Override
            public void onBindViewHolder(ConversionViewHolder holder, int position) {
                final LabelValue conversion = conversions.get(position);
                holder.inputText.setText(conversion.getLabel().toLowerCase());
                holder.outputText.setText(conversion.getValue().toLowerCase());
                holder.inputToOutputText.setText(conversion.getLabel() + " to " + conversion.getValue());
                // The paid flag is read on each bind, so the row text follows its current value.
                holder.conversionInfoText.setText(new ConversionDatabase(MainActivity.this).isPaidUser()
                        ? R.string.fast_conversion : R.string.slow_conversion);
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissed first, so the dialog closes even when startUploads returns
                        // early for lack of a connection.
                        dialog.dismiss();
                        startUploads(conversion.getValue());
                    }
                });
            }

            @Override
            public int getItemCount() {
                return conversions.size();
            }
        });
        dialog.show();
    }

    private void startUploads(String outputExtension) {
        // When offline, only a toast shows: nothing is stored, and the picked files stay in
        // pendingFiles.
        if (!AudioFileUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            return;
        }
        ConversionDatabase database = new ConversionDatabase(this);
        // Each file gets the chosen output and goes into the session's queued and failed lists, so
        // the screen shows it at once. It also goes into the database's conversion and upload
        // lists. Since addPendingFile moves the pending key on each call, the key ends on the last
        // file.
        for (int i = 0; i < pendingFiles.size(); i++) {
            pendingFiles.get(i).setOutputPath(outputExtension);
            AppSession.getInstance(this).getQueuedFiles().add(pendingFiles.get(i));
            AppSession.getInstance(this).getFailedFiles().add(pendingFiles.get(i));
            database.addConversion(pendingFiles.get(i));
            database.addPendingFile(pendingFiles.get(i));
        }
        // The service is started once, after every file is stored.
        startService(UploadFileService.createIntent(this));
        showFiles();
    }
}
