// Stand-in for the game's server, on this machine (http://localhost:8080): the Base64 JSON config at
// /config, the gate at /gate (it redirects to /gate/ok), a sign-in at /signin (it redirects to an
// autologin URL), the sign-up pixel at /token/fire-sign-up-pixel-by-autologin/ and a plain page at
// every other path. It keeps each request it gets. Tests and the start command run it.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {

	public static final String BASE = "http://localhost:8080";
	public static final String AUTOLOGIN_URL = BASE + "/lobby?autologin=1&token=tok42&p=vp";

	/** The config's JSON text. */
	public static volatile String config;
	/** Path and query of each request, in the order they came. */
	public static final List<String> requests = new CopyOnWriteArrayList<>();
	private static HttpServer server;

	public static String config(String ver, String mainURL, boolean demo, String extra) {
		return "{\"ver\":\"" + ver + "\",\"mainURL\":\"" + mainURL + "\",\"gateURL\":\"" + BASE + "/gate\","
				+ "\"gateOK\":\"" + BASE + "/gate/ok\",\"demo\":" + demo + extra + "}";
	}

	public static synchronized void start() throws IOException {
		config = config("1", BASE + "/casino?lang=en", false, "");
		requests.clear();
		server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
		server.createContext("/", GameServer::handle);
		server.start();
	}

	public static synchronized void stop() {
		if(server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(exchange.getRequestURI().toString());
		String body = "<html><body>" + path + "</body></html>";
		int status = 200;
		if(path.equals("/config")) {
			body = Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8));
		} else if(path.equals("/gate") || path.equals("/signin")) {
			status = 302;
			exchange.getResponseHeaders().set("Location", path.equals("/gate") ? BASE + "/gate/ok" : AUTOLOGIN_URL);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
