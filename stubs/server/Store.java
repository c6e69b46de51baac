// Stand-in server's data: the seed (stubs/server/seed.json) loaded fresh at each start, then everything the endpoints and the chat relay are sent, kept in memory.
package server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Store {

	/** A relation that can be ended: a friendship, a blacklist entry, a group membership. */
	static class Link {
		boolean valid = true;
		String stamp, created, role;
	}

	static class Group {
		String id, name, picUrl = "";
		boolean valid = true;
		String stamp;
		final Map<String, Link> members = new LinkedHashMap<>();
	}

	final JSONObject company;
	final String cid;
	final Map<String, JSONObject> departments = new LinkedHashMap<>();
	final Map<String, JSONObject> users = new LinkedHashMap<>();
	final Map<String, JSONObject> roles = new LinkedHashMap<>();
	final Map<String, JSONObject> permissions = new LinkedHashMap<>();
	final JSONArray approvers;
	final Map<String, Map<String, Link>> friends = new HashMap<>();
	final Map<String, Map<String, Link>> blacks = new HashMap<>();
	final Map<String, Group> groups = new LinkedHashMap<>();
	/** Pending friend requests, keyed "from|to". */
	final Map<String, JSONObject> requests = new HashMap<>();
	/** Messages a user's "pc" resource sent to the user's other devices: fromId, fromResource, content, time. */
	final List<JSONObject> deviceMessages = new ArrayList<>();
	/** The device each user last logged in with (deviceType, deviceId), and push tokens (public for the tests to read). */
	public final Map<String, JSONObject> devices = new HashMap<>(), deviceTokens = new HashMap<>();
	final Map<String, String> sessions = new HashMap<>();
	/** Stored files by path ("file/..."), and the blocks of big uploads by guid. */
	final Map<String, byte[]> files = new HashMap<>();
	final Map<String, Map<Integer, byte[]>> uploads = new HashMap<>();
	/** Records of other kinds, by kind (see Counts). Public so that tests can put records the counters count. */
	public final Map<String, List<JSONObject>> tables = new HashMap<>();
	private long lastStamp;

	Store(String seedPath) throws Exception {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
		company = seed.getJSONObject("company");
		cid = company.getString("cid");
		JSONArray a = seed.getJSONArray("departments");
		for (int i = 0; i < a.length(); i++) {
			JSONObject d = a.getJSONObject(i);
			d.put("updateTime", stamp()).put("isValid", "1");
			departments.put(d.getString("orgId"), d);
		}
		a = seed.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject u = a.getJSONObject(i);
			u.put("cid", cid).put("modificationDate", stamp());
			users.put(u.getString("mobile"), u);
		}
		a = seed.getJSONArray("permissions");
		for (int i = 0; i < a.length(); i++) {
			JSONObject p = a.getJSONObject(i);
			permissions.put(p.getString("id"), p);
		}
		a = seed.getJSONArray("roles");
		for (int i = 0; i < a.length(); i++)
			roles.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
		approvers = seed.optJSONArray("approvers");
		a = seed.optJSONArray("friends");
		for (int i = 0; a != null && i < a.length(); i++) {
			link(friends, a.getJSONArray(i).getString(0), a.getJSONArray(i).getString(1), true);
			link(friends, a.getJSONArray(i).getString(1), a.getJSONArray(i).getString(0), true);
		}
		a = seed.optJSONArray("blacks");
		for (int i = 0; a != null && i < a.length(); i++)
			link(blacks, a.getJSONArray(i).getString(0), a.getJSONArray(i).getString(1), true);
		a = seed.optJSONArray("groups");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject g = a.getJSONObject(i);
			Group group = newGroup(g.getString("groupId"), g.getString("groupName"), g.getString("owner"));
			JSONArray m = g.getJSONArray("members");
			for (int j = 0; j < m.length(); j++)
				member(group, m.getString(j), true);
		}
	}

	/** A modification time: milliseconds, 13 digits, strictly increasing, so the client's text watermarks never skip a change. */
	synchronized String stamp() {
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		return String.valueOf(lastStamp);
	}

	/** True when stamp is newer than the client's watermark lastTime ("" = everything). */
	static boolean after(String stamp, String lastTime) {
		if (lastTime == null || lastTime.isEmpty())
			return true;
		try {
			return Long.parseLong(stamp) > Long.parseLong(lastTime);
		} catch (NumberFormatException e) {
			return stamp.compareTo(lastTime) > 0;
		}
	}

	static String newest(String a, String b) {
		return after(a, b) ? a : b;
	}

	Link link(Map<String, Map<String, Link>> rel, String from, String to, boolean valid) {
		Link l = rel.computeIfAbsent(from, k -> new LinkedHashMap<>()).computeIfAbsent(to, k -> new Link());
		l.valid = valid;
		l.stamp = stamp();
		return l;
	}

	boolean linked(Map<String, Map<String, Link>> rel, String from, String to) {
		Link l = rel.getOrDefault(from, Map.of()).get(to);
		return l != null && l.valid;
	}

	Group newGroup(String id, String name, String owner) {
		Group g = new Group();
		g.id = id;
		g.name = name;
		g.stamp = stamp();
		groups.put(id, g);
		member(g, owner, true).role = "10";
		return g;
	}

	/** A valid group, or null. */
	Group group(String id) {
		Group g = groups.get(id);
		return g != null && g.valid ? g : null;
	}

	/** Adds (valid) or ends a membership; a new member gets role "30". */
	Link member(Group g, String user, boolean valid) {
		Link l = g.members.get(user);
		if (l == null) {
			l = new Link();
			l.role = "30";
			g.members.put(user, l);
		}
		if (valid && !l.valid || l.created == null)
			l.created = stamp();
		l.valid = valid;
		l.stamp = stamp();
		return l;
	}

	boolean isMember(Group g, String user) {
		Link l = g.members.get(user);
		return l != null && l.valid;
	}

	List<JSONObject> table(String kind) {
		return tables.computeIfAbsent(kind, k -> new ArrayList<>());
	}

	/** The user's profile fields as the app reads them in logins and contact lists. */
	JSONObject profile(String mobile) {
		JSONObject u = users.get(mobile);
		JSONObject p = new JSONObject();
		try {
			for (String k : new String[] { "mobile", "name", "headUrl", "bgUrl", "sex", "signature", "email", "countryId",
					"provinceId", "cityId", "orgId", "cid", "pubEmail", "tel" })
				p.put(k, u.optString(k, ""));
			p.put("orderNO", u.optInt("orderNO", 0));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return p;
	}
}
