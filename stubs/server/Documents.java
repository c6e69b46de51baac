// Stand-in server's documents part: each user's net disk (a folder tree of their own), the knowledge base (one tree for everyone) and the files users share, seeded from seed.json and kept in the store's tables "document" and "documentShare".
package server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A document (store.table("document")): Id, Type ("1" folder, "0" file), Name, URL ("/file/..." of a stored file, "" for a
 * folder), Size (bytes), parent (a folder's Id, or ROOT), tree ("disk" or "knowledge"), owner (the user who added it).
 * A share (store.table("documentShare")): fileId, from, to. Seed parts read: "documents" [{id, tree, owner, parent, type,
 * name, content (a file's text, stored as file/document/&lt;id&gt;&lt;.ext&gt;)}], "documentShares" [{fileId, from, to}].
 */
class Documents {
	/** The top folder's id: the app lists "/" first and adds no "..." row to that listing only. */
	static final String ROOT = "/";
	private final Store store;
	/** The folder each user last listed, by "tree|user": where going up starts from. */
	private final Map<String, String> current = new HashMap<>();

	Documents(Store store, Http http, String seedPath) throws Exception {
		this.store = store;
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
		JSONArray a = seed.optJSONArray("documents");
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject d = a.getJSONObject(i);
			String url = "";
			byte[] content = d.optString("content").getBytes(StandardCharsets.UTF_8);
			if (d.has("content")) {
				String name = d.getString("name");
				url = "/file/document/" + d.getString("id") + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
				store.files.put(url.substring(1), content);
			}
			store.table("document").add(new JSONObject().put("Id", d.getString("id")).put("Type", d.getString("type"))
					.put("Name", d.getString("name")).put("URL", url).put("Size", url.isEmpty() ? 0 : content.length)
					.put("parent", d.getString("parent")).put("tree", d.getString("tree")).put("owner", d.getString("owner")));
		}
		a = seed.optJSONArray("documentShares");
		for (int i = 0; a != null && i < a.length(); i++)
			store.table("documentShare").add(a.getJSONObject(i));
		http.route(Http.OA + "restapi/document/folder", r -> list(r, "disk"));
		http.route(Http.OA + "restapi/document/addFile", r -> add(r, "disk"));
		http.route(Http.OA + "restapi/document/knowledge", r -> list(r, "knowledge"));
		http.route(Http.OA + "restapi/document/addKnowledge", r -> add(r, "knowledge"));
		http.route(Http.OA + "restapi/document/findShare2MeByPage", r -> shares(r, "to"));
		http.route(Http.OA + "restapi/document/findShare2OtherByPage", r -> shares(r, "from"));
	}

	private static boolean isRoot(String id) {
		return id.isEmpty() || id.equals(ROOT) || id.equals("0");
	}

	/** Whether d is in the tree and user may see it: all of the knowledge base, only the user's own of a disk. */
	private static boolean visible(JSONObject d, String tree, String user) {
		return d.optString("tree").equals(tree) && (tree.equals("knowledge") || d.optString("owner").equals(user));
	}

	/** The document id of the tree that user may see, or null. */
	private JSONObject find(String tree, String user, String id) {
		for (JSONObject d : store.table("document"))
			if (d.optString("Id").equals(id) && visible(d, tree, user))
				return d;
		return null;
	}

	private JSONObject folder(String tree, String user, String id) throws Http.Fail {
		JSONObject d = find(tree, user, id);
		if (d == null || !d.optString("Type").equals("1"))
			throw new Http.Fail(1, "文件夹不存在");
		return d;
	}

	/** The fields the app reads of a document. */
	private static JSONObject row(JSONObject d) throws Exception {
		return new JSONObject().put("Id", d.getString("Id")).put("Type", d.getString("Type")).put("Name", d.getString("Name"))
				.put("URL", d.getString("URL")).put("Size", d.getLong("Size"));
	}

	/**
	 * FILEID (ROOT, "0" or "" for the top), isUp "0": that folder; isUp "1": the parent of the folder this user last listed in
	 * the tree (the parent of FILEID if none). Answers CURRENTFILEID and the folder's rows, folders first.
	 */
	private Object list(Http.Req r, String tree) throws Exception {
		String key = tree + "|" + r.user, id = r.param("FILEID"), folder = isRoot(id) ? ROOT : id;
		if (r.param("isUp").equals("1")) {
			String from = current.getOrDefault(key, folder);
			folder = isRoot(from) ? ROOT : folder(tree, r.user, from).getString("parent");
		} else if (!isRoot(folder))
			folder(tree, r.user, folder);
		current.put(key, folder);
		List<JSONObject> folders = new ArrayList<>(), files = new ArrayList<>();
		for (JSONObject d : store.table("document"))
			if (d.getString("parent").equals(folder) && visible(d, tree, r.user))
				(d.getString("Type").equals("1") ? folders : files).add(row(d));
		folders.addAll(files);
		return new JSONObject().put("CURRENTFILEID", folder).put("list", new JSONArray(folders));
	}

	/** PARENTFILEID (a folder of the tree, or the top), URL (a stored file's path), SIZE (bytes), NAME. */
	private Object add(Http.Req r, String tree) throws Exception {
		String parent = r.param("PARENTFILEID"), url = r.param("URL"), name = r.param("NAME").trim();
		parent = isRoot(parent) ? ROOT : folder(tree, r.user, parent).getString("Id");
		if (url.isEmpty() || !store.files.containsKey(url.replaceFirst("^/", "")))
			throw new Http.Fail(1, "文件不存在: " + url);
		if (name.isEmpty())
			throw new Http.Fail(1, "文件名不能为空");
		long size;
		try {
			size = Long.parseLong(r.param("SIZE"));
		} catch (NumberFormatException e) {
			throw new Http.Fail(1, "参数错误: SIZE");
		}
		JSONObject d = new JSONObject().put("Id", store.stamp()).put("Type", "0").put("Name", name).put("URL", url)
				.put("Size", size).put("parent", parent).put("tree", tree).put("owner", r.user);
		store.table("document").add(d);
		return row(d);
	}

	/**
	 * The files shared to (side "to") or by (side "from") the asker, newest share first: pageSize rows after the first
	 * pageNum ones (the app counts pageNum up by one for each row it has got). URL is the part after "/file", which the app
	 * puts back in front.
	 */
	private Object shares(Http.Req r, String side) throws Exception {
		int skip, size;
		try {
			skip = r.param("pageNum").isEmpty() ? 0 : Integer.parseInt(r.param("pageNum"));
			size = r.param("pageSize").isEmpty() ? 25 : Integer.parseInt(r.param("pageSize"));
		} catch (NumberFormatException e) {
			throw new Http.Fail(1, "参数错误");
		}
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject s : store.table("documentShare"))
			if (s.getString(side).equals(r.user)) {
				JSONObject d = find("disk", s.getString("from"), s.getString("fileId"));
				if (d != null)
					rows.add(0, row(d).put("URL", d.getString("URL").replaceFirst("^/file", "")));
			}
		JSONArray list = new JSONArray();
		for (int i = Math.max(0, skip); i < rows.size() && i < skip + size; i++)
			list.put(rows.get(i));
		return new JSONObject().put("list", list);
	}
}
