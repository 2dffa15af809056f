/*
 * Stand-in for the web API, for running and testing the app off-line. On 127.0.0.1 it serves
 * what the app calls: the web API (/apiv1/webapi.do), the check-in rule (selfcheckin.do), the
 * card view (CardView.do), images and the CLIENT_CUSTO text (ImageProducer.do), a catalogue's
 * items (GetItems.jsp), QR code images (/chart) and the AFSCM hub pages (/mnofrhub/afscmv2/), from
 * records loaded out of stubs/seed.json and kept in memory.
 *
 * Passwords: the app RSA-encrypts member passwords with the maker's public key (PasswordEncoder),
 * whose private key nobody here has. So an RSA-encrypted password (in the Basic header or a
 * MobilePasswordDecoder filter) is taken as matching the stored one; plain passwords are checked
 * for real.
 *
 * In-process: ApiServer server = ApiServer.start(0); server.port(); server.stop();
 * Standalone: java standin.api.ApiServer [port [seed file]]
 */
package standin.api;

import static java.nio.charset.StandardCharsets.UTF_8;
import static standin.api.Store.M;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

public class ApiServer implements HttpHandler {

	private static final String SEED = "stubs/seed.json";
	private static final String JSON = "application/json;charset=UTF-8", TEXT = "text/plain;charset=UTF-8", PNG = "image/png";

	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final HttpServer http;
	private final Store store;
	private final Rules rules;

	private ApiServer(int port, String seedPath) throws IOException {
		store = new Store(seedPath);
		rules = new Rules(store);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.setExecutor(pool);
		http.start();
	}

	/** Starts on the port (0 for a free one) with stubs/seed.json, relative to the working directory. */
	public static ApiServer start(int port) throws IOException {
		return new ApiServer(port, SEED);
	}

	public static ApiServer start(int port, String seedPath) throws IOException {
		return new ApiServer(port, seedPath);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : SEED);
		System.out.println("Stand-in web API on http://127.0.0.1:" + server.port());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
			synchronized (store) {
				if (path.endsWith("/webapi.do")) {
					send(ex, 200, JSON, api(ex, q, body));
				} else if (path.endsWith("/selfcheckin.do")) {
					send(ex, 200, JSON, rules.checkin(q.get("tid"), q.get("alphaMemberUniqueId")));
				} else if (path.endsWith("/CardView.do")) {
					send(ex, 200, JSON, rules.cardView(q.get("idGroup")));
				} else if (path.endsWith("/GetItems.jsp")) {
					send(ex, 200, JSON, items(ex, q));
				} else if (path.endsWith("/ImageProducer.do")) {
					image(ex, q.getOrDefault("filename", ""));
				} else if (path.endsWith("/chart")) {
					send(ex, 200, PNG, qr(q.getOrDefault("chl", ""), q.getOrDefault("chs", "200x200")));
				} else if (path.startsWith("/mnofrhub/afscmv2/")) {
					send(ex, 200, JSON, rules.afscm(path.substring(path.lastIndexOf('/') + 1), params(body)));
				} else {
					send(ex, 404, TEXT, "Not found");
				}
			}
		} catch (Exception e) {
			send(ex, 500, TEXT, String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	/**
	 * Query (POST, with LIMITOFFSET/LIMITROWCOUNT, ORDERBY, action=count) and persist (PUT), each a
	 * form whose json_data is the URL-encoded JSON, and connect (POST json_header=...). The JSON has
	 * one key naming the entity. A PUT of an AlphaMember may log in with its own pseudo: creating one
	 * (sign-up), or changing the pseudo of the one it names, with that one's password.
	 */
	private ObjectNode api(HttpExchange ex, Map<String, String> q, String body) throws IOException {
		String[] cred = credentials(ex, true);
		ObjectNode account = cred == null ? null : account(cred[1], cred[2]);
		if (body.startsWith("json_header=")) {
			return account == null ? Rules.apiReturn("ERROR", "Wrong login or password", null, "AUTH")
					: Rules.apiReturn("OK", "Connected", account.get("id"), null);
		}
		String json = body.startsWith("json_data=") ? params(body).get("json_data") : body;
		JsonNode root = M.readTree(json);
		if (root == null || root.isEmpty()) {
			return Rules.apiReturn("ERROR", "No entity given", null, "EMPTY");
		}
		String key = root.fieldNames().next(), entity = Store.entity(key);
		ObjectNode data = (ObjectNode) root.get(key);
		boolean put = "PUT".equals(ex.getRequestMethod());
		boolean signUp = put && cred != null && "AlphaMember".equals(entity) && cred[1].equals(data.path("pseudo").asText())
				&& (!data.has("id") || store.first(entity, M.createObjectNode().put("id", data.path("id").asText())
						.put("pass_converterClass_MobilePasswordDecoder", cred[2])) != null);
		if (account == null && !signUp) {
			return Rules.apiReturn("ERROR", "Wrong login or password", null, "AUTH");
		}
		if (put) {
			return rules.persist(entity, data);
		}
		List<ObjectNode> found = store.find(entity, data);
		if ("count".equals(q.get("action"))) {
			return Rules.apiReturn("OK", String.valueOf(found.size()), null, null);
		}
		store.sort(found, q.get("ORDERBY"));
		if (q.containsKey("LIMITOFFSET") && q.containsKey("LIMITROWCOUNT")) {
			int from = Math.min(found.size(), Integer.parseInt(q.get("LIMITOFFSET")));
			found = found.subList(from, Math.min(found.size(), from + Integer.parseInt(q.get("LIMITROWCOUNT"))));
		}
		if (found.isEmpty()) {
			return Rules.apiReturn("OK", "No object found", null, null);
		}
		return list(entity, found);
	}

	private ObjectNode list(String entity, List<ObjectNode> found) {
		ObjectNode out = M.createObjectNode();
		ArrayNode list = out.putArray("list");
		found.forEach(r -> list.add(store.render(entity, r)));
		return out;
	}

	/** {apikey, login, password} from "Basic base64(APIKEY;LOGIN:PASSWORD)", or without the key part. */
	private String[] credentials(HttpExchange ex, boolean withKey) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String s = new String(Base64.getDecoder().decode(header.substring(6).trim()), UTF_8);
		int k = withKey ? s.indexOf(';') : -1, c = s.indexOf(':', k + 1);
		String key = k < 0 ? "" : s.substring(0, k);
		boolean known = !withKey;
		for (JsonNode apiKey : store.seed.path("apiKeys")) {
			known |= k >= 0 && apiKey.asText().equals(key);
		}
		return c < 0 || !known ? null : new String[] { key, s.substring(k + 1, c), s.substring(c + 1) };
	}

	/** The User (login/password), AlphaMember or FidelityMember (pseudo/pass) these credentials name. */
	private ObjectNode account(String login, String password) {
		ObjectNode user = user(login, password);
		ObjectNode member = M.createObjectNode().put("pseudo", login).put("pass_converterClass_MobilePasswordDecoder", password);
		ObjectNode alpha = user != null ? user : store.first("AlphaMember", member);
		return alpha != null ? alpha : store.first("FidelityMember", member);
	}

	private ObjectNode user(String login, String password) {
		return store.first("User", M.createObjectNode().put("login", login).put("password_converterClass_MobilePasswordDecoder", password));
	}

	/**
	 * GetItems.jsp (Basic APIKEY;LOGIN:PASSWORD of a User): the Items of the catalogues of group
	 * idGroup, as {"list":[...]}, or code ERROR "No object found" when there are none. onlyMe=true
	 * keeps the items that the card idMember has the points for; false gives them all.
	 */
	private ObjectNode items(HttpExchange ex, Map<String, String> q) {
		String[] cred = credentials(ex, true);
		if (cred == null || user(cred[1], cred[2]) == null) {
			return M.createObjectNode().put("code", "ERROR").put("message", "Wrong login or password");
		}
		ObjectNode filter = M.createObjectNode();
		filter.putObject("catalog").putObject("group").put("id", q.getOrDefault("idGroup", ""));
		List<ObjectNode> found = store.find("Item", filter);
		ObjectNode card = store.get("FidelityMember", M.getNodeFactory().textNode(q.getOrDefault("idMember", "")));
		if ("true".equals(q.get("onlyMe"))) {
			found.removeIf(i -> card == null || i.path("point").asInt() > card.path("nbPoint").asInt());
		}
		return found.isEmpty() ? M.createObjectNode().put("code", "ERROR").put("message", "No object found") : list("Item", found);
	}

	/** ImageProducer.do: a seed image, or CLIENT_CUSTO (Basic login:password of an admin User). */
	private void image(HttpExchange ex, String filename) throws IOException {
		if ("CLIENT_CUSTO".equals(filename)) {
			String[] cred = credentials(ex, false);
			ObjectNode admin = cred == null ? null : store.first("User", M.createObjectNode().put("login", cred[1])
					.put("password_converterClass_MobilePasswordDecoder", cred[2]).put("role", "ADMIN"));
			send(ex, admin == null ? 403 : 200, TEXT, admin == null ? "Forbidden" : store.seed.path("clientCusto").asText());
			return;
		}
		JsonNode color = store.seed.path("images").get(filename);
		if (color == null) {
			send(ex, 404, TEXT, "No image " + filename);
			return;
		}
		int rgb = Integer.decode(color.asText().replace("#", "0x"));
		send(ex, 200, PNG, png(160, 100, (x, y) -> rgb));
	}

	/** The QR code of PresentMe: chl the text, chs "WxH". */
	private static byte[] qr(String text, String size) throws WriterException, IOException {
		String[] wh = size.split("x");
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
		return png(m.getWidth(), m.getHeight(), (x, y) -> m.get(x, y) ? 0x000000 : 0xFFFFFF);
	}

	private static byte[] png(int width, int height, IntBinaryOperator rgb) throws IOException {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				img.setRGB(x, y, rgb.applyAsInt(x, y));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		}
		return params;
	}

	private static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
		byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}
}
