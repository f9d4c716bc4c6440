// Part of the server stand-in: the notification server. Serves the notifications of data/notifications.tsv with
// their read state per push token, records read notifications, registers and removes push tokens (in memory), and
// serves the notifications' images from data/notification-images/.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class NotificationRoutes {

    /** The host the app names for the notification server; image URLs point back to it. */
    private static final String BASE = "https://app-notifications.vendor.example/a1";

    /** Registered push tokens. */
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    /** Per push token, the ids of the notifications it has read. */
    private static final Map<String, Set<String>> READ = new ConcurrentHashMap<>();

    private NotificationRoutes() {
    }

    static void register(HttpsServer server, Path data) throws IOException {
        List<String[]> notifications = StubServer.rows(data.resolve("notifications.tsv"), 6);
        Path images = data.resolve("notification-images");
        server.createContext("/a1/notifications", exchange -> handle(exchange, () -> {
            Map<String, String> query = StubServer.query(exchange);
            String token = query.get("token");
            if (token == null || token.isEmpty()) {
                StubServer.sendJson(exchange, 400, "{\"error\":\"token missing\"}");
            } else if (exchange.getRequestURI().getPath().equals("/a1/notifications/read") && isPost(exchange)) {
                StubServer.readBody(exchange);
                READ.computeIfAbsent(token, t -> ConcurrentHashMap.newKeySet()).add(query.getOrDefault("id", ""));
                StubServer.sendJson(exchange, 200, "{}");
            } else if (exchange.getRequestURI().getPath().equals("/a1/notifications") && "GET".equals(exchange.getRequestMethod())) {
                StubServer.sendJson(exchange, 200, list(notifications, READ.getOrDefault(token, Set.of())));
            } else {
                StubServer.send(exchange, 404, "text/plain", new byte[0]);
            }
        }));
        server.createContext("/a1/push-tokens", exchange -> handle(exchange, () -> {
            String token = StubServer.query(exchange).get("token");
            if (token == null || token.isEmpty()) {
                StubServer.sendJson(exchange, 400, "{\"error\":\"token missing\"}");
                return;
            }
            switch (exchange.getRequestMethod()) {
                case "POST":
                    StubServer.readBody(exchange);
                    TOKENS.add(token);
                    StubServer.sendJson(exchange, 200, "{\"registered\":true}");
                    break;
                case "DELETE":
                    StubServer.sendJson(exchange, TOKENS.remove(token) ? 200 : 404, "{\"registered\":false}");
                    break;
                case "GET":
                    StubServer.sendJson(exchange, 200, "{\"registered\":" + TOKENS.contains(token) + "}");
                    break;
                default:
                    StubServer.send(exchange, 405, "text/plain", new byte[0]);
            }
        }));
        server.createContext("/a1/images/", exchange -> handle(exchange, () -> {
            String name = exchange.getRequestURI().getPath().substring("/a1/images/".length());
            Path file = images.resolve(name).normalize();
            if (!file.startsWith(images) || !Files.isRegularFile(file)) {
                StubServer.send(exchange, 404, "text/plain", new byte[0]);
            } else {
                StubServer.send(exchange, 200, "image/png", Files.readAllBytes(file));
            }
        }));
    }

    private static String list(List<String[]> notifications, Set<String> read) {
        StringBuilder json = new StringBuilder("[");
        for (String[] n : notifications) {
            if (json.length() > 1) {
                json.append(',');
            }
            json.append("{\"id\":").append(StubServer.json(n[0]))
                .append(",\"date\":").append(StubServer.json(n[1]))
                .append(",\"read\":").append(Boolean.parseBoolean(n[2]) || read.contains(n[0]))
                .append(",\"imageUrl\":").append(StubServer.json("-".equals(n[3]) ? null : BASE + "/images/" + n[3]))
                .append(",\"title\":").append(StubServer.json(n[4]))
                .append(",\"message\":").append(StubServer.json(n[5]))
                .append('}');
        }
        return json.append(']').toString();
    }

    private static boolean isPost(HttpExchange exchange) {
        return "POST".equals(exchange.getRequestMethod());
    }

    private interface Action {
        void run() throws IOException;
    }

    private static void handle(HttpExchange exchange, Action action) throws IOException {
        try {
            action.run();
        } catch (RuntimeException e) {
            StubServer.sendJson(exchange, 500, "{\"error\":" + StubServer.json(String.valueOf(e)) + "}");
        } finally {
            exchange.close();
        }
    }
}
