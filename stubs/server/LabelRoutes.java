// Part of the server stand-in: label authentication for the legacy core (stubs/com/torroren/avcore/legacy/CoreLegacy).
// POST /api/legacy/sessions (header X-Api-Key) opens a session; GET /api/legacy/labels/<id>?session=<id> answers the
// label's entry from LabelRegistry (data/labels.tsv), COUNTERFEIT for an id that is not registered.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class LabelRoutes {

    private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();

    private LabelRoutes() {
    }

    static void register(HttpsServer server, Path data) throws IOException {
        LabelRegistry registry = new LabelRegistry(data.resolve("labels.tsv"));
        server.createContext("/api/legacy/sessions", exchange -> {
            try {
                openSession(exchange);
            } finally {
                exchange.close();
            }
        });
        server.createContext("/api/legacy/labels/", exchange -> {
            try {
                authenticate(exchange, registry);
            } finally {
                exchange.close();
            }
        });
    }

    /** A session for a client with an API key; 401 without one. */
    private static void openSession(HttpExchange exchange) throws IOException {
        StubServer.readBody(exchange);
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubServer.send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        String apiKey = exchange.getRequestHeaders().getFirst("X-Api-Key");
        if (apiKey == null || apiKey.isBlank()) {
            StubServer.sendJson(exchange, 401, "{\"error\":\"missing API key\"}");
            return;
        }
        String sessionId = UUID.randomUUID().toString();
        SESSIONS.add(sessionId);
        StubServer.sendJson(exchange, 200, "{\"sessionId\":" + StubServer.json(sessionId) + "}");
    }

    /** The label's result in an open session; 403 for a session this server did not open. */
    private static void authenticate(HttpExchange exchange, LabelRegistry registry) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            StubServer.send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        String session = StubServer.query(exchange).get("session");
        if (session == null || !SESSIONS.contains(session)) {
            StubServer.sendJson(exchange, 403, "{\"error\":\"unknown session\"}");
            return;
        }
        String id = exchange.getRequestURI().getPath().substring("/api/legacy/labels/".length());
        StubServer.sendJson(exchange, 200, LabelRegistry.toJson(registry.lookup(id)));
    }
}
