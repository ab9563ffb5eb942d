/*
 * STAND-IN for the vendor's app-update server (the placeholder hosts update.vendor.example and
 * update.example, port 8033, named in ApkUpdateUtil and ApkUpdateReceiver), which cannot be had.
 * It serves the update packages found in one folder: a release is a file "<version>.zip", with an
 * optional "<version>.txt" holding its description. The three calls, on the context "/":
 *   POST /?c=getUpdate    {"product_id","product_version","language"}: the newest release, if it is
 *                         newer than product_version, compared on as many parts as that gives
 *                         (status 0, need_update true), else status 1.
 *   POST /?c=getFilesInfo {"product_id","version"}: file_key and file_md5 of that newest release.
 *   GET  /?c=getUpdateFile&file_key=K: the zip, with its length in a File_Size header.
 * It adds its context to a shared HttpServer (which carries the other stand-ins' paths too), the one
 * that SERVER_HOST in assets/settings.properties points the app at (app.util.DeviceInfo.serverUrl).
 * Run alone: java server.update.UpdateServer <folder> [port] (default 18089)
 */
package server.update;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UpdateServer {

	public static final int PORT = 18089;

	private final File folder;

	/** Serves the folder's releases on the given server (which may carry other stand-ins' paths too). */
	public UpdateServer(File folder, HttpServer server) {
		this.folder = folder;
		server.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				args.length > 1 ? Integer.parseInt(args[1]) : PORT), 0);
		new UpdateServer(new File(args[0]), server);
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String call = param(query, "c");
		try {
			if ("getUpdate".equals(call)) {
				JsonObject request = body(exchange);
				reply(exchange, releaseAnswer(request.get("product_version").getAsString(), true));
			} else if ("getFilesInfo".equals(call)) {
				JsonObject request = body(exchange);
				reply(exchange, releaseAnswer(request.get("version").getAsString(), false));
			} else if ("getUpdateFile".equals(call)) {
				sendFile(exchange, param(query, "file_key"));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} catch (RuntimeException e) {
			exchange.sendResponseHeaders(400, -1);
		} finally {
			exchange.close();
		}
	}

	/** The newest release newer than the given version, as getUpdate or getFilesInfo answer it. */
	private JsonObject releaseAnswer(String version, boolean full) throws IOException {
		String newest = newestRelease();
		JsonObject answer = new JsonObject();
		JsonObject result = new JsonObject();
		// The app asks getUpdate with its version less the last part ("1.0" for 1.0.3), so only as
		// many parts as it gives are compared.
		if (newest == null || compareVersions(newest, version, version.split("\\.").length) <= 0) {
			answer.addProperty("status", 1);
			answer.addProperty("message", "version " + version + " is up to date");
			return answer;
		}
		answer.addProperty("status", 0);
		answer.addProperty("message", "ok");
		result.addProperty("file_key", newest);
		result.addProperty("file_md5", md5(new File(folder, newest + ".zip")));
		if (full) {
			File description = new File(folder, newest + ".txt");
			result.addProperty("need_update", true);
			result.addProperty("product_version", newest);
			result.addProperty("version", newest);
			result.addProperty("descriptor", description.isFile()
					? new String(Files.readAllBytes(description.toPath()), StandardCharsets.UTF_8) : "");
		}
		answer.add("result", result);
		return answer;
	}

	private String newestRelease() {
		String newest = null;
		File[] files = folder.listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName();
				if (name.endsWith(".zip")) {
					String version = name.substring(0, name.length() - 4);
					if (newest == null || compareVersions(version, newest, Integer.MAX_VALUE) > 0) {
						newest = version;
					}
				}
			}
		}
		return newest;
	}

	/** Compares the first parts (at most `parts`) of dotted versions as numbers; a missing part is 0. */
	public static int compareVersions(String a, String b, int parts) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.min(parts, Math.max(pa.length, pb.length)); i++) {
			long x = i < pa.length ? Long.parseLong(pa[i].trim()) : 0;
			long y = i < pb.length ? Long.parseLong(pb[i].trim()) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	private void sendFile(HttpExchange exchange, String key) throws IOException {
		File zip = new File(folder, key + ".zip");
		if (key == null || key.contains("/") || key.contains("\\") || !zip.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.getResponseHeaders().add("File_Size", String.valueOf(zip.length()));
		exchange.sendResponseHeaders(200, zip.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(zip.toPath(), out);
		}
	}

	private static JsonObject body(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	private static void reply(HttpExchange exchange, JsonObject answer) throws IOException {
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String param(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	private static String md5(File file) throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
