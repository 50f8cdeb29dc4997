// Stand-in for the app's outside services: one local HTTP server playing both the app server (/app/)
// and the content server (/content/), plus the media, cover and download files and the wallpaper host's images.
// Every reply comes from the request and the files under stubs/data (or the directory in system property stub.data).
// Run: java stubs/stub/server/StubServer.java [port]   (default 18080, loopback only)
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StubServer {
    private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.-]*");
    private static final Pattern WALLPAPER = Pattern.compile("/(wallpaper-20250401/[A-Za-z]+)/([0-9]+\\.jpg)");
    private static HttpServer server;
    private static ExecutorService pool;
    private static Path data;

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        start(port);
        System.out.println("stub server on http://127.0.0.1:" + port + "/ data " + data.toAbsolutePath());
    }

    public static synchronized void start(int port) {
        if (server != null) return;
        data = Paths.get(System.getProperty("stub.data", "stubs/data"));
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", StubServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher wallpaper = WALLPAPER.matcher(path); // the wallpaper host: wallpaper-20250401/<category>/<n>.jpg
            if (path.equals("/content/columns")) columns(ex, q);
            else if (path.equals("/content/list")) songs(ex, q, column(q.get("id")));
            else if (path.equals("/content/search")) songs(ex, q, search(q.getOrDefault("keyword", "")));
            else if (path.equals("/app/config")) config(ex, field(body, "configKey"));
            else if (path.equals("/app/feedback")) feedback(ex, body);
            else if (path.equals("/app/agreement")) file(ex, "agreement", q.get("key") + ".html");
            else if (path.startsWith("/app/download/")) file(ex, "download", path.substring(14));
            else if (path.startsWith("/media/")) file(ex, "media", path.substring(7));
            else if (path.startsWith("/img/")) file(ex, "img", path.substring(5));
            else if (wallpaper.matches()) file(ex, wallpaper.group(1), wallpaper.group(2));
            else send(ex, 404, "text/plain", "not found");
        } catch (IOException | RuntimeException e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e));
            } catch (IOException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    // columns.tsv: group id (the request's id), column id, column name, comma-separated song ids
    private static void columns(HttpExchange ex, Map<String, String> q) throws IOException {
        List<String> cols = new ArrayList<>();
        for (String[] c : rows("columns.tsv", 4)) {
            if (c[0].equals(q.get("id"))) cols.add("{\"id\":" + str(c[1]) + ",\"name\":" + str(c[2]) + "}");
        }
        sendJson(ex, 200, "ok", "{\"cols\":[" + String.join(",", page(cols, q)) + "]}");
    }

    private static List<String[]> column(String id) throws IOException {
        Map<String, String[]> all = songRows();
        List<String[]> out = new ArrayList<>();
        for (String[] c : rows("columns.tsv", 4)) {
            if (!c[1].equals(id)) continue;
            for (String songId : c[3].split(",")) {
                if (all.containsKey(songId.trim())) out.add(all.get(songId.trim()));
            }
        }
        return out;
    }

    private static List<String[]> search(String keyword) throws IOException {
        List<String[]> out = new ArrayList<>();
        String k = keyword.trim().toLowerCase(Locale.ROOT);
        if (k.isEmpty()) return out;
        for (String[] s : songRows().values()) {
            if (s[1].toLowerCase(Locale.ROOT).contains(k) || s[2].toLowerCase(Locale.ROOT).contains(k)) out.add(s);
        }
        return out;
    }

    // songs.tsv: id, title, singer, imgurl, audiourl
    private static Map<String, String[]> songRows() throws IOException {
        Map<String, String[]> m = new LinkedHashMap<>();
        for (String[] s : rows("songs.tsv", 5)) m.put(s[0], s);
        return m;
    }

    private static void songs(HttpExchange ex, Map<String, String> q, List<String[]> list) throws IOException {
        List<String> items = new ArrayList<>();
        for (String[] s : page(list, q)) {
            items.add("{\"id\":" + str(s[0]) + ",\"title\":" + str(s[1]) + ",\"singer\":" + str(s[2])
                    + ",\"imgurl\":" + str(s[3]) + ",\"audiourl\":" + str(s[4]) + "}");
        }
        sendJson(ex, 200, "ok", "[" + String.join(",", items) + "]");
    }

    private static <T> List<T> page(List<T> all, Map<String, String> q) {
        int px = num(q.get("px"), 0), ps = num(q.get("ps"), 10);
        long from = (long) px * ps;
        if (px < 0 || ps <= 0 || from >= all.size()) return new ArrayList<>();
        return all.subList((int) from, (int) Math.min(all.size(), from + ps));
    }

    // config/<configKey>.json is sent as the configValue string, with {base} replaced by this server's URL
    private static void config(HttpExchange ex, String key) throws IOException {
        Path f = key == null || !SAFE_NAME.matcher(key).matches() ? null : data.resolve("config/" + key + ".json");
        if (f == null || !Files.isRegularFile(f)) {
            sendJson(ex, 404, "not found", "null");
            return;
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + server.getAddress().getPort();
        String value = Files.readString(f).trim().replace("{base}", "http://" + host);
        sendJson(ex, 200, "ok", "{\"configKey\":" + str(key) + ",\"configValue\":" + str(value) + ",\"status\":1}");
    }

    private static void feedback(HttpExchange ex, String body) throws IOException {
        String content = field(body, "content");
        if (content == null || content.trim().isEmpty()) {
            sendJson(ex, 400, "反馈内容不能为空", "null");
            return;
        }
        Path log = (Files.isWritable(data) ? data : Paths.get(System.getProperty("java.io.tmpdir"))).resolve("feedback.log");
        long n;
        synchronized (StubServer.class) {
            Files.writeString(log, body.replaceAll("[\r\n]+", " ").trim() + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            n = Files.readAllLines(log, StandardCharsets.UTF_8).stream().filter(l -> !l.isBlank()).count();
        }
        sendJson(ex, 200, "反馈已收到，编号 " + n, "null");
    }

    private static void file(HttpExchange ex, String dir, String name) throws IOException {
        Path f = SAFE_NAME.matcher(name).matches() ? data.resolve(dir).resolve(name) : null;
        if (f == null || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        String type = name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".wav") ? "audio/wav"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, Files.size(f));
        try (InputStream in = Files.newInputStream(f); OutputStream out = ex.getResponseBody()) {
            in.transferTo(out);
        }
    }

    private static List<String[]> rows(String file, int cols) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8)) {
            String[] r = line.split("\t", -1);
            if (!line.startsWith("#") && r.length >= cols) out.add(r);
        }
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    // The string value of a top-level key in a flat JSON object, or null.
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        Matcher u = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder sb = new StringBuilder();
        while (u.find()) {
            String e = u.group(1);
            char c = e.length() == 5 ? (char) Integer.parseInt(e.substring(1), 16)
                    : e.equals("n") ? '\n' : e.equals("t") ? '\t' : e.equals("r") ? '\r' : e.charAt(0);
            u.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(c)));
        }
        return u.appendTail(sb).toString();
    }

    private static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    // The envelope's code says the result; the HTTP status stays 200 so the app reads msg.
    private static void sendJson(HttpExchange ex, int code, String msg, String dataJson) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", "{\"code\":" + code + ",\"msg\":" + str(msg) + ",\"data\":" + dataJson + "}");
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
