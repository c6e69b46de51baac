// Stand-in server's work-report part: day/week/month/year reports sent to one approver and people to inform, the sender's and the receivers' lists, and the comments (approvals) on a report, kept in the store's "report" and "reportComment" tables.
package server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stored report (store.table("report"), oldest first) is the row the lists send: id (a store stamp), userId (the sender),
 * type ("0" day, "1" week, "2" month, "3" year), approver, copytos (comma usernames), approverName, copytoNames (their names),
 * finishedtask, unfinishedtask, planedtask, summary, helptask (as sent; "" for the texts its type doesn't send), attach,
 * cid, createtime (ms); plus "unread": the approver and informed people who haven't opened it yet (Counts' report badge).
 * A comment (store.table("reportComment")): ID, WORKREPORT_ID, USER_ID, COMMENTS, ATTACH, CREATETIME (ms, as text).
 */
class Reports {
	/** The texts each type must carry, by type. */
	private static final String[][] TEXTS = { { "finishedtask", "unfinishedtask", "planedtask", "helptask" },
			{ "finishedtask", "summary", "planedtask", "helptask" }, { "finishedtask", "summary", "planedtask", "helptask" },
			{ "finishedtask", "summary", "planedtask", "helptask" } };

	private final Store store;

	Reports(Store store, Http http) {
		this.store = store;
		String p = Http.OA + "restapi/report/";
		http.route(p + "report", this::report);
		http.route(p + "findSendedListByPage", r -> page(r, false));
		http.route(p + "findReceivedListByPage", r -> page(r, true));
		http.route(p + "listByWorkReportId", this::comments);
		http.route(p + "saveComment", this::comment);
	}

	private static List<String> names(String list) {
		List<String> names = new ArrayList<>();
		for (String n : list.split(","))
			if (!n.trim().isEmpty())
				names.add(n.trim());
		return names;
	}

	/** The users' names joined with ","; an unknown user fails. */
	private String userNames(List<String> users, String what) throws Exception {
		StringBuilder s = new StringBuilder();
		for (String u : users) {
			if (!store.users.containsKey(u))
				throw new Http.Fail(1, what + "不存在: " + u);
			s.append(s.length() == 0 ? "" : ",").append(store.users.get(u).optString("name"));
		}
		return s.toString();
	}

	/** Each "ref|name|size" entry must name a file the server holds. */
	private void checkAttach(String attach) throws Exception {
		for (String entry : names(attach)) {
			String[] f = entry.split("\\|", -1);
			String path = f[0].replaceFirst("^https?://[^/]+/", "").replaceFirst("^/", "");
			if (f.length != 3 || !store.files.containsKey(path))
				throw new Http.Fail(1, "附件不存在: " + f[0]);
		}
	}

	private Object report(Http.Req r) throws Exception {
		int type;
		try {
			type = Integer.parseInt(r.param("type"));
		} catch (NumberFormatException e) {
			type = -1;
		}
		if (type < 0 || type >= TEXTS.length)
			throw new Http.Fail(1, "报告类型错误");
		for (String text : TEXTS[type])
			if (r.param(text).trim().isEmpty())
				throw new Http.Fail(1, "报告内容不完整");
		List<String> approvers = names(r.param("approver")), copytos = names(r.param("copytos"));
		if (approvers.size() != 1)
			throw new Http.Fail(1, "请选择一个审批人");
		JSONObject report = new JSONObject().put("id", store.stamp()).put("userId", r.user).put("type", String.valueOf(type))
				.put("approver", approvers.get(0)).put("approverName", userNames(approvers, "审批人"))
				.put("copytos", String.join(",", copytos)).put("copytoNames", userNames(copytos, "知会人"));
		checkAttach(r.param("attach"));
		for (String text : new String[] { "finishedtask", "unfinishedtask", "planedtask", "summary", "helptask" })
			report.put(text, "");
		for (String text : TEXTS[type])
			report.put(text, r.param(text));
		JSONArray unread = new JSONArray().put(approvers.get(0));
		for (String u : copytos)
			if (!u.equals(approvers.get(0)))
				unread.put(u);
		report.put("attach", r.param("attach")).put("cid", store.cid).put("createtime", System.currentTimeMillis()).put("unread", unread);
		store.table("report").add(report);
		return new JSONObject().put("id", report.getString("id"));
	}

	private static boolean receives(JSONObject report, String user) throws Exception {
		return report.getString("approver").equals(user) || names(report.getString("copytos")).contains(user);
	}

	/** Page pageNum (from 1) of pageSize reports, newest first: the user's own, or those sent to the user. */
	private Object page(Http.Req r, boolean received) throws Exception {
		int page, size;
		try {
			page = Integer.parseInt(r.param("pageNum"));
			size = Integer.parseInt(r.param("pageSize"));
		} catch (NumberFormatException e) {
			throw new Http.Fail(1, "参数错误");
		}
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject report : store.table("report"))
			if (received ? receives(report, r.user) : report.getString("userId").equals(r.user))
				found.add(0, report);
		JSONArray results = new JSONArray();
		for (int i = Math.max(0, (page - 1) * size); i < found.size() && i < page * size; i++) {
			JSONObject row = new JSONObject(found.get(i).toString());
			row.remove("unread");
			results.put(row);
		}
		return new JSONObject().put("list", new JSONObject().put("totalRecord", found.size()).put("results", results));
	}

	/** The report, if the user sent or received it; the user has now read it. */
	private JSONObject open(Http.Req r) throws Exception {
		for (JSONObject report : store.table("report"))
			if (report.getString("id").equals(r.param("WORKREPORT_ID"))) {
				if (!report.getString("userId").equals(r.user) && !receives(report, r.user))
					break;
				JSONArray unread = report.getJSONArray("unread");
				for (int i = unread.length() - 1; i >= 0; i--)
					if (unread.getString(i).equals(r.user))
						unread.remove(i);
				return report;
			}
		throw new Http.Fail(1, "报告不存在");
	}

	/** The report's comments, oldest first. */
	private Object comments(Http.Req r) throws Exception {
		String id = open(r).getString("id");
		JSONArray list = new JSONArray();
		for (JSONObject c : store.table("reportComment"))
			if (c.getString("WORKREPORT_ID").equals(id))
				list.put(c);
		return list;
	}

	private Object comment(Http.Req r) throws Exception {
		String id = open(r).getString("id");
		checkAttach(r.param("ATTACH"));
		String stamp = store.stamp();
		store.table("reportComment").add(new JSONObject().put("ID", stamp).put("WORKREPORT_ID", id).put("USER_ID", r.user)
				.put("COMMENTS", r.param("COMMENTS")).put("ATTACH", r.param("ATTACH")).put("CREATETIME", stamp));
		return new JSONObject().put("ID", stamp);
	}
}
