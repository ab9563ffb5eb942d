// Stand-in for the pay server that the order code reports to (the placeholder hosts pay.example,
// pay-test.example, billing.example, billing-test.example): plain HTTP on loopback, reached when
// assets/settings.properties sets SERVER_HOST (see app.util.DeviceInfo.serverUrl).
// POST /google.googleUnitl/payStatus keeps what it is sent: a body with "step" is a step report
// (answered status 0); any other body is an order, recorded by its order_id and answered status 0,
// or -49 when that order is already recorded. GET /api.VipCheck answers a body with "status".
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PayServer {
    public final HttpServer server;
    /** Step reports in the order they arrived. */
    public final List<JSONObject> steps = Collections.synchronizedList(new ArrayList<>());
    /** Recorded orders by order_id. */
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();

    /** Serves on the given server (which may carry other stand-ins' paths too). */
    public PayServer(HttpServer server) {
        this.server = server;
        server.createContext("/google.googleUnitl/payStatus", this::payStatus);
        server.createContext("/api.VipCheck", exchange -> reply(exchange, 200, "{\"status\":0}"));
    }

    /** Starts a server of its own on 127.0.0.1:port (0 picks a free port). */
    public static PayServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        PayServer payServer = new PayServer(server);
        server.start();
        return payServer;
    }

    private void payStatus(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            reply(exchange, 400, "{\"status\":-1,\"message\":\"not JSON\"}");
            return;
        }
        if (json.has("step")) {
            steps.add(json);
            reply(exchange, 200, "{\"status\":0,\"message\":\"success\"}");
        } else if (!json.has("order_id")) {
            reply(exchange, 200, "{\"status\":-1,\"message\":\"order_id missing\"}");
        } else if (orders.putIfAbsent(json.optString("order_id"), json) != null) {
            reply(exchange, 200, "{\"status\":-49,\"message\":\"order already recorded\"}");
        } else {
            reply(exchange, 200, "{\"status\":0,\"message\":\"success\"}");
        }
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
