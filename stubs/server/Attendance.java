// Stand-in server's attendance part: the seed's attendance rules and each user's clock-ins (restapi/workflow/getCurrentWorkTimeAndRecord, getWorkTimeAndRecord, sign), field check-ins (restapi/workflow/signout, listed by signoutList for the footprints screen) and hazard/fault reports (restapi/abnormal/abnormalReport), kept in the store's "attendance", "signout" and "abnormal" tables.
package server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Seed part read: "attendanceRules" [{name, orgIds (the departments it covers, with the departments under them),
 * frequencyType ("0" or "" = two slots, 1 and 4), morning, beforenoon, afternoon, night (slots 1-4, "HH:mm"; beforenoon
 * is also the morning's deadline of a two-slot day), wifi [{ssid, bssid}] (where one may clock in; none = anywhere)}].
 * Stored: attendance {user, date "yyyy-MM-dd", type "1".."4", time "HH:mm", wifi, bssid}; signout {id, user, createTime
 * (ms), picUrl, desc, location, latitude, longitude}; abnormal {id, user, createTime, type, content, picUrl, location,
 * latitude, longitude}.
 */
class Attendance {
	private static final String[] SLOTS = { "morning", "beforenoon", "afternoon", "night" };
	private static final List<String> REPORT_TYPES = Arrays.asList("险情上报", "故障报修");
	private final Store store;
	private final JSONArray rules;

	Attendance(Store store, Http http, String seedPath) throws Exception {
		this.store = store;
		JSONArray a = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8))
				.optJSONArray("attendanceRules");
		rules = a == null ? new JSONArray() : a;
		http.route(Http.OA + "restapi/workflow/getCurrentWorkTimeAndRecord", r -> day(r, today()));
		http.route(Http.OA + "restapi/workflow/getWorkTimeAndRecord", r -> day(r, r.param("signInTime")));
		http.route(Http.OA + "restapi/workflow/sign", this::sign);
		http.route(Http.OA + "restapi/workflow/signout", this::signout);
		http.route(Http.OA + "restapi/workflow/signoutList", this::signoutList);
		http.route(Http.OA + "restapi/abnormal/abnormalReport", this::report);
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** The rule of the user's department, else of the nearest department above it that has one. */
	private JSONObject rule(String user) throws Exception {
		for (String org = store.users.get(user).optString("orgId"); org != null;) {
			for (int i = 0; i < rules.length(); i++) {
				JSONArray orgIds = rules.getJSONObject(i).getJSONArray("orgIds");
				for (int j = 0; j < orgIds.length(); j++)
					if (orgIds.getString(j).equals(org))
						return rules.getJSONObject(i);
			}
			JSONObject d = store.departments.get(org);
			org = d == null ? null : d.optString("parentOrgId", null);
		}
		throw new Http.Fail(1, "请联系管理员设置考勤规则");
	}

	private JSONObject record(String user, String date, String type) {
		for (JSONObject a : store.table("attendance"))
			if (a.optString("user").equals(user) && a.optString("date").equals(date) && a.optString("type").equals(type))
				return a;
		return null;
	}

	/** The rule's slots and the user's record ("HH:mm", "" = none) for each, on date. */
	private Object day(Http.Req r, String date) throws Exception {
		if (!date.matches("\\d{4}-\\d{2}-\\d{2}"))
			throw new Http.Fail(1, "日期无效");
		JSONObject rule = rule(r.user);
		JSONObject day = new JSONObject().put("name", rule.getString("name")).put("frequencyType", rule.optString("frequencyType"));
		for (int i = 0; i < SLOTS.length; i++) {
			JSONObject a = record(r.user, date, String.valueOf(i + 1));
			day.put(SLOTS[i], rule.getString(SLOTS[i])).put(SLOTS[i] + "4Record", a == null ? "" : a.getString("time"));
		}
		return day;
	}

	/** Records now as slot type of today, from a Wi-Fi of the rule (matched by BSSID). */
	private Object sign(Http.Req r) throws Exception {
		JSONObject rule = rule(r.user);
		String type = r.param("type");
		if (!type.matches(rule.optString("frequencyType").matches("0?") ? "[14]" : "[1-4]"))
			throw new Http.Fail(1, "打卡时段无效");
		JSONArray wifi = rule.optJSONArray("wifi");
		boolean onWifi = wifi == null || wifi.length() == 0;
		for (int i = 0; !onWifi && i < wifi.length(); i++)
			onWifi = wifi.getJSONObject(i).getString("bssid").equalsIgnoreCase(r.param("bssid"));
		if (!onWifi)
			throw new Http.Fail(1, "请连接考勤WIFI后打卡");
		if (record(r.user, today(), type) != null)
			throw new Http.Fail(1, "该时段已打卡");
		String time = new SimpleDateFormat("HH:mm").format(new Date());
		store.table("attendance").add(new JSONObject().put("user", r.user).put("date", today()).put("type", type)
				.put("time", time).put("wifi", r.param("wifi")).put("bssid", r.param("bssid")));
		return new JSONObject().put("time", time);
	}

	/** A new record of the asking user with the parameters named; a picture must have been uploaded before. */
	private JSONObject keep(Http.Req r, String table, String... keys) throws Exception {
		String pic = r.param("picUrl").replaceFirst("^/", "");
		if (!pic.isEmpty() && !store.files.containsKey(pic) && !store.files.containsKey("file/" + pic))
			throw new Http.Fail(1, "图片不存在: " + r.param("picUrl"));
		String id = store.stamp();
		JSONObject o = new JSONObject().put("id", id).put("user", r.user).put("createTime", id);
		for (String k : keys)
			o.put(k, r.param(k));
		store.table(table).add(o);
		return new JSONObject().put("id", id);
	}

	private Object signout(Http.Req r) throws Exception {
		if (r.param("location").trim().isEmpty())
			throw new Http.Fail(1, "未获取到位置，请稍候再签到");
		return keep(r, "signout", "picUrl", "desc", "location", "latitude", "longitude");
	}

	/** The asking user's field check-ins, newest first. */
	private Object signoutList(Http.Req r) {
		JSONArray list = new JSONArray();
		List<JSONObject> all = store.table("signout");
		for (int i = all.size() - 1; i >= 0; i--)
			if (all.get(i).optString("user").equals(r.user))
				list.put(all.get(i));
		return list;
	}

	private Object report(Http.Req r) throws Exception {
		if (!REPORT_TYPES.contains(r.param("type")))
			throw new Http.Fail(1, "上报类型无效");
		if (r.param("content").trim().isEmpty())
			throw new Http.Fail(1, "请输入情况描述");
		return keep(r, "abnormal", "type", "content", "picUrl", "location", "latitude", "longitude");
	}
}
