/*
 * Stand-in for the game's update server, which can't be had here: a plain HTTP server on loopback.
 * GET /LanQiuUpdateTT.aspx?id=N answers the update text given for N, GET /downApkTT.aspx?... the
 * package bytes given; anything it wasn't given answers 404. The app reaches it for updates.example
 * through the JVM's http.proxyHost / http.proxyPort settings.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UpdateServer {
	private final HttpServer server;
	private final Map<String, byte[]> texts = new ConcurrentHashMap<>();
	private volatile byte[] apk;

	public UpdateServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/LanQiuUpdateTT.aspx", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			answer(exchange, query != null && query.startsWith("id=") ? texts.get(query.substring(3)) : null);
		});
		server.createContext("/downApkTT.aspx", exchange -> answer(exchange, apk));
		server.start();
	}

	public void putText(int id, String text) {
		texts.put(String.valueOf(id), text.getBytes(StandardCharsets.UTF_8));
	}

	public void putApk(byte[] bytes) {
		apk = bytes;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, byte[] body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
