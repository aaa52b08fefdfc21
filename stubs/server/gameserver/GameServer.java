package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the app's game server, which can't be had here. It listens on 127.0.0.1 only; the
 * app keeps its fixed URLs and reaches it as the JVM's http proxy (http.proxyHost/http.proxyPort).
 * It answers the calls of the app's jobs from one JSON data file, per the ids each call carries,
 * and keeps what the app changes (users, usernames, profiles, points, prizes, boards) while it
 * runs. Files under the image download URL come from the folder "images" beside the data file,
 * and any player picture is images/player.png.
 *
 * The data file: {"venues":[...], "images":[...], "alerts":{...}, "games":[...], "store":[...],
 * "questions":[...], "newUser":{...}, "users":[...]}; a game holds its "squares" (25, index 12 the
 * free square), "prizes" and "players"; a user its "points", "prizes" and profile fields.
 */
public class GameServer {

	/** The server's data: what the data file held, and what the app has changed since. */
	public final JSONObject data;
	private final File images;
	private final HttpServer http;
	private int nextId = 1000;
	/** Every call received, in order: its parameters. */
	public final List<Map<String, String>> calls = new ArrayList<>();

	public GameServer(File dataFile, int port) throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
		images = new File(dataFile.getAbsoluteFile().getParentFile(), "images");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts it on the port and with the data file that the system properties name. */
	public static GameServer start() throws IOException, JSONException {
		return start(new File(System.getProperty("gameserver.data", "stubs/data/server.json")));
	}

	public static GameServer start(File dataFile) throws IOException, JSONException {
		return new GameServer(dataFile, Integer.getInteger("gameserver.port", 18089));
	}

	public void stop() {
		http.stop(0);
	}

	/** The parameters of the calls made with query q. */
	public synchronized List<Map<String, String>> calls(String q) {
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> call : calls) {
			if (q.equals(call.get("q"))) found.add(call);
		}
		return found;
	}

	public synchronized JSONObject user(String uid) throws JSONException {
		return find(data.getJSONArray("users"), "uid", uid);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		String type = "application/json";
		if (path.endsWith("/json.php")) {
			Map<String, String> p = new LinkedHashMap<>();
			String query = exchange.getRequestURI().getQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				if (!p.containsKey(key)) p.put(key, eq < 0 ? "" : pair.substring(eq + 1));
			}
			String answer;
			synchronized (this) {
				calls.add(p);
				try {
					answer = answer(p).toString();
				} catch (JSONException e) {
					answer = "[{\"response\":\"FAILED\"}]";
				}
			}
			body = answer.getBytes(StandardCharsets.UTF_8);
		} else {
			File file = path.endsWith("/picture") ? new File(images, "player.png")
					: new File(images, path.substring(path.lastIndexOf('/') + 1));
			if (!path.endsWith("/picture") && !path.startsWith("/app/images/uploads/") || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			body = Files.readAllBytes(file.toPath());
			type = "image/png";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private JSONArray answer(Map<String, String> p) throws JSONException {
		String q = String.valueOf(p.get("q"));
		String uid = p.getOrDefault("uid", "");
		JSONObject user = user(uid);
		JSONObject game = find(data.getJSONArray("games"), "id", p.get("aseid"));
		JSONObject board = null;
		if (p.containsKey("bid")) {
			for (JSONObject g : list(data.getJSONArray("games"))) {
				if (find(g.optJSONArray("boards"), "bid", p.get("bid")) != null) {
					game = g;
					board = find(g.optJSONArray("boards"), "bid", p.get("bid"));
				}
			}
		} else if (game != null) {
			board = find(game.optJSONArray("boards"), "uid", uid);
		}
		if (q.equals("newuser")) {
			JSONObject created = new JSONObject(data.getJSONObject("newUser").toString());
			created.put("uid", String.valueOf(nextId++));
			data.getJSONArray("users").put(created);
			return array(pick(created, "uid"));
		}
		if (q.equals("venues")) {
			JSONArray venues = new JSONArray();
			for (JSONObject v : list(data.getJSONArray("venues"))) {
				venues.put(pick(v, "id", "name", "add1", "add2", "sms", "gdbtn", "bg"));
			}
			return venues.length() == 0 ? array(new JSONObject().put("response", "NO")) : venues;
		}
		if (q.equals("getvenue")) {
			JSONObject venue = find(data.getJSONArray("venues"), "id", p.get("vid"));
			return venue == null ? array(new JSONObject().put("response", "NO")) : array(pick(venue, "gdbtn"));
		}
		if (q.equals("getimgs")) {
			JSONArray found = new JSONArray();
			for (JSONObject image : list(data.getJSONArray("images"))) {
				if (image.getString("vid").equals(p.get("vid"))) found.put(image);
			}
			return found;
		}
		if (q.equals("getalerts")) return array(data.getJSONObject("alerts"));
		if (q.equals("getqst")) return data.getJSONArray("questions");
		if (q.equals("stat")) return ok();
		if (user == null) return failed();
		if (q.equals("getvse")) {
			if (find(data.getJSONArray("venues"), "id", p.get("vid")) == null) return failed();
			JSONArray games = new JSONArray();
			for (JSONObject g : list(data.getJSONArray("games"))) {
				if (!g.getString("vid").equals(p.get("vid"))) continue;
				JSONObject row = pick(g, "id", "name", "time", "aseperiod", "hname", "status", "up");
				games.put(row.put("in", find(g.optJSONArray("boards"), "uid", uid) == null ? "0" : "1"));
			}
			return games;
		}
		if (q.equals("upunm")) return array(new JSONObject().put("response", takeUsername(user, p.get("unm"))));
		if (q.equals("getu")) return array(pick(user, "em", "fnm", "lnm", "unm", "sex", "bday", "ans"));
		if (q.equals("updateu")) {
			if (p.containsKey("apns")) {
				user.put("apns", p.get("apns"));
				return ok();
			}
			user.put("unm", p.get("unm")).put("em", p.get("e")).put("fnm", p.get("f")).put("lnm", p.get("l"))
					.put("sex", p.get("sex")).put("bday", p.get("bday"));
			JSONArray answers = new JSONArray();
			for (String aid : p.getOrDefault("afqs", "").split("-")) {
				for (JSONObject question : list(data.getJSONArray("questions"))) {
					if (find(question.getJSONArray("ans"), "aid", aid) != null) {
						answers.put(new JSONObject().put("qid", question.getString("qid")).put("aid", aid));
					}
				}
			}
			user.put("ans", answers);
			return ok();
		}
		if (q.equals("getuserpoints")) return array(new JSONObject().put("total", user.getString("points")));
		if (q.equals("getstoreitems")) {
			JSONArray items = new JSONArray();
			for (JSONObject item : list(data.getJSONArray("store"))) {
				boolean canBuy = user.getInt("points") >= item.getInt("pts");
				items.put(pick(item, "id", "txt", "ct", "pts").put("buy", canBuy ? "1" : "0"));
			}
			return items;
		}
		if (q.equals("getuserprizes2")) return user.getJSONArray("prizes");
		if (q.equals("redeempoints")) {
			JSONObject item = find(data.getJSONArray("store"), "id", p.get("iid"));
			if (item == null || user.getInt("points") < item.getInt("pts")) return failed();
			user.put("points", String.valueOf(user.getInt("points") - item.getInt("pts")));
			user.getJSONArray("prizes").put(new JSONObject().put("id", String.valueOf(nextId++))
					.put("text", item.getString("txt")).put("status", "0").put("type", "1").put("msg", "")
					.put("msgcount", "1").put("msg1title", item.getString("txt"))
					.put("msg1text", "Your prize will be sent to your email address.").put("msg2title", "")
					.put("msg2text", ""));
			return ok();
		}
		if (q.equals("claimpz")) {
			JSONObject prize = find(user.getJSONArray("prizes"), "id", p.get("pid"));
			if (prize == null || prize.getString("status").equals("1")) {
				return array(new JSONObject().put("response", "NO"));
			}
			prize.put("status", "1");
			return ok();
		}
		if (game == null) return failed();
		if (q.equals("asedata")) return array(pick(game, "bname", "gmo", "ready"));
		if (q.equals("getbid")) return board == null ? new JSONArray() : array(new JSONObject().put("id", board.getString("bid")));
		if (q.equals("getasepzs")) return game.getJSONArray("prizes");
		if (q.equals("players")) {
			JSONArray players = new JSONArray(game.getJSONArray("players").toString());
			for (JSONObject b : list(game.optJSONArray("boards"))) {
				JSONObject player = user(b.getString("uid"));
				players.put(new JSONObject().put("fbid", "2").put("username", player.optString("unm")));
			}
			return players;
		}
		if (q.equals("getloc")) {
			JSONObject venue = find(data.getJSONArray("venues"), "id", game.getString("vid"));
			return array(pick(venue, "name", "lat", "lon", "thold"));
		}
		if (q.equals("getbg")) return array(pick(game, "droid", "sqcolor"));
		if (q.equals("getscr")) return array(pick(game, "hscr", "ascr"));
		if (q.equals("createb")) {
			if (board == null) {
				board = new JSONObject().put("bid", String.valueOf(nextId++)).put("uid", uid);
				if (!game.has("boards")) game.put("boards", new JSONArray());
				game.getJSONArray("boards").put(board);
			}
			return array(pick(game, "sid", "home", "away", "hscr", "ascr").put("bid", board.getString("bid")));
		}
		if (board == null) return failed();
		JSONArray squares = game.getJSONArray("squares");
		if (q.equals("squares")) {
			JSONArray marks = new JSONArray();
			for (JSONObject square : list(squares)) marks.put(pick(square, "team", "desc", "status"));
			return marks;
		}
		if (q.equals("bsinfo")) {
			return array(pick(squares.getJSONObject(Integer.parseInt(p.get("bsid"))), "title", "team", "player", "count", "stat"));
		}
		if (q.equals("gmowin")) {
			String win = bingo(squares) ? "1" : "0";
			return array(pick(game, "gmo", "msg").put("win", win));
		}
		return failed();
	}

	/** A row, a column or a diagonal of marked squares; the free square (12) counts as marked. */
	private static boolean bingo(JSONArray squares) throws JSONException {
		int[][] lines = new int[12][5];
		for (int i = 0; i < 5; i++) {
			for (int j = 0; j < 5; j++) {
				lines[i][j] = i * 5 + j;
				lines[5 + i][j] = j * 5 + i;
			}
			lines[10][i] = i * 6;
			lines[11][i] = i * 4 + 4;
		}
		for (int[] line : lines) {
			boolean all = true;
			for (int index : line) {
				all &= index == 12 || squares.getJSONObject(index).getString("status").equals("1");
			}
			if (all) return true;
		}
		return false;
	}

	private String takeUsername(JSONObject user, String name) throws JSONException {
		if (name == null || name.trim().isEmpty()) return "EMPTY";
		if (!name.matches("[A-Za-z0-9_]+")) return "INVALID";
		for (JSONObject other : list(data.getJSONArray("users"))) {
			if (other != user && name.equalsIgnoreCase(other.optString("unm"))) return "EXISTS";
		}
		user.put("unm", name);
		return "OK";
	}

	private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
		for (JSONObject obj : list(array)) {
			if (obj.optString(key).equals(value)) return obj;
		}
		return null;
	}

	private static List<JSONObject> list(JSONArray array) throws JSONException {
		List<JSONObject> objects = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) objects.add(array.getJSONObject(i));
		return objects;
	}

	private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
		JSONObject picked = new JSONObject();
		for (String key : keys) {
			if (from.has(key)) picked.put(key, from.get(key));
		}
		return picked;
	}

	private static JSONArray array(JSONObject obj) {
		return new JSONArray().put(obj);
	}

	private static JSONArray ok() throws JSONException {
		return array(new JSONObject().put("response", "OK"));
	}

	private static JSONArray failed() throws JSONException {
		return array(new JSONObject().put("response", "FAILED"));
	}
}
