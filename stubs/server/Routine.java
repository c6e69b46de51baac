// Stand-in server's routine part: tasks, calendar entries and important things (restapi/task/..., restapi/calendar/..., restapi/importantThing/...) kept in the store's "task", "taskComment", "calendar", "calendarReport" and "important" tables.
package server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records are kept in the shape the lists answer: times in milliseconds (the forms send "yyyy-MM-dd kk:mm" text, 0 when
 * not sent), user lists as comma-joined usernames; a task's COPYTO is kept and answered as COPYTOS, a calendar remark's
 * ATTACH as attach; a task's or calendar entry's ATTACH gathers the "ref|name|size" entries of its create and edits.
 * A task is finished at PERCENT 100, a calendar entry once STATUS is 2 (no more reminders: handled).
 * "Mine": a task I created or am principal, participant or copied on; a calendar entry I created or take part in,
 * listed for the days its start..end covers. Important things are the user's marks on tasks (TYPE "1") and calendar
 * entries ("2"), listed with the thing as it is now ("data"); unfinished or finished as their thing is. Each record
 * keeps "todo", the users it is open for, which Counts counts.
 */
class Routine {
	interface Which {
		boolean test(JSONObject o) throws Exception;
	}

	private final Store store;

	Routine(Store store, Http http) {
		this.store = store;
		String t = Http.OA + "restapi/task/", c = Http.OA + "restapi/calendar/", i = Http.OA + "restapi/importantThing/";
		http.route(t + "create", r -> saveTask(r, null));
		http.route(t + "update", r -> saveTask(r, own(r, task(r.param("TASKID")))));
		http.route(t + "findMyUnfinishedByPage", r -> taskPage(r, o -> mine(o, r.user) && !finished("1", o)));
		http.route(t + "findMyFinishedByPage", r -> taskPage(r, o -> mine(o, r.user) && finished("1", o)));
		http.route(t + "findMyAllByPage", r -> taskPage(r, o -> mine(o, r.user)));
		http.route(t + "findMyPrincipalByPage", r -> taskPage(r, o -> in(o, "PRINCIPAL", r.user)));
		http.route(t + "findMyPartByPage", r -> taskPage(r, o -> in(o, "PARTICIPANTS", r.user)));
		http.route(t + "findMyNotifyByPage", r -> taskPage(r, o -> in(o, "COPYTOS", r.user)));
		http.route(t + "findMyCreateByPage", r -> taskPage(r, o -> o.getString("USERID").equals(r.user)));
		http.route(t + "listByTaskId", r -> remarks("taskComment", "TASKID", task(r.param("TASKID"))));
		http.route(t + "saveTaskComment", r -> remark(r, "taskComment", "TASKID", task(r.param("TASKID")), "ATTACH"));
		http.route(t + "updateNotifyStatus", r -> status(r, own(r, task(r.param("TASKID")))));
		http.route(c + "create", r -> saveCalendar(r, null));
		http.route(c + "update", r -> saveCalendar(r, own(r, calendar(r.param("CALENDARID")))));
		http.route(c + "findMyUnFinishedByPage", r -> day(r, o -> mine(o, r.user) && !finished("2", o)));
		http.route(c + "findMyFinishedByPage", r -> day(r, o -> mine(o, r.user) && finished("2", o)));
		http.route(c + "findMyPartByPage", r -> day(r, o -> in(o, "PARTICIPANTS", r.user)));
		http.route(c + "findMyCreateByPage", r -> day(r, o -> o.getString("USERID").equals(r.user)));
		http.route(c + "listByCalendarId", r -> remarks("calendarReport", "CALENDARID", calendar(r.param("CALENDARID"))));
		http.route(c + "saveCalendarReport",
				r -> remark(r, "calendarReport", "CALENDARID", calendar(r.param("CALENDARID")), "attach"));
		http.route(c + "updateNotifyStatus", r -> status(r, own(r, calendar(r.param("CALENDARID")))));
		http.route(i + "find", r -> new JSONArray(marks(r.user, r.param("THINGID"), r.param("TYPE"))));
		http.route(i + "saveImportantThing", this::mark);
		http.route(i + "deleteImportantThing", r -> {
			store.table("important").removeAll(marks(r.user, r.param("THINGID"), r.param("TYPE")));
			return new JSONObject();
		});
		http.route(i + "listUnEndByUserId", r -> importantPage(r, false));
		http.route(i + "listEndByUserId", r -> importantPage(r, true));
		http.route(i + "listPageByUserId", r -> importantPage(r, null));
	}

	private static JSONObject find(List<JSONObject> table, String key, String id) {
		for (JSONObject o : table)
			if (o.optString(key).equals(id))
				return o;
		return null;
	}

	private JSONObject task(String id) throws Http.Fail {
		JSONObject o = find(store.table("task"), "TASKID", id);
		if (o == null)
			throw new Http.Fail(1, "任务不存在");
		return o;
	}

	private JSONObject calendar(String id) throws Http.Fail {
		JSONObject o = find(store.table("calendar"), "CALENDARID", id);
		if (o == null)
			throw new Http.Fail(1, "日程不存在");
		return o;
	}

	/** Only the creator changes a task or calendar entry. */
	private static JSONObject own(Http.Req r, JSONObject o) throws Exception {
		if (!o.getString("USERID").equals(r.user))
			throw new Http.Fail(1, "只有创建人可以修改");
		return o;
	}

	private static List<String> users(JSONObject o, String key) {
		List<String> l = new ArrayList<>();
		for (String u : o.optString(key).split(","))
			if (!u.trim().isEmpty())
				l.add(u.trim());
		return l;
	}

	private static boolean in(JSONObject o, String key, String user) {
		return users(o, key).contains(user);
	}

	private static boolean mine(JSONObject o, String user) throws Exception {
		return o.getString("USERID").equals(user) || in(o, "PRINCIPAL", user) || in(o, "PARTICIPANTS", user)
				|| in(o, "COPYTOS", user);
	}

	/** A task ("1") at 100 %, a calendar entry ("2") with STATUS 2. */
	private static boolean finished(String type, JSONObject o) {
		return type.equals("1") ? o.optInt("PERCENT") >= 100 : o.optInt("STATUS") == 2;
	}

	/** "yyyy-MM-dd kk:mm" text as milliseconds; old when the parameter was not sent. */
	private static long time(Http.Req r, String key, long old) throws Http.Fail {
		String v = r.param(key).trim();
		if (v.isEmpty())
			return old;
		try {
			return new SimpleDateFormat("yyyy-MM-dd kk:mm").parse(v).getTime();
		} catch (ParseException e) {
			throw new Http.Fail(1, "时间格式错误: " + v);
		}
	}

	private static String text(Http.Req r, String key, String old) {
		return r.params.containsKey(key) ? r.param(key) : old;
	}

	private Object saveTask(Http.Req r, JSONObject o) throws Exception {
		JSONObject old = o != null ? o : new JSONObject().put("TASKNAME", "").put("TASKCONTENT", "").put("PERCENT", 0)
				.put("PRINCIPAL", "").put("PARTICIPANTS", "").put("COPYTOS", "").put("STARTTIME", 0L).put("ENDTIME", 0L)
				.put("NOTIFICATIONTIME", 0L);
		String name = text(r, "TASKNAME", old.getString("TASKNAME"));
		if (name.trim().isEmpty())
			throw new Http.Fail(1, "请输入任务名称");
		int percent;
		try {
			percent = Integer.parseInt(text(r, "PERCENT", String.valueOf(old.getInt("PERCENT"))));
		} catch (NumberFormatException e) {
			percent = -1;
		}
		if (percent < 0 || percent > 100)
			throw new Http.Fail(1, "任务进度应为0到100");
		long start = time(r, "STARTTIME", old.getLong("STARTTIME")), end = time(r, "ENDTIME", old.getLong("ENDTIME")),
				notify = time(r, "NOTIFICATIONTIME", old.getLong("NOTIFICATIONTIME"));
		if (o == null) {
			String id = store.stamp();
			o = new JSONObject().put("TASKID", Long.parseLong(id)).put("USERID", r.user).put("CREATETIME", Long.parseLong(id))
					.put("STATUS", 0);
			store.table("task").add(o);
		}
		o.put("TASKNAME", name).put("TASKCONTENT", text(r, "TASKCONTENT", old.getString("TASKCONTENT"))).put("PERCENT", percent)
				.put("PRINCIPAL", text(r, "PRINCIPAL", old.getString("PRINCIPAL")))
				.put("PARTICIPANTS", text(r, "PARTICIPANTS", old.getString("PARTICIPANTS")))
				.put("COPYTOS", text(r, "COPYTO", old.getString("COPYTOS"))).put("STARTTIME", start).put("ENDTIME", end)
				.put("NOTIFICATIONTIME", notify).put("ATTACH", attach(r, o));
		todo();
		return new JSONObject().put("TASKID", o.getLong("TASKID"));
	}

	private Object saveCalendar(Http.Req r, JSONObject o) throws Exception {
		for (String[] k : new String[][] { { "TITLE", "请输入日程标题" }, { "CONTENT", "请输入日程内容" }, { "STARTTIME", "请选择开始时间" },
				{ "ENDTIME", "请选择结束时间" }, { "PARTICIPANTS", "请选择日程参与人" } })
			if (r.param(k[0]).trim().isEmpty())
				throw new Http.Fail(1, k[1]);
		long start = time(r, "STARTTIME", 0), end = time(r, "ENDTIME", 0), notify = time(r, "NOTIFICATIONTIME", 0);
		if (end < start)
			throw new Http.Fail(1, "结束时间不能早于开始时间");
		if (o == null) {
			String id = store.stamp();
			o = new JSONObject().put("CALENDARID", Long.parseLong(id)).put("USERID", r.user)
					.put("CREATETIME", Long.parseLong(id)).put("STATUS", 0).put("ATTACH", "");
			store.table("calendar").add(o);
		}
		o.put("TITLE", r.param("TITLE")).put("CONTENT", r.param("CONTENT")).put("PARTICIPANTS", r.param("PARTICIPANTS"))
				.put("STARTTIME", start).put("ENDTIME", end).put("NOTIFICATIONTIME", notify)
				.put("ATTACH", attach(r, o));
		todo();
		return new JSONObject().put("CALENDARID", o.getLong("CALENDARID"));
	}

	/** The record's ATTACH with the request's entries added: an edit sends only the files picked in it. */
	private static String attach(Http.Req r, JSONObject o) {
		String attach = o.optString("ATTACH");
		return r.param("ATTACH").isEmpty() ? attach : attach.isEmpty() ? r.param("ATTACH") : attach + "," + r.param("ATTACH");
	}

	private Object status(Http.Req r, JSONObject o) throws Exception {
		try {
			o.put("STATUS", Integer.parseInt(r.param("STATUS")));
		} catch (NumberFormatException e) {
			throw new Http.Fail(1, "参数错误");
		}
		todo();
		return new JSONObject();
	}

	/** A record as the app reads it, without the stand-in's own bookkeeping. */
	private static JSONObject view(JSONObject o) throws Exception {
		JSONObject v = new JSONObject(o.toString());
		v.remove("todo");
		return v;
	}

	private static int[] page(Http.Req r) throws Http.Fail {
		try {
			int page = Integer.parseInt(r.param("pageNum")), size = Integer.parseInt(r.param("pageSize"));
			return new int[] { Math.max(0, (page - 1) * size), page * size };
		} catch (NumberFormatException e) {
			throw new Http.Fail(1, "参数错误");
		}
	}

	/** The page (pageNum from 1) of the records, newest first, that which takes. */
	private static JSONArray newest(Http.Req r, List<JSONObject> table, Which which) throws Exception {
		int[] range = page(r);
		JSONArray a = new JSONArray();
		int n = 0;
		for (int i = table.size() - 1; i >= 0; i--)
			if (which.test(table.get(i)) && n++ >= range[0] && n <= range[1])
				a.put(view(table.get(i)));
		return a;
	}

	private Object taskPage(Http.Req r, Which which) throws Exception {
		return new JSONObject().put("list", newest(r, store.table("task"), which));
	}

	/** The entries which takes whose start..end covers the day DAYTIME ("yyyy-M-d"), by start time. */
	private Object day(Http.Req r, Which which) throws Exception {
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(new SimpleDateFormat("yyyy-M-d").parse(r.param("DAYTIME")));
		} catch (ParseException e) {
			throw new Http.Fail(1, "日期格式错误");
		}
		long dayStart = c.getTimeInMillis();
		c.add(Calendar.DAY_OF_MONTH, 1);
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject o : store.table("calendar"))
			if (o.getLong("STARTTIME") < c.getTimeInMillis() && o.getLong("ENDTIME") >= dayStart && which.test(o))
				found.add(o);
		found.sort((a, b) -> Long.compare(a.optLong("STARTTIME"), b.optLong("STARTTIME")));
		JSONArray list = new JSONArray();
		for (JSONObject o : found)
			list.put(view(o));
		return new JSONObject().put("list", list);
	}

	private Object remarks(String table, String key, JSONObject thing) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject o : store.table(table))
			if (o.getString(key).equals(thing.optString(key)))
				a.put(o);
		return a;
	}

	/** A comment (task) or remark (calendar) with its attachments ("path|name|size" joined by ","). */
	private Object remark(Http.Req r, String table, String key, JSONObject thing, String attachKey) throws Exception {
		if (r.param("COMMENTS").trim().isEmpty() && r.param("ATTACH").isEmpty())
			throw new Http.Fail(1, "请输入内容");
		String id = store.stamp();
		store.table(table).add(new JSONObject().put("ID", id).put(key, thing.optString(key)).put("USER_ID", r.user)
				.put("COMMENTS", r.param("COMMENTS")).put("CREATETIME", id).put(attachKey, r.param("ATTACH")));
		return new JSONObject().put("ID", id);
	}

	/** The task ("1") or calendar entry ("2") an important thing marks, or null. */
	private JSONObject thing(String type, String id) {
		return type.equals("1") ? find(store.table("task"), "TASKID", id)
				: type.equals("2") ? find(store.table("calendar"), "CALENDARID", id) : null;
	}

	private List<JSONObject> marks(String user, String thingId, String type) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject o : store.table("important"))
			if (o.getString("USERID").equals(user) && o.getString("THINGID").equals(thingId) && o.getString("TYPE").equals(type))
				l.add(o);
		return l;
	}

	private Object mark(Http.Req r) throws Exception {
		if (thing(r.param("TYPE"), r.param("THINGID")) == null)
			throw new Http.Fail(1, "事项不存在");
		if (marks(r.user, r.param("THINGID"), r.param("TYPE")).isEmpty()) {
			String id = store.stamp();
			store.table("important").add(new JSONObject().put("ID", id).put("THINGID", r.param("THINGID"))
					.put("TYPE", r.param("TYPE")).put("USERID", r.user).put("CREATETIME", id).put("ISVALID", "1"));
			todo();
		}
		return new JSONObject();
	}

	/** The user's marks, newest first, with their things now: unfinished (false), finished (true) or all (null). */
	private Object importantPage(Http.Req r, Boolean done) throws Exception {
		JSONArray marks = newest(r, store.table("important"), o -> {
			JSONObject thing = thing(o.getString("TYPE"), o.getString("THINGID"));
			return o.getString("USERID").equals(r.user) && thing != null
					&& (done == null || finished(o.getString("TYPE"), thing) == done);
		});
		for (int i = 0; i < marks.length(); i++) {
			JSONObject mark = marks.getJSONObject(i);
			mark.put("data", view(thing(mark.getString("TYPE"), mark.getString("THINGID"))));
		}
		return marks;
	}

	/** Recomputes who each record is open for. */
	private void todo() throws Exception {
		for (JSONObject o : store.table("task")) {
			Set<String> u = new LinkedHashSet<>(Arrays.asList(o.getString("USERID")));
			for (String k : new String[] { "PRINCIPAL", "PARTICIPANTS", "COPYTOS" })
				u.addAll(users(o, k));
			o.put("todo", finished("1", o) ? new JSONArray() : new JSONArray(u));
		}
		for (JSONObject o : store.table("calendar")) {
			Set<String> u = new LinkedHashSet<>(Arrays.asList(o.getString("USERID")));
			u.addAll(users(o, "PARTICIPANTS"));
			o.put("todo", finished("2", o) ? new JSONArray() : new JSONArray(u));
		}
		for (JSONObject o : store.table("important")) {
			JSONObject thing = thing(o.getString("TYPE"), o.getString("THINGID"));
			o.put("todo", thing == null || finished(o.getString("TYPE"), thing) ? new JSONArray()
					: new JSONArray().put(o.getString("USERID")));
		}
	}
}
