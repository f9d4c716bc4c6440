// Part of the server stand-in: the scan-session protocol that the server client stand-in (com.torroren.avas.AvasClient)
// speaks. POST JSON to /v11/session/{start,poi,result,geo,telemetry}. A session is opened for a known API key
// (data/session-api-keys.txt); a published label is judged from the registry (data/labels.tsv, LabelRegistry:
// an unregistered label is COUNTERFEIT); the participant result ends the session with an attestation token.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SessionRoutes {

    private static final class Session {
        final String installId;
        final String tcc;
        volatile String labelId;
        volatile String result;
        volatile boolean ended;

        Session(String installId, String tcc) {
            this.installId = installId;
            this.tcc = tcc;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    private SessionRoutes() {
    }

    static void register(HttpsServer server, Path data) throws IOException {
        LabelRegistry registry = new LabelRegistry(data.resolve("labels.tsv"));
        Set<String> apiKeys = new HashSet<>();
        for (String line : Files.readAllLines(data.resolve("session-api-keys.txt"), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                apiKeys.add(line.trim());
            }
        }
        server.createContext("/v11/session/", exchange -> {
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    error(exchange, 405, "SERVER_ERROR", "POST only");
                    return;
                }
                String body = new String(StubServer.readBody(exchange), StandardCharsets.UTF_8);
                String route = exchange.getRequestURI().getPath().substring("/v11/session/".length());
                if (route.equals("start")) {
                    start(exchange, body, apiKeys);
                    return;
                }
                Session session = SESSIONS.get(String.valueOf(field(body, "sessionId")));
                if (session == null || session.ended) {
                    error(exchange, 404, "SERVER_ERROR", "No open session");
                    return;
                }
                switch (route) {
                    case "poi":
                        poi(exchange, body, session, registry);
                        break;
                    case "result":
                        result(exchange, body, session);
                        break;
                    case "geo":
                    case "telemetry":
                        StubServer.sendJson(exchange, 200, "{}");
                        break;
                    default:
                        error(exchange, 404, "SERVER_ERROR", "Unknown route " + route);
                }
            } catch (RuntimeException e) {
                error(exchange, 500, "SERVER_ERROR", String.valueOf(e.getMessage()));
            } finally {
                exchange.close();
            }
        });
    }

    private static void start(HttpExchange exchange, String body, Set<String> apiKeys) throws IOException {
        String apiKey = field(body, "apiKey");
        if (apiKey == null || !apiKeys.contains(apiKey)) {
            error(exchange, 401, "AUTHENTICATION_FAILED", "Unknown API key");
            return;
        }
        String recent = field(body, "recentInstallId");
        String installId = recent != null && !recent.isEmpty() ? recent : UUID.randomUUID().toString();
        String tcc = Long.toHexString(RANDOM.nextLong());
        String sessionId = UUID.randomUUID().toString();
        SESSIONS.put(sessionId, new Session(installId, tcc));
        StubServer.sendJson(exchange, 200, "{\"nodeId\":\"stub-node-1\",\"sessionId\":" + StubServer.json(sessionId)
                + ",\"installId\":" + StubServer.json(installId) + ",\"tcc\":" + StubServer.json(tcc) + "}");
    }

    /** A published label: its registry entry as label data, and the verdict as the server's participant result. */
    private static void poi(HttpExchange exchange, String body, Session session, LabelRegistry registry) throws IOException {
        String content = field(body, "content");
        String slid = content == null ? null : field(content, "slid");
        if (!"label".equals(field(body, "kind")) || slid == null) {
            StubServer.sendJson(exchange, 200, "{}");
            return;
        }
        LabelRegistry.Entry entry = registry.lookup(slid);
        session.labelId = entry.id;
        session.result = entry.result;
        StringBuilder sections = new StringBuilder("[");
        for (String s : entry.incidentSections) {
            sections.append(sections.length() > 1 ? "," : "").append(StubServer.json(s));
        }
        sections.append(']');
        String resultUrls = entry.resultUrl == null ? "[]"
                : "[{\"authenticationResult\":" + StubServer.json(entry.result) + ",\"url\":" + StubServer.json(entry.resultUrl) + "}]";
        StubServer.sendJson(exchange, 200, "{\"labelData\":{\"slid\":" + StubServer.json(entry.id)
                + ",\"resultUrls\":" + resultUrls + ",\"campaignUrl\":" + StubServer.json(entry.campaignUrl)
                + ",\"incidentSections\":" + sections + "},"
                + "\"participantResult\":{\"role\":\"server\",\"authResult\":" + StubServer.json(entry.result) + "}}");
    }

    /** The client's participant result ends the session. */
    private static void result(HttpExchange exchange, String body, Session session) throws IOException {
        String result = field(body, "result");
        String authResult = result == null ? null : field(result, "auth_result");
        session.ended = true;
        String token = "att:" + session.installId + ":" + (session.labelId == null ? "-" : session.labelId) + ":"
                + (authResult == null ? "-" : authResult);
        StubServer.sendJson(exchange, 200, "{\"attestationToken\":" + StubServer.json(token) + ",\"urlUpdate\":null}");
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        StubServer.sendJson(exchange, status, "{\"errorCode\":" + StubServer.json(code) + ",\"message\":" + StubServer.json(message) + "}");
    }

    /** The top-level string value of a flat JSON object's field, unescaped; null when absent or not a string. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        String raw = m.group(1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\' || i + 1 >= raw.length()) {
                sb.append(c);
                continue;
            }
            char n = raw.charAt(++i);
            switch (n) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16)); i += 4; break;
                default: sb.append(n);
            }
        }
        return sb.toString();
    }
}
