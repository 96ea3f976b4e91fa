package oracle.dbtools.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonStructure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in support: a small HTTP server on loopback (com.sun.net.httpserver) that plays an outside
 * service for a test, and points the service's fixed origins at itself through the
 * {@code fusabase.http.hostOverrides} setting that every outbound BaaS call goes through. No call
 * leaves this machine.
 */
public class LoopbackServer implements AutoCloseable {

    /** Handles one request; {@code path} holds the groups of the route's pattern. */
    public interface Handler {
        void handle(HttpExchange exchange, Matcher path) throws IOException;
    }

    public static final String HOST_OVERRIDES = "fusabase.http.hostOverrides";

    private final HttpServer server;
    private final List<Object[]> routes = new CopyOnWriteArrayList<>();
    private final List<String> overrides = new ArrayList<>();
    /** "METHOD /path?query" of every request served, in order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public LoopbackServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::dispatch);
        server.start();
    }

    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public LoopbackServer on(String method, String pathPattern, Handler handler) {
        routes.add(new Object[] { method, Pattern.compile(pathPattern), handler });
        return this;
    }

    /** Points each fixed origin (e.g. "https://github.com") at this server. */
    public synchronized LoopbackServer standFor(String... fixedOrigins) {
        for (String fixed : fixedOrigins) {
            overrides.add(fixed + "=" + origin());
        }
        writeOverrides(true);
        return this;
    }

    @Override
    public synchronized void close() {
        writeOverrides(false);
        server.stop(0);
    }

    private void writeOverrides(boolean add) {
        synchronized (LoopbackServer.class) {
            List<String> all = new ArrayList<>(Arrays.asList(System.getProperty(HOST_OVERRIDES, "").split(",")));
            all.removeIf(entry -> entry.isBlank() || overrides.contains(entry));
            if (add) {
                all.addAll(overrides);
            }
            System.setProperty(HOST_OVERRIDES, String.join(",", all));
        }
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        calls.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        try {
            for (Object[] route : routes) {
                Matcher matcher = ((Pattern) route[1]).matcher(path);
                if (route[0].equals(exchange.getRequestMethod()) && matcher.matches()) {
                    ((Handler) route[2]).handle(exchange, matcher);
                    return;
                }
            }
            send(exchange, 404, "application/json", "{\"error\":\"no such resource\"}".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 500, "application/json", "{\"error\":\"stand-in failure\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body == null || status == 204 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    public static void json(HttpExchange exchange, int status, JsonStructure body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] body(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    public static JsonObject jsonBody(HttpExchange exchange) throws IOException {
        return Json.createReader(new ByteArrayInputStream(body(exchange))).readObject();
    }

    /** Parameters of a form body or of a query string. */
    public static Map<String, String> form(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    public static Map<String, String> formBody(HttpExchange exchange) throws IOException {
        return form(new String(body(exchange), StandardCharsets.UTF_8));
    }
}
