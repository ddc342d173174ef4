// Replacement for the app's web service (which can't be had here): countries, emergency numbers,
// the service catalogue with its categories, and the users' service registrations. The data comes
// from the plain files in stubs/data; registrations and changes live in memory.
package server;

import static server.ReplacementServer.error;
import static server.ReplacementServer.esc;
import static server.ReplacementServer.ok;
import static server.ReplacementServer.page;
import static server.ReplacementServer.tag;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

class Catalogue {

	/** A catalogue service (services.txt). */
	static class Service {
		String id, categoryId, name, desc, imageUrl, layoutCode, phone, site;
		boolean permanent;

		boolean matches(String keyword) {
			return (name + "\n" + desc).toLowerCase().contains(keyword.toLowerCase());
		}
	}

	/** An emergency number (emergencies.txt) with the time it last changed. */
	static class Emergency {
		String country, id, name, desc, dialectName, dialectDesc, imageUrl, phone, changed;
	}

	private final ReplacementServer mServer;
	private final List<String[]> mCountries = read("countries.txt");
	/** "country|id" -> emergency. */
	private final Map<String, Emergency> mEmergencies = new LinkedHashMap<String, Emergency>();
	/** id, name, imageUrl. */
	private final List<String[]> mCategories = new ArrayList<String[]>();
	private final Map<String, Service> mServices = new LinkedHashMap<String, Service>();
	/** service id -> records (serviceId, field1, field2) a registration is verified against. */
	private final Map<String, List<String[]>> mRecords = new HashMap<String, List<String[]>>();
	/** user id -> (service id -> responseStatus), in registration order. */
	private final Map<String, Map<String, String>> mRegistrations = new HashMap<String, Map<String, String>>();
	private final Map<String, String> mColourImages = new HashMap<String, String>();

	Catalogue(ReplacementServer server) throws IOException {
		mServer = server;
		for (String[] p : read("emergencies.txt")) {
			Emergency e = new Emergency();
			e.country = p[0];
			e.id = p[1];
			e.name = p[2];
			e.desc = p[3];
			e.dialectName = p[4];
			e.dialectDesc = p[5];
			e.imageUrl = p[6];
			e.phone = p[7];
			e.changed = p[8];
			mEmergencies.put(e.country + "|" + e.id, e);
		}
		for (String[] p : read("categories.txt")) {
			mCategories.add(new String[] { p[0], p[1], colourImage(p[2]) });
		}
		for (String[] p : read("services.txt")) {
			Service s = new Service();
			s.id = p[0];
			s.categoryId = p[1];
			s.name = p[2];
			s.desc = p[3];
			s.imageUrl = colourImage(p[4]);
			s.layoutCode = p[5];
			s.phone = p[6];
			s.site = p[7];
			s.permanent = Boolean.parseBoolean(p[8]);
			mServices.put(s.id, s);
		}
		for (String[] p : read("records.txt")) {
			List<String[]> records = mRecords.get(p[0]);
			if (records == null) {
				mRecords.put(p[0], records = new ArrayList<String[]>());
			}
			records.add(p);
		}
		register();
	}

	/** The non-blank, non-# lines of stubs/data/name, split at "|". */
	private static List<String[]> read(String name) throws IOException {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(new File("stubs/data/" + name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				rows.add(line.split("\\|", -1));
			}
		}
		return rows;
	}

	/** The URL of a small solid PNG of colour rrggbb, or "" for no colour. */
	private String colourImage(String rgb) throws IOException {
		if (rgb.isEmpty()) {
			return "";
		}
		if (!mColourImages.containsKey(rgb)) {
			BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			g.setColor(new Color(Integer.parseInt(rgb, 16)));
			g.fillRect(0, 0, 48, 48);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			mColourImages.put(rgb, mServer.storeImage(png.toByteArray()));
		}
		return mColourImages.get(rgb);
	}

	synchronized void putEmergency(String country, String id, String name, String phone) {
		Emergency e = mEmergencies.get(country + "|" + id);
		if (e == null) {
			e = new Emergency();
			e.country = country;
			e.id = id;
			e.desc = e.dialectDesc = e.imageUrl = "";
			e.dialectName = name;
			mEmergencies.put(country + "|" + id, e);
		}
		e.name = name;
		e.phone = phone;
		e.changed = ReplacementServer.now();
	}

	/**
	 * The emergency numbers of a country changed at or after since (all of them when since is not
	 * a yyyy-MM-dd HH:mm:ss time). Times have whole seconds, so a change in the second of the last
	 * sync is sent again rather than lost.
	 */
	private synchronized String emergencies(String country, String since) {
		boolean all = !since.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d");
		StringBuilder b = new StringBuilder("<emergencyServices>" + tag("lastedUpdateDate", ReplacementServer.now()));
		for (Emergency e : mEmergencies.values()) {
			if (e.country.equalsIgnoreCase(country) && (all || e.changed.compareTo(since) >= 0)) {
				b.append("<emergencyService id=\"" + esc(e.id) + "\">" + tag("name", e.name) + tag("desc", e.desc)
						+ tag("dialectName", e.dialectName) + tag("dialectDesc", e.dialectDesc)
						+ tag("imageUrl", e.imageUrl) + tag("phone", e.phone) + "</emergencyService>");
			}
		}
		return b + "</emergencyServices>";
	}

	/** Gives a new account each permanent service, accepted. */
	void registerPermanent(User u) {
		for (Service s : mServices.values()) {
			if (s.permanent) {
				registrations(u).put(s.id, "1");
			}
		}
	}

	private Map<String, String> registrations(User u) {
		if (!mRegistrations.containsKey(u.id)) {
			mRegistrations.put(u.id, new LinkedHashMap<String, String>());
		}
		return mRegistrations.get(u.id);
	}

	/**
	 * responseStatus of a registration: 0 (waiting) when the service has no records, 1 when the
	 * fields match one (each non-empty record field, trimmed, ignoring case), else 2.
	 */
	private String verify(Service s, String field1, String field2) {
		List<String[]> records = mRecords.get(s.id);
		if (records == null) {
			return "0";
		}
		for (String[] r : records) {
			if ((r[1].trim().isEmpty() || r[1].trim().equalsIgnoreCase(field1))
					&& (r[2].trim().isEmpty() || r[2].trim().equalsIgnoreCase(field2))) {
				return "1";
			}
		}
		return "2";
	}

	private static int pageNumber(Request req) {
		try {
			return Integer.parseInt(req.text("lastPageNumber"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String serviceStart(Service s) {
		return "<service id=\"" + esc(s.id) + "\">" + tag("name", s.name);
	}

	private void register() {
		mServer.route("/countries/list", false, req -> {
			StringBuilder b = new StringBuilder("<countries>");
			for (String[] c : mCountries) {
				b.append("<country id=\"" + esc(c[0]) + "\">" + tag("name", c[1]) + "</country>");
			}
			return ok(b + "</countries>");
		});

		mServer.route("/emergencyServices/list", false, req -> ok(emergencies(
				req.text("country").isEmpty() ? req.country : req.text("country"), req.lastedUpdateDate)));

		mServer.route("/hybrid/services/categories/list", true, req -> {
			StringBuilder b = new StringBuilder("<categories>");
			for (String[] c : mCategories) {
				b.append("<category id=\"" + esc(c[0]) + "\">" + tag("name", c[1]) + tag("imageUrl", c[2]) + "</category>");
			}
			return ok(b + "</categories>");
		});

		// Permanent services are not offered: every account already has them.
		mServer.route("/hybrid/services/list", true, req -> {
			String categoryId = req.text("categoryId");
			List<Service> found = new ArrayList<Service>();
			for (Service s : mServices.values()) {
				if (!s.permanent && (categoryId.isEmpty() || categoryId.equals(s.categoryId))
						&& s.matches(req.text("serviceKeyword"))) {
					found.add(s);
				}
			}
			StringBuilder b = new StringBuilder("<services>");
			for (Service s : page(found, pageNumber(req))) {
				b.append(serviceStart(s) + tag("desc", s.desc) + tag("imageUrl", s.imageUrl) + "</service>");
			}
			return ok(b + "</services>");
		});

		mServer.route("/hybrid/services/get", true, req -> {
			Service s = mServices.get(req.attr("service", "id"));
			if (s == null) {
				return error("404", "No such service");
			}
			return ok(serviceStart(s) + tag("desc", s.desc) + tag("imageUrl", s.imageUrl)
					+ tag("layoutCode", s.layoutCode) + "</service>");
		});

		mServer.route("/hybrid/user/services/list", true, req -> {
			Map<String, String> registered = registrations(req.user);
			List<Service> found = new ArrayList<Service>();
			for (String id : registered.keySet()) {
				if (mServices.get(id).matches(req.text("serviceKeyword"))) {
					found.add(mServices.get(id));
				}
			}
			StringBuilder b = new StringBuilder("<services>");
			for (Service s : page(found, pageNumber(req))) {
				b.append(serviceStart(s) + tag("imageUrl", s.imageUrl) + tag("responseStatus", registered.get(s.id))
						+ tag("permanent", String.valueOf(s.permanent)) + tag("phone", s.phone)
						+ tag("redirectUrl", s.site) + "</service>");
			}
			return ok(b + "</services>");
		});

		mServer.route("/hybrid/user/services/get", true, req -> {
			String id = req.attr("service", "id"), status = registrations(req.user).get(id);
			if (status == null) {
				return error("404", "This service is not registered");
			}
			Service s = mServices.get(id);
			return ok(serviceStart(s) + tag("desc", s.desc) + tag("imageUrl", s.imageUrl)
					+ tag("responseStatus", status) + "</service>");
		});

		// Registering a service again replaces the registration.
		mServer.route("/hybrid/user/services/add", true, req -> {
			Service s = mServices.get(req.attr("service", "id"));
			if (s == null) {
				return error("404", "No such service");
			}
			if (s.permanent) {
				return error("409", "This service is always registered");
			}
			String status = verify(s, req.text("inputField1"), req.text("inputField2"));
			registrations(req.user).put(s.id, status);
			return ok("<service id=\"" + esc(s.id) + "\">" + tag("responseStatus", status) + "</service>");
		});

		mServer.route("/hybrid/user/services/delete", true, req -> {
			Service s = mServices.get(req.attr("service", "id"));
			if (s != null && s.permanent) {
				return error("403", "This service can't be removed");
			}
			registrations(req.user).remove(req.attr("service", "id"));
			return ok("");
		});
	}
}
