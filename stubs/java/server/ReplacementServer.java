// Replacement for the app's web service (which can't be had here): a small in-memory HTTP server
// on 127.0.0.1 that the app reaches through the JVM's proxy settings. It routes by path, parses
// the request envelope, checks common/authen on authenticated routes, keeps the accounts and the
// uploaded images, and answers the accounts calls; the catalogue is in Catalogue, the social part
// in Social.
package server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ReplacementServer {

	public static final String HOST = "api.notifyhub.example";

	/** Answers one route: returns the complete XML answer (see ok and error). */
	public interface Handler {
		String handle(Request req) throws Exception;
	}

	/** Accounts by id. */
	public final Map<String, User> users = new LinkedHashMap<String, User>();

	private final HttpServer mServer;
	private final Map<String, Handler> mRoutes = new HashMap<String, Handler>();
	private final Set<String> mAuthenticated = new HashSet<String>();
	private final List<byte[]> mImages = new ArrayList<byte[]>();
	private final SecureRandom mRandom = new SecureRandom();
	private Catalogue mCatalogue;
	private int mNextUserId = 1;

	private ReplacementServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::serve);
	}

	/** Binds 127.0.0.1 (port 0 = any free port), loads the data files and starts. */
	public static ReplacementServer start(int port) {
		try {
			ReplacementServer s = new ReplacementServer(port);
			s.registerAccounts();
			s.mCatalogue = new Catalogue(s);
			Social.register(s);
			s.mServer.start();
			log("listening on 127.0.0.1:" + s.getPort());
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Sends this JVM's plain HTTP through the server. */
	public void proxyThisJvm() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
		System.setProperty("http.nonProxyHosts", "");
	}

	public void route(String path, boolean authenticated, Handler handler) {
		mRoutes.put(path, handler);
		if (authenticated) {
			mAuthenticated.add(path);
		}
	}

	/** The account whose username (the e-mail) or phone is the given one, or null. */
	public User findUser(String usernameOrEmailOrPhone) {
		String key = usernameOrEmailOrPhone.trim();
		for (User u : users.values()) {
			if (!key.isEmpty() && (u.username.equalsIgnoreCase(key) || u.phone.equals(key))) {
				return u;
			}
		}
		return null;
	}

	/** Stores an uploaded image ("null" or empty: none) and returns its URL, or "". */
	public String saveImage(String base64) {
		if (base64 == null || base64.isEmpty() || base64.equals("null")) {
			return "";
		}
		return storeImage(Base64.getMimeDecoder().decode(base64));
	}

	synchronized String storeImage(byte[] bytes) {
		mImages.add(bytes);
		return "http://" + HOST + "/images/" + mImages.size();
	}

	/** Changes or adds an emergency number, changed now, so that the next sync sends it. */
	public void putEmergency(String country, String id, String name, String phone) {
		mCatalogue.putEmergency(country, id, name, phone);
	}

	public static String ok(String inner) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + inner + "</response>";
	}

	public static String error(String code, String desc) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error>" + tag("errorCode", code)
				+ tag("errorDesc", desc) + "</error>";
	}

	public static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** An element with escaped text. */
	static String tag(String name, String value) {
		return "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static void log(String line) {
		System.out.println("[replacement] " + line);
	}

	/** Items [n*20, n*20+20) of all. */
	public static <T> List<T> page(List<T> all, int pageNumber) {
		int from = Math.min(Math.max(pageNumber, 0) * 20, all.size());
		return new ArrayList<T>(all.subList(from, Math.min(from + 20, all.size())));
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost()
					: String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			String path = uri.getPath().replaceAll("/+", "/");
			byte[] body = ex.getRequestBody().readAllBytes();
			Handler handler = mRoutes.get(path);
			byte[] image = path.matches("/images/\\d+") ? image(Integer.parseInt(path.substring(8))) : null;
			if (!HOST.equalsIgnoreCase(host) || (handler == null && image == null)) {
				log("404 " + uri);
				send(ex, "text/plain", new byte[0], 404);
			} else if (image != null) {
				send(ex, "application/octet-stream", image, 200);
			} else {
				send(ex, "text/xml; charset=utf-8", answer(path, handler, body).getBytes(StandardCharsets.UTF_8), 200);
			}
		} finally {
			ex.close();
		}
	}

	private synchronized byte[] image(int n) {
		return n >= 1 && n <= mImages.size() ? mImages.get(n - 1) : null;
	}

	private static void send(HttpExchange ex, String contentType, byte[] bytes, int status) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private String answer(String path, Handler handler, byte[] body) {
		Request req;
		try {
			req = new Request(body);
		} catch (Exception e) {
			log(path + ": unreadable request: " + e);
			return error("400", "The request could not be read");
		}
		log(path + " " + req.type);
		if (mAuthenticated.contains(path)) {
			req.user = account(req.username);
			if (req.user == null || !req.user.password.equals(req.password)) {
				return error("401", "Invalid username or password");
			}
		}
		try {
			return handler.handle(req);
		} catch (Exception e) {
			log(path + " failed: " + e);
			return error("500", "The service failed: " + e.getMessage());
		}
	}

	/** The account with this username (the e-mail), or null. */
	private User account(String username) {
		for (User u : users.values()) {
			if (!username.isEmpty() && u.username.equalsIgnoreCase(username)) {
				return u;
			}
		}
		return null;
	}

	/** A new account, with each permanent service registered. */
	private User newUser(String username, String password) {
		User u = new User();
		u.id = String.valueOf(mNextUserId++);
		u.username = username;
		u.password = password;
		users.put(u.id, u);
		mCatalogue.registerPermanent(u);
		return u;
	}

	/** Copies the profile fields of a sign-up or update request. */
	private static void fill(User u, Request req) {
		u.idCard = req.text("idCard");
		u.given = req.text("given");
		u.family = req.text("family");
		u.gender = req.text("gender");
		u.phone = req.text("phone");
		u.birthday = req.text("birthday");
	}

	private String randomPassword() {
		String chars = "abcdefghijkmnpqrstuvwxyz23456789";
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			b.append(chars.charAt(mRandom.nextInt(chars.length())));
		}
		return b.toString();
	}

	private void registerAccounts() {
		route("/hybrid/user/sign-in", true, req -> ok(req.user.toXml()));
		route("/hybrid/user/get", true, req -> ok(req.user.toXml()));
		route("/hybrid/user/sign-out", false, req -> ok(""));

		route("/hybrid/user/sign-up", false, req -> {
			String username = req.text("username"), password = req.text("password");
			if (username.isEmpty() || password.isEmpty()) {
				return error("400", "E-mail and password are required");
			}
			if (account(username) != null) {
				return error("409", "E-mail already registered");
			}
			User u = newUser(username, password);
			fill(u, req);
			u.imageUrl = saveImage(req.text("imageSource"));
			return ok(u.toXml());
		});

		// The first sign-in with a Facebook id makes the account (or joins the one with its
		// e-mail); later ones sign that account in.
		route("/hybrid/user/sign-up/facebook", false, req -> {
			String facebookId = req.text("facebookId");
			String username = req.text("email").isEmpty() ? req.text("facebookUsername") : req.text("email");
			if (facebookId.isEmpty()) {
				return error("400", "No Facebook account was given");
			}
			for (User u : users.values()) {
				if (u.facebookId.equals(facebookId)) {
					u.facebookToken = req.text("facebookToken");
					return ok(u.toXml());
				}
			}
			if (username.isEmpty()) {
				return error("400", "Facebook gave neither an e-mail nor a username");
			}
			User u = account(username);
			if (u == null) {
				u = newUser(username, randomPassword());
				fill(u, req);
				u.imageUrl = saveImage(req.text("imageSource"));
			}
			u.facebookId = facebookId;
			u.facebookToken = req.text("facebookToken");
			return ok(u.toXml());
		});

		// No mail can leave this machine: the mail is written to the log instead.
		route("/hybrid/user/password/reset", false, req -> {
			User u = account(req.text("email"));
			if (u == null || u.idCard.isEmpty() || !u.idCard.equalsIgnoreCase(req.text("idCard"))) {
				return error("404", "No account has this e-mail and ID card");
			}
			u.password = randomPassword();
			log("mail to " + u.username + ": Your Thai iLertU password has been reset. New password: "
					+ u.password);
			return ok("");
		});

		route("/hybrid/user/password/change", true, req -> {
			if (!req.user.password.equals(req.text("oldPassword"))) {
				return error("403", "The current password is wrong");
			}
			if (req.text("newPassword").isEmpty()) {
				return error("400", "The new password is empty");
			}
			req.user.password = req.text("newPassword");
			return ok(req.user.toXml());
		});

		route("/hybrid/user/update", true, req -> {
			fill(req.user, req);
			String image = "1".equals(req.text("postType")) ? saveImage(req.text("imageSource")) : "";
			if (!image.isEmpty()) {
				req.user.imageUrl = image;
			}
			return ok(req.user.toXml());
		});

		route("/hybrid/user/phone/change", true, req -> {
			req.user.phone = req.text("phone");
			return ok(req.user.toXml());
		});
	}
}
