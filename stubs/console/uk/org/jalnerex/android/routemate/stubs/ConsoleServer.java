// Stand-in for the carer's console server, which can't be had here: a small HTTP server (the
// JDK's com.sun.net.httpserver) serving the three scripts the app calls. A session answers the
// MQTT broker's host and port it was started with; a handshake gives a new session id for the
// android_id and keeps it; routes a device posts are kept and counted. What the console sends to a
// device goes over the broker, not through this server.
package uk.org.jalnerex.android.routemate.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsoleServer {
	private final HttpServer server;
	private final AtomicInteger nextSession = new AtomicInteger(1000);
	/** android_id to its session id. */
	public final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	/** The routes each device has posted, by android_id. */
	public final Map<String, List<JSONObject>> routes = new ConcurrentHashMap<String, List<JSONObject>>();

	public ConsoleServer(final String brokerHost, final int brokerPort) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/scripts/android_start_session.php", ex -> {
			answer(ex, "{\"host\":\"" + brokerHost + "\",\"port\":\"" + brokerPort + "\"}");
		});
		server.createContext("/scripts/android_handshake.php", ex -> {
			String id = form(body(ex), "android_id");
			String session = Integer.toString(nextSession.incrementAndGet());
			sessions.put(id, session);
			answer(ex, "{\"session_id\":\"" + session + "\"}");
		});
		server.createContext("/scripts/receive_routes_from_device.php", ex -> {
			String id = form(ex.getRequestURI().getRawQuery(), "android_id");
			List<JSONObject> kept = new CopyOnWriteArrayList<JSONObject>();
			try {
				JSONArray posted = new JSONArray(body(ex));
				for (int i = 0; i < posted.length(); i++)
					kept.add(posted.getJSONObject(i));
			} catch (JSONException e) {
				ex.sendResponseHeaders(400, -1);
				ex.close();
				return;
			}
			routes.put(id, kept);
			answer(ex, "{\"count\":\"" + kept.size() + "\"}");
		});
		server.start();
	}

	/** The console's address, as the app's "console_url" setting takes it. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String form(String encoded, String name) {
		if (encoded != null)
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name))
					return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		return null;
	}

	private static void answer(HttpExchange ex, String json) throws IOException {
		byte[] out = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
