/*
 * Stand-in for the recording server, which cannot be had here: the manager host (check, find,
 * identify, update) and the recording and analytics writer hosts (write, events) in one small
 * HTTPS server on 127.0.0.1, on the JDK's own server. It names itself localhost:port as both
 * writer hosts, and packs its answers with gzip for a client that accepts it. Its TLS key comes
 * from a keystore that the build makes with the JDK's keytool (target/stub-tls/server.p12, or the
 * path in -Dstub.keystore).
 *
 * Start it by itself: mvn -B -q test-compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.classpathScope=test
 *     -Dexec.mainClass=server.RecordingServer [-Dexec.args=API_KEY]
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RecordingServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** What the server answers a check with; the check also needs apiKey. */
    public static final class Config {
        public String apiKey;
        public boolean recordingAllowed = true;
        public boolean analyticsAllowed = true;
        public int framerate = 2;
        public int maxRecordDuration = 15000;
        public boolean mobileData = false;
        public String storeGroup = "default";

        public Config(String apiKey) {
            this.apiKey = apiKey;
        }
    }

    /** One request as received: its query, its body and, for multipart, its parts by name. */
    public static final class Request {
        public final Map<String, String> query;
        public final String body;
        public final Map<String, byte[]> parts;

        Request(Map<String, String> query, String body, Map<String, byte[]> parts) {
            this.query = query;
            this.body = body;
            this.parts = parts;
        }

        public JsonElement json() {
            return new JsonParser().parse(body);
        }

        public String part(String name) {
            return new String(parts.get(name), StandardCharsets.UTF_8);
        }
    }

    public volatile Config config;
    public final String pid = newId();
    public final List<Request> checks = new CopyOnWriteArrayList<>();
    public final List<Request> finds = new CopyOnWriteArrayList<>();
    public final List<Request> identifies = new CopyOnWriteArrayList<>();
    public final List<Request> updates = new CopyOnWriteArrayList<>();
    public final List<Request> writes = new CopyOnWriteArrayList<>();
    public final List<Request> events = new CopyOnWriteArrayList<>();

    private final Set<String> visitors = ConcurrentHashMap.newKeySet();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Set<String> recordings = ConcurrentHashMap.newKeySet();
    private final HttpsServer server;
    private final Gson gson = new Gson();

    public RecordingServer(Config config) throws Exception {
        this.config = config;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** localhost:port, the name under which the server is the manager and both writer hosts. */
    public String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    /** Forgets every issued id and every received request. */
    public void reset() {
        for (List<Request> list : new List[]{checks, finds, identifies, updates, writes, events}) {
            list.clear();
        }
        visitors.clear();
        sessions.clear();
        recordings.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-tls/server.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, "");
                return;
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> parts = contentType != null && contentType.startsWith("multipart/form-data")
                    ? parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9))
                    : new HashMap<String, byte[]>();
            Request request = new Request(query, new String(body, StandardCharsets.UTF_8), parts);

            switch (exchange.getRequestURI().getPath()) {
                case "/rec/check/mobile/":
                    checks.add(request);
                    respond(exchange, 200, gson.toJson(check(request.json().getAsJsonObject())));
                    break;
                case "/rec/init/mobile":
                    finds.add(request);
                    respond(exchange, 200, gson.toJson(find(request)));
                    break;
                case "/rec/identify/":
                    identifies.add(request);
                    respond(exchange, 200, gson.toJson(answer(visitors.contains(string(request.json(), "vid")))));
                    break;
                case "/rec/update/":
                    updates.add(request);
                    respond(exchange, 200, gson.toJson(answer(visitors.contains(string(request.json(), "vid"))
                            && sessions.contains(string(request.json(), "sid")))));
                    break;
                case "/write":
                    writes.add(request);
                    boolean stored = recordings.contains(query.get("rid")) && parts.containsKey("video_data");
                    respond(exchange, stored ? 200 : 400, "");
                    break;
                case "/rec/events/android":
                    events.add(request);
                    boolean known = recordings.contains(query.get("rid")) && sessions.contains(query.get("sid"));
                    respond(exchange, known ? 200 : 400, gson.toJson(answer(known)));
                    break;
                default:
                    respond(exchange, 404, "");
            }
        } catch (RuntimeException e) {
            respond(exchange, 400, gson.toJson(answer(false)));
        }
    }

    private JsonObject check(JsonObject request) {
        Config config = this.config;
        if (!config.apiKey.equals(string(request, "appId"))) {
            JsonObject refused = answer(false);
            refused.addProperty("error", "unknown API key");
            return refused;
        }
        String vid = newId();
        visitors.add(vid);

        JsonObject response = answer(true);
        response.addProperty("pid", pid);
        response.addProperty("vid", vid);
        JsonObject recording = answer(config.recordingAllowed);
        recording.addProperty("writerHost", host());
        response.add("recording", recording);
        JsonObject analytics = answer(config.analyticsAllowed);
        analytics.addProperty("writerHost", host());
        response.add("analytics", analytics);
        JsonObject options = new JsonObject();
        options.addProperty("storeGroup", config.storeGroup);
        options.addProperty("mobileFramerate", config.framerate);
        options.addProperty("maxRecordDuration", config.maxRecordDuration);
        options.addProperty("mobileData", config.mobileData);
        response.add("options", options);
        return response;
    }

    /** A known project gets the session id it sent back, or a new one, and a new recording id. */
    private JsonObject find(Request request) {
        if (!pid.equals(string(request.json(), "pid"))) {
            return answer(false);
        }
        String sid = request.query.get("sid");
        if (sid == null || sid.isEmpty()) {
            sid = newId();
        }
        String rid = newId();
        sessions.add(sid);
        recordings.add(rid);

        JsonObject response = answer(true);
        response.addProperty("sid", sid);
        response.addProperty("rid", rid);
        return response;
    }

    private static JsonObject answer(boolean ok) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ok", ok);
        return answer;
    }

    private static String string(JsonElement json, String key) {
        JsonElement value = json.getAsJsonObject().get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    /** An answer is packed with gzip when the client accepts it, as a web server in front would. */
    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (bytes.length > 0 && accepted != null && accepted.contains("gzip")) {
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
                gzip.write(bytes);
            }
            bytes = packed.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    /** Splits a multipart/form-data body into its parts' contents, by the name each part gives. */
    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        // ISO-8859-1 maps each byte to one char and back, so binary parts survive
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headersEnd < 0 || nameStart < 0 || nameStart > headersEnd) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String content = part.substring(headersEnd + 4, part.length() - 2); // drops the CRLF before the next delimiter
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    public static void main(String[] args) throws Exception {
        RecordingServer server = new RecordingServer(new Config(args.length > 0 ? args[0] : "local-api-key"));
        System.out.println("Recording server stand-in on " + server.host() + " (API key " + server.config.apiKey + ")");
    }
}
