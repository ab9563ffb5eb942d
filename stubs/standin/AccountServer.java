package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the account (VIP) server that network.account.AccountStatusThread asks
 * (/CenterIndex/getUserVip, the stored token in the Authorization header): plain HTTP on
 * loopback. It knows no VIP account, so it never says VIP: a request with a token gets
 * {"status":true,"result":"{\"is_vip\":0}"} (logged in, not VIP), one without gets
 * {"status":false}. It keeps the tokens it was asked about in {@link #tokens}.
 * Point the app at it with SERVER_HOST=127.0.0.1:PORT in assets/settings.properties.
 * Run alone: java standin.AccountServer [port] (default 8033).
 */
public class AccountServer extends Thread {
    public final List<String> tokens = Collections.synchronizedList(new ArrayList<String>());
    public final ServerSocket serverSocket;

    public AccountServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
        setName("AccountServer");
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                handle(socket);
            } catch (IOException e) {
                if (!serverSocket.isClosed()) e.printStackTrace();
            }
        }
    }

    private void handle(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        String token = null;
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Authorization")) {
                token = line.substring(colon + 1).trim();
            }
        }
        String status;
        String body;
        if (requestLine == null || !requestLine.contains("/CenterIndex/getUserVip")) {
            status = "404 Not Found";
            body = "{\"status\":false}";
        } else if (token == null || token.isEmpty()) {
            status = "200 OK";
            body = "{\"status\":false}";
        } else {
            tokens.add(token);
            status = "200 OK";
            body = "{\"status\":true,\"result\":\"{\\\"is_vip\\\":0}\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8033);
        System.out.println("account server stand-in on 127.0.0.1:" + server.getPort());
        server.run();
    }
}
