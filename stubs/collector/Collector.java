// Stand-in for the analytics collector server (the real one can't be had here).
// Run: java stubs/collector/Collector.java PORT
// It listens on 127.0.0.1 and prints one line per request: path, app key, event names or session id.
//   POST .../api/session/heartbeat  200 for a session id this collector issued, else 404
//   POST .../online-time            takes the online-time rows
//   POST anything else              a JSON array of events; a batch holding "start" gets a new session id
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Collector {
    private static final Pattern EVENT_NAME = Pattern.compile("\"eventName\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern SESSION_ID = Pattern.compile("\"sessionId\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern ONLINE_TIME = Pattern.compile("\"accumulatedTimeMs\"\\s*:\\s*(\\d+)");
    private static final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Collector::handle);
        server.start();
        System.out.println("collector listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String appKey = exchange.getRequestHeaders().getFirst("X-App-Key");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (!exchange.getRequestMethod().equals("POST")) {
            respond(exchange, 405, "");
        } else if (path.endsWith("/api/session/heartbeat")) {
            String sessionId = first(SESSION_ID, body);
            boolean known = sessionId != null && sessions.contains(sessionId);
            log(path, appKey, "heartbeat session " + sessionId + (known ? " ok" : " unknown"));
            respond(exchange, known ? 200 : 404, "{}");
        } else if (!body.startsWith("[")) {
            log(path, appKey, "refused: not a JSON array");
            respond(exchange, 400, "{\"error\":\"expected a JSON array\"}");
        } else if (path.endsWith("/online-time")) {
            log(path, appKey, "online time ms " + all(ONLINE_TIME, body));
            respond(exchange, 200, "{\"data\":{}}");
        } else {
            List<String> names = all(EVENT_NAME, body);
            String reply = "{\"data\":{}}";
            String issued = "";
            if (names.contains("start")) {
                String sessionId = UUID.randomUUID().toString();
                sessions.add(sessionId);
                reply = "{\"data\":{\"sessionId\":\"" + sessionId + "\"}}";
                issued = " -> session " + sessionId;
            }
            log(path, appKey, "events " + names + issued);
            respond(exchange, 200, reply);
        }
    }

    private static String first(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static List<String> all(Pattern pattern, String text) {
        List<String> found = new ArrayList<>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            found.add(matcher.group(1));
        }
        return found;
    }

    private static void log(String path, String appKey, String what) {
        System.out.println("POST " + path + " key=" + appKey + " " + what);
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
