package app.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the streaming service's back end (GSLB, heartbeat with its server commands,
 * statistics, close heartbeat, command results, log upload, strategy and data). A small HTTP server
 * on the loopback interface that answers each path of app.audio.config.ServerUrls from what the
 * request holds (the strategy from what the caller gave it) and keeps every request it received for
 * the caller to print.
 *
 * It listens on the port of the "livestream.server" setting, or on a free port that it then writes
 * into that setting, so that ServerUrls points at it.
 */
public class BackEnd {

    /**
     * One received request (with its domain and GoDirect headers); a gzip body is kept unzipped.
     */
    public static class Request {
        public String method;
        public String path;
        public String query;
        public String domain;
        public String goDirect;
        public String body;

        @Override
        public String toString() {
            return method + " " + path + (query != null ? "?" + query : "") + (domain != null ? " domain=" + domain : "") + (goDirect != null ? " GoDirect=" + goDirect : "") + " " + body;
        }
    }

    public static BackEnd running;

    public final HttpServer server;
    public final List<Request> received = new ArrayList<>();
    /**
     * Paths that answer HTTP 500 until they are taken out again.
     */
    public final Set<String> failing = new HashSet<>();
    /**
     * The server types that GSLB offers for each push URL, one rtmpservers entry each.
     */
    public List<String> serverTypes = new ArrayList<>(Arrays.asList("netease"));
    /**
     * Sent to GSLB callers as sdkParasRet when set.
     */
    public JSONObject sdkParasRet;
    /**
     * Sent to GSLB callers as cdnserver (the backup CDN) when set.
     */
    public JSONObject cdnserver;
    /**
     * Commands for the next heartbeat reply only.
     */
    public JSONArray pendingCmds;
    /**
     * The text that /strategy answers with, as given (it may be malformed).
     */
    public String strategy;

    public BackEnd(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the back end once and returns it; later calls return the running one.
     */
    public static synchronized BackEnd start() throws IOException {
        if (running == null) {
            String setting = System.getProperty("livestream.server");
            running = new BackEnd(setting == null ? 0 : URI.create(setting).getPort());
            if (setting == null) {
                System.setProperty("livestream.server", running.baseUrl());
            }
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The heartbeat's next reply carries these commands, once.
     */
    public synchronized void giveCommands(JSONArray cmds) {
        pendingCmds = cmds;
    }

    /**
     * /strategy answers with this text until it is cleared.
     */
    public synchronized void giveStrategy(String text) {
        strategy = text;
    }

    public synchronized List<Request> received(String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : received) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    public synchronized void clear() {
        received.clear();
        failing.clear();
        pendingCmds = null;
        strategy = null;
        sdkParasRet = null;
        cdnserver = null;
        serverTypes = new ArrayList<>(Arrays.asList("netease"));
    }

    void handle(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        request.query = exchange.getRequestURI().getRawQuery();
        request.domain = exchange.getRequestHeaders().getFirst("domain");
        request.goDirect = exchange.getRequestHeaders().getFirst("GoDirect");
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        request.body = new String(readAll(in), StandardCharsets.UTF_8);

        int code = 200;
        String reply;
        synchronized (this) {
            received.add(request);
            if (failing.contains(request.path)) {
                code = 500;
                reply = "{\"code\":500}";
            } else {
                try {
                    reply = answer(request);
                } catch (Exception e) {
                    code = 400;
                    reply = "{\"code\":400,\"msg\":" + JSONObject.quote(e.toString()) + "}";
                }
                if (reply == null) {
                    code = 404;
                    reply = "{\"code\":404}";
                }
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    String answer(Request request) throws Exception {
        switch (request.path) {
            case "/gslb":
            case "/gslb/backup": {
                // Offers the push URL it was sent, once per server type.
                String pushUrl = new JSONObject(request.body).getString("pushUrl");
                JSONArray servers = new JSONArray();
                for (int i = 0; i < serverTypes.size(); i++) {
                    servers.put(new JSONObject().put("url", pushUrl).put("type", serverTypes.get(i))
                            .put("priority", i + 1).put("region", "loopback-" + i));
                }
                JSONObject reply = new JSONObject().put("rtmpservers", servers)
                        .put("time", System.currentTimeMillis());
                if (sdkParasRet != null) {
                    reply.put("sdkParasRet", sdkParasRet);
                }
                if (cdnserver != null) {
                    reply.put("cdnserver", cdnserver);
                }
                return reply.toString();
            }
            case "/heartbeat": {
                new JSONObject(request.body).getString("push_url");
                JSONObject reply = new JSONObject().put("code", 200);
                if (pendingCmds != null) {
                    reply.put("cmds", pendingCmds);
                    pendingCmds = null;
                }
                return reply.toString();
            }
            case "/stats":
            case "/stats/backup": {
                // The next interval is the number of samples that this report carried.
                JSONObject stats = new JSONObject(request.body);
                int samples = stats.has("print_time") ? stats.getString("print_time").split(",").length : 1;
                return new JSONObject().put("code", 200).put("interval", samples).toString();
            }
            case "/strategy":
                // The strategy that the caller gave; none given answers 404.
                return strategy;
            case "/heartbeat/close":
            case "/speedtest":
            case "/speedtest/backup":
            case "/cmd/result":
            case "/log":
            case "/data":
                return new JSONObject().put("code", 200).put("received", request.body.length()).toString();
            default:
                return null;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
