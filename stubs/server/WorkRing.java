// Stand-in server's work ring: talks of the company with their comments and praises, favourites, and the new activity on one's talks computed from them; a praise or comment on someone's talk pushes that user {"type":"NewSituation"} through the chat relay.
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class WorkRing {
	private final Store store;
	private final ChatRelay relay;

	WorkRing(Store store, Http http, ChatRelay relay) {
		this.store = store;
		this.relay = relay;
		http.route(Http.W + "app/talkListV2.action", this::list);
		http.route(Http.W + "app/getTalkV2.action", r -> row(talk(r.param("talkId"))));
		http.route(Http.W + "app/publishTalkV2.action", this::publish);
		http.route(Http.W + "app/deleteTalkV2.action", this::deleteTalk);
		http.route(Http.W + "app/commentTalkV2.action", this::comment);
		http.route(Http.W + "app/deleteCommentV2.action", this::deleteComment);
		http.route(Http.W + "app/praiseTalk.action", this::praise);
		http.route(Http.W + "app/deletePraiseV2.action", this::deletePraise);
		http.route(Http.W + "app/collectionTalk.action", this::collect);
		http.route(Http.W + "app/collectionListV2.action", this::collections);
		http.route(Http.W + "app/deleteCollectionV2.action", this::deleteCollection);
		http.route(Http.W + "app/newSituationListV2.action", this::newSituations);
	}

	/** Ids are the store's stamps (increasing milliseconds), so a later record has a greater id; times show as text that sorts. */
	private static String time(String stamp) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(stamp)));
	}

	private String name(String user) {
		JSONObject u = store.users.get(user);
		return u == null ? "" : u.optString("name");
	}

	private JSONObject talk(String id) throws Http.Fail {
		for (JSONObject t : store.table("talks"))
			if (t.optString("talkId").equals(id))
				return t;
		throw new Http.Fail(1, "该动态已删除");
	}

	private List<JSONObject> of(String kind, String talkId) {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject o : store.table(kind))
			if (o.optString("talkId").equals(talkId))
				l.add(o);
		return l;
	}

	private JSONObject commentRow(JSONObject c) throws Exception {
		return new JSONObject().put("id", c.getString("id")).put("talkId", c.getString("talkId"))
				.put("fromId", c.getString("fromId")).put("fromName", name(c.getString("fromId")))
				.put("toId", c.getString("toId")).put("toName", name(c.getString("toId")))
				.put("content", c.getString("content")).put("time", time(c.getString("id")));
	}

	/** A talk as the app reads it: the text, its picture URLs, its comments and praises in the order given. */
	private JSONObject row(JSONObject t) throws Exception {
		JSONArray comments = new JSONArray(), praises = new JSONArray();
		for (JSONObject c : of("talkComments", t.getString("talkId")))
			comments.put(commentRow(c));
		for (JSONObject p : of("talkPraises", t.getString("talkId")))
			praises.put(new JSONObject().put("id", p.getString("id")).put("talkId", p.getString("talkId"))
					.put("userId", p.getString("userId")).put("userName", name(p.getString("userId")))
					.put("time", time(p.getString("id"))).put("updateTime", time(p.getString("id"))));
		return new JSONObject().put("talkId", t.getString("talkId")).put("userId", t.getString("userId"))
				.put("userName", name(t.getString("userId"))).put("talk", t.getString("talk")).put("pics", t.getJSONArray("pics"))
				.put("time", time(t.getString("talkId"))).put("updateTime", time(t.getString("talkId")))
				.put("comments", comments).put("praises", praises);
	}

	/** Newest first: the company's talks, or one user's (userId); a page of count older than lastTalkId when given. */
	private Object list(Http.Req r) throws Exception {
		String cid = store.users.get(r.user).optString("cid");
		int count = r.param("count").isEmpty() ? 10 : Integer.parseInt(r.param("count"));
		JSONArray page = new JSONArray();
		List<JSONObject> talks = store.table("talks");
		for (int i = talks.size() - 1; i >= 0 && page.length() < count; i--) {
			JSONObject t = talks.get(i);
			JSONObject author = store.users.get(t.getString("userId"));
			if (author.optString("cid").equals(cid) && (r.param("userId").isEmpty() || r.param("userId").equals(t.getString("userId")))
					&& (r.param("lastTalkId").isEmpty() || Long.parseLong(t.getString("talkId")) < Long.parseLong(r.param("lastTalkId"))))
				page.put(row(t));
		}
		return page;
	}

	/** talk: the text; pics: the uploaded pictures' URLs, comma-joined. */
	private Object publish(Http.Req r) throws Exception {
		JSONArray pics = new JSONArray();
		for (String p : r.param("pics").split(","))
			if (!p.trim().isEmpty())
				pics.put(p.trim());
		if (r.param("talk").trim().isEmpty() && pics.length() == 0)
			throw new Http.Fail(1, "内容不能为空");
		JSONObject t = new JSONObject().put("talkId", store.stamp()).put("userId", r.user).put("talk", r.param("talk"))
				.put("pics", pics);
		store.table("talks").add(t);
		return row(t);
	}

	private Object deleteTalk(Http.Req r) throws Exception {
		JSONObject t = talk(r.param("talkId"));
		if (!t.getString("userId").equals(r.user))
			throw new Http.Fail(1, "只能删除自己的动态");
		store.table("talks").remove(t);
		store.table("talkComments").removeAll(of("talkComments", t.getString("talkId")));
		store.table("talkPraises").removeAll(of("talkPraises", t.getString("talkId")));
		return null;
	}

	private void pushAuthor(JSONObject t, String actor) {
		if (!t.optString("userId").equals(actor))
			relay.push(actor, t.optString("userId"), "{\"type\":\"NewSituation\"}");
	}

	/** content on talkId, in reply to the user replyTo when given. */
	private Object comment(Http.Req r) throws Exception {
		JSONObject t = talk(r.param("talkId"));
		if (r.param("content").trim().isEmpty())
			throw new Http.Fail(1, "评论内容不能为空");
		JSONObject c = new JSONObject().put("id", store.stamp()).put("talkId", t.getString("talkId")).put("fromId", r.user)
				.put("toId", r.param("replyTo")).put("content", r.param("content"));
		store.table("talkComments").add(c);
		pushAuthor(t, r.user);
		return commentRow(c);
	}

	/** The app sends the comment's id under the name talkId (comment ids are unique, so it is found by it). */
	private Object deleteComment(Http.Req r) throws Exception {
		for (JSONObject c : store.table("talkComments"))
			if (c.getString("id").equals(r.param("talkId"))) {
				if (!c.getString("fromId").equals(r.user))
					throw new Http.Fail(1, "只能删除自己的评论");
				store.table("talkComments").remove(c);
				return null;
			}
		throw new Http.Fail(1, "该评论已删除");
	}

	private JSONObject myPraise(String talkId, String user) {
		for (JSONObject p : of("talkPraises", talkId))
			if (p.optString("userId").equals(user))
				return p;
		return null;
	}

	private Object praise(Http.Req r) throws Exception {
		JSONObject t = talk(r.param("talkId"));
		if (myPraise(t.getString("talkId"), r.user) != null)
			throw new Http.Fail(1, "已经赞过了");
		String id = store.stamp();
		store.table("talkPraises").add(new JSONObject().put("id", id).put("talkId", t.getString("talkId")).put("userId", r.user));
		pushAuthor(t, r.user);
		return new JSONObject().put("id", id).put("pubtime", time(id)).put("updatetime", time(id));
	}

	private Object deletePraise(Http.Req r) throws Exception {
		JSONObject p = myPraise(talk(r.param("talkId")).getString("talkId"), r.user);
		if (p == null)
			throw new Http.Fail(1, "还没有赞过");
		store.table("talkPraises").remove(p);
		return null;
	}

	/** A favourite of the asker: the text (collection.talk) or one picture (collection.pics) of the user collection.fromId. */
	private Object collect(Http.Req r) throws Exception {
		String from = r.param("collection.fromId");
		if (!store.users.containsKey(from))
			throw new Http.Fail(1, "用户不存在");
		JSONArray pics = new JSONArray();
		if (!r.param("collection.pics").isEmpty())
			pics.put(r.param("collection.pics"));
		if (r.param("collection.talk").isEmpty() && pics.length() == 0)
			throw new Http.Fail(1, "收藏内容不能为空");
		JSONObject f = new JSONObject().put("talkId", store.stamp()).put("owner", r.user).put("userId", from)
				.put("talk", r.param("collection.talk")).put("pics", pics);
		store.table("favourites").add(f);
		return f;
	}

	private Object collections(Http.Req r) throws Exception {
		JSONArray list = new JSONArray();
		List<JSONObject> all = store.table("favourites");
		for (int i = all.size() - 1; i >= 0; i--) {
			JSONObject f = all.get(i);
			if (f.getString("owner").equals(r.user))
				list.put(new JSONObject().put("talkId", f.getString("talkId")).put("userId", f.getString("userId"))
						.put("userName", name(f.getString("userId"))).put("talk", f.getString("talk")).put("pics", f.getJSONArray("pics"))
						.put("time", time(f.getString("talkId"))).put("updateTime", time(f.getString("talkId"))));
		}
		return list;
	}

	private Object deleteCollection(Http.Req r) throws Exception {
		for (JSONObject f : store.table("favourites"))
			if (f.getString("talkId").equals(r.param("talkId")) && f.getString("owner").equals(r.user)) {
				store.table("favourites").remove(f);
				return null;
			}
		throw new Http.Fail(1, "该收藏已删除");
	}

	private JSONObject situation(JSONObject t, JSONObject o, String actor, String type) throws Exception {
		return new JSONObject().put("newSituationId", o.getString("id")).put("id", actor).put("type", type)
				.put("talkId", t.getString("talkId")).put("talkUserId", t.getString("userId"))
				.put("talkUserName", name(t.getString("userId"))).put("talk", t.getString("talk")).put("pics", t.getJSONArray("pics"))
				.put("time", time(o.getString("id"))).put("updateTime", time(o.getString("id")));
	}

	/** Newest first: the praises (type "0") and comments (type "1", with replyTo/replyName for a reply) others left on the asker's talks. */
	private Object newSituations(Http.Req r) throws Exception {
		List<JSONObject> all = new ArrayList<>();
		for (JSONObject t : store.table("talks")) {
			if (!t.getString("userId").equals(r.user))
				continue;
			for (JSONObject p : of("talkPraises", t.getString("talkId")))
				if (!p.getString("userId").equals(r.user))
					all.add(situation(t, p, p.getString("userId"), "0"));
			for (JSONObject c : of("talkComments", t.getString("talkId")))
				if (!c.getString("fromId").equals(r.user))
					all.add(situation(t, c, c.getString("fromId"), "1").put("comments", c.getString("content"))
							.put("replyTo", c.getString("toId")).put("replyName", name(c.getString("toId"))));
		}
		all.sort((a, b) -> Long.compare(Long.parseLong(b.optString("newSituationId")), Long.parseLong(a.optString("newSituationId"))));
		return new JSONArray(all);
	}
}
