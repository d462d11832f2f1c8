package com.quasavo.excelsms.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Voice, on 127.0.0.1: "/" answers an account's page carrying its _rnr_se
 * for a known auth token, and "/sms/send/" sends a text for it, answering code 58 once the
 * account has sent its daily limit. A bad token is refused with HTTP 401.
 */
public class GoogleVoiceServer {
	private final HttpServer server;
	private final int dailyLimit;
	/** auth token to account */
	private final Map<String, String> tokens = new HashMap<String, String>();
	/**
	 * Counts here never reset, so the limit lasts for the server's whole life rather than for a
	 * day.
	 */
	private final Map<String, Integer> sentToday = new HashMap<String, Integer>();
	/** "account: number: text" of each message sent */
	public final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

	public GoogleVoiceServer(int dailyLimit) throws IOException {
		this.dailyLimit = dailyLimit;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public synchronized void addAccount(String account, String authToken) {
		tokens.put(authToken, account);
	}

	public void stop() {
		server.stop(0);
	}

	private static String rnrSe(String account) {
		return "se" + Integer.toHexString(account.hashCode());
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String account = auth == null ? null : tokens.get(auth.replace("GoogleLogin auth=", ""));
		String path = exchange.getRequestURI().getPath();
		if (account == null) {
			answer(exchange, 401, "Unauthorized");
		} else if (path.equals("/")) {
			answer(exchange, 200, "<html><script>var _gcData = {'_rnr_se': '" + rnrSe(account) + "'};</script></html>");
		} else if (path.equals("/sms/send/") && exchange.getRequestMethod().equals("POST")) {
			Map<String, String> form = form(exchange.getRequestBody());
			int count = sentToday.containsKey(account) ? sentToday.get(account) : 0;
			if (!rnrSe(account).equals(form.get("_rnr_se"))) {
				answer(exchange, 200, "{\"ok\":false,\"data\":{\"code\":20}}");
			} else if (count >= dailyLimit) {
				answer(exchange, 200, "{\"ok\":false,\"data\":{\"code\":58}}");
			} else {
				sentToday.put(account, count + 1);
				sent.add(account + ": " + form.get("phoneNumber") + ": " + form.get("text"));
				answer(exchange, 200, "{\"ok\":true,\"data\":{\"code\":0}}");
			}
		} else {
			answer(exchange, 404, "Not found");
		}
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			body.write(buffer, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
