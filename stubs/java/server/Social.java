// Replacement for the app's web service (which can't be had here): friend requests, friends
// (with location permission), friend groups, lerts and friends' last place, kept in memory.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class Social {

	/** A pending friend request from one account to another. */
	static class FriendRequest {
		String id, from, to;
	}

	/** A friend group owned by one account. */
	static class Group {
		String id, owner, name;
		final Set<String> members = new LinkedHashSet<String>();
	}

	/** A lert with its place and recipients. */
	static class Lert {
		String id, sender, note, imageUrl, latitude, longitude, accuracy, time, serviceId;
		boolean shareToFacebook;
		final Set<String> recipients = new LinkedHashSet<String>();
	}

	private final ReplacementServer mServer;
	/** user id -> (friend id -> whether that friend may see the user's location). */
	private final Map<String, Map<String, Boolean>> mFriends = new LinkedHashMap<String, Map<String, Boolean>>();
	private final List<FriendRequest> mRequests = new ArrayList<FriendRequest>();
	private final Map<String, Group> mGroups = new LinkedHashMap<String, Group>();
	private final List<Lert> mLerts = new ArrayList<Lert>();
	private int mNextId = 1;

	private Social(ReplacementServer s) {
		mServer = s;
	}

	public static void register(ReplacementServer s) {
		final Social so = new Social(s);
		so.add("/hybrid/user/friends/add", so::addRequest);
		so.add("/hybrid/user/requests/list", so::listRequests);
		so.add("/hybrid/user/requests/response", so::answerRequest);
		so.add("/hybrid/user/friends/list", so::listFriends);
		so.add("/hybrid/user/friends/get", so::getFriend);
		so.add("/hybrid/user/friends/delete", so::deleteFriend);
		so.add("/hybrid/user/friends/permission", so::setPermission);
		so.add("/hybrid/user/friends/permission-all", so::setPermissionAll);
		so.add("/hybrid/user/friends/groups/update", so::updateFriendGroups);
		so.add("/hybrid/user/friendgroups/list", so::listGroups);
		so.add("/hybrid/user/friendgroups/get", so::getGroup);
		so.add("/hybrid/user/friendgroups/add", r -> so.saveGroup(r, false));
		so.add("/hybrid/user/friendgroups/update", r -> so.saveGroup(r, true));
		so.add("/hybrid/user/friendgroups/delete", so::deleteGroup);
		so.add("/hybrid/lerts/add", so::addLert);
		so.add("/hybrid/lerts/list", so::listLerts);
		so.add("/hybrid/lerts/get", so::getLert);
		so.add("/hybrid/user/location/watch", so::watchLocation);
	}

	/** Registers an authenticated route; handlers run one at a time. */
	private void add(String path, ReplacementServer.Handler h) {
		mServer.route(path, true, req -> {
			synchronized (Social.this) {
				return h.handle(req);
			}
		});
	}

	private String newId() {
		return String.valueOf(mNextId++);
	}

	private Map<String, Boolean> friendsOf(String userId) {
		return mFriends.computeIfAbsent(userId, k -> new LinkedHashMap<String, Boolean>());
	}

	private boolean areFriends(String a, String b) {
		return friendsOf(a).containsKey(b);
	}

	private static int pageNumber(Request req) {
		try {
			return Integer.parseInt(req.text("lastPageNumber"));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static boolean matches(String value, String keyword) {
		return value != null && value.toLowerCase().contains(keyword.toLowerCase());
	}

	private static String notFound(String what) {
		return ReplacementServer.error("404", what + " not found");
	}

	private String friendXml(String id, boolean withPermission, Boolean permission) {
		User u = mServer.users.get(id);
		return "<friend id=\"" + ReplacementServer.esc(id) + "\"><name>" + ReplacementServer.esc(u.fullName())
				+ "</name><imageUrl>" + ReplacementServer.esc(u.imageUrl) + "</imageUrl>"
				+ (withPermission ? "<permission>" + permission + "</permission>" : "") + "</friend>";
	}

	private static String groupXml(Group g) {
		return "<group id=\"" + g.id + "\"><name>" + ReplacementServer.esc(g.name) + "</name></group>";
	}

	// ---- friend requests ----

	String addRequest(Request req) {
		String me = req.user.id;
		String email = req.text("email"), phone = req.text("phone");
		User other = email.isEmpty() ? null : mServer.findUser(email);
		if (other == null && !phone.isEmpty())
			other = mServer.findUser(phone);
		if (other == null)
			return notFound("User");
		if (other.id.equals(me))
			return ReplacementServer.error("400", "You cannot send a request to yourself");
		if (areFriends(me, other.id))
			return ReplacementServer.error("409", "You are already friends");
		for (FriendRequest r : mRequests)
			if ((r.from.equals(me) && r.to.equals(other.id)) || (r.from.equals(other.id) && r.to.equals(me)))
				return ReplacementServer.error("409", "A request is already pending");
		FriendRequest r = new FriendRequest();
		r.id = newId();
		r.from = me;
		r.to = other.id;
		mRequests.add(r);
		ReplacementServer.log("friend request " + r.id + ": " + me + " -> " + other.id);
		return ReplacementServer.ok("<request id=\"" + r.id + "\"/>");
	}

	String listRequests(Request req) {
		List<FriendRequest> mine = new ArrayList<FriendRequest>();
		for (FriendRequest r : mRequests)
			if (r.to.equals(req.user.id))
				mine.add(r);
		StringBuilder sb = new StringBuilder("<requests>");
		for (FriendRequest r : ReplacementServer.page(mine, pageNumber(req))) {
			User u = mServer.users.get(r.from);
			sb.append("<request id=\"").append(r.id).append("\"><name>").append(ReplacementServer.esc(u.fullName()))
					.append("</name><imageUrl>").append(ReplacementServer.esc(u.imageUrl)).append("</imageUrl></request>");
		}
		return ReplacementServer.ok(sb.append("</requests>").toString());
	}

	String answerRequest(Request req) {
		String id = req.attr("request", "id");
		FriendRequest found = null;
		for (FriendRequest r : mRequests)
			if (r.id.equals(id))
				found = r;
		if (found == null)
			return notFound("Request");
		if (!found.to.equals(req.user.id))
			return ReplacementServer.error("403", "This request is not addressed to you");
		mRequests.remove(found);
		boolean accept = "true".equalsIgnoreCase(req.text("accept"));
		if (accept) {
			friendsOf(found.from).put(found.to, true);
			friendsOf(found.to).put(found.from, true);
		}
		ReplacementServer.log("friend request " + id + (accept ? " accepted" : " rejected"));
		return ReplacementServer.ok("");
	}

	// ---- friends ----

	String listFriends(Request req) {
		String keyword = req.text("friendKeyword");
		List<String> ids = new ArrayList<String>();
		for (String id : friendsOf(req.user.id).keySet()) {
			User u = mServer.users.get(id);
			if (keyword.isEmpty() || matches(u.fullName(), keyword) || matches(u.username, keyword)
					|| matches(u.phone, keyword))
				ids.add(id);
		}
		StringBuilder sb = new StringBuilder("<friends>");
		for (String id : ReplacementServer.page(ids, pageNumber(req)))
			sb.append(friendXml(id, true, friendsOf(req.user.id).get(id)));
		return ReplacementServer.ok(sb.append("</friends>").toString());
	}

	String getFriend(Request req) {
		String me = req.user.id, id = req.attr("friend", "id");
		if (!areFriends(me, id))
			return notFound("Friend");
		// every group in the answer is taken as preselected: only my groups containing the friend
		StringBuilder sb = new StringBuilder(friendXml(id, true, friendsOf(me).get(id))).append("<groups>");
		for (Group g : mGroups.values())
			if (g.owner.equals(me) && g.members.contains(id))
				sb.append(groupXml(g));
		return ReplacementServer.ok(sb.append("</groups>").toString());
	}

	String deleteFriend(Request req) {
		String me = req.user.id, id = req.attr("friend", "id");
		if (!areFriends(me, id))
			return notFound("Friend");
		friendsOf(me).remove(id);
		friendsOf(id).remove(me);
		for (Group g : mGroups.values()) {
			if (g.owner.equals(me))
				g.members.remove(id);
			else if (g.owner.equals(id))
				g.members.remove(me);
		}
		ReplacementServer.log("friendship ended: " + me + " - " + id);
		return ReplacementServer.ok("");
	}

	String setPermission(Request req) {
		String id = req.attr("friend", "id");
		if (!areFriends(req.user.id, id))
			return notFound("Friend");
		friendsOf(req.user.id).put(id, "true".equalsIgnoreCase(req.text("permission")));
		return ReplacementServer.ok("");
	}

	String setPermissionAll(Request req) {
		boolean allow = "true".equalsIgnoreCase(req.text("permission"));
		friendsOf(req.user.id).replaceAll((k, v) -> allow);
		return ReplacementServer.ok("");
	}

	String updateFriendGroups(Request req) {
		String me = req.user.id, id = req.attr("friend", "id");
		if (!areFriends(me, id))
			return notFound("Friend");
		Set<String> ticked = new LinkedHashSet<String>();
		for (Element e : req.all("group")) {
			Group g = mGroups.get(e.getAttribute("id"));
			if (g == null || !g.owner.equals(me))
				return notFound("Group");
			ticked.add(g.id);
		}
		for (Group g : mGroups.values()) {
			if (!g.owner.equals(me))
				continue;
			if (ticked.contains(g.id))
				g.members.add(id);
			else
				g.members.remove(id);
		}
		return ReplacementServer.ok("");
	}

	// ---- groups ----

	/** My group with that id, or null. */
	private Group myGroup(Request req, String id) {
		Group g = mGroups.get(id);
		return g != null && g.owner.equals(req.user.id) ? g : null;
	}

	String listGroups(Request req) {
		String keyword = req.text("groupKeyword");
		List<Group> mine = new ArrayList<Group>();
		for (Group g : mGroups.values())
			if (g.owner.equals(req.user.id) && (keyword.isEmpty() || matches(g.name, keyword)))
				mine.add(g);
		StringBuilder sb = new StringBuilder("<groups>");
		for (Group g : ReplacementServer.page(mine, pageNumber(req)))
			sb.append(groupXml(g));
		return ReplacementServer.ok(sb.append("</groups>").toString());
	}

	String getGroup(Request req) {
		Group g = myGroup(req, req.attr("group", "id"));
		if (g == null)
			return notFound("Group");
		// the group's own name comes before any friend's name
		StringBuilder sb = new StringBuilder("<group id=\"").append(g.id).append("\"><name>")
				.append(ReplacementServer.esc(g.name)).append("</name><friends>");
		for (String id : g.members)
			sb.append(friendXml(id, false, null));
		return ReplacementServer.ok(sb.append("</friends></group>").toString());
	}

	/** friendgroups/add (no id) and friendgroups/update (id of one of my groups). */
	String saveGroup(Request req, boolean update) {
		String me = req.user.id;
		Group g;
		if (update) {
			g = myGroup(req, req.attr("group", "id"));
			if (g == null)
				return notFound("Group");
		} else {
			g = new Group();
			g.owner = me;
		}
		Set<String> members = new LinkedHashSet<String>();
		for (Element e : req.all("friend")) {
			if (!areFriends(me, e.getAttribute("id")))
				return ReplacementServer.error("400", "Only friends can be added to a group");
			members.add(e.getAttribute("id"));
		}
		g.name = req.text("name");
		g.members.clear();
		g.members.addAll(members);
		if (g.id == null) {
			g.id = newId();
			mGroups.put(g.id, g);
		}
		return ReplacementServer.ok(groupXml(g));
	}

	String deleteGroup(Request req) {
		Group g = myGroup(req, req.attr("group", "id"));
		if (g == null)
			return notFound("Group");
		mGroups.remove(g.id);
		return ReplacementServer.ok("");
	}

	// ---- lerts ----

	String addLert(Request req) {
		String me = req.user.id;
		Lert l = new Lert();
		l.id = newId();
		l.sender = me;
		l.note = req.text("note");
		l.imageUrl = mServer.saveImage(req.text("imageSource"));
		l.latitude = req.text("latitude");
		l.longitude = req.text("longitude");
		l.accuracy = req.text("accuracy");
		l.time = ReplacementServer.now();
		l.serviceId = req.attr("service", "id");
		l.shareToFacebook = "true".equalsIgnoreCase(req.attr("social", "shareToFacebook"));
		if ("true".equalsIgnoreCase(req.attr("friends", "all")))
			l.recipients.addAll(friendsOf(me).keySet());
		else
			for (Element e : req.all("friend"))
				if (areFriends(me, e.getAttribute("id")))
					l.recipients.add(e.getAttribute("id"));
		boolean allGroups = "true".equalsIgnoreCase(req.attr("groups", "all"));
		Set<String> groupIds = new LinkedHashSet<String>();
		for (Element e : req.all("group"))
			groupIds.add(e.getAttribute("id"));
		for (Group g : mGroups.values())
			if (g.owner.equals(me) && (allGroups || groupIds.contains(g.id)))
				l.recipients.addAll(g.members);
		l.recipients.remove(me);
		mLerts.add(l);
		ReplacementServer.log("lert " + l.id + " from " + me + " to " + l.recipients + " at " + l.latitude + ","
				+ l.longitude + " service=" + l.serviceId + " facebook=" + l.shareToFacebook);
		return ReplacementServer.ok("<lert id=\"" + l.id + "\"/>");
	}

	private static String placeXml(Lert l) {
		return "<location><latitude>" + ReplacementServer.esc(l.latitude) + "</latitude><longitude>"
				+ ReplacementServer.esc(l.longitude) + "</longitude>";
	}

	String listLerts(Request req) {
		String me = req.user.id;
		boolean out = "out".equalsIgnoreCase(req.text("direction"));
		List<Lert> found = new ArrayList<Lert>();
		for (int i = mLerts.size() - 1; i >= 0; i--) {
			Lert l = mLerts.get(i);
			if (out ? l.sender.equals(me) : l.recipients.contains(me))
				found.add(l);
		}
		StringBuilder sb = new StringBuilder("<lerts>");
		for (Lert l : ReplacementServer.page(found, pageNumber(req))) {
			User u = mServer.users.get(l.sender);
			// the lert's own imageUrl comes before its user's
			sb.append("<lert id=\"").append(l.id).append("\"><note>").append(ReplacementServer.esc(l.note))
					.append("</note><imageUrl>").append(ReplacementServer.esc(l.imageUrl))
					.append("</imageUrl><shareDateTime>").append(l.time).append("</shareDateTime><user id=\"")
					.append(ReplacementServer.esc(u.id)).append("\"><given>").append(ReplacementServer.esc(u.given))
					.append("</given><family>").append(ReplacementServer.esc(u.family)).append("</family><imageUrl>")
					.append(ReplacementServer.esc(u.imageUrl)).append("</imageUrl></user>").append(placeXml(l))
					.append("</location></lert>");
		}
		return ReplacementServer.ok(sb.append("</lerts>").toString());
	}

	String getLert(Request req) {
		String me = req.user.id, id = req.attr("lert", "id");
		Lert l = null;
		for (Lert x : mLerts)
			if (x.id.equals(id))
				l = x;
		if (l == null || !(l.sender.equals(me) || l.recipients.contains(me)))
			return notFound("Lert");
		User u = mServer.users.get(l.sender);
		// the first location and the first user in the document are the lert's
		String image = ReplacementServer.esc(l.imageUrl);
		return ReplacementServer.ok("<lert id=\"" + l.id + "\"><note>" + ReplacementServer.esc(l.note) + "</note><imageUrl>"
				+ image + "</imageUrl><sourceImageUrl>" + image + "</sourceImageUrl><shareDateTime>" + l.time
				+ "</shareDateTime>" + placeXml(l) + "</location><user id=\"" + ReplacementServer.esc(u.id)
				+ "\"><given>" + ReplacementServer.esc(u.given) + "</given><family>" + ReplacementServer.esc(u.family)
				+ "</family><phone>" + ReplacementServer.esc(u.phone) + "</phone><email>"
				+ ReplacementServer.esc(u.username) + "</email><sourceImageUrl>" + ReplacementServer.esc(u.imageUrl)
				+ "</sourceImageUrl></user></lert>");
	}

	/** The friend's latest lert place, when the friend lets me see it; no location element otherwise. */
	String watchLocation(Request req) {
		String me = req.user.id, id = req.attr("friend", "id");
		if (!areFriends(me, id))
			return notFound("Friend");
		if (Boolean.TRUE.equals(friendsOf(id).get(me)))
			for (int i = mLerts.size() - 1; i >= 0; i--) {
				Lert l = mLerts.get(i);
				if (l.sender.equals(id) && hasPlace(l))
					return ReplacementServer.ok(placeXml(l) + "<shareDateTime>" + l.time + "</shareDateTime></location>");
			}
		return ReplacementServer.ok("");
	}

	/** A lert sent without a fix carries 0.0, 0.0. */
	private static boolean hasPlace(Lert l) {
		try {
			return Double.parseDouble(l.latitude) != 0 || Double.parseDouble(l.longitude) != 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
