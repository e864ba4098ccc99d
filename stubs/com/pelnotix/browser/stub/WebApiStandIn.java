/*
 * Answers the app's requests on loopback from canned data. start loads named sections from the
 * data file and routes every request to answer, which logs it and picks a section or a generated
 * body by path. Unknown paths or missing sections get a 404.
 */
package com.pelnotix.browser.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stands in for the web APIs the app calls, which can't be reached here: the channel list
 * (webapp.browser.miui.com), Baidu's search suggestions, the weather.com.cn province, city and
 * district lists and station readings, and the update JSON with its APK. A loopback HTTP server
 * that answers each path from its request and the data file web-api.txt beside this file; the app
 * reaches it when the system property browser.api.host holds {@link #getAddress()}.
 */
public class WebApiStandIn {
    public static final String DATA_FILE = "stubs/com/pelnotix/browser/stub/web-api.txt";

    private final HttpServer server;
    private final Map<String, String> sections = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private WebApiStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on 127.0.0.1 at the given port, or an ephemeral one for 0. */
    public static WebApiStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final WebApiStandIn standIn = new WebApiStandIn(server);
        standIn.load(new File(System.getProperty("user.dir"), DATA_FILE));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                standIn.answer(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return standIn;
    }

    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The path and query of every request so far, oldest first. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void load(File file) throws IOException {
        String name = null;
        StringBuilder body = new StringBuilder();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("== ")) {
                if (name != null) {
                    sections.put(name, body.toString().trim());
                }
                name = line.substring(3).trim();
                body.setLength(0);
            } else if (name != null) {
                body.append(line).append('\n');
            }
        }
        if (name != null) {
            sections.put(name, body.toString().trim());
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        requests.add(exchange.getRequestURI().toString());
        try {
            if (path.endsWith("/channels")) {
                send(exchange, 200, "application/json; charset=utf-8", channels(query));
            } else if (path.equals("/su")) {
                send(exchange, 200, "text/javascript; charset=utf-8", suggestions(query.get("wd")));
            } else if (path.endsWith("/update.json")) {
                send(exchange, 200, "application/json; charset=utf-8", section("update.json"));
            } else if (path.startsWith("/wmaps/xml/") && path.endsWith(".xml")) {
                send(exchange, 200, "text/xml; charset=utf-8", section(path.substring("/wmaps/xml/".length())));
            } else if (path.startsWith("/sk_2d/") && path.endsWith(".html")) {
                // The section name is taken straight from the path, so a station that has no
                // section in the data file gets a 404 instead of a reading.
                send(exchange, 200, "text/html; charset=utf-8", section(path.substring(1, path.length() - 5)));
            } else if (path.startsWith("/icons/") && path.endsWith(".png")) {
                send(exchange, 200, "image/png", icon(path.hashCode()));
            } else if (path.startsWith("/downloads/") && path.endsWith(".apk")) {
                send(exchange, 200, "application/vnd.android.package-archive", apk());
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 404, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] section(String name) {
        String body = sections.get(name);
        if (body == null) {
            throw new IllegalArgumentException("no data for " + name);
        }
        // Each {host} in the data becomes this server's address, so links in the canned answers
        // lead back here rather than to the real hosts.
        return body.replace("{host}", getAddress()).getBytes(StandardCharsets.UTF_8);
    }

    /** The page of the channel list that offset and limit ask for, in the API's nesting. */
    private byte[] channels(Map<String, String> query) {
        int offset = parseInt(query.get("offset"), 0);
        int limit = parseInt(query.get("limit"), 20);
        String[] lines = sections.get("channels").split("\n");
        StringBuilder items = new StringBuilder();
        for (int i = Math.max(0, offset); i < Math.min(lines.length, offset + limit); i++) {
            String[] f = lines[i].split("\\|");
            if (items.length() > 0) {
                items.append(',');
            }
            items.append("{\"url\":").append(quote(f[1])).append(",\"title\":").append(quote(f[0]))
                    .append(",\"description\":").append(quote(f[2])).append(",\"author\":").append(quote(f[3]))
                    .append(",\"thumb\":").append(quote(getAddress() + "/icons/" + i + ".png")).append('}');
        }
        return ("{\"data\":{\"apps\":{\"data\":[" + items + "]}}}").getBytes(StandardCharsets.UTF_8);
    }

    /** Three suggestions built from the word, in the JSONP form of the suggestion service. */
    private byte[] suggestions(String word) {
        String q = word == null ? "" : word.replace("\"", "");
        String body = "window.baidu.sug({q:\"" + q + "\",p:false,s:[\"" + q + "\",\"" + q + " 是什么\",\""
                + q + " 怎么样\"]});";
        return body.getBytes(StandardCharsets.UTF_8);
    }

    /** A small single-colour PNG, its colour taken from the seed. */
    private static byte[] icon(int seed) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xff000000 | (seed * 0x9E3779B1 & 0xffffff), true));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** As many bytes as the update JSON's fileSize, starting like a zip file as an APK does. */
    private byte[] apk() {
        String json = sections.get("update.json");
        int size = 2048;
        int at = json.indexOf("\"fileSize\":\"");
        if (at >= 0) {
            size = parseInt(json.substring(at + 12, json.indexOf('"', at + 12)), size);
        }
        // Apart from the four signature bytes the body is all zeros, so it matches an APK only in
        // length and leading bytes, not in content.
        byte[] bytes = new byte[size];
        bytes[0] = 'P';
        bytes[1] = 'K';
        bytes[2] = 3;
        bytes[3] = 4;
        return bytes;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
