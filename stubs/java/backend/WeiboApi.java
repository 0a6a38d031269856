// Stand-in for the weibo open API under /weibo/: OAuth 1.0 (HMAC-SHA1 checked on every call), publish, follow,
// home timeline. Apps, users and first posts come from weibo.json (backend.data dir); tokens, posts and follows
// are kept in memory. The authorize page approves for the first user. Protocol: stubs/README.md.
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import qq.QWeiboSyncApi;

public class WeiboApi implements HttpHandler {
	private static final String FORM = "application/x-www-form-urlencoded";
	private final JSONObject apps;
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private final Set<String> follows = new HashSet<String>(); // "user>friend"
	private final List<JSONObject> posts = new ArrayList<JSONObject>();
	// token -> secret (request and access tokens), authorized request token -> verifier, access token -> user
	private final Map<String, String> secrets = new HashMap<String, String>();
	private final Map<String, String> verifiers = new HashMap<String, String>();
	private final Map<String, String> owners = new HashMap<String, String>();

	public WeiboApi() {
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("backend.data", "stubs/data"), "weibo.json")), StandardCharsets.UTF_8));
			apps = data.getJSONObject("apps");
			JSONArray a = data.getJSONArray("users");
			for (int i = 0; i < a.length(); i++) {
				JSONObject u = a.getJSONObject(i);
				String name = u.getString("name");
				users.put(name, u);
				JSONArray f = u.optJSONArray("follows");
				for (int j = 0; f != null && j < f.length(); j++) {
					follows.add(name + ">" + f.getString(j));
				}
				if (u.has("access_token")) {
					secrets.put(u.getString("access_token"), u.getString("access_token_secret"));
					owners.put(u.getString("access_token"), name);
				}
			}
			a = data.getJSONArray("posts");
			for (int i = 0; i < a.length(); i++) {
				JSONObject p = a.getJSONObject(i);
				add(p.getString("name"), p.getString("text"), p.getLong("timestamp"), p.getString("from"), null);
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(6);
		Map<String, String> p = new HashMap<String, String>();
		for (Map.Entry<String, List<String>> e : BackendServer.params(ex.getRequestURI().getRawQuery()).entrySet()) {
			p.put(e.getKey(), e.getValue().get(0));
		}
		String token = p.get("oauth_token");
		String user = users.keySet().iterator().next();
		try {
			JSONObject app = apps.optJSONObject(p.get("oauth_consumer_key"));
			String secret = token == null ? "" : secrets.get(token);
			boolean ok = app != null && secret != null && QWeiboSyncApi.sign(ex.getRequestMethod(), "http://" + ex.getRequestHeaders().getFirst("Host").toLowerCase() + ex.getRequestURI().getPath(), p, app.getString("secret"), secret).equals(p.get("oauth_signature"));
			String v = verifiers.get(token);
			if (path.equals("/oauth/authorize") && secrets.containsKey(token) && !owners.containsKey(token)) {
				// A verifier is issued at once for the first user in weibo.json, with no sign-in
				// or consent step, whereas an OAuth 1.0 provider's authorize page normally has the
				// user log in and approve.
				v = "" + (100000 + (int) (Math.random() * 900000));
				verifiers.put(token, v);
				send(ex, 200, "text/html", "<html><body><p>" + user + " 已授权</p><p>授权码：<b id=\"verifier\">" + v + "</b></p></body></html>");
			} else if (path.equals("/oauth/authorize")) {
				send(ex, 400, "text/plain", "unknown oauth_token");
			} else if (path.equals("/oauth/request_token") && ok) {
				String t = newToken();
				send(ex, 200, FORM, "oauth_token=" + t + "&oauth_token_secret=" + secrets.get(t) + "&oauth_callback_confirmed=true");
			} else if (path.equals("/oauth/access_token") && ok && v != null && v.equals(p.get("oauth_verifier"))) {
				verifiers.remove(token);
				secrets.remove(token);
				String t = newToken();
				owners.put(t, user);
				send(ex, 200, FORM, "oauth_token=" + t + "&oauth_token_secret=" + secrets.get(t) + "&name=" + user);
			} else if (path.startsWith("/oauth/")) {
				send(ex, 401, FORM, ok ? "oauth_problem=verifier_invalid" : "oauth_problem=signature_invalid");
			} else {
				send(ex, 200, "application/json", api(path, p, owners.get(token), ok, app).toString());
			}
		} catch (JSONException | GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private JSONObject api(String path, Map<String, String> p, String user, boolean ok, JSONObject app) throws JSONException {
		JSONObject r = new JSONObject();
		String name = p.get("name");
		if (user == null || !ok) {
			return r.put("ret", 3).put("msg", user == null ? "invalid token" : "check sign error");
		} else if (path.equals("/t/add")) {
			String id = add(user, p.getOrDefault("content", ""), System.currentTimeMillis() / 1000, app.getString("name"), p.get("pic"));
			return r.put("ret", 0).put("msg", "ok").put("data", new JSONObject().put("id", id));
		} else if (path.equals("/friends/add") && users.containsKey(name)) {
			follows.add(user + ">" + name);
			return r.put("ret", 0).put("msg", "ok");
		} else if (!path.equals("/statuses/home_timeline")) {
			return r.put("ret", 1).put("msg", path.equals("/friends/add") ? "no such user" : "unknown api");
		}
		int reqnum = Integer.parseInt(p.getOrDefault("reqnum", "20"));
		JSONArray info = new JSONArray();
		for (int i = posts.size() - 1; i >= 0 && info.length() < reqnum; i--) {
			JSONObject s = posts.get(i);
			name = s.getString("name");
			if (name.equals(user) || follows.contains(user + ">" + name)) {
				info.put(new JSONObject(s.toString()).put("self", name.equals(user) ? 1 : 0));
			}
		}
		return r.put("ret", 0).put("msg", "ok").put("data", new JSONObject().put("info", info));
	}

	private String add(String name, String text, long time, String from, String pic) throws JSONException {
		JSONObject u = users.get(name);
		String id = "" + (posts.size() + 1);
		posts.add(new JSONObject().put("id", id).put("name", name).put("nick", u.getString("nick")).put("head", "")
				.put("isvip", u.getInt("isvip")).put("location", u.getString("location")).put("country_code", "")
				.put("province_code", "").put("city_code", "").put("text", text).put("origtext", text).put("timestamp", time)
				.put("from", from).put("fromurl", "").put("geo", "").put("source", "").put("status", 0).put("type", 1)
				.put("count", 0).put("mcount", 0).put("image", pic == null ? JSONObject.NULL : new JSONArray().put(pic)));
		return id;
	}

	private String newToken() {
		String t = UUID.randomUUID().toString().replace("-", "");
		secrets.put(t, UUID.randomUUID().toString().replace("-", ""));
		return t;
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		BackendServer.send(ex, code, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}
}
