// Stand-in server's accounts part: login checked against the seed's password hashes (identity flags as the native stand-in computes them), sessions, login devices, push tokens, roles and permissions.
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

class Accounts {
	private final Store store;

	Accounts(Store store, Http http) {
		this.store = store;
		http.openRoute(Http.W + "app/loginExt.action", this::login);
		http.route(Http.W + "app/loginDevice.action", r -> device(r.user));
		http.route(Http.W + "app/registerDeviceToken.action", this::registerToken);
		http.route(Http.OA + "restapi/permission/getMyPermission", this::myPermissions);
		http.route(Http.OA + "restapi/permission/getRolePermission", this::rolePermissions);
		http.route(Http.OA + "restapi/role/roleList", this::roles);
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user id in UserFlag1: hex of its UTF-8 bytes, byte i XOR-ed with the digit of ts at i modulo ts's length. */
	static String userOf(String ts, String flag1) {
		if (ts.isEmpty() || flag1.isEmpty() || flag1.length() % 2 != 0)
			return null;
		try {
			byte[] b = new byte[flag1.length() / 2];
			for (int i = 0; i < b.length; i++)
				b[i] = (byte) (Integer.parseInt(flag1.substring(2 * i, 2 * i + 2), 16) ^ ts.charAt(i % ts.length()));
			return new String(b, StandardCharsets.UTF_8);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** UserFlag2 = md5(passwordMd5 + ts), the password hash in either hex case. */
	static boolean checkFlag2(Store store, String user, String ts, String flag2) {
		JSONObject u = store.users.get(user);
		if (u == null)
			return false;
		String hash = u.optString("password");
		return flag2.equalsIgnoreCase(md5(hash.toLowerCase() + ts)) || flag2.equalsIgnoreCase(md5(hash.toUpperCase() + ts));
	}

	private Object login(Http.Req r) throws Exception {
		String user = userOf(r.param("timestamp"), r.param("UserFlag1"));
		if (user == null || !store.users.containsKey(user))
			throw new Http.Fail(1, "用户不存在");
		if (!checkFlag2(store, user, r.param("timestamp"), r.param("UserFlag2")))
			throw new Http.Fail(2, "用户名或密码错误");
		JSONObject u = store.users.get(user);
		JSONObject data = store.profile(user);
		data.put("isValid", u.optString("isValid", "1")).put("isNoLoginPhone", u.optString("isNoLoginPhone", "0"));
		data.put("aboutUrl", store.company.optString("aboutUrl")).put("funUrl", store.company.optString("funUrl"));
		data.put("listAdvert", store.company.optJSONArray("adverts") == null ? new JSONArray() : store.company.getJSONArray("adverts"));
		if (data.getString("isValid").equals("1")) {
			store.devices.put(user, new JSONObject().put("deviceType", r.param("deviceType")).put("deviceId", r.param("deviceId")));
			r.newSession = Http.newSession(store, user);
		}
		return data;
	}

	private Object device(String user) throws Exception {
		JSONObject d = store.devices.get(user);
		if (d == null)
			throw new Http.Fail(1, "没有登录设备");
		return d;
	}

	private Object registerToken(Http.Req r) throws Exception {
		JSONObject t = new JSONObject().put("deviceType", r.param("deviceType")).put("deviceId", r.param("deviceId"))
				.put("deviceToken", r.param("deviceToken"));
		store.deviceTokens.put(r.user, t);
		return t;
	}

	private boolean granted(String roleId, String permissionId) {
		JSONObject role = store.roles.get(roleId);
		JSONArray ids = role == null ? new JSONArray() : role.optJSONArray("permissions");
		for (int i = 0; ids != null && i < ids.length(); i++)
			if (ids.optString(i).equals("*") || ids.optString(i).equals(permissionId))
				return true;
		return false;
	}

	private int layer(JSONObject p) {
		String parent = p.optString("parentId", "0");
		return store.permissions.containsKey(parent) ? 1 + layer(store.permissions.get(parent)) : 1;
	}

	private Object myPermissions(Http.Req r) throws Exception {
		String roleId = store.users.get(r.user).optString("roleId");
		JSONArray list = new JSONArray();
		int sort = 0;
		for (JSONObject p : store.permissions.values()) {
			sort++;
			if (!granted(roleId, p.getString("id")))
				continue;
			list.put(new JSONObject().put("id", p.getString("id")).put("name", p.getString("name"))
					.put("parentId", p.optString("parentId", "0")).put("layer", String.valueOf(layer(p))).put("type", "1")
					.put("flag", "1").put("resUrl", "").put("btnId", "").put("btnFun", "").put("icon", "")
					.put("sort", String.valueOf(sort)).put("isValid", "1").put("description", "").put("cid", store.cid));
		}
		return list;
	}

	private Object rolePermissions(Http.Req r) throws Exception {
		String roleId = r.param("roleId");
		if (!store.roles.containsKey(roleId))
			throw new Http.Fail(1, "职务不存在");
		JSONArray list = new JSONArray();
		for (JSONObject p : store.permissions.values())
			list.put(new JSONObject().put("id", p.getString("id")).put("name", p.getString("name"))
					.put("pId", p.optString("parentId", "0")).put("other", "1")
					.put("checked", String.valueOf(granted(roleId, p.getString("id")))));
		return list;
	}

	private Object roles(Http.Req r) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject role : store.roles.values())
			list.put(new JSONObject().put("id", role.getString("id")).put("name", role.getString("name")).put("pid", role.optString("pid", "0")));
		return list;
	}
}
