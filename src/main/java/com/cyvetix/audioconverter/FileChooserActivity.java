/*
 * Lists audio files from external storage and lets the user pick one to convert. On each start, a
 * background task dedupes the session's format labels and passes them, with the storage root and a
 * list to fill, to AudioFileUtils.collectFiles. It then stores the grouped result in AppSession,
 * and the UI thread shows it in a RecyclerView. Rows whose enabled flag is set show a directory
 * name; the others are selectable files. Tapping a file builds a new ConversionFile, stores it as
 * the session's pending upload, sets the activity result and finishes. While started, the screen
 * also joins the app's private notification broadcast.
 */
package com.cyvetix.audioconverter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;

public class FileChooserActivity extends AppCompatActivity {
    private ArrayList<ConverterInfo> entries;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView noFilesText;
    private ArrayList<ConversionFile> selectedFiles;

    /**
     * Sets the ordered broadcast's result code to RESULT_CANCELED, so receivers later in the order
     * see that instead of the RESULT_OK that DownloadFileService sends. It is registered only
     * between onStart and onStop.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("FileChooserActivity onCreate()");

        setContentView(R.layout.activity_file_chooser);

        progressBar = (ProgressBar) findViewById(R.id.filechooser_progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        noFilesText = (TextView) findViewById(R.id.no_pdf_files_found);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        recyclerView = (RecyclerView) findViewById(R.id.filechooser_activity_recycler_view);
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter f = new IntentFilter("com.cyvetix.audioconverter.ACTION_SHOW_NOTIFICATION");
        // With the private permission given, only senders holding it reach this receiver. The
        // unregister in onStop balances this call.
        registerReceiver(resultReceiver, f, "com.cyvetix.audioconverter.PRIVATE", null);

        // Runs on the thread pool instead of the default serial executor, so it does not queue
        // behind other AsyncTasks. A new scan starts on every onStart.
        new FileChooserActivity.FileLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setupAdapter() {
        FileChooserActivity.FileListAdapter adapter = new FileChooserActivity.FileListAdapter(entries);
        recyclerView.setAdapter(adapter);
    }

    public boolean isStorageAvailable(){
        String state = Environment.getExternalStorageState();

        // A read-only mount also counts as available.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterReceiver(resultReceiver);
    }

    private class FileLoadTask extends AsyncTask<Void, Void, Void> {
        private boolean storageMounted;

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<ConverterInfo> files = new ArrayList<>();
            storageMounted = isStorageAvailable();

            if (storageMounted) {
                ArrayList<LabelValue> formats = AppSession.getInstance(FileChooserActivity.this).getFormatOptions();
                ArrayList<String> uniqueFormats = new ArrayList<>();

                if (formats != null) {
                    // The inner loop stops at the first equal label, so j reaching the list's size
                    // means no match. Each label is kept once, in first-seen order: MP3, WAV, MP3
                    // gives MP3, WAV.
                    for (int i = 0; i < formats.size(); i++) {
                        int j;
                        for (j = 0; j < uniqueFormats.size() && !formats.get(i).getLabel().equals(uniqueFormats.get(j)); j++) {
                        }

                        if (j == uniqueFormats.size())
                            uniqueFormats.add(formats.get(i).getLabel());
                    }

                    // collectFiles fills files. The session's formats end up as groupByName's
                    // result for that list, since the second call replaces the first.
                    AppSession.getInstance(FileChooserActivity.this).setFormats(AudioFileUtils.collectFiles(Environment.getExternalStorageDirectory(), files, uniqueFormats));

                    AppSession.getInstance(FileChooserActivity.this).setFormats(AudioFileUtils.groupByName(files));
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            progressBar.setVisibility(View.INVISIBLE);

            // Read back from the session, because doInBackground stores its result there and
            // returns null.
            entries = AppSession.getInstance(FileChooserActivity.this).getFormats();

            if (entries != null && entries.size() > 0) {
                recyclerView.setLayoutManager(new LinearLayoutManager(FileChooserActivity.this));
                noFilesText.setVisibility(View.GONE);

                setupAdapter();
            } else {
                noFilesText.setVisibility(View.VISIBLE);
            }
        }
    }

    private class FileListAdapter extends RecyclerView.Adapter<FileChooserActivity.FileViewHolder> {
        private ArrayList<ConverterInfo> items;

        public FileListAdapter(ArrayList<ConverterInfo> items) {
            this.items = items;
        }

        @Override
        public FileChooserActivity.FileViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(FileChooserActivity.this);
            View view;

            // View type 0, from getItemViewType, is a directory row; any other value is a file
            // row.
            if (viewType == 0) {
                view = inflater.inflate(R.layout.filechooser_directory_item, viewGroup, false);
            } else {
                view = inflater.inflate(R.layout.filechooser_item, viewGroup, false);
            }

            return new FileChooserActivity.FileViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final FileChooserActivity.FileViewHolder holder, final int position) {
            // Directory rows only show their name and get no click listener.
            if (items.get(position).getEnabled()) {
                holder.directoryPathText.setText(items.get(position).getName());
            } else {
                // For file rows, getExtension holds the full file name and getName the directory.
                // Splitting at the last dot, "track.01.MP3" shows name "track.01" and type "mp3".
                final String fileName = items.get(position).getExtension().substring(0, items.get(position).getExtension().lastIndexOf('.'));
                holder.fileNameText.setText(fileName);
                holder.statusText.setText(items.get(position).getDescription());
                holder.inputText.setText(items.get(position).getExtension().substring(items.get(position).getExtension().lastIndexOf('.') + 1,
                        items.get(position).getExtension().length()).toLowerCase());

                final String directoryPath = items.get(position).getName();

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The file_path extra is the directory plus the shown name without its
                        // extension, while the source URI adds the extension back. With
                        // "/sdcard/Music" and "track.mp3", these are "/sdcard/Music/track" and
                        // "/sdcard/Music/track.mp3".
                        Intent data = new Intent();
                        data.putExtra("file_path", directoryPath + File.separator + holder.fileNameText.getText());
                        setResult(Activity.RESULT_OK, data);

                        ConversionFile fileToAdd = new ConversionFile();
                        fileToAdd.setFileName(items.get(position).getExtension());
                        String extension = items.get(position).getExtension().substring(items.get(position).getExtension().lastIndexOf("."), items.get(position).getExtension().length());
                        // Starts with status 1 and upload URL "RUNNING", the same starting values
                        // LinkCheckTask gives a linked file.
                        fileToAdd.setStatus(1);
                        fileToAdd.setSubtitle(items.get(position).getExtension().substring(items.get(position).getExtension().lastIndexOf(".") + 1, items.get(position).getExtension().length()));
                        fileToAdd.setUploadUrl("RUNNING");
                        fileToAdd.setKey(AudioFileUtils.generateUniqueId());
                        fileToAdd.setSourceUri(directoryPath + File.separator + holder.fileNameText.getText() + extension);
                        // File.length gives 0 for a path that does not exist.
                        fileToAdd.setFileSize(AudioFileUtils.formatFileSize(new File(fileToAdd.getSourceUri()).length()));

                        Crashlytics.log("FileChooserActivity: file selected:");
                        Crashlytics.log("FileChooserActivity: filename:" + fileToAdd.getFileName());
                        Crashlytics.log("FileChooserActivity: filesize:" + fileToAdd.getFileSize());
                        Crashlytics.log("FileChooserActivity: filepath:" + fileToAdd.getSourceUri());

                        // A fresh one-item list replaces any earlier pending uploads in the
                        // session.
                        selectedFiles = new ArrayList<>();
                        selectedFiles.add(fileToAdd);

                        AppSession.getInstance(FileChooserActivity.this).setPendingUploads(selectedFiles);

                        finish();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (items.get(position).getEnabled()) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Looks up all four views whatever the row type. onBindViewHolder uses directoryPathText for
     * directory rows and the other three for file rows.
     */
    private class FileViewHolder extends RecyclerView.ViewHolder {
        private TextView fileNameText;
        private TextView statusText;
        private TextView directoryPathText;
        private TextView inputText;

        public FileViewHolder(View itemView) {
            super(itemView);

            fileNameText = (TextView) itemView.findViewById(R.id.filename_textview);
            statusText = (TextView) itemView.findViewById(R.id.file_status_textview);
            directoryPathText = (TextView) itemView.findViewById(R.id.directory_path);
            inputText = (TextView) itemView.findViewById(R.id.input_text);
        }
    }
}
