/*
 * A small stand-in, on this machine, for the app's AI server (WebSocket, port 8845)
 * and its update download site (HTTP, port 58971), which can't be had here. It does
 * the real work with no canned answers: users are stored and looked up, chat history
 * is kept, recordings are measured and answered with a computed sentence and a
 * generated WAV tone, and the apk is read from disk.
 * Run: java -cp ... [-Dstub.version=x.y.z] server.StandInServer [users.json] [--apk file]
 */
package server;

import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves two endpoints from one object: start() first loads the optional users file into a map
 * keyed by phone_id, then opens the HTTP handler, which returns the apk only for a GET of APK_PATH
 * when that file exists and 404 otherwise, and then starts the WebSocket server and waits up to
 * ten seconds for onStart before giving up. Each WebSocket connection keeps the last path segment
 * of its URL as its id, and each message is split at the first '#' into a command and an argument
 * for handle(). Audio answers are appended to the history of that id.
 */
public class StandInServer {
    public static final String HOST = "127.0.0.1";
    public static final int WS_PORT = 8845;
    public static final int HTTP_PORT = 58971;
    public static final String APK_PATH = "/downloads/seniorcare/seniorcare.apk";

    private final String usersJson;
    private final String apkPath;
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> histories = new ConcurrentHashMap<>();
    private WebSocketServer ws;
    private HttpServer http;

    public StandInServer(String usersJsonOrNull, String apkPathOrNull) {
        this.usersJson = usersJsonOrNull;
        this.apkPath = apkPathOrNull;
    }

    public void start() throws Exception {
        if (usersJson != null) {
            JSONArray arr = new JSONArray(Files.readString(new File(usersJson).toPath()));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject u = arr.getJSONObject(i);
                users.put(u.optString("phone_id"), u);
            }
            log("loaded " + users.size() + " user(s) from " + usersJson);
        }
        http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
        http.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            File f = apkPath == null ? null : new File(apkPath);
            boolean ok = "GET".equals(ex.getRequestMethod()) && APK_PATH.equals(p) && f != null && f.isFile();
            byte[] body = ok ? Files.readAllBytes(f.toPath()) : "not found".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", ok ? "application/vnd.android.package-archive" : "text/plain");
            ex.sendResponseHeaders(ok ? 200 : 404, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
            log("http " + ex.getRequestMethod() + " " + p + " -> " + (ok ? 200 : 404));
        });
        http.start();
        CountDownLatch started = new CountDownLatch(1);
        boolean[] up = {false};
        ws = new WebSocketServer(new InetSocketAddress(HOST, WS_PORT)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake hs) {
                String[] parts = hs.getResourceDescriptor().split("\\?")[0].split("/");
                String id = parts.length > 0 ? parts[parts.length - 1] : "";
                conn.setAttachment(id.isEmpty() || id.equals("ws") ? null : id);
                log("open id=" + conn.getAttachment());
                // 0.1.0 is the app's Utils.VERSION; override with -Dstub.version to offer an update
                send(conn, "version#" + System.getProperty("stub.version", "0.1.0"));
            }
            @Override public void onMessage(WebSocket conn, String msg) {
                try { handle(conn, msg); } catch (Exception e) { log("error: " + e); }
            }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { log("close id=" + conn.getAttachment()); }
            @Override public void onError(WebSocket conn, Exception e) {
                log("error: " + e);
                if (conn == null) started.countDown(); // server failed to start (e.g. port in use)
            }
            @Override public void onStart() { up[0] = true; started.countDown(); }
        };
        ws.setReuseAddr(true);
        ws.start();
        if (!started.await(10, TimeUnit.SECONDS) || !up[0]) {
            stop();
            throw new IllegalStateException("WebSocket server did not start on port " + WS_PORT);
        }
        log("listening on ws " + WS_PORT + ", http " + HTTP_PORT);
    }

    public void stop() throws InterruptedException {
        if (http != null) { http.stop(0); http = null; }
        if (ws != null) { ws.stop(2000); ws = null; }
    }

    private void handle(WebSocket conn, String msg) throws Exception {
        String id = conn.getAttachment();
        log("<- " + id + ": " + cut(msg));
        String[] p = msg.split("#", 2);
        String arg = p.length > 1 ? p[1] : "";
        switch (p[0]) {
            case "search": {
                JSONObject u = users.get(arg);
                send(conn, "search#" + (u == null ? "error_no_user" : u.toString()));
                break;
            }
            case "register": {
                String name = arg.trim();
                if (name.isEmpty() || id == null || users.containsKey(id)) { send(conn, "register#FAIL"); break; }
                users.put(id, new JSONObject().put("phone_id", id).put("username", name).put("usersex", "")
                        .put("userage", 0).put("user_diseases", new JSONArray()).put("casual_alarm", new JSONArray())
                        .put("medication_alarm", new JSONArray()).put("injection_alarm", new JSONArray())
                        .put("user_healthissues", ""));
                send(conn, "register#OK");
                break;
            }
            case "history": {
                JSONArray arr = new JSONArray(histories.getOrDefault(arg, Collections.emptyList()));
                send(conn, "history#" + new JSONObject().put("messages", arr));
                break;
            }
            case "audio": answer(conn, id, arg); break;
            default: break; // anything else is ignored
        }
    }

    /** Measures the recording: length = bytes / 32000 s, loudness = peak |sample| as % of 32767. */
    private void answer(WebSocket conn, String id, String b64) throws Exception {
        byte[] pcm;
        try { pcm = Base64.getMimeDecoder().decode(b64); } catch (IllegalArgumentException e) { pcm = new byte[0]; }
        double secs = pcm.length / 32000.0;
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            peak = Math.max(peak, Math.abs(s));
        }
        int pct = (int) Math.round(Math.min(peak, 32767) * 100.0 / 32767);
        String userText = String.format(Locale.ROOT, "(%.1f초 녹음)", secs);
        String aiText = String.format(Locale.ROOT, "%.1f초 동안 말씀하셨어요. 목소리 크기는 %d%%예요.", secs, pct);
        String wav = Base64.getEncoder().encodeToString(tone(aiText.length() * 0.08));
        if (id != null) {
            List<JSONObject> h = histories.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>());
            h.addAll(List.of(entry("user", userText), entry("assistant", aiText)));
        }
        send(conn, "answer#" + userText + "#" + aiText + "#" + wav);
    }

    private static JSONObject entry(String speaker, String text) throws Exception {
        LocalDateTime now = LocalDateTime.now();
        return new JSONObject().put("date", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")))
                .put("time", now.format(DateTimeFormatter.ofPattern("HH:mm"))).put("speaker", speaker).put("contents", text);
    }

    /** 44-byte RIFF/WAVE header + 24000 Hz 16-bit mono LE PCM of a 440 Hz sine tone. */
    static byte[] tone(double secs) {
        int rate = 24000, n = (int) (secs * rate);
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
         .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
         .put("data".getBytes()).putInt(n * 2);
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        return b.array();
    }

    private static void send(WebSocket conn, String msg) {
        log("-> " + conn.getAttachment() + ": " + cut(msg));
        conn.send(msg);
    }

    private static String cut(String s) {
        return (s.length() > 100 ? s.substring(0, 100) + "...(" + s.length() + " chars)" : s).replaceAll("\\s", " ");
    }

    private static void log(String s) { System.out.println("[stand-in] " + s); }

    public static void main(String[] args) throws Exception {
        String users = null, apk = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--apk") && i + 1 < args.length) apk = args[++i];
            else users = args[i];
        }
        StandInServer s = new StandInServer(users, apk);
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> { try { s.stop(); } catch (InterruptedException ignored) { } }));
        Thread.currentThread().join();
    }
}
