// Stand-in for the account (VIP) server that network.account.AccountStatusThread asks
// (GET /CenterIndex/getUserVip, the stored token in the Authorization header): plain HTTP on
// loopback, reached when assets/settings.properties sets SERVER_HOST (see
// app.util.DeviceInfo.serverUrl). It knows no VIP account, so it never says VIP: a request with a
// token gets {"status":true,"result":"{\"is_vip\":0}"} (logged in, not VIP), one without gets
// {"status":false}. It keeps the tokens it was asked about in tokens.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AccountServer {
    /** Tokens asked about, in the order they arrived. */
    public final List<String> tokens = Collections.synchronizedList(new ArrayList<>());

    /** Serves on the given server (which may carry other stand-ins' paths too). */
    public AccountServer(HttpServer server) {
        server.createContext("/CenterIndex/getUserVip", this::getUserVip);
    }

    private void getUserVip(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        String body = "{\"status\":false}";
        if (token != null && !token.isEmpty()) {
            tokens.add(token);
            body = "{\"status\":true,\"result\":\"{\\\"is_vip\\\":0}\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
