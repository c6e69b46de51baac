// Stand-in server's web pages part: the H5 and document pages the app opens in its web view, as a plain page that shows what was asked and the cookies it came with, and the order printouts (restapi/print/printOrderXlsOrPdf).
package server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

class WebPages {
	private final Store store;
	private final Http.Handler files;

	WebPages(Store store, Http http) {
		this.store = store;
		http.route(Http.OA + "restapi/print/printOrderXlsOrPdf", this::print);
		http.openRoute(Http.OA + "restapi/weboffice/weboffice", this::page);
		files = http.fallback;
		http.fallback = r -> r.path.startsWith(Http.OA + "h5/") || r.path.equals(Http.OA + "pdf/seal/signer")
				|| r.path.equals(Http.OA + "onlineoffice/docx/wordView") ? page(r) : files.handle(r);
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The user the web view's cookies name: timestamp and UserFlag1 give the user, date_signatrue = md5(user + passwordMd5 + timestamp) proves it. */
	private String cookieUser(Map<String, String> cookies) {
		String ts = cookies.getOrDefault("timestamp", ""), user = Accounts.userOf(ts, cookies.getOrDefault("UserFlag1", ""));
		JSONObject u = user == null ? null : store.users.get(user);
		if (u == null)
			return null;
		String hash = u.optString("password"), sign = cookies.getOrDefault("date_signatrue", "");
		return sign.equalsIgnoreCase(Accounts.md5(user + hash.toLowerCase() + ts))
				|| sign.equalsIgnoreCase(Accounts.md5(user + hash.toUpperCase() + ts)) ? user : null;
	}

	private Object page(Http.Req r) {
		Map<String, String> cookies = new TreeMap<>();
		for (String c : r.header("Cookie").split(";")) {
			String[] kv = c.trim().split("=", 2);
			if (kv.length == 2)
				cookies.put(kv[0], kv[1]);
		}
		String user = cookieUser(cookies);
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
				.append(esc(r.path)).append("</title></head><body>\n<h3>").append(esc(r.path)).append("</h3>\n<p>用户: ")
				.append(user == null ? "未登录" : esc(store.users.get(user).optString("name") + " (" + user + ")")).append("</p>\n<p>参数:</p><ul>\n");
		for (Map.Entry<String, String> e : new TreeMap<>(r.params).entrySet())
			h.append("<li>").append(esc(e.getKey())).append(" = ").append(esc(e.getValue())).append("</li>\n");
		h.append("</ul>\n<p>Cookie:</p><ul>\n");
		for (Map.Entry<String, String> e : cookies.entrySet())
			h.append("<li>").append(esc(e.getKey())).append(" = ").append(esc(e.getValue())).append("</li>\n");
		h.append("</ul>\n</body></html>\n");
		return new Http.Raw(200, h.toString().getBytes(StandardCharsets.UTF_8), "text/html;charset=UTF-8");
	}

	/** Makes the order's printout (a PDF, or an Excel sheet for "xls"), stores it with the other files and answers its URL. */
	private Object print(Http.Req r) throws Exception {
		String id = r.param("ORDER_ID"), type = r.param("PRINT_TYPE");
		if (id.isEmpty())
			throw new Http.Fail(1, "缺少订单号");
		if (!type.equals("pdf") && !type.equals("xls"))
			throw new Http.Fail(1, "不支持的打印类型: " + type);
		String[][] rows = { { "Order", id }, { "Printed by", r.user },
				{ "Printed at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) } };
		String path = "file/print/" + id.replaceAll("[^A-Za-z0-9_-]", "") + "_" + store.stamp() + "." + type;
		store.files.put(path, type.equals("pdf") ? pdf(rows) : xls(rows));
		String host = r.header("Host");
		return "http://" + (host.isEmpty() ? "127.0.0.1:" + Http.PORT : host) + "/" + path;
	}

	/** One A4 page, a line of Helvetica text for each row (characters outside ASCII shown as '?'). */
	private static byte[] pdf(String[][] rows) {
		StringBuilder text = new StringBuilder("BT /F1 14 Tf 72 770 Td 20 TL\n");
		for (String[] row : rows)
			text.append('(').append((row[0] + ": " + row[1]).replaceAll("[^\\x20-\\x7e]", "?").replaceAll("([()\\\\])", "\\\\$1"))
					.append(") Tj T*\n");
		text.append("ET\n");
		List<String> objects = new ArrayList<>();
		objects.add("<< /Type /Catalog /Pages 2 0 R >>");
		objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
		objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>");
		objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "endstream");
		objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		write(out, "%PDF-1.4\n");
		for (int i = 0; i < objects.size(); i++) {
			xref.append(String.format("%010d 00000 n \n", out.size()));
			write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
		}
		int start = out.size();
		write(out, xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n");
		return out.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
		out.write(b, 0, b.length);
	}

	/** An Excel 2003 XML workbook: one sheet, a row for each row. */
	private static byte[] xls(String[][] rows) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?mso-application progid=\"Excel.Sheet\"?>\n"
				+ "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n"
				+ "<Worksheet ss:Name=\"Order\"><Table>\n");
		for (String[] row : rows) {
			x.append("<Row>");
			for (String cell : row)
				x.append("<Cell><Data ss:Type=\"String\">").append(esc(cell)).append("</Data></Cell>");
			x.append("</Row>\n");
		}
		x.append("</Table></Worksheet></Workbook>\n");
		return x.toString().getBytes(StandardCharsets.UTF_8);
	}
}
