/*
 * Talks SOAP over HttpURLConnection to the conversion back end. Every request is built with
 * SoapRequestBuilder in the same namespace and sent through call. That method posts the envelope,
 * pull-parses the XML reply and returns the texts of the elements asked for, or null on any HTTP,
 * I/O or parse failure. The order of use is requestInstance for a server URL, then an upload
 * method against that URL, then requestConversionStatus until a download link appears, then
 * downloadFile into the folder from getStorageDir. Every call blocks on the network, so none may
 * run on the main thread.
 */
package com.cyvetix.audioconverter;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * SOAP client of the conversion server: asks the instance service for a server, uploads a file or
 * a link, polls the conversion status and downloads the converted file.
 */
public class ConverterApi {
    private static final String NAMESPACE = "http://tempuri.org";
    private final Context context;

    public ConverterApi(Context context) {
        // Keeps the application context, so the client holds no screen.
        this.context = context.getApplicationContext();
    }

    /**
     * The folder converted files go to, created when missing; null while external storage is not
     * mounted writable.
     */
    public static File getStorageDir(Context context) {
        // Only MEDIA_MOUNTED means writable, so a read-only mount also returns null.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
        // mkdirs is tried only when the folder is missing, and a failed create also gives null, so
        // callers handle a single failure value.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    /**
     * premium is "1" for a paying user, "0" otherwise. The reply holds the server URL first.
     */
    public ArrayList<String> requestInstance(String premium) {
        SoapRequestBuilder request = new SoapRequestBuilder().beginEnvelope(NAMESPACE)
                .beginElement("GetInstance").writeElement("premium", premium).endElement()
                .endEnvelope();
        // Posts to the fixed instance service rather than a chosen server; the reply's ServerUrl
        // becomes element 0 of the list.
        return call(context.getString(R.string.instance_service_url), "GetInstance", request, "ServerUrl");
    }

    /**
     * Sends the bytes of a content URI, a file URI or a plain path.
     */
    public boolean uploadFromUri(ConversionFile file, String serverUrl, String token) {
        String data;
        try {
            InputStream in = file.getSourceUri().startsWith("/") ? new FileInputStream(file.getSourceUri())
                    : context.getContentResolver().openInputStream(Uri.parse(file.getSourceUri()));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Holds the whole file in memory, then its Base64 text, which is four characters per
            // started group of three bytes: 800 bytes become 1068 characters. NO_WRAP keeps line
            // breaks out of the XML element.
            copy(in, bytes);
            data = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException | SecurityException e) {
            return false;
        }
        return upload(file, serverUrl, token, "UploadFile", "fileData", data);
    }

    /**
     * Sends the link for the server to fetch.
     */
    public boolean uploadFromUrl(ConversionFile file, String serverUrl, String token) {
        // The source URI string itself is sent as the link, so nothing is read locally and no
        // bytes are encoded.
        return upload(file, serverUrl, token, "UploadFromUrl", "fileUrl", file.getSourceUri());
    }

    private boolean upload(ConversionFile file, String serverUrl, String token, String operation,
                           String sourceName, String source) {
        // Both upload operations share this body: the subtitle goes as the input format and the
        // output path as the output format. Only the last element's name and value differ.
        SoapRequestBuilder request = new SoapRequestBuilder().beginEnvelope(NAMESPACE)
                .beginElement(operation)
                .writeElement("fileName", file.getFileName())
                .writeElement("inputFormat", file.getSubtitle())
                .writeElement("outputFormat", file.getOutputPath())
                .writeElement("token", token)
                .writeElement(sourceName, source)
                .endElement().endEnvelope();
        ArrayList<String> reply = call(serverUrl, operation, request, "ConversionId");
        if (reply == null) {
            return false;
        }
        // The reply's ConversionId is kept on the file through setResultUrl.
        file.setResultUrl(reply.get(0));
        return true;
    }

    /**
     * [status] while converting or failed, [downloadLink, status] once converted.
     */
    public ArrayList<String> requestConversionStatus(String conversionId, String serverUrl) {
        SoapRequestBuilder request = new SoapRequestBuilder().beginEnvelope(NAMESPACE)
                .beginElement("GetConversionStatus")
                .writeElement("conversionId", conversionId).endElement()
                .endEnvelope();
        // call keeps only the elements present, in the order named. So a reply with just Status
        // gives a one-element list, and a reply with both puts the link at index 0.
        return call(serverUrl, "GetConversionStatus", request, "DownloadLink", "Status");
    }

    /**
     * Saves the converted file under its file name in the storage folder, and points the file at
     * it. Nothing is left behind on failure.
     */
    public boolean downloadFile(ConversionFile file) {
        File dir = getStorageDir(context);
        if (dir == null) {
            return false;
        }
        File target = new File(dir, file.getFileName());
        try {
            // The download link comes from getOutputName; with no output requested, this is a
            // plain GET.
            HttpURLConnection connection = (HttpURLConnection) new URL(file.getOutputName()).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // A non-200 answer returns before the output file is opened, so no empty file is
                // created.
                return false;
            }
            copy(connection.getInputStream(), new FileOutputStream(target));
        } catch (IOException e) {
            // An error during the copy leaves a partial file, which is removed here; copy has
            // already closed both streams.
            target.delete();
            return false;
        }
        // The file is pointed at the local copy only after a complete download, and its size and
        // date are read from the saved file.
        file.setSourceUri(target.getPath());
        file.setFileSize(AudioFileUtils.formatFileSize(target.length()));
        file.setDate(AudioFileUtils.formatDate(new Date(target.lastModified())));
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Streams in 8 KiB chunks until read returns -1 at the end.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Posts the envelope and returns the texts of the named reply elements that are present, in
     * the order named; null when the call fails or none is present.
     */
    private ArrayList<String> call(String url, String operation, SoapRequestBuilder request, String... names) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Enabling output makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // The SOAPAction header is the namespace and the operation name joined by a slash.
            connection.setRequestProperty("SOAPAction", NAMESPACE + "/" + operation);
            OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200 gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(connection.getInputStream(), "UTF-8");
            HashMap<String, String> values = new HashMap<>();
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Every start tag whose name is asked for is read with nextText. If a name appears
                // twice, the later text replaces the earlier one in the map.
                if (parser.getEventType() == XmlPullParser.START_TAG && Arrays.asList(names).contains(parser.getName())) {
                    values.put(parser.getName(), parser.nextText());
                }
            }
            ArrayList<String> result = new ArrayList<>();
            // Results follow the order of names, not of the document, and missing names are
            // skipped, so indexes shift when an element is absent.
            for (String name : names) {
                if (values.containsKey(name)) {
                    result.add(values.get(name));
                }
            }
            // An empty result becomes null, so callers test only for null and may read index 0
            // otherwise.
            return result.isEmpty() ? null : result;
        } catch (IOException | XmlPullParserException e) {
            return null;
        }
    }
}
