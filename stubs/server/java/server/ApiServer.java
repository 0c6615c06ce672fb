package server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the consent REST API and the action-log upload server (outside code, not part of
 * the app), served beside a ResourceServer on its https origin (the remote configs are its
 * resources):
 * <pre>
 *   GET|POST|PATCH /v1/{service}/{sha256(uniqueId)}/{agreementId}/ak_agreements   one agreement
 *   POST /logs/{group}                                                            a batch of logs
 * </pre>
 * Every request needs the X-CSX-APIKEY header (the apiKey field, when set, must match), else 401.
 * POST stores the agreement body as sent ({"agreement", "attributes", "ids"}); GET returns it (404
 * before); PATCH replaces its "attributes" and "ids" (404 before). An upload body
 * {"source", "logs": [...]} is kept in received. Each request is printed on the given stream.
 */
public final class ApiServer {
    public final Map<String, JSONObject> agreements = new ConcurrentHashMap<>();
    /** The upload bodies in the order they came. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /** Each request as "METHOD path -> code". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile String apiKey;
    private final PrintStream out;

    private ApiServer(PrintStream out) {
        this.out = out;
    }

    /** Serves the consent API and the uploads on the resource server's origin; null without one. */
    public static ApiServer attach(ResourceServer resources, PrintStream out) {
        if (resources == null) {
            return null;
        }
        ApiServer api = new ApiServer(out);
        resources.server.createContext("/v1/", api::consent);
        resources.server.createContext("/logs/", api::upload);
        if (out != null) {
            out.println("api server: endpoint " + resources.origin() + "/ uploads " + resources.origin() + "/logs/{group}");
        }
        return api;
    }

    /** All logs received so far, in order. */
    public List<Object> logs() {
        List<Object> logs = new CopyOnWriteArrayList<>();
        for (JSONObject body : received) {
            for (int i = 0; i < body.optJSONArray("logs").length(); i++) {
                logs.add(body.optJSONArray("logs").opt(i));
            }
        }
        return logs;
    }

    private void consent(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        int code;
        String answer = "";
        try {
            JSONObject stored = agreements.get(path);
            if (!authorized(exchange)) {
                code = 401;
            } else if (!path.matches("/v1/[^/]+/[0-9a-f]{64}/[^/]+/ak_agreements")) {
                code = 404;
            } else if ("POST".equals(method)) {
                JSONObject body = body(exchange);
                body.getJSONObject("agreement").getBoolean("is_agreed");
                agreements.put(path, body);
                code = 200;
            } else if ("GET".equals(method) || "PATCH".equals(method)) {
                code = stored == null ? 404 : 200;
                if (stored != null && "PATCH".equals(method)) {
                    JSONObject body = body(exchange);
                    stored.put("attributes", body.getJSONObject("attributes")).put("ids", body.getJSONObject("ids"));
                }
                answer = stored == null ? "" : stored.toString();
            } else {
                code = 405;
            }
        } catch (JSONException e) {
            code = 400;
        }
        print(method + " " + path + " -> " + code, answer);
        send(exchange, code, answer);
    }

    private void upload(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code;
        String body = "";
        try {
            if (!authorized(exchange)) {
                code = 401;
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
            } else {
                JSONObject batch = body(exchange);
                batch.getJSONArray("logs");
                received.add(batch);
                body = batch.toString();
                code = 200;
            }
        } catch (JSONException e) {
            code = 400;
        }
        print(exchange.getRequestMethod() + " " + path + " -> " + code, body);
        send(exchange, code, "");
    }

    private boolean authorized(HttpExchange exchange) {
        String key = exchange.getRequestHeaders().getFirst("X-CSX-APIKEY");
        return key != null && !key.isEmpty() && (apiKey == null || apiKey.equals(key));
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private void print(String request, String body) {
        requests.add(request);
        if (out != null) {
            out.println("server: " + request + (body.isEmpty() ? "" : " " + body));
        }
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
