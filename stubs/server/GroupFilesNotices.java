// Stand-in server's group files and notices: a member saves a file already uploaded (app/uploadFile.action) or a notice to a group, and the group's members list them newest first, page by page; kept in the store's tables "groupFile" and "groupNotice".
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class GroupFilesNotices {
	private final Store store;

	GroupFilesNotices(Store store, Http http) {
		this.store = store;
		http.route(Http.W + "app/groupFileList.action", r -> page(r, "groupFile"));
		http.route(Http.W + "app/saveOrUpdateGroupFile.action", this::saveFile);
		http.route(Http.W + "app/groupNoticeList.action", r -> page(r, "groupNotice"));
		http.route(Http.W + "app/saveOrUpdateGroupNotice.action", this::saveNotice);
	}

	/** The group the asker belongs to. */
	private String memberOf(Http.Req r, String groupId) throws Http.Fail {
		Store.Group g = store.group(groupId);
		if (g == null)
			throw new Http.Fail(1, "群不存在");
		if (!store.isMember(g, r.user))
			throw new Http.Fail(1, "你不是该群成员");
		return groupId;
	}

	private static int number(Http.Req r, String name, int otherwise) throws Http.Fail {
		if (r.param(name).isEmpty())
			return otherwise;
		try {
			int n = Integer.parseInt(r.param(name));
			if (n > 0)
				return n;
		} catch (NumberFormatException e) {
		}
		throw new Http.Fail(1, "参数错误: " + name);
	}

	/** Rows of kind for the group, newest first: page (from 1) of pageSize rows; fewer than pageSize on the last page. */
	private Object page(Http.Req r, String kind) throws Exception {
		String groupId = memberOf(r, r.param("groupId"));
		int page = number(r, "page", 1), size = number(r, "pageSize", 10);
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject row : store.table(kind))
			if (row.getJSONObject(kind + "Key").getString("groupId").equals(groupId))
				rows.add(0, row);
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * size; i < rows.size() && i < page * size; i++)
			list.put(rows.get(i));
		return list;
	}

	private JSONObject row(String kind, String groupId, String idName) throws Exception {
		String id = store.stamp();
		return new JSONObject().put(kind + "Key", new JSONObject().put("groupId", groupId).put(idName, id))
				.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(Long.parseLong(id))));
	}

	/** groupFile.groupFileKey.groupId, groupFile.fileUrl (a path uploadFile.action answered), groupFile.title, groupFile.fileSize. */
	private Object saveFile(Http.Req r) throws Exception {
		String groupId = memberOf(r, r.param("groupFile.groupFileKey.groupId"));
		String url = r.param("groupFile.fileUrl"), path = url.replaceFirst("^https?://[^/]*", "").replaceFirst("^/", "");
		if (path.isEmpty() || !(store.files.containsKey(path) || store.files.containsKey("file/" + path)))
			throw new Http.Fail(1, "文件不存在: " + url);
		if (r.param("groupFile.title").trim().isEmpty())
			throw new Http.Fail(1, "文件名不能为空");
		JSONObject file = row("groupFile", groupId, "fileId").put("title", r.param("groupFile.title")).put("fileUrl", url)
				.put("fileSize", r.param("groupFile.fileSize")).put("userId", r.user);
		store.table("groupFile").add(file);
		return file;
	}

	/** groupNotice.groupNoticeKey.groupId, groupNotice.title, groupNotice.content. */
	private Object saveNotice(Http.Req r) throws Exception {
		String groupId = memberOf(r, r.param("groupNotice.groupNoticeKey.groupId"));
		String title = r.param("groupNotice.title").trim(), content = r.param("groupNotice.content").trim();
		if (title.isEmpty() || content.isEmpty())
			throw new Http.Fail(1, "标题和内容不能为空");
		JSONObject notice = row("groupNotice", groupId, "noticeId").put("title", title).put("content", content)
				.put("userId", r.user);
		store.table("groupNotice").add(notice);
		return notice;
	}
}
