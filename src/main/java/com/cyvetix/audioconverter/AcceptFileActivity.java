/*
 * Takes audio files shared into the app, checks them, and queues them for server-side conversion.
 * onCreate first sends logged-in users and blocked free users back to MainActivity, then asks for
 * storage permission where needed. handleIntent then turns each shared Uri into a ConversionFile
 * through createConversionFile and requires that all files share one extension.
 * showConversionChooser lists the target formats for that extension, and the chosen output is
 * written onto every file. Paid users go straight to startUploads; free users first see
 * showFreeConversionDialog, which offers a purchase through IabHelper or a free conversion. The
 * shared fields files, extension and mimeType carry state between these steps.
 */
package com.cyvetix.audioconverter;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;

import io.fabric.sdk.android.Fabric;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.UUID;

public class AcceptFileActivity extends AppCompatActivity {

    /**
     * Display name of the most recently processed file; createConversionFile overwrites it for
     * every Uri and uses it to append a missing extension.
     */
    private String fileName;
    /**
     * Target options shown in the chooser; showConversionChooser rebuilds this list on each call.
     */
    private ArrayList<LabelValue> conversions;
    /**
     * Scratch values for the Uri being processed. createConversionFile resets and overwrites them,
     * so after a multi-file share they hold the last file's values.
     */
    private String mimeType, extension;
    /**
     * Files accepted from the current intent. startUploads enqueues exactly these, so handleIntent
     * must fill the list first.
     */
    private ArrayList<ConversionFile> files;
    /**
     * Read from preferences only for free users; for paid users both stay false.
     */
    private boolean uploadsQueued, singleFileMode;
    private ConversionDatabase preferences;
    private boolean fastConversions;
    /**
     * Copy of the launching intent, kept so onRequestPermissionsResult can process the same share
     * after the permission dialog returns.
     */
    private Intent originalIntent;
    private IabHelper helper;
    /**
     * Request code passed to launchPurchaseFlow; results come back through onActivityResult to the
     * helper.
     */
    final int PURCHASE_REQUEST_CODE = 202;
    /**
     * Request code matched in onRequestPermissionsResult for the storage permission prompt.
     */
    final int PERMISSION_REQUEST_CODE = 201;
    /**
     * Held as a field so a purchase click can call startSetup again when the first setup has not
     * finished.
     */
    private IabHelper.OnIabSetupFinishedListener setupListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("AcceptFileActivity onCreate()");
        setContentView(R.layout.activity_accept_file);

        //Billing stuff
        String base64 = "YOUR_BILLING_PUBLIC_KEY";
        helper = new IabHelper(getApplicationContext(), base64);
        setupListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                }
            }
        };

        // Setup runs asynchronously, so a purchase click can arrive before helper.setupDone is
        // true; that case is handled in showFreeConversionDialog.
        helper.startSetup(setupListener);

        preferences = new ConversionDatabase(this);
        fastConversions = preferences.isPaidUser();

        // Restores the server URL and account name into the session singleton before any later
        // step reads it.
        AppSession.getInstance(this).setServerUrl(preferences.getServerUrl());
        AppSession.getInstance(this).setAccountName(preferences.getAccountName());

        //get original intent
        originalIntent = new Intent(getIntent());

        // Logged-in users never reach the file handling below; the task is cleared and replaced by
        // MainActivity.
        if (preferences.isLoggedIn()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        if (!fastConversions) {
            uploadsQueued = preferences.isUploadsQueued();
            singleFileMode = preferences.isSingleFileMode();
        }

        // A free user is turned away when single-file mode is set, no upload is queued and there
        // are no pending uploads. startUploads sets single-file mode to true and queued to false,
        // which is the state this check catches.
        if (!fastConversions && !preferences.hasPendingUploads() && singleFileMode && !uploadsQueued) {
            Toast.makeText(this, getString(R.string.one_conversion_at_a_time), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {

            // From Android 6 the write permission is granted at runtime. If it is missing,
            // handleIntent is deferred to onRequestPermissionsResult instead of running here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Android 6

                int writePermission = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (writePermission == PackageManager.PERMISSION_DENIED) {

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSION_REQUEST_CODE);
                } else {

                    handleIntent(originalIntent);
                }

            } else {
                handleIntent(originalIntent);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        if (!helper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    handleIntent(originalIntent);
                } else {
                    Toast.makeText(AcceptFileActivity.this, getString(R.string.tost_permission_denied),
                            Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }
        }
    }

    /**
     * Stores the paid flag and rereads it into fastConversions, so the chooser rows and later
     * checks see the new state.
     */
    public void fastConversionsPurchased() {

        Crashlytics.log("MainActivity fastConversionsPurchased()");
        preferences.setPaidUser(true);

        fastConversions = preferences.isPaidUser();
    }

    public void showFreeConversionDialog() {

        //Set up dialog

        LayoutInflater vi = LayoutInflater.from(this);
        View dialog_view = vi.inflate(R.layout.free_conversion_layout3, null);


        LinearLayout purchaseLayout = (LinearLayout) dialog_view.findViewById(R.id.dialog_purchase);
        TextView purchasePrice = (TextView) dialog_view.findViewById(R.id.dialog_purchase_price);
        LinearLayout freeConversionLayout = (LinearLayout) dialog_view.findViewById(R.id.dialog_free_conversion);

        // The dialog uses a transparent window background so the inflated layout supplies the
        // visible shape.
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle2).setView(dialog_view).create();

        ColorDrawable d = new ColorDrawable(Color.TRANSPARENT);

        dialog.getWindow().setBackgroundDrawable(d);
        dialog.show();

        // The purchase flow is launched only once billing setup has finished. Otherwise setup is
        // restarted and the user is told the service is unavailable. Any exception from the flow
        // shows the same message, and the dialog is dismissed in every case.
        purchaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (helper != null && helper.setupDone) {
                        helper.launchPurchaseFlow(AcceptFileActivity.this, "com.cyvetix.audioconverter.lifetime", PURCHASE_REQUEST_CODE,
                                purchaseListener, null);
                        Answers.getInstance().logCustom(new CustomEvent("UI Actions")
                                .putCustomAttribute("Purchase", "Free dialog"));
                    } else {
                        helper.startSetup(setupListener);
                        Toast.makeText(AcceptFileActivity.this, getString(R.string.service_unavailable),
                                Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {

                    Toast.makeText(AcceptFileActivity.this, getString(R.string.service_unavailable),
                            Toast.LENGTH_LONG).show();
                }
                dialog.dismiss();
            }
        });


        // The free option queues the files immediately at the free speed; no purchase is involved.
        freeConversionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startUploads();
                dialog.dismiss();
            }
        });
    }

    /**
     * Handles the outcome of launchPurchaseFlow. On success with the lifetime SKU, the user is
     * marked paid, the files are queued and the purchase is logged.
     */
    IabHelper.OnPurchaseFinishedListener purchaseListener
            = new IabHelper.OnPurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {

            if (result.isFailure()) {

                // Only failure response 7 is acted on. It shows the already-owned message and then
                // enables paid mode and starts uploads as on success. Any other failure returns
                // silently with the dialog already closed.
                if (result.getResponse() == 7) {
                    Toast.makeText(AcceptFileActivity.this, getString(R.string.fast_conversions_owned),
                            Toast.LENGTH_LONG).show();
                    fastConversionsPurchased();

                    startUploads();
                }
                return;
            } else if (purchase.getSku().equals("com.cyvetix.audioconverter.lifetime")) {

                Toast.makeText(AcceptFileActivity.this, getString(R.string.fast_conversions_enabled),
                        Toast.LENGTH_LONG).show();
                fastConversionsPurchased();

                //start uploads
                startUploads();

                // The logged price and currency are fixed values passed to Answers, not read from
                // the purchase.
                Answers.getInstance().logPurchase(new PurchaseEvent()
                        .putItemPrice(BigDecimal.valueOf(4.99))
                        .putCurrency(Currency.getInstance("USD"))
                        .putItemName("Immediate conversions")
                        .putSuccess(true));
            }
        }
    };

    /**
     * Requires a network connection. Without one, nothing is queued and the activity closes after
     * a toast.
     */
    public void startUploads() {

        if (AudioFileUtils.isNetworkAvailable(getApplicationContext())) {

            // When files is null, nothing is queued and the activity still finishes.
            if (files != null) {
                // Sets the flags that the free-user check in onCreate reads on the next share.
                preferences.setUploadsQueued(false);
                preferences.setSingleFileMode(true);


                for (int i = 0; i < files.size(); i++) {
                    // Each file goes into both the queued and failed session lists and is
                    // persisted as a conversion and a pending file before the service starts.
                    AppSession.getInstance(this).getQueuedFiles().add(files.get(i));
                    AppSession.getInstance(this).getFailedFiles().add(files.get(i));

                    preferences.addConversion(files.get(i));

                    preferences.addPendingFile(files.get(i));
                }

                // The upload service is started only after every file is recorded, so it can find
                // them all in the session and database.
                Intent uploadIntent = UploadFileService.createIntent(this);
                startService(uploadIntent);

                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            finish();

        } else {
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            finish();
        }
    }


    /**
     * Returns null after a toast on any failure: a null Uri, no network, no resolvable name or
     * type, or an unsupported extension. The extension comes, in order, from the Uri text, the
     * provider's display name, the last path segment, and finally the MIME type.
     */
    public ConversionFile createConversionFile(final Uri uri) {

        extension = null;

        if (uri == null) {

            Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "URI null"));
            return null;

        } else {

            if (AudioFileUtils.isNetworkAvailable(this)) {

                mimeType = getContentResolver().getType(uri);
                // extension was just set to null, so the Uri's own text is always tried first.
                if (extension == null) {
                    extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                }
                if (mimeType == null && extension != null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                }

                ConversionFile convFile = new ConversionFile();

                // Each new file starts as status 1 with upload URL "RUNNING", a random UUID key
                // and the source Uri. Title holds the MIME type and subtitle the extension.
                convFile.setStatus(1);
                convFile.setTitle(mimeType);
                convFile.setSubtitle(extension);
                convFile.setUploadUrl("RUNNING");

                UUID uuid = UUID.randomUUID();
                convFile.setKey(uuid.toString());
                convFile.setSourceUri(uri.toString());

                String filePath = null;

                Cursor returnCursor = null;
                try {
                    // Asks the content provider for the display name and size. For example, a Uri
                    // with no extension whose display name is "track.mp3" yields the extension
                    // "mp3" and its MIME type from MimeTypeMap.
                    returnCursor = getContentResolver().query(uri, null, null, null, null, null);
                    if (returnCursor != null && returnCursor.moveToFirst()) {


                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        filePath = returnCursor.getString(nameIndex);
                        fileName = filePath;
                        convFile.setFileName(filePath);
                        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                        if (!returnCursor.isNull(sizeIndex)) {
                            String size = returnCursor.getString(sizeIndex);
                            convFile.setFileSize(size);
                        }

                        // Falls back to the display name only when the Uri gave no extension and
                        // the name contains a dot.
                        if ((extension == null || extension.equals("")) && filePath.lastIndexOf('.') != -1) {
                            extension = filePath.substring(filePath.lastIndexOf('.') + 1, filePath.length());
                            convFile.setSubtitle(extension);
                            if (mimeType == null) {
                                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                                convFile.setTitle(mimeType);
                            }
                        }
                    }
                } catch (Throwable t) {
                } finally {
                    if (returnCursor != null) {
                        returnCursor.close();
                    } else {
                        // Reached when there is no cursor, including when query threw before
                        // assigning one. The last path segment is used with "%20" turned into
                        // spaces, so ".../My%20Song.flac" gives the name "My Song.flac" and the
                        // extension "flac".
                        filePath = uri.toString().substring(uri.toString().lastIndexOf('/') + 1).replaceAll("%20", " ");
                        fileName = filePath;

                        if (fileName != null) {
                            if (fileName.contains(".")) {
                                extension = filePath.substring(filePath.lastIndexOf('.') + 1, filePath.length());
                                convFile.setSubtitle(extension);
                            }
                            convFile.setFileName(fileName);
                        }
                    }
                }

                // A file needs a name and either an extension or a MIME type; with neither, it is
                // rejected.
                if (filePath == null || ((extension == null || extension.equals("")) && mimeType == null)) {
                    Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
                    return null;
                } else {

                    if (extension == null || extension.equals("")) {

                        // Derives the extension from the MIME type. If that lookup fails,
                        // "mismatch" is used, which then has to pass isSupportedExtension like any
                        // other value.
                        extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                        if (extension == null) {
                            extension = "mismatch";
                        }

                        convFile.setSubtitle(extension);
                    }

                    if (mimeType == null) {
                        convFile.setTitle(mimeType);
                    }

                    if (isSupportedExtension(extension)) {

                        // Names without a dot get the resolved extension appended, e.g.
                        // "recording" with "m4a" becomes "recording.m4a".
                        if (!fileName.contains(".")) {
                            fileName = fileName + "." + extension;
                            convFile.setFileName(fileName);
                        }
                        convFile.setSubtitle(extension);
                    } else {
                        Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                        return null;
                    }
                }

                return convFile;
            } else {
                Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                return null;
            }
        }
    }

    /**
     * Rebuilds files from either the ClipData items of a multi-file share or the single data Uri.
     * Failed Uris are skipped, so the list can end up empty.
     */
    public void handleIntent(Intent intent) {

        files = null;
        files = new ArrayList<>();

        if (intent != null) {

            ClipData clipData = intent.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    ConversionFile convFile = createConversionFile(item.getUri());
                    if (convFile != null)
                        files.add(convFile);
                }
            } else {

                ConversionFile convFile = createConversionFile(intent.getData());
                if (convFile != null)
                    files.add(convFile);
            }


            // At most 100 accepted files are allowed; beyond that the activity closes without
            // queuing any.
            if (files.size() > 100) {
                Toast.makeText(this, getString(R.string.one_hundred_files_max), Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            String extension;
            // All files must share the first file's subtitle exactly, because a single output
            // choice is applied to all of them. An empty list, or a first file with no subtitle,
            // counts as wrong input.
            if (files.size() > 0 && files.get(0).getSubtitle() != null) {
                extension = files.get(0).getSubtitle();
                for (int i = 1; i < files.size(); i++) {
                    if (!extension.equals(files.get(i).getSubtitle())) {
                        Toast.makeText(this, getString(R.string.only_one_type), Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                }

                showConversionChooser(files.get(0));

            } else {
                Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Offers the formats whose label matches the file's extension, ignoring case, and skips
     * entries whose value equals that extension. For example, with subtitle "MP3", (mp3, wav) is
     * kept and (mp3, mp3) is dropped.
     */
    public void showConversionChooser(final ConversionFile conversionFile) {

        //Set up dialog

        LayoutInflater vi = LayoutInflater.from(this);
        View view = vi.inflate(R.layout.convert_dialog_input_extension, null);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.choose_conversions_recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        ArrayList<LabelValue> formats = AppSession.getInstance(this).getFormatOptions();

        conversions = new ArrayList<LabelValue>();

        if (formats != null) {
            for (int i = 0; i < AppSession.getInstance(this).getFormatOptions().size(); i++) {

                //from must match the file's extension
                if (conversionFile.getSubtitle().toLowerCase().equals(AppSession.getInstance(this).getFormatOptions().get(i).getLabel().toLowerCase())) {
                    if (conversionFile.getSubtitle().toLowerCase().equals(AppSession.getInstance(this).getFormatOptions().get(i).getValue().toLowerCase())) {
                        //Don't add
                    } else {
                        conversions.add(AppSession.getInstance(this).getFormatOptions().get(i));
                    }
                }
            }
        }

        // The languages list is consulted only when no format option matched. Its entries are
        // filtered the same way and de-duplicated against entries already added.
        if (conversions.size() == 0) {

            ArrayList<LabelValue> languages = AppSession.getInstance(this).getLanguages();
            if (languages != null) {

                for (int i = 0; i < AppSession.getInstance(this).getLanguages().size(); i++) {

                    if (AppSession.getInstance(this).getLanguages().get(i).getLabel() != null) {
                        if (conversionFile.getSubtitle().toLowerCase().equals(AppSession.getInstance(this).getLanguages().get(i).getLabel().toLowerCase())) {
                            if (conversionFile.getSubtitle().toLowerCase().equals(AppSession.getInstance(this).getLanguages().get(i).getValue().toLowerCase())) {
                                //Don't add
                            } else {

                                boolean exists = false;
                                for (int k = 0; k < conversions.size(); k++) {

                                    if (conversions.get(k).getLabel().toLowerCase().equals(languages.get(i).getLabel().toLowerCase())) {
                                        if (conversions.get(k).getValue().toLowerCase().equals(languages.get(i).getValue().toLowerCase())) {
                                            exists = true;
                                        }
                                    }
                                }

                                if (!exists) {
                                    conversions.add(languages.get(i));
                                }
                            }
                        }
                    }
                }
            }
        }

        final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();


        class ConversionAdapter extends RecyclerView.Adapter<ConversionViewHolder> {

            public ConversionAdapter(ArrayList<LabelValue> conversions) {
                // The adapter writes its list back into the activity field, so the rows and the
                // click handler read the same list that was built above.
                AcceptFileActivity.this.conversions = conversions;
            }

            @Override
            public ConversionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

                LayoutInflater inflater = LayoutInflater.from(AcceptFileActivity.this);
                View v = inflater.inflate(R.layout.conversion_item_choose, parent, false);
                ConversionViewHolder holder = new ConversionViewHolder(AcceptFileActivity.this, v);

                return holder;
            }

            //Populate rows
            @Override
            public void onBindViewHolder(final ConversionViewHolder holder, final int position) {

                holder.inputText.setText(conversions.get(position).getLabel().toLowerCase());

                holder.outputText.setText(conversions.get(position).getValue().toLowerCase());

                holder.inputToOutputText.setText(conversions.get(position).getLabel() + " to " + conversions.get(position).getValue());

                // Each row shows the fast or slow label according to the paid flag at bind time.
                if (preferences.isPaidUser()) {
                    holder.conversionInfoText.setText(getString(R.string.fast_conversion));
                } else {
                    holder.conversionInfoText.setText(getString(R.string.slow_conversion));
                }

                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The chosen value becomes the output path of every file. conversionFile
                        // is files.get(0), so a single-file share is covered by the first
                        // assignment.
                        conversionFile.setOutputPath(conversions.get(position).getValue());
                        if (files.size() > 1) {
                            for (int i = 0; i < files.size(); i++) {
                                files.get(i).setOutputPath(conversions.get(position).getValue());
                            }
                        }

                        dialog.dismiss();

                        // Paid users queue at once; free users must first pick purchase or free
                        // conversion.
                        if (preferences.isPaidUser()) {
                            //Start uploads and go to main activity
                            startUploads();
                        } else {
                            //show free conversion dialog
                            showFreeConversionDialog();
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return conversions.size();
            }
        }

        ConversionAdapter adapter = new ConversionAdapter(conversions);
        recyclerView.setAdapter(adapter);


        dialog.show();
    }

    /**
     * Matches ext, ignoring case, against format labels first and then language labels. Formats
     * missing from the session are loaded from preferences and cached.
     */
    public boolean isSupportedExtension(String ext) {

        boolean result = false;
        ArrayList<LabelValue> formats = AppSession.getInstance(this).getFormatOptions();
        ArrayList<LabelValue> languages = AppSession.getInstance(this).getLanguages();

        if (formats == null) {

            formats = preferences.loadFormats();
            AppSession.getInstance(this).setFormatOptions(formats);
        }
        if (formats != null) {

            for (int i = 0; i < formats.size(); i++) {
                if (formats.get(i).getLabel().toLowerCase().equals(ext.toLowerCase())) {
                    result = true;
                    return result;
                }
            }
            // Languages are only checked when a formats list exists.
            if (languages != null) {

                for (int i = 0; i < languages.size(); i++) {

                    if (languages.get(i).getLabel() != null) {
                        if (languages.get(i).getLabel().toLowerCase().equals(ext.toLowerCase())) {
                            result = true;
                            break;
                        }
                    }
                }
            }

        } else {
            //show main
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

        return result;
    }
}
