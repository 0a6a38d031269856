// Stand-in of the app's backend: serves the app's lists, votes, sources, media, account and reports on this
// machine (http://127.0.0.1:8765). Data from stubs/data/backend.json (or -Dbackend.data=DIR); what the app
// stores (votes, favourites, history, ...) is kept in memory only. Protocol: stubs/README.md.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer implements HttpHandler {
	public static final int PORT = 8765;
	static final String BASE = "http://127.0.0.1:" + PORT;
	static final String[] ORIGINS = { "", "内地", "港台", "欧美", "日韩" };
	private static HttpServer server;

	private final JSONObject data;
	private final List<Row> rows = new ArrayList<Row>();
	private final Map<Long, int[]> votes = new HashMap<Long, int[]>();
	private final Map<String, JSONArray> records = new HashMap<String, JSONArray>();
	private final Map<String, JSONArray> favorites = new HashMap<String, JSONArray>();

	/** One list row: a movie, a series parent (idx 0) or an episode (idx 1..n). */
	static class Row {
		long id, itemid, ts;
		int assettype, idx, year, origintype;
		String key, code, name, showtime, director, actor, category, description;
		List<String> sites;

		Row(JSONObject a, int idx, String showtime, long ts, int year) throws JSONException {
			id = a.getLong("id");
			assettype = a.getInt("assettype");
			this.idx = idx;
			this.showtime = showtime;
			this.ts = ts;
			this.year = year;
			itemid = id * 1000 + idx;
			key = id + "_" + idx;
			code = (assettype == 10 ? "mv" : assettype == 11 ? "tv" : "zy") + String.format("%04d", id);
			name = a.getString("name");
			director = a.getString("director");
			actor = a.getString("actor");
			origintype = a.getInt("origintype");
			category = assettype == 12 ? ORIGINS[origintype] : a.getString("category");
			description = a.getString("description");
			sites = Arrays.asList(a.getString("sites").split(","));
		}

		String displayName() {
			return idx == 0 ? name : showtime.length() > 0 ? name + " " + showtime : name + " 第" + idx + "集";
		}
	}

	public static void main(String[] args) {
		start();
		System.out.println(server != null ? "Backend stand-in listening on " + BASE : "Port " + PORT + " is already in use");
	}

	/** Starts the server once in this JVM; returns quietly when the port is already bound. */
	public static synchronized void start() {
		if (server != null)
			return;
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			s.createContext("/", new BackendServer(System.getProperty("backend.data", "stubs/data")));
			s.createContext("/weibo/", new WeiboApi());
			s.setExecutor(Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			}));
			s.start();
			server = s;
		} catch (BindException e) {
			// already running (another class loader or another process)
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	BackendServer(String dir) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(dir, "backend.json")), StandardCharsets.UTF_8));
		JSONArray assets = data.getJSONArray("assets");
		for (int i = 0; i < assets.length(); i++) {
			JSONObject a = assets.getJSONObject(i);
			int t = a.getInt("assettype"), n = a.optInt("episodes");
			JSONArray v = a.optJSONArray("votes");
			if (v != null)
				votes.put(a.getLong("id"), new int[] { v.getInt(0), v.getInt(1) });
			if (t != 12) {
				LocalDate d = LocalDate.parse(a.getString("date"));
				for (int idx = 0; idx <= n; idx++)
					rows.add(new Row(a, idx, "", millis(d), a.getInt("year")));
				continue;
			}
			LocalDate d = LocalDate.parse(a.getString("first")), last = d.plusDays((long) (n - 1) * a.getInt("every"));
			rows.add(new Row(a, 0, "", millis(last), last.getYear()));
			for (int idx = 1; idx <= n; idx++, d = d.plusDays(a.getInt("every")))
				rows.add(new Row(a, idx, d.toString(), millis(d), d.getYear()));
		}
	}

	static long millis(LocalDate d) {
		return d.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.startsWith("/media/")) {
				media(ex, path.split("/"));
				return;
			}
			if (path.startsWith("/image/") && path.endsWith(".png")) {
				String key = path.substring(7, path.length() - 4);
				boolean big = key.endsWith("_big");
				int c = (big ? key.substring(0, key.length() - 4) : key).hashCode() & 0xFFFFFF;
				BufferedImage img = new BufferedImage(big ? 120 : 60, big ? 160 : 80, BufferedImage.TYPE_INT_RGB);
				for (int x = 0; x < img.getWidth(); x++)
					for (int y = 0; y < img.getHeight(); y++)
						img.setRGB(x, y, c);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, "png", out);
				send(ex, 200, "image/png", out.toByteArray());
				return;
			}
			String body;
			synchronized (this) {
				body = answer(path, params(ex.getRequestURI().getRawQuery()));
			}
			if (body == null)
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, (body.startsWith("<html") ? "text/html" : body.startsWith("<") ? "text/xml" : "application/json")
						+ "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	static Map<String, List<String>> params(String raw) {
		Map<String, List<String>> m = new HashMap<String, List<String>>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (kv.length() > 0)
					m.computeIfAbsent(dec(i < 0 ? kv : kv.substring(0, i)), k -> new ArrayList<String>())
							.add(i < 0 ? "" : dec(kv.substring(i + 1)));
			}
		return m;
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String get(Map<String, List<String>> p, String k) {
		List<String> l = p.get(k);
		return l == null ? "" : l.get(0);
	}

	private String answer(String path, Map<String, List<String>> p) throws JSONException {
		String[] parts = path.split("/");
		String user = get(p, "username");
		JSONObject u = findUser(user), o = new JSONObject().put("ret", 0);
		switch (path) {
		case "/select":
			return select(p);
		case "/vote":
			int[] v = votes.computeIfAbsent(Long.parseLong(get(p, "assetid")), k -> new int[2]);
			int type = Integer.parseInt(get(p, "type"));
			if (type == 1 || type == 2) {
				v[type - 1]++;
				record("vote", p);
			}
			return new JSONObject().put("goodrate", v[0] + v[1] == 0 ? "0" : String.valueOf(v[0] / (double) (v[0] + v[1])))
					.put("goodvoter", "" + v[0]).put("badvoter", "" + v[1]).toString();
		case "/config":
			return new JSONObject().put("sites", data.getJSONArray("sites")).toString();
		case "/playurls":
			StringBuilder sb = new StringBuilder("<DOCUMENT><asset><playurls>");
			Row r = byItem(Long.parseLong(get(p, "itemid")));
			if (r != null && (r.assettype == 10 || r.idx > 0))
				for (String s : r.sites)
					// a site's page names the site in its host, as real sites' pages do; *.localhost is this machine
					sb.append("<url site=\"").append(esc(s)).append("\">http://v.").append(s).append(".localhost:").append(PORT).append("/page/").append(s).append('/')
							.append(r.itemid).append("</url>");
			return sb.append("</playurls></asset></DOCUMENT>").toString();
		case "/resolve":
			String site = get(p, "type");
			Matcher m = Pattern.compile("/page/(\\w+)/(\\d+)$").matcher(get(p, "url"));
			r = m.find() && m.group(1).equals(site) ? byItem(Long.parseLong(m.group(2))) : null;
			JSONArray files = new JSONArray();
			if (r != null && r.sites.contains(site) && findSite(site).optBoolean("download"))
				for (int n = 1; n <= 1 + r.itemid % 3; n++)
					files.put(BASE + "/media/" + r.itemid + "/" + n + ".mp4");
			return new JSONObject().put("filetype", files.length() > 0 ? "mp4" : "").put("files", files).toString();
		case "/update":
			return data.getJSONObject("update").toString();
		case "/records":
			JSONArray a = records.get(get(p, "kind"));
			return (a == null ? new JSONArray() : a).toString();
		case "/user/login":
			record("login", p);
			if (u != null && u.getString("password").equals(get(p, "password")))
				return o.put("username", user).toString();
			return new JSONObject().put("ret", 1).put("msg", "用户名或密码错误").toString();
		case "/user/favorite/add":
			if (u == null)
				return new JSONObject().put("ret", 1).toString();
			a = favorites(p);
			long id = Long.parseLong(get(p, "assetid"));
			for (int i = 0; i < a.length(); i++)
				if (a.getJSONObject(i).getLong("assetid") == id)
					a.remove(i--);
			a.put(new JSONObject().put("assetid", id).put("assetkey", get(p, "assetkey")).put("assettype", get(p, "assettype"))
					.put("name", get(p, "name")).put("image", get(p, "image")));
			record("favorite", p);
			return o.toString();
		case "/user/favorite/count":
			return o.put("count", favorites(p).length()).toString();
		case "/user/favorite/list":
			return o.put("favorites", favorites(p)).toString();
		case "/user/message/count":
			return o.put("count", u == null ? 0 : u.optInt("unread")).toString();
		case "/user/checkin":
			if (u == null)
				return new JSONObject().put("ret", 2).toString();
			record("checkin", p);
			return new JSONObject().put("ret", 1).toString();
		case "/user/history/add":
		case "/user/share":
		case "/active":
		case "/statistics/count":
		case "/statistics/asset":
			record(path.contains("history") ? "history" : path.startsWith("/statistics") ? "statistics" : parts[parts.length - 1], p);
			return o.toString();
		}
		if (parts.length == 4 && parts[1].equals("page")) {
			Row r = byItem(Long.parseLong(parts[3]));
			JSONObject s = findSite(parts[2]);
			if (r == null || s == null)
				return null;
			return html(r.displayName(), s.getString("name") + "：" + r.displayName());
		}
		if (parts.length == 4 && parts[1].equals("w"))
			for (Row r : rows)
				if (r.key.equals(parts[3]) && parts[2].equals("" + r.assettype))
					return html(r.displayName(), r.description);
		return null;
	}

	private String select(Map<String, List<String>> p) {
		String q = get(p, "q"), category = q.startsWith("category:(") ? q.substring(10, q.lastIndexOf(')')) : null;
		List<String> fqs = p.getOrDefault("fq", new ArrayList<String>());
		List<String> sites = p.containsKey("sites") ? Arrays.asList(get(p, "sites").split(",")) : null;
		List<Row> found = new ArrayList<Row>();
		next: for (Row r : rows) {
			if (category != null && !r.category.equals(category))
				continue;
			if (sites != null && r.sites.stream().noneMatch(sites::contains))
				continue;
			for (String fq : fqs)
				if (!matches(r, fq))
					continue next;
			found.add(r);
		}
		Comparator<Row> c = Comparator.comparingInt(r -> 0);
		String[] sort = get(p, "sort").trim().split("\\s+");
		if (sort[0].length() > 0) {
			switch (sort[0]) {
			case "lastmodifytimestamp": c = Comparator.comparingLong(r -> r.ts); break;
			case "goodrate": c = Comparator.comparingDouble(r -> goodrate(r.id)); break;
			case "voters": c = Comparator.comparingInt(r -> voters(r.id)); break;
			case "idx": c = Comparator.comparingInt(r -> r.idx); break;
			case "showtime": c = Comparator.comparing(r -> r.showtime); break;
			default: throw new IllegalArgumentException("sort " + sort[0]);
			}
			if (sort.length > 1 && sort[1].equals("desc"))
				c = c.reversed();
		}
		found.sort(c.thenComparingLong(r -> r.id).thenComparingInt(r -> r.idx));
		int start = p.containsKey("start") ? Integer.parseInt(get(p, "start")) : 0;
		int end = Math.min(found.size(), start + (p.containsKey("rows") ? Integer.parseInt(get(p, "rows")) : 10));
		StringBuilder sb = new StringBuilder("<assets total=\"" + found.size() + "\">\n");
		for (Row r : found.subList(Math.min(start, end), end)) {
			double rate = goodrate(r.id);
			StringBuilder source = new StringBuilder();
			for (String s : r.sites)
				source.append(source.length() > 0 ? "/" : "").append(findSite(s).optString("name"));
			Object[] at = { "id", r.id, "key", r.key, "assettype", r.assettype, "type", r.idx == 0 ? 0 : 1, "itemid", r.itemid,
					"code", r.code, "name", r.name, "idx", r.idx, "showtime", r.showtime, "director", r.director, "actor", r.actor,
					"year", r.year, "category", r.category, "origin", ORIGINS[r.origintype], "origintype", r.origintype,
					"description", r.description, "source", source, "image", BASE + "/image/" + r.key + ".png",
					"bigimage", BASE + "/image/" + r.key + "_big.png", "goodrate", rate < 0 ? "-1" : String.valueOf(rate),
					"lastmodifytimestamp", r.ts };
			sb.append("  <asset");
			for (int i = 0; i < at.length; i += 2)
				sb.append(' ').append(at[i]).append("=\"").append(esc(String.valueOf(at[i + 1]))).append('"');
			sb.append("/>\n");
		}
		return sb.append("</assets>").toString();
	}

	private boolean matches(Row r, String fq) {
		int i = fq.indexOf(':');
		String v = fq.substring(i + 1).trim();
		switch (fq.substring(0, i)) {
		case "assettype": return r.assettype == Integer.parseInt(v);
		case "type": return (r.idx == 0 ? 0 : 1) == Integer.parseInt(v);
		case "year": return r.year == Integer.parseInt(v);
		case "origintype": return r.origintype == Integer.parseInt(v);
		case "id": return r.id == Long.parseLong(v);
		case "lastmodifytimestamp":
			String[] ab = v.replaceAll("[\\[\\]]", "").trim().split("\\s+TO\\s+");
			return r.ts >= Long.parseLong(ab[0]) && r.ts <= Long.parseLong(ab[1]);
		case "text":
			String w = v.replace('+', ' ').trim().toLowerCase();
			return (r.name + "\n" + r.director + "\n" + r.actor).toLowerCase().contains(w);
		}
		throw new IllegalArgumentException("fq " + fq);
	}

	private double goodrate(long id) {
		int[] v = votes.get(id);
		return v == null || v[0] + v[1] == 0 ? -1 : v[0] / (double) (v[0] + v[1]);
	}

	private int voters(long id) {
		int[] v = votes.get(id);
		return v == null ? 0 : v[0] + v[1];
	}

	private Row byItem(long itemid) {
		for (Row r : rows)
			if (r.itemid == itemid)
				return r;
		return null;
	}

	private JSONObject findSite(String code) {
		return find("sites", "code", code);
	}

	private JSONObject findUser(String name) {
		return find("users", "username", name);
	}

	private JSONObject find(String list, String field, String value) {
		JSONArray a = data.optJSONArray(list);
		for (int i = 0; i < a.length(); i++)
			if (a.optJSONObject(i).optString(field).equals(value))
				return a.optJSONObject(i);
		return null;
	}

	private JSONArray favorites(Map<String, List<String>> p) {
		return favorites.computeIfAbsent(get(p, "username") + "\n" + get(p, "appcode"), k -> new JSONArray());
	}

	private void record(String kind, Map<String, List<String>> p) throws JSONException {
		JSONObject o = new JSONObject();
		for (Map.Entry<String, List<String>> e : p.entrySet())
			o.put(e.getKey(), e.getValue().get(0));
		records.computeIfAbsent(kind, k -> new JSONArray()).put(o);
	}

	/** /media/ITEMID/N.EXT: bytes made from itemid and N; honours "Range: bytes=S-". */
	private void media(HttpExchange ex, String[] parts) throws IOException {
		Row r = parts.length == 4 ? byItem(Long.parseLong(parts[2])) : null;
		if (r == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		long seed = r.itemid * 31 + Integer.parseInt(parts[3].replaceAll("\\..*", ""));
		byte[] b = new byte[20000 + (int) (seed * 7919 % 40000)];
		for (int i = 0; i < b.length; i++) {
			seed = seed * 6364136223846793005L + 1442695040888963407L;
			b[i] = (byte) (seed >>> 56);
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range == null || !range.startsWith("bytes=")) {
			send(ex, 200, "video/mp4", b);
			return;
		}
		// Only the start S of the Range header is read. For bytes=100-199 the end is ignored and
		// bytes 100 through the last one are sent, whereas HTTP lets a server return just the
		// requested span.
		int s = Integer.parseInt(range.substring(6, range.indexOf('-')));
		ex.getResponseHeaders().set("Content-Range", "bytes " + s + "-" + (b.length - 1) + "/" + b.length);
		send(ex, 206, "video/mp4", Arrays.copyOfRange(b, s, b.length));
	}

	static String html(String title, String text) {
		return "<html><head><meta charset=\"UTF-8\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title)
				+ "</h1><p>" + esc(text) + "</p></body></html>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")
				.replace("\n", "&#10;");
	}
}
