/*
 * Base class for the Robolectric tests: before each test it drops the FileDatabase and AppSession
 * singletons, builds a fresh ConversionDatabase and starts ConversionServer, and after each test
 * it stops that server. The helpers build WAV inputs, start one-shot HTTP servers, make fully
 * filled ConversionFile records and their field lists for comparison, and drive the
 * poll-then-download service chain. Subclasses use the protected fields app, db and server
 * directly.
 */
package com.cyvetix.audioconverter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import conversionserver.ConversionServer;

/**
 * Each test starts with an empty database and session, mounted storage, the storage permission
 * granted and the conversion server stand-in on the port of the app's setting.
 */
public abstract class AppTestBase {
    protected Application app;
    protected ConversionDatabase db;
    protected HttpServer server;

    @Before
    public void resetApp() throws Exception {
        // FileDatabase keeps its singleton in a private static field named "instance". Closing it
        // and setting it to null makes the next getInstance call build a new object instead of
        // reusing one bound to the previous test's application.
        Field instance = FileDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((FileDatabase) instance.get(null)).close();
        }
        instance.set(null, null);
        AppSession.setInstance(null);
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        db = new ConversionDatabase(app);
        // The port is read from the app's own service URL, so the app's requests reach this server
        // without changing any setting. The same server is stopped in stopServer.
        server = ConversionServer.start(Uri.parse(app.getString(R.string.instance_service_url)).getPort());
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once and frees the port, so the next test's resetApp
        // can bind the same port again.
        server.stop(0);
    }

    /** A mono 16-bit WAV of the given number of frames at 8000 Hz. */
    protected static File writeWav(File file, int frames) throws IOException {
        // Each 16-bit mono frame takes two bytes. For example, 8000 frames give 16000 bytes, which
        // is one second at 8000 Hz.
        byte[] pcm = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            // A sine with amplitude 8000 stays well inside the short range of -32768 to 32767, so
            // the cast never wraps.
            short sample = (short) (Math.sin(i / 3.0) * 8000);
            // The low byte is written first and the high byte second, which matches the
            // little-endian flag (false) passed to AudioFormat below.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        // The AudioFormat arguments are sample rate 8000, 16 bits per sample, 1 channel, signed,
        // and not big-endian.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, frames),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    /**
     * A server on a free port that answers every request with the given code, first running
     * onFirst once, while the app waits for that reply.
     */
    protected static HttpServer answering(int code, Runnable onFirst) throws IOException {
        // getAndSet flips the flag atomically, so onFirst runs for exactly one request even if the
        // app sends several at once.
        AtomicBoolean first = new AtomicBoolean(true);
        // Port 0 asks the system for any free port, and callers read it back through
        // getAddress().getPort(). A backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (first.getAndSet(false)) onFirst.run();
            // A length of -1 sends the status code with no response body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** A file whose every field holds a value of its own, derived from p. */
    protected static ConversionFile file(String p) {
        ConversionFile f = new ConversionFile();
        f.setFileName(p + ".wav"); f.setFileSize(p + "-size"); f.setDate(p + "-date"); f.setKey(p);
        f.setOutputName(p + "-out"); f.setSourceUri(p + "-src"); f.setUploadUrl(p + "-up"); f.setResultUrl(p + "-res");
        f.setMimeType(p + "-mime"); f.setTitle(p + "-title"); f.setSubtitle(p + "-sub"); f.setOutputPath(p + "-path");
        // Only created depends on p, through its hash code plus 11. The other numeric fields are
        // fixed, so two records differ in those only through created.
        f.setCreated(p.hashCode() + 11); f.setStartTime(12); f.setEndTime(13); f.setDuration(14); f.setStatus(3);
        return f;
    }

    /**
     * The getters follow the same order as the setters in file, so comparing two of these lists
     * compares every field, with numbers boxed and compared by equals.
     */
    protected static List<Object> fields(ConversionFile f) {
        return Arrays.<Object>asList(f.getFileName(), f.getFileSize(), f.getDate(), f.getKey(), f.getOutputName(),
                f.getSourceUri(), f.getUploadUrl(), f.getResultUrl(), f.getMimeType(), f.getTitle(), f.getSubtitle(),
                f.getOutputPath(), f.getCreated(), f.getStartTime(), f.getEndTime(), f.getDuration(), f.getStatus());
    }

    /** Polls with NoPlayPollService until the conversion is queued for download, then downloads it. */
    protected void pollAndDownload() throws Exception {
        NoPlayPollService poll = Robolectric.buildService(NoPlayPollService.class).create().get();
        // Polls up to 50 times, 100 ms apart, for about five seconds in all, and stops as soon as
        // a record appears in the download queue. The loop itself never fails; a conversion that
        // never finishes shows up later in the download step.
        for (int i = 0; i < 50 && db.getDownloadQueue().isEmpty(); i++) {
            Thread.sleep(100);
            poll.onHandleIntent(NoPlayPollService.getIntent(app));
        }
        // The poll service is expected to have started DownloadFileService. onHandleIntent is
        // called directly, so the download runs on the test thread before this method returns.
        Intent download = nextStartedService();
        Robolectric.buildService(DownloadFileService.class, download).create().get().onHandleIntent(download);
    }

    protected Intent nextStartedService() {
        // Robolectric hands out started-service intents in order and removes each one it returns,
        // so every call yields the next one.
        return shadowOf(app).getNextStartedService();
    }
}
