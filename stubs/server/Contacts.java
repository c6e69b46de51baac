// Stand-in server's contacts part: departments, colleagues, friends and friend requests, blacklist and groups, as sync lists newer than the client's lastTime; requests, accepts and new groups are pushed through the chat relay.
package server;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Contacts {
	private final Store store;
	private final ChatRelay relay;

	Contacts(Store store, Http http, ChatRelay relay) {
		this.store = store;
		this.relay = relay;
		http.route(Http.W + "app/getOrglistExt.action", this::departments);
		http.route(Http.W + "app/friendListExt.action", this::colleagues);
		http.route(Http.W + "app/friendListExt2C.action", this::friends);
		http.route(Http.W + "app/getBlackList.action", this::blacks);
		http.route(Http.W + "app/groupListV2Ext.action", this::groups);
		http.route(Http.W + "app/request.action", this::request);
		http.route(Http.W + "app/acceptReq.action", this::accept);
		http.route(Http.W + "app/delFriend.action", this::deleteFriend);
		http.route(Http.W + "app/addBlackList.action", this::addBlack);
		http.route(Http.W + "app/deleteBlackList.action", this::deleteBlack);
		http.route(Http.W + "app/addGroup.action", this::addGroup);
	}

	private Object departments(Http.Req r) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject d : store.departments.values())
			if (Store.after(d.getString("updateTime"), r.param("lastTime")))
				list.put(d);
		return list;
	}

	private Object colleagues(Http.Req r) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject u : store.users.values())
			if (u.optString("cid").equals(store.cid) && Store.after(u.getString("modificationDate"), r.param("lastTime")))
				list.put(store.profile(u.getString("mobile")).put("modificationDate", u.getString("modificationDate"))
						.put("isValid", u.optString("isValid", "1")));
		return list;
	}

	/** The row of one user in the owner's friend list or blacklist, valid while the link and the user are. */
	private JSONObject row(String other, Store.Link l) throws Exception {
		JSONObject u = store.users.get(other);
		return store.profile(other).put("modificationDate", Store.newest(l.stamp, u.getString("modificationDate")))
				.put("isValid", l.valid && u.optString("isValid", "1").equals("1") ? "1" : "0");
	}

	private JSONArray rows(Map<String, Map<String, Store.Link>> rel, Http.Req r) throws Exception {
		JSONArray list = new JSONArray();
		for (Map.Entry<String, Store.Link> e : rel.getOrDefault(r.user, Map.of()).entrySet()) {
			JSONObject row = row(e.getKey(), e.getValue());
			if (Store.after(row.getString("modificationDate"), r.param("lastTime")))
				list.put(row);
		}
		return list;
	}

	private Object friends(Http.Req r) throws Exception {
		return rows(store.friends, r);
	}

	private Object blacks(Http.Req r) throws Exception {
		return rows(store.blacks, r);
	}

	private JSONObject groupRow(Store.Group g, String user) throws Exception {
		JSONArray members = new JSONArray();
		for (Map.Entry<String, Store.Link> e : g.members.entrySet()) {
			JSONObject u = store.users.get(e.getKey());
			Store.Link l = e.getValue();
			members.put(new JSONObject().put("cid", u.optString("cid")).put("orgId", u.optString("orgId"))
					.put("userId", e.getKey()).put("userName", u.optString("name")).put("headUrl", u.optString("headUrl"))
					.put("countryId", u.optString("countryId")).put("provinceId", u.optString("provinceId"))
					.put("cityId", u.optString("cityId")).put("bgUrl", u.optString("bgUrl")).put("role", l.role)
					.put("creationDate0", l.created).put("isValid0", l.valid ? "1" : "0")
					.put("isValid", u.optString("isValid", "1")).put("modificationDate0", l.stamp));
		}
		return new JSONObject().put("groupId", g.id).put("groupName", g.name).put("groupPicUrl", g.picUrl)
				.put("myRole", g.members.get(user).role).put("isValid", g.valid ? "1" : "0").put("updateTime", g.stamp)
				.put("members", members);
	}

	private Object groups(Http.Req r) throws Exception {
		JSONArray list = new JSONArray();
		for (Store.Group g : store.groups.values()) {
			if (!g.members.containsKey(r.user))
				continue;
			String newest = g.stamp;
			for (Store.Link l : g.members.values())
				newest = Store.newest(l.stamp, newest);
			if (Store.after(newest, r.param("lastTime")))
				list.put(groupRow(g, r.user));
		}
		return list;
	}

	private String knownUser(String id) throws Http.Fail {
		if (!store.users.containsKey(id))
			throw new Http.Fail(1, "用户不存在");
		return id;
	}

	private Object request(Http.Req r) throws Exception {
		String to = knownUser(r.param("requestedId"));
		if (to.equals(r.user))
			throw new Http.Fail(1, "不能添加自己为好友");
		if (store.linked(store.friends, r.user, to))
			throw new Http.Fail(1, "已经是好友");
		JSONObject req = new JSONObject().put("from", r.user).put("to", to).put("group", r.param("GROUPID"))
				.put("reason", r.param("reason")).put("time", store.stamp());
		store.requests.put(r.user + "|" + to, req);
		relay.push(r.user, to, "{\"type\":\"REQUEST\"}");
		return req;
	}

	private Object accept(Http.Req r) throws Exception {
		String from = r.param("reqmobile");
		if (store.requests.remove(from + "|" + r.user) == null)
			throw new Http.Fail(1, "没有该好友请求");
		store.link(store.friends, r.user, from, true);
		store.link(store.friends, from, r.user, true);
		relay.push(r.user, from, "{\"type\":\"ACCEPT\"}");
		return row(from, store.friends.get(r.user).get(from));
	}

	private Object deleteFriend(Http.Req r) throws Exception {
		String other = r.param("userId");
		if (!store.linked(store.friends, r.user, other))
			throw new Http.Fail(1, "不是好友");
		store.link(store.friends, other, r.user, false);
		return row(other, store.link(store.friends, r.user, other, false));
	}

	private Object addBlack(Http.Req r) throws Exception {
		String other = knownUser(r.param("username"));
		if (other.equals(r.user))
			throw new Http.Fail(1, "不能把自己加入黑名单");
		return row(other, store.link(store.blacks, r.user, other, true));
	}

	private Object deleteBlack(Http.Req r) throws Exception {
		String other = r.param("username");
		if (!store.linked(store.blacks, r.user, other))
			throw new Http.Fail(1, "不在黑名单中");
		return row(other, store.link(store.blacks, r.user, other, false));
	}

	/** NewGroupActivity's parameters: groupId, groupName, invitedUserId (comma-joined); the asker owns the group. */
	private Object addGroup(Http.Req r) throws Exception {
		String id = r.param("groupId"), name = r.param("groupName");
		if (id.isEmpty() || name.isEmpty())
			throw new Http.Fail(1, "群名称不能为空");
		if (store.group(id) != null)
			throw new Http.Fail(1, "已经存在该群");
		String[] invited = r.param("invitedUserId").split(",");
		for (String m : invited)
			if (!m.trim().isEmpty())
				knownUser(m.trim());
		Store.Group g = store.newGroup(id, name, r.user);
		for (String m : invited)
			if (!m.trim().isEmpty() && !m.trim().equals(r.user))
				store.member(g, m.trim(), true);
		for (String m : g.members.keySet())
			relay.push(r.user, m, "{\"type\":\"AsyncGroup\"}");
		return groupRow(g, r.user);
	}
}
