package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lornevan.source.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Network helpers of the order code: the network state and the requests to the pay server. Each
 * request returns the reply body, or null when the server answers with an error code; a failed
 * connection throws.
 */
public class DeviceInfo {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A server URL as the code names it, or, when settings.properties gives SERVER_HOST (read into
     * MainApplication.serverHost), the same path on that scheme://host:port.
     */
    public static String serverUrl(String url) {
        String host = MainApplication.serverHost;
        if (host == null || host.isEmpty()) {
            return url;
        }
        return url.replaceFirst("^[a-zA-Z]+://[^/]*", host);
    }

    public static String post(String url, String json, int timeout) throws IOException {
        return request("POST", url, json, timeout);
    }

    public static String httpsPost(String url, String json, int timeout) throws IOException {
        return request("POST", url, json, timeout);
    }

    public static String httpGet(String url, String query, int timeout) throws IOException {
        return request("GET", query == null ? url : url + "?" + query, null, timeout);
    }

    private static String request(String method, String url, String body, int timeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
                return reply.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
