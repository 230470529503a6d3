/*
 * Stand-in for the ad network's server, which cannot be had here: it answers the SDK's config,
 * ads, log, tracker and notice requests and serves the creatives, all from a data folder, on
 * 127.0.0.1.
 *
 * Data folder:
 *   config.json       the config answer's "data" object (e.g. {"uploadLogRatio": 1})
 *   ads/<unitid>.json a JSON array of ads (AdContent's field names) for that unit
 *   any other file    served at its path in the folder, e.g. creatives/banner.png
 * In config.json and the ads, {{server}} stands for this server's own address
 * (http://127.0.0.1:<port>).
 */
package adnetwork;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdNetworkServer {
    public static final String CONFIG_PATH = "/api/tracker/config/sdk_conf";
    public static final String ADS_PATH = "/api/adx/adx/ads_info";
    public static final String LOG_PATH = "/tracking/sdk_log";

    /** One request as received. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;

        public Request(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query)
                    + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** Every request received, in order. */
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    private final File dataDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** Starts serving dataDir on 127.0.0.1 at port, or at a free port when port is 0. */
    public AdNetworkServer(File dataDir, int port) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Request request = new Request(exchange.getRequestMethod(), path,
                    exchange.getRequestURI().getRawQuery(), body);
            requests.add(request);
            System.out.println("[adnetwork] " + request);

            File file = new File(dataDir, path).getCanonicalFile();
            if (path.equals(CONFIG_PATH)) {
                File config = new File(dataDir, "config.json");
                String data = config.isFile() ? read(config) : "{}";
                send(exchange, 200, "application/json", "{\"status\":1,\"msg\":\"ok\",\"data\":" + data + "}");
            } else if (path.equals(ADS_PATH)) {
                File ads = new File(dataDir, "ads/" + formValue(body, "unitid") + ".json");
                if (ads.isFile()) {
                    send(exchange, 200, "application/json",
                            "{\"status\":1,\"msg\":\"ok\",\"data\":{\"ads\":" + read(ads) + "}}");
                } else {
                    send(exchange, 200, "application/json", "{\"status\":0,\"msg\":\"no ad\"}");
                }
            } else if (file.isFile() && file.getPath().startsWith(dataDir.getPath() + File.separator)) {
                sendFile(exchange, file);
            } else {
                send(exchange, 200, "text/plain", "ok");
            }
        } finally {
            exchange.close();
        }
    }

    /** The value of key in a "k=v&k=v" body, as sent (unencoded), or "" if absent. */
    private static String formValue(String form, String key) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return pair.substring(eq + 1);
            }
        }
        return "";
    }

    /** A data file's text with {{server}} replaced by this server's address. */
    private String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{{server}}", url());
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Serves a file whole, or from offset N on for a "Range: bytes=N-" (or "bytes=N-M") header. */
    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        long total = file.length();
        long start = 0;
        long end = total - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            start = Long.parseLong(bounds[0].trim());
            if (!bounds[1].trim().isEmpty()) {
                end = Math.min(end, Long.parseLong(bounds[1].trim()));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        long length = end - start + 1;
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int code = range != null && range.startsWith("bytes=") ? 206 : 200;
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            long left = length;
            int n;
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".gif")) return "image/gif";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".xml")) return "application/xml";
        return "application/octet-stream";
    }

    /** Usage: AdNetworkServer DATA_FOLDER [PORT]; runs until the process is ended. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: AdNetworkServer DATA_FOLDER [PORT]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        AdNetworkServer server = new AdNetworkServer(new File(args[0]), port);
        System.out.println("[adnetwork] serving " + args[0] + " at " + server.url());
    }
}
