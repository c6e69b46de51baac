// Stand-in server's notices part: app/noticeList.action pages through the notices the seed publishes ("notices": [{id, title, picUrl, content}], newest first).
package server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

class Notices {
	private final JSONArray notices;

	Notices(Http http, String seedPath) throws Exception {
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
		notices = seed.optJSONArray("notices") == null ? new JSONArray() : seed.getJSONArray("notices");
		http.route(Http.W + "app/noticeList.action", this::page);
	}

	/** Page page (from 1) of pageSize notices; fewer on the last page. */
	private Object page(Http.Req r) throws Exception {
		int page, size;
		try {
			page = Integer.parseInt(r.param("page"));
			size = Integer.parseInt(r.param("pageSize"));
		} catch (NumberFormatException e) {
			throw new Http.Fail(1, "参数错误");
		}
		JSONArray list = new JSONArray();
		for (int i = Math.max(0, (page - 1) * size); i < notices.length() && i < page * size; i++)
			list.put(notices.getJSONObject(i));
		return list;
	}
}
