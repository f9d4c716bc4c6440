// Part of the server stand-in: the incident report endpoint. Stores each report (form fields and picture) as files
// in a folder of its own under the incident folder (system property incident.dir, default target/incidents).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

final class IncidentRoutes {

    /** The form fields a report may carry, in the order they are stored. */
    private static final String[] FIELDS = {"sessionId", "configId", "key", "name", "mail", "buyingLocation", "comment", "country"};

    private static final AtomicLong COUNTER = new AtomicLong();

    private IncidentRoutes() {
    }

    static void register(HttpsServer server, Path data) throws IOException {
        Path dir = Paths.get(System.getProperty("incident.dir", "target/incidents")).toAbsolutePath();
        Files.createDirectories(dir);
        server.createContext("/incident/reports", exchange -> {
            try {
                if ("POST".equals(exchange.getRequestMethod())) {
                    receive(exchange, dir);
                } else if ("GET".equals(exchange.getRequestMethod())) {
                    lookup(exchange, dir);
                } else {
                    StubServer.send(exchange, 405, "text/plain", new byte[0]);
                }
            } catch (RuntimeException e) {
                StubServer.sendJson(exchange, 400, "{\"error\":" + StubServer.json(String.valueOf(e.getMessage())) + "}");
            } finally {
                exchange.close();
            }
        });
    }

    /** POST multipart/form-data: stores report.properties and, when sent, picture.png; 400 without a session id. */
    private static void receive(HttpExchange exchange, Path dir) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = parseMultipart(type, StubServer.readBody(exchange));
        String sessionId = text(parts.get("sessionId"));
        if (sessionId == null || sessionId.isBlank()) {
            StubServer.sendJson(exchange, 400, "{\"error\":\"missing sessionId\"}");
            return;
        }
        String id = System.currentTimeMillis() + "-" + COUNTER.incrementAndGet();
        Path reportDir = Files.createDirectories(dir.resolve(id));
        Properties report = new Properties();
        for (String field : FIELDS) {
            String value = text(parts.get(field));
            if (value != null) {
                report.setProperty(field, value);
            }
        }
        byte[] picture = parts.get("picture");
        if (picture != null) {
            Files.write(reportDir.resolve("picture.png"), picture);
            report.setProperty("picture", "picture.png");
        }
        try (var out = Files.newBufferedWriter(reportDir.resolve("report.properties"), StandardCharsets.UTF_8)) {
            report.store(out, "incident report " + id);
        }
        System.out.println("incident report stored: " + reportDir);
        StubServer.sendJson(exchange, 201, "{\"id\":" + StubServer.json(id) + "}");
    }

    /** GET ?sessionId=…: the latest report stored for that session (fields, picture as base64), 404 when none. */
    private static void lookup(HttpExchange exchange, Path dir) throws IOException {
        String sessionId = StubServer.query(exchange).get("sessionId");
        Path found = null;
        Properties report = null;
        try (var reports = Files.list(dir)) {
            for (Path reportDir : (Iterable<Path>) reports.sorted()::iterator) {
                Path file = reportDir.resolve("report.properties");
                if (!Files.isRegularFile(file)) {
                    continue;
                }
                Properties p = new Properties();
                try (var in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    p.load(in);
                }
                if (p.getProperty("sessionId", "").equals(sessionId)) {
                    found = reportDir;
                    report = p;
                }
            }
        }
        if (found == null) {
            StubServer.sendJson(exchange, 404, "{\"error\":\"no report\"}");
            return;
        }
        StringBuilder json = new StringBuilder("{\"id\":" + StubServer.json(found.getFileName().toString()));
        for (String field : FIELDS) {
            json.append(",\"").append(field).append("\":").append(StubServer.json(report.getProperty(field)));
        }
        Path picture = found.resolve("picture.png");
        String encoded = Files.isRegularFile(picture) ? Base64.getEncoder().encodeToString(Files.readAllBytes(picture)) : null;
        json.append(",\"picture\":").append(StubServer.json(encoded)).append('}');
        StubServer.sendJson(exchange, 200, json.toString());
    }

    private static String text(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by their form names. */
    static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            throw new IllegalArgumentException("not multipart/form-data");
        }
        String boundary = contentType.substring(b + "boundary=".length()).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            String name = null;
            for (String header : headers.split("\r\n")) {
                if (header.toLowerCase().startsWith("content-disposition:")) {
                    int n = header.indexOf("name=\"");
                    if (n >= 0) {
                        name = header.substring(n + 6, header.indexOf('"', n + 6));
                    }
                }
            }
            if (name != null) {
                parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next - 2)); // CRLF before the delimiter
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
