// Stand-in server's complaints part: restapi/complain/complain keeps a complaint about a chat (reason, screenshots already uploaded, chat id and type) in the store's "complaint" table.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

class Complaints {
	private final Store store;

	Complaints(Store store, Http http) {
		this.store = store;
		http.route(Http.OA + "restapi/complain/complain", this::complain);
	}

	/** ATTACHS is "path|name|size" entries joined by ","; each path must be a file uploaded before. */
	private Object complain(Http.Req r) throws Exception {
		if (r.param("REASON").trim().isEmpty())
			throw new Http.Fail(1, "请输入投诉原因");
		if (r.param("CHATID").isEmpty())
			throw new Http.Fail(1, "投诉对象为空");
		JSONArray attachs = new JSONArray();
		for (String entry : r.param("ATTACHS").split(",")) {
			if (entry.isEmpty())
				continue;
			String[] f = entry.split("\\|", -1);
			String path = f[0].replaceFirst("^/", "");
			if (f.length != 3 || !(store.files.containsKey(path) || store.files.containsKey("file/" + path)))
				throw new Http.Fail(1, "附件不存在: " + f[0]);
			attachs.put(new JSONObject().put("url", f[0]).put("name", f[1]).put("size", f[2]));
		}
		if (attachs.length() == 0)
			throw new Http.Fail(1, "请选择截图投诉");
		String id = store.stamp();
		store.table("complaint").add(new JSONObject().put("id", id).put("from", r.user).put("chatId", r.param("CHATID"))
				.put("chatType", r.param("CHATTYPE")).put("reason", r.param("REASON")).put("attachs", attachs)
				.put("createTime", id));
		return new JSONObject().put("id", id);
	}
}
