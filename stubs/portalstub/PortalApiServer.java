/*
 * Binds to a free loopback port and reads content.tsv once, skipping "#" lines and keeping empty
 * trailing columns. A content lookup returns the first record whose id or link equals contentId
 * and whose campaign matches, a missing campaignId counting as "NULL", which matches any; the
 * image URL is built from the request's Host header. The user endpoint stores the form fields plus
 * the bearer token under employeeId in users, which tests read. Images are looked up by the last
 * path segment only.
 */
package portalstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement of the portal's API, which can't be had here, on a free localhost port (the JDK's
 * HTTP server). GET /api/content answers a record of content.tsv by content id or link (and
 * campaign), POST /api/user keeps a logged-in user and answers the latest app version, and
 * GET /images/NAME serves the files of images/.
 */
public class PortalApiServer {

    /** Users sent by the app, by employee id, with the access token they came with */
    public final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();

    private final List<String[]> contents = new ArrayList<>();
    private final Path dataDir;
    private final int latestVersion;
    private final HttpServer server;

    public PortalApiServer(Path dataDir, int latestVersion) throws IOException {
        this.dataDir = dataDir;
        this.latestVersion = latestVersion;
        // Columns: id, link, campaignId, image, shortenedUrl, text
        for (String line : Files.readAllLines(dataDir.resolve("content.tsv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) {
                contents.add(line.split("\t", -1));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/content", this::content);
        server.createContext("/api/user", this::user);
        server.createContext("/images/", this::image);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void content(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String content = query.get("contentId");
        String campaignId = query.getOrDefault("campaignId", "NULL");
        for (String[] record : contents) {
            if ((record[0].equals(content) || record[1].equals(content))
                    && (campaignId.equals("NULL") || record[2].equals(campaignId))) {
                String imageUrl = record[3].isEmpty() ? ""
                        : "http://" + exchange.getRequestHeaders().getFirst("Host") + "/images/" + record[3];
                send(exchange, 200, "{\"imageUrl\":" + quote(imageUrl) + ",\"shortenedUrl\":" + quote(record[4])
                        + ",\"textContent\":" + quote(record[5]) + "}");
                return;
            }
        }
        send(exchange, 404, "{\"error\":\"unknown content\"}");
    }

    private void user(HttpExchange exchange) throws IOException {
        Map<String, String> user = parse(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
        String employeeId = user.get("employeeId");
        if (!exchange.getRequestMethod().equals("POST") || employeeId == null) {
            send(exchange, 400, "{\"error\":\"no employee\"}");
            return;
        }
        user.put("access_token", exchange.getRequestHeaders().getFirst("Authorization").replace("Bearer ", ""));
        users.put(employeeId, user);
        send(exchange, 200, "{\"latestVersion\":" + latestVersion + "}");
    }

    private void image(HttpExchange exchange) throws IOException {
        Path file = dataDir.resolve("images").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "{\"error\":\"no such image\"}");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream body = exchange.getResponseBody(); InputStream input = Files.newInputStream(file)) {
            input.transferTo(body);
        }
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            values.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], "UTF-8"));
        }
        return values;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }
}
