package com.lanritro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's backend, which can't be had here: one HTTPS server on 127.0.0.1:443 for
 * every host name in stubs/hosts, serving the calls of ../shared/endpoints.md from stubs/data.json
 * (kept in memory, so what the app posts is stored until the server stops) and any other path's
 * file by its name from stubs/media. Payment answers stay unpaid: paid() and allowed() say no;
 * only test code overrides them.
 */
public class StubServer {

    private static StubServer running;

    public final JSONObject data;
    /** Host, path and query of each request, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Path dir = Paths.get(System.getProperty("stubs.dir", "stubs"));
    private HttpsServer server;

    public StubServer() {
        try {
            data = new JSONObject(new String(Files.readAllBytes(dir.resolve("data.json")), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stubs/data.json can't be read", e);
        }
    }

    /** Stops the server that runs, if any, and starts this one in its place. */
    public static StubServer use(StubServer next) throws Exception {
        stopRunning();
        next.start();
        running = next;
        return next;
    }

    public static void stopRunning() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    /** Whether a registered device has paid. The stand-in never takes a payment. */
    protected boolean paid(String deviceId) {
        return false;
    }

    /** Whether a device may watch a channel. The stand-in never grants one. */
    protected boolean allowed(String channelId, String deviceId) {
        return false;
    }

    private void start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            requests.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                query.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String path = exchange.getRequestURI().getPath();
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            if (!endpoint.endsWith(".php")) {
                Path file = dir.resolve("media").resolve(endpoint);
                if (Files.isRegularFile(file)) {
                    send(exchange, 200, Files.probeContentType(file), Files.readAllBytes(file));
                } else {
                    send(exchange, 404, "text/plain", "not found");
                }
                return;
            }
            Object answer;
            synchronized (data) {
                answer = answer(endpoint, query);
            }
            int status = answer instanceof JSONObject && !((JSONObject) answer).optBoolean("success", true) ? 400 : 200;
            send(exchange, status, "application/json", answer.toString());
        } catch (Exception e) {
            send(exchange, 500, "application/json", error("message", String.valueOf(e)).toString());
        }
    }

    /** The answer to a call of the app's, by the last part of its path. */
    protected Object answer(String endpoint, Map<String, String> q) throws JSONException {
        String channel = q.getOrDefault("tvchannel", "");
        switch (endpoint) {
            case "userreg.php":
                return device(q.getOrDefault("deviceid", ""));
            case "play.php":
                JSONArray all = new JSONArray();
                JSONObject byChannel = data.getJSONObject("videos");
                for (java.util.Iterator<String> ids = byChannel.keys(); ids.hasNext(); ) {
                    JSONArray videos = byChannel.getJSONArray(ids.next());
                    for (int i = 0; i < videos.length(); i++) {
                        all.put(videos.get(i));
                    }
                }
                return all;
            case "play3y.php":
                return nextVideos(channel, q.getOrDefault("tid", ""));
            case "play5.php":
                JSONArray videos = data.getJSONObject("videos").optJSONArray(channel);
                return videos == null ? error("error", "unknown tvchannel: " + channel)
                        : new JSONObject().put("success", true).put("tvchannel", channel).put("videos", videos);
            case "channels.php":
                return new JSONObject().put("success", true).put("channels", data.getJSONArray("channels"));
            case "channel.php":
                return new JSONObject().put("channels", data.getJSONArray("channels"));
            case "check_channel_access.php":
                String wanted = q.getOrDefault("tvchannelid", "");
                String device = q.getOrDefault("deviceid", "");
                if (channel(wanted) == null || device.isEmpty()) {
                    return error("message", "tvchannelid and deviceid are required");
                }
                return new JSONObject().put("success", true).put("allow", allowed(wanted, device));
            case "scrollss.php":
                JSONArray ticker = data.getJSONObject("ticker").optJSONArray(channel);
                return ticker == null ? error("message", "unknown tvchannel: " + channel) : ticker;
            case "contactus.php":
                JSONObject contact = data.getJSONObject("contact").optJSONObject(channel);
                return contact == null ? error("message", "unknown tvchannel: " + channel) : contact;
            case "comments.php":
                return postComment(q.getOrDefault("tid", ""), q.getOrDefault("name", ""), q.getOrDefault("message", ""));
            case "loadmessage.php":
            case "loadmessages.php":
                if ("consume".equals(q.get("action"))) {
                    return consume(q.getOrDefault("id", ""));
                }
                String tid = q.getOrDefault("tid", "");
                return tid.isEmpty() ? error("message", "tid is required")
                        : new JSONObject().put("success", true).put("comments", comments(tid));
            case "place_order.php":
                return order(q);
            default:
                return error("message", "unknown endpoint: " + endpoint);
        }
    }

    private JSONObject device(String deviceId) throws JSONException {
        if (deviceId.isEmpty()) {
            return error("message", "deviceid is required").put("status", "ERROR");
        }
        JSONArray devices = data.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (deviceId.equals(devices.getString(i))) {
                boolean hasPaid = paid(deviceId);
                return new JSONObject().put("success", true).put("status", hasPaid ? "PAID" : "UNPAID")
                        .put("message", hasPaid ? "Device is paid" : "Payment required");
            }
        }
        return new JSONObject().put("success", true).put("status", "NOT_REGISTERED")
                .put("message", "Device is not registered");
    }

    /** The channel's videos in order; after a tid, the videos that follow it, that tid last. */
    private Object nextVideos(String channel, String tid) throws JSONException {
        JSONArray videos = data.getJSONObject("videos").optJSONArray(channel);
        if (videos == null) {
            return error("message", "unknown tvchannel: " + channel);
        }
        int start = 0;
        for (int i = 0; i < videos.length(); i++) {
            if (tid.equals(videos.getJSONObject(i).getString("id"))) {
                start = i + 1;
            }
        }
        JSONArray ordered = new JSONArray();
        for (int i = 0; i < videos.length(); i++) {
            ordered.put(videos.get((start + i) % videos.length()));
        }
        return ordered;
    }

    private JSONObject channel(String id) throws JSONException {
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getString("id").equals(id)) {
                return channels.getJSONObject(i);
            }
        }
        return null;
    }

    public JSONArray comments(String tid) throws JSONException {
        JSONObject byVideo = data.getJSONObject("comments");
        if (!byVideo.has(tid)) {
            byVideo.put(tid, new JSONArray());
        }
        return byVideo.getJSONArray(tid);
    }

    /** A posted comment waits for approval (approved 0) before the app shows it. */
    private JSONObject postComment(String tid, String name, String message) throws JSONException {
        if (tid.isEmpty() || name.isEmpty() || message.trim().isEmpty()) {
            return error("message", "tid, name and message are required");
        }
        String id = String.valueOf(System.nanoTime());
        comments(tid).put(new JSONObject().put("id", id).put("name", name).put("message", message)
                .put("created_at", java.time.LocalDateTime.now().withNano(0).toString().replace('T', ' '))
                .put("approved", 0));
        return new JSONObject().put("success", true).put("id", id).put("message", "Comment awaits approval");
    }

    /** Marks an approved comment as shown: approved 2. */
    private JSONObject consume(String id) throws JSONException {
        JSONObject byVideo = data.getJSONObject("comments");
        for (java.util.Iterator<String> tids = byVideo.keys(); tids.hasNext(); ) {
            JSONArray list = byVideo.getJSONArray(tids.next());
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("id").equals(id)) {
                    list.getJSONObject(i).put("approved", 2);
                    return new JSONObject().put("success", true);
                }
            }
        }
        return error("message", "unknown comment id: " + id);
    }

    private JSONObject order(Map<String, String> q) throws JSONException {
        JSONObject order = new JSONObject();
        for (String field : new String[]{"name", "phone", "address", "payment", "total"}) {
            if (q.getOrDefault(field, "").trim().isEmpty()) {
                return error("message", field + " is required");
            }
            order.put(field, q.get(field));
        }
        order.put("cart", new JSONArray(q.getOrDefault("cart", "[]")));
        data.getJSONArray("orders").put(order);
        return new JSONObject().put("success", true).put("order_id", data.getJSONArray("orders").length());
    }

    private static JSONObject error(String key, String text) {
        try {
            return new JSONObject().put("success", false).put(key, text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> fields = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                fields.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
