/*
 * Stand-in for the publisher's API server, which can't be had here. A small HTTP server on
 * loopback (HTTP_PORT, the manifest client data's dev URL) and HTTPS (HTTPS_PORT, with the
 * certificate that HttpRequest pins, key store stubs/apiserver.p12). Accounts, guests and
 * sessions live in memory. Every request must carry the HMAC-MD5 of its path and body under the
 * game's client key; answers are {"code", "msg", "result"}, code 0 on success.
 */
package com.ixberel.apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class ApiServer implements HttpHandler {
	public static final int GAME_ID = 1001;
	public static final String CLIENT_KEY = "sdgundam-dev-client-key";
	public static final int HTTP_PORT = 18080;
	public static final int HTTPS_PORT = 18443;
	public static final String KEY_STORE = "stubs/apiserver.p12";
	static final String SESSION = "PATISESSION";

	private static class Account {
		int uid;
		String email, passwd, nick, guestToken, gcm;
		long kakaoUid;
		String phone = "";
	}

	/** Referrers received, as "event:referrer" ("login:…" when a login or signup carried one). */
	public final List<String> referrers = Collections.synchronizedList(new ArrayList<String>());
	private final Map<Integer, Account> accounts = new HashMap<Integer, Account>();
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private int nextUid = 1;
	private HttpServer http;
	private HttpsServer https;

	public static ApiServer start() throws Exception {
		ApiServer server = new ApiServer();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		server.http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
		server.http.createContext("/", server);
		server.http.start();
		server.https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 0);
		server.https.setHttpsConfigurator(new HttpsConfigurator(sslContext(KEY_STORE, "changeit")));
		server.https.createContext("/", server);
		server.https.start();
		return server;
	}

	public static SSLContext sslContext(String keyStore, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getRawPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JSONObject answer;
			synchronized (this) {
				answer = answer(exchange, path, body);
			}
			if (answer == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			exchange.close();
		}
	}

	private JSONObject answer(HttpExchange exchange, String path, String body) throws Exception {
		String game = "/c/" + GAME_ID;
		boolean gameRoute = path.startsWith(game + "/");
		String route = gameRoute ? path.substring(game.length()) : path;
		if (!gameRoute && !route.equals("/login") && !route.equals("/profile/update")
				&& !route.equals("/logout") && !route.equals("/unregister")) {
			return null;
		}
		if (!sign(path + body).equals(exchange.getRequestHeaders().getFirst("HMAC-MD5"))) {
			return error(-100, "invalid signature");
		}
		JSONObject req = body.isEmpty() ? new JSONObject() : new JSONObject(body);
		Account session = sessionAccount(exchange);
		if (gameRoute && req.has("referrer") && !route.equals("/referrer")) {
			referrers.add("login:" + req.getString("referrer"));
		}
		if (!gameRoute && route.equals("/login")) {
			long kakaoUid = req.getLong("uid");
			Account account = null;
			for (Account a : accounts.values()) {
				if (a.kakaoUid == kakaoUid) {
					account = a;
				}
			}
			if (account == null) {
				account = newAccount();
				account.kakaoUid = kakaoUid;
				account.email = "";
			}
			return login(exchange, account);
		}
		switch (route) {
			case "/guestlogin": {
				if (!req.has("uid")) {
					Account guest = newAccount();
					guest.guestToken = UUID.randomUUID().toString();
					return login(exchange, guest);
				}
				Account guest = accounts.get(Integer.parseInt(req.getString("uid")));
				if (guest == null || guest.guestToken == null
						|| !guest.guestToken.equals(req.optString("guesttoken"))) {
					return error(-107, "unknown guest");
				}
				return login(exchange, guest);
			}
			case "/login": {
				Account account = byEmail(req.optString("email"));
				if (account == null || !account.passwd.equals(req.optString("passwd"))) {
					return error(-101, "wrong email or password");
				}
				return login(exchange, account);
			}
			case "/signup2": {
				if (noCredentials(req)) {
					return error(-106, "email and password required");
				}
				if (byEmail(req.getString("email")) != null) {
					return error(-102, "email already registered");
				}
				Account account = newAccount();
				account.email = req.getString("email");
				account.passwd = req.getString("passwd");
				account.nick = req.optString("nick");
				return login(exchange, account);
			}
			case "/forgotpw/request":
				return byEmail(req.optString("email")) == null ? error(-103, "unknown email") : ok(null);
			case "/referrer":
				referrers.add(req.getString("event") + ":" + req.getString("referrer"));
				return ok(null);
		}
		if (session == null) {
			return error(-105, "login required");
		}
		switch (route) {
			case "/refreshauth":
				return login(exchange, session);
			case "/addauth":
				if (session.guestToken == null) {
					return error(-108, "not a guest account");
				}
				if (noCredentials(req)) {
					return error(-106, "email and password required");
				}
				if (byEmail(req.getString("email")) != null) {
					return error(-102, "email already registered");
				}
				session.email = req.getString("email");
				session.passwd = req.getString("passwd");
				session.guestToken = null;
				return ok(null);
			case "/info/edit/password":
				if (session.passwd == null || !session.passwd.equals(req.optString("passwd"))) {
					return error(-104, "wrong password");
				}
				session.passwd = req.getString("newpasswd");
				return ok(null);
			case "/addtoken":
				session.gcm = req.getString("gcm");
				return ok(null);
			case "/profile/update":
				session.phone = req.optString("phone");
				session.email = req.optString("email");
				return ok(null);
			case "/logout":
				sessions.values().remove(session.uid);
				return ok(null);
			case "/unregister":
				sessions.values().remove(session.uid);
				accounts.remove(session.uid);
				return ok(null);
		}
		return null;
	}

	private Account newAccount() {
		Account account = new Account();
		account.uid = nextUid++;
		accounts.put(account.uid, account);
		return account;
	}

	private static boolean noCredentials(JSONObject req) {
		return req.optString("email").isEmpty() || req.optString("passwd").isEmpty();
	}

	private Account byEmail(String email) {
		for (Account a : accounts.values()) {
			if (email.equals(a.email)) {
				return a;
			}
		}
		return null;
	}

	private Account sessionAccount(HttpExchange exchange) {
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String cookie : header.split(";")) {
					String[] kv = cookie.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals(SESSION) && sessions.containsKey(kv[1])) {
						return accounts.get(sessions.get(kv[1]));
					}
				}
			}
		}
		return null;
	}

	private JSONObject login(HttpExchange exchange, Account account) throws Exception {
		String token = UUID.randomUUID().toString();
		sessions.put(token, account.uid);
		exchange.getResponseHeaders().add("Set-Cookie", SESSION + "=" + token);
		JSONObject result = new JSONObject()
			.put("uid", account.uid)
			.put("time", (int) (System.currentTimeMillis() / 1000))
			.put("token", token);
		if (account.guestToken != null) {
			result.put("guesttoken", account.guestToken);
		}
		if (account.kakaoUid != 0) {
			result.put("email", account.email).put("phone", account.phone);
		}
		return ok(result);
	}

	private static JSONObject ok(JSONObject result) throws Exception {
		JSONObject res = new JSONObject().put("code", 0).put("msg", "");
		return result == null ? res : res.put("result", result);
	}

	private static JSONObject error(int code, String msg) throws Exception {
		return new JSONObject().put("code", code).put("msg", msg);
	}

	private static String sign(String text) throws Exception {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(CLIENT_KEY.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xFF));
		}
		return hex.toString();
	}
}
