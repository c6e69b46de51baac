// Stand-in server's files part: raw uploads (ext/id headers), big uploads in blocks (guid/md5value/chunks/chunk/name headers) and their downloads, and the stored files served back under the paths returned.
package server;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONObject;

class Uploads {
	/** The block size of the app's big uploads and downloads (10 MiB). */
	static final int BLOCK = 10 * 1024 * 1024;
	private final Store store;

	Uploads(Store store, Http http) {
		this.store = store;
		http.route(Http.W + "app/uploadImg.action", r -> upload(r, "image"));
		http.route(Http.W + "app/uploadFile.action", r -> upload(r, "upload"));
		http.route(Http.OA + "restapi/uploadfile/getFileGUID", this::guid);
		http.route(Http.OA + "restapi/uploadfile/uploadFileBlock", this::block);
		http.openRoute(Http.OA + "restapi/uploadfile/getDownloadFileInfo", this::info);
		http.openRoute(Http.OA + "restapi/uploadfile/downloadFileBlock", this::download);
		http.fallback = this::serve;
	}

	private static String safe(String s) {
		return s.replaceAll("[^A-Za-z0-9_-]", "");
	}

	/** Keeps the raw body as file/<dir>/<id>.<ext> and answers that path. */
	private Object upload(Http.Req r, String dir) throws Exception {
		if (r.body.length == 0)
			throw new Http.Fail(1, "文件内容为空");
		String id = safe(r.header("id")), ext = safe(r.header("ext"));
		if (id.isEmpty())
			id = store.stamp();
		ext = ext.isEmpty() ? "" : "." + ext;
		String path = "file/" + dir + "/" + id + ext;
		for (int n = 1; store.files.containsKey(path); n++)
			path = "file/" + dir + "/" + id + "_" + n + ext;
		store.files.put(path, r.body);
		return path;
	}

	private Object guid(Http.Req r) {
		String guid = UUID.randomUUID().toString().replace("-", "");
		store.uploads.put(guid, new TreeMap<>());
		return guid;
	}

	private static Http.Raw json(JSONObject o) {
		return new Http.Raw(200, o.toString().getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
	}

	/** Keeps one block; with the last one the file is assembled, checked against md5value and stored as file/bigfile/<guid><.ext>. */
	private Object block(Http.Req r) throws Exception {
		String guid = r.header("guid");
		Map<Integer, byte[]> blocks = store.uploads.get(guid);
		int chunks = Integer.parseInt(r.header("chunks")), chunk = Integer.parseInt(r.header("chunk"));
		if (blocks == null || chunk < 0 || chunk >= chunks)
			return json(new JSONObject().put("res", 0).put("errmsg", "文件ID或块号无效"));
		blocks.put(chunk, r.body);
		if (blocks.size() == chunks) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			int size = 0;
			for (byte[] b : blocks.values()) {
				md.update(b);
				size += b.length;
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md.digest())
				hex.append(String.format("%02x", b));
			if (!hex.toString().equalsIgnoreCase(r.header("md5value")))
				return json(new JSONObject().put("res", 0).put("errmsg", "文件校验失败"));
			byte[] file = new byte[size];
			int pos = 0;
			for (byte[] b : blocks.values()) {
				System.arraycopy(b, 0, file, pos, b.length);
				pos += b.length;
			}
			String name = r.header("name");
			String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')).toLowerCase() : "";
			store.files.put("file/bigfile/" + guid + ext, file);
			store.uploads.remove(guid);
		}
		return json(new JSONObject().put("res", 1));
	}

	/** A stored file by the path or URL path the app holds: "/file/x", "file/x", "x" (under "file/"), or a "x200.jpg" thumbnail of it. */
	private byte[] find(String path) {
		path = path.replaceAll("/+", "/").replaceFirst("^/", "");
		byte[] b = store.files.get(path);
		if (b == null && !path.startsWith("file/"))
			b = store.files.get("file/" + path);
		if (b == null && path.endsWith("x200.jpg"))
			b = find(path.substring(0, path.length() - "x200.jpg".length()));
		return b;
	}

	private Object info(Http.Req r) throws Exception {
		byte[] b = find(r.param("fileUrl"));
		if (b == null)
			throw new Http.Fail(1, "文件不存在");
		return new JSONObject().put("fileSize", (long) b.length).put("fileBlockCount", Math.max(1, (b.length + BLOCK - 1) / BLOCK));
	}

	private Object download(Http.Req r) {
		byte[] b = find(r.param("fileUrl"));
		int from;
		try {
			from = Integer.parseInt(r.param("chunk")) * BLOCK;
		} catch (NumberFormatException e) {
			from = -1;
		}
		if (b == null || from < 0 || from > b.length)
			return new Http.Raw(404, new byte[0], "text/plain");
		return new Http.Raw(200, Arrays.copyOfRange(b, from, Math.min(b.length, from + BLOCK)), "application/octet-stream");
	}

	private Object serve(Http.Req r) throws Exception {
		if (!r.method.equals("GET") && !r.method.equals("HEAD"))
			throw new Http.Fail(404, "未知接口: " + r.path);
		byte[] b = find(r.path);
		if (b == null)
			return new Http.Raw(404, "not found".getBytes(), "text/plain");
		String type = URLConnection.guessContentTypeFromName(r.path);
		return new Http.Raw(200, b, type == null ? "application/octet-stream" : type);
	}
}
