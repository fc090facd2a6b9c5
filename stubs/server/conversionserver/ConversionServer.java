/*
 * Stand-in for the audio conversion SOAP server the app talks to, which cannot be had here.
 * It listens on 127.0.0.1 only and answers SOAP 1.1 POSTs:
 *   /instance    GetInstance(premium) -> ServerUrl (this server's own /converter URL)
 *   /converter   UploadFile(fileName, inputFormat, outputFormat, token, fileData) -> ConversionId
 *                UploadFromUrl(fileName, inputFormat, outputFormat, token, fileUrl) -> ConversionId
 *                GetConversionStatus(conversionId) -> DownloadLink (once SUCCEED), Status
 * and GETs of /download/ID, which return the converted bytes once that conversion SUCCEEDed (else 404).
 * Conversions between wav, aiff and au are really done, in the background, with javax.sound.sampled;
 * anything else ends FAILED. Bad requests get HTTP 500 with a soap:Client Fault.
 * Start it with: java stubs/server/conversionserver/ConversionServer.java [port]   (default port 8089)
 */
package conversionserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class ConversionServer {

    /**
     * Finds the first element inside the SOAP Body, with any namespace prefix; group 1 is its
     * local name, so "<soap:Body><GetInstance xmlns=...>" yields "GetInstance". The closing [\s/>]
     * makes the whole name match, not a prefix of it.
     */
    private static final Pattern OPERATION =
            Pattern.compile("<(?:[\\w.-]+:)?Body\\b[^>]*>\\s*<(?:[\\w.-]+:)?([\\w.-]+)[\\s/>]");
    /**
     * Keys are lowercase because request formats are lowercased before lookup; the values are the
     * file types AudioSystem writes.
     */
    private static final Map<String, AudioFileFormat.Type> TYPES = Map.of(
            "wav", AudioFileFormat.Type.WAVE, "aiff", AudioFileFormat.Type.AIFF, "au", AudioFileFormat.Type.AU);

    /**
     * Keyed by random UUID and kept for the server's lifetime, so status and download requests can
     * come any time later. HTTP handler threads and background conversion tasks share it, hence
     * the concurrent map.
     */
    private final Map<String, Conversion> conversions = new ConcurrentHashMap<>();
    private final ExecutorService executor;
    private final String base;

    private ConversionServer(ExecutorService executor, String base) {
        this.executor = executor;
        this.base = base;
    }

    /**
     * Status runs REQUESTED, then PROCESSING, then SUCCEED or FAILED. Both fields are volatile,
     * and output is written before status becomes SUCCEED, so a thread that reads SUCCEED also
     * sees the finished bytes.
     */
    private static final class Conversion {
        volatile String status = "REQUESTED";
        volatile byte[] output;
    }

    /**
     * Thrown by request handling; soap catches it and answers HTTP 500 with the message as the
     * faultstring.
     */
    private static final class Fault extends RuntimeException {
        Fault(String reason) {
            super(reason);
        }
    }

    public static HttpServer start(int port) throws IOException {
        // A backlog of 0 lets the system choose its default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One pool runs both the HTTP handlers and the background conversions; its daemon threads
        // do not by themselves keep the JVM alive.
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "conversion-server");
            thread.setDaemon(true);
            return thread;
        });
        ConversionServer state = new ConversionServer(executor, "http://127.0.0.1:" + server.getAddress().getPort());
        // Both SOAP contexts share the one state object, so an id returned by UploadFile is known
        // to later GetConversionStatus and download calls.
        server.createContext("/instance", exchange -> soap(exchange, state::instance));
        server.createContext("/converter", exchange -> soap(exchange, state::converter));
        // Download skips the SOAP wrapper because it returns raw bytes.
        server.createContext("/download/", state::download);
        server.setExecutor(executor);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        // A non-numeric argument throws NumberFormatException before anything is bound.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = start(port);
        // main returns here; serving goes on in the server's own threads.
        System.out.println("Conversion server listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private String[] instance(String operation, String request) {
        if (!operation.equals("GetInstance")) {
            throw new Fault("Unknown operation: " + operation);
        }
        // Required but only checked: "0" and "1" both give the same URL, and anything else, such
        // as "true", faults.
        String premium = value(request, "premium");
        if (!premium.equals("0") && !premium.equals("1")) {
            throw new Fault("premium must be 0 or 1");
        }
        return new String[] {"ServerUrl", base + "/converter"};
    }

    private String[] converter(String operation, String request) {
        if (operation.equals("GetConversionStatus")) {
            String id = value(request, "conversionId");
            Conversion conversion = conversions.get(id);
            if (conversion == null) {
                throw new Fault("Unknown conversion id: " + id);
            }
            String status = conversion.status;
            // DownloadLink appears only once the conversion has SUCCEEDed; otherwise just the
            // status is returned, e.g. PROCESSING.
            return status.equals("SUCCEED")
                    ? new String[] {"DownloadLink", base + "/download/" + id, "Status", status}
                    : new String[] {"Status", status};
        }
        if (!operation.equals("UploadFile") && !operation.equals("UploadFromUrl")) {
            throw new Fault("Unknown operation: " + operation);
        }
        // Required to be present, but its text is not used.
        value(request, "fileName");
        // Lowercased so "WAV" matches the TYPES keys. Formats are not checked here: an unsupported
        // pair still gets an id and ends FAILED in the background.
        String from = value(request, "inputFormat").toLowerCase(Locale.ROOT);
        String to = value(request, "outputFormat").toLowerCase(Locale.ROOT);
        // UploadFromUrl never reads fileData, and UploadFile never reads fileUrl.
        String url = operation.equals("UploadFromUrl") ? value(request, "fileUrl") : null;
        byte[] input = null;
        if (url == null) {
            try {
                // Surrounding whitespace is trimmed, but the basic decoder rejects characters
                // outside the Base64 alphabet, so line-wrapped data inside the element faults.
                input = Base64.getDecoder().decode(value(request, "fileData").trim());
            } catch (IllegalArgumentException e) {
                throw new Fault("fileData is not valid Base64");
            }
        }
        String id = UUID.randomUUID().toString();
        Conversion conversion = new Conversion();
        // Registered before the task starts, so a status query right after the upload finds
        // REQUESTED rather than an unknown id.
        conversions.put(id, conversion);
        // A separate local is needed because input is reassigned, and the lambda can only capture
        // effectively final variables.
        byte[] bytes = input;
        // Conversion runs in the background, so the reply carries only the id and the client polls
        // GetConversionStatus.
        executor.execute(() -> convert(conversion, from, to, bytes, url));
        return new String[] {"ConversionId", id};
    }

    private void download(HttpExchange exchange) throws IOException {
        try (exchange) {
            // For "/download/abc" the id is "abc".
            String id = exchange.getRequestURI().getPath().substring("/download/".length());
            // Any method other than GET is treated like an unknown id and gets 404.
            Conversion conversion = exchange.getRequestMethod().equals("GET") ? conversions.get(id) : null;
            if (conversion == null || !conversion.status.equals("SUCCEED")) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                // output is non-null here because convert writes it before setting SUCCEED.
                exchange.sendResponseHeaders(200, conversion.output.length);
                exchange.getResponseBody().write(conversion.output);
            }
        }
    }

    private static void convert(Conversion conversion, String from, String to, byte[] input, String url) {
        conversion.status = "PROCESSING";
        try {
            // The same format on both sides is rejected too, so wav to wav ends FAILED, as does
            // mp3 to wav.
            if (!TYPES.containsKey(from) || !TYPES.containsKey(to) || from.equals(to)) {
                throw new IOException("Unsupported conversion: " + from + " to " + to);
            }
            // Fetching by URL happens here, off the request thread, so network errors end the
            // conversion FAILED instead of faulting the upload.
            byte[] bytes = url == null ? input : fetch(url);
            // AudioSystem needs a stream that supports mark and reset, which ByteArrayInputStream
            // does; unrecognized bytes throw and end FAILED.
            try (AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                AudioSystem.write(stream, TYPES.get(to), out);
                // Written before the status turns SUCCEED.
                conversion.output = out.toByteArray();
            }
            conversion.status = "SUCCEED";
        } catch (Exception e) {
            conversion.status = "FAILED";
        }
    }

    private static byte[] fetch(String url) throws IOException {
        // A response status of 400 or more makes getInputStream throw, so the conversion ends
        // FAILED; a successful body is read whole into memory.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Answers a SOAP request; the handler maps (operation, request) to response fields as name/value pairs. */
    private static void soap(HttpExchange exchange, BiFunction<String, String, String[]> handler) throws IOException {
        // Closing the exchange ends the response on every path, Fault or not.
        try (exchange) {
            int code = 200;
            String body;
            try {
                if (!exchange.getRequestMethod().equals("POST")) {
                    throw new Fault("Only POST is accepted");
                }
                String request = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
                Matcher matcher = OPERATION.matcher(request);
                if (!matcher.find()) {
                    throw new Fault("Malformed SOAP request");
                }
                String operation = matcher.group(1);
                // A Fault from the handler skips the rest of this block and becomes a 500 reply.
                String[] fields = handler.apply(operation, request);
                StringBuilder xml = new StringBuilder("<" + operation + "Response xmlns=\"http://tempuri.org/\">");
                for (int i = 0; i < fields.length; i += 2) {
                    // Only values are escaped; the names are fixed literals from the handlers.
                    xml.append('<').append(fields[i]).append('>').append(escape(fields[i + 1]))
                            .append("</").append(fields[i]).append('>');
                }
                body = xml.append("</").append(operation).append("Response>").toString();
            } catch (Fault fault) {
                // SOAP 1.1 over HTTP sends faults with status 500.
                code = 500;
                body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
                        + escape(fault.getMessage()) + "</faultstring></soap:Fault>";
            }
            // Success and fault bodies get the same envelope.
            byte[] reply = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + body + "</soap:Body></soap:Envelope>").getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            // The length comes from the encoded bytes, not from the character count, since UTF-8
            // can use several bytes per character.
            exchange.sendResponseHeaders(code, reply.length);
            exchange.getResponseBody().write(reply);
        }
    }

    /** The unescaped text of element NAME (any prefix, empty if self-closing), or a Fault if it is missing. */
    private static String value(String request, String name) {
        // Quoted so a name's characters match literally.
        String quoted = Pattern.quote(name);
        // Matches the first <name/> or <name>text</name> anywhere in the request, with any prefix.
        // The lazy DOTALL group takes text across line breaks, up to the first closing tag of that
        // name. An element that carries attributes does not match and faults as missing.
        Matcher matcher = Pattern.compile("<(?:[\\w.-]+:)?" + quoted
                + "(?:\\s*/>|>(.*?)</(?:[\\w.-]+:)?" + quoted + ">)", Pattern.DOTALL).matcher(request);
        if (!matcher.find()) {
            throw new Fault("Missing value: " + name);
        }
        // Group 1 is null only for the self-closing form.
        return matcher.group(1) == null ? "" : unescape(matcher.group(1));
    }

    private static String escape(String text) {
        // "&" is replaced first, so the entities added afterwards are not escaped again: "<"
        // becomes "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String unescape(String text) {
        // "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;", not "<". Numeric references
        // other than &#39; are left as written.
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
}
