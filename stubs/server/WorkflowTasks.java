// Stand-in server's workflow-approval part: the lists of applications (started by me, copied to me, waiting for me), an application's steps, and agree (complete), reject and transfer of the open step, over the "workflow" table that Workflows fills.
package server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How an application moves (see Workflows for the stored instance): its open step belongs to one user (the step's
 * assignee, also the instance's "todo"). That user agrees (complete), naming the next approver, which closes the step
 * and opens one for that user, or naming nobody, which ends the application; rejects, which ends it; or transfers the
 * step to the person named, which closes it and opens one for that person. Each step tells the app, as isNeedReview,
 * what agreeing takes: "0" when its user approves for a top department (a department without a parent): agreeing may
 * end the application; otherwise "2" for documents (发文/文件审批/文件办理), which may also be forwarded, and "1" for
 * the other forms, whose next approver comes from the approver list. Closed steps keep the outcome in attr2 ("同意",
 * "拒绝", "转发"), the message in description and the attachments in attach; the instance keeps it in "outcome".
 * Copy-to users named on the way join the instance's copyto; listing one's copies marks them read (the "copyTo" badge).
 */
class WorkflowTasks {
	static final Set<String> DOCUMENTS = new HashSet<>(Arrays.asList("发文流程", "文件审批流程", "文件办理流程"));
	/** Form parameters shown under another name in the list rows. */
	static final String[][] RENAMES = { { "leaveDay", "day" }, { "duration", "day" }, { "date", "day" }, { "beginTime", "startTime" },
			{ "starttime", "startTime" }, { "endtime", "endTime" }, { "morning", "startTime" }, { "night", "endTime" },
			{ "payStartTime", "startTime" }, { "payEndTime", "endTime" }, { "amount", "cost" }, { "startAddr", "startAddress" },
			{ "endAddr", "destAddress" }, { "id", "file" } };

	interface Which {
		boolean test(JSONObject inst) throws Exception;
	}

	private final Store store;
	private final JSONArray costItems, defs;

	WorkflowTasks(Store store, Http http, String seedPath) throws Exception {
		this.store = store;
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
		costItems = seed.optJSONArray("costItems") == null ? new JSONArray() : seed.getJSONArray("costItems");
		defs = seed.optJSONArray("workflowDefs") == null ? new JSONArray() : seed.getJSONArray("workflowDefs");
		String w = Http.OA + "restapi/workflow/";
		http.route(w + "getMystartByPage", r -> page(r, i -> i.getString("creator").equals(r.user), false));
		http.route(w + "getCopyToMeByPage", this::copies);
		http.route(w + "getTodoByPage", r -> page(r, i -> open(i, r.user) != null, true));
		http.route(w + "getTaskDetail", r -> steps(visible(r)));
		http.route(w + "getTaskDetailX", this::detailX);
		http.route(w + "complete", r -> act(r, "同意"));
		http.route(w + "reject", r -> act(r, "拒绝"));
		http.route(w + "transfer", r -> act(r, "转发"));
	}

	private List<JSONObject> instances() {
		return store.table("workflow");
	}

	/** The user's open step of the instance, or null. */
	private static JSONObject open(JSONObject inst, String user) throws Exception {
		JSONArray steps = inst.getJSONArray("steps");
		for (int i = 0; i < steps.length(); i++)
			if (steps.getJSONObject(i).getInt("status") != 0 && steps.getJSONObject(i).getString("assignee").equals(user))
				return steps.getJSONObject(i);
		return null;
	}

	private static JSONObject last(JSONObject inst) throws Exception {
		JSONArray steps = inst.getJSONArray("steps");
		return steps.getJSONObject(steps.length() - 1);
	}

	private static List<String> names(String list) {
		List<String> names = new ArrayList<>();
		for (String n : list.split(","))
			if (!n.trim().isEmpty())
				names.add(n.trim());
		return names;
	}

	/** isNeedReview of a step of the instance assigned to user (see the class comment). */
	private String review(JSONObject inst, String user) throws Exception {
		JSONArray approvers = store.approvers == null ? new JSONArray() : store.approvers;
		for (int i = 0; i < approvers.length(); i++) {
			JSONObject dept = store.departments.get(approvers.getJSONObject(i).getString("orgId"));
			if (approvers.getJSONObject(i).getString("userId").equals(user) && dept != null
					&& !store.departments.containsKey(dept.optString("parentOrgId")))
				return "0";
		}
		return DOCUMENTS.contains(inst.getString("attr1")) ? "2" : "1";
	}

	private static int number(Http.Req r, String name, int otherwise) throws Http.Fail {
		try {
			int n = r.param(name).isEmpty() ? otherwise : Integer.parseInt(r.param(name));
			if (n > 0)
				return n;
		} catch (NumberFormatException e) {
		}
		throw new Http.Fail(1, "参数错误: " + name);
	}

	/** Page pageNum (from 1) of pageSize rows of the matching instances, newest first: {list: {totalRecord, results}}. */
	private Object page(Http.Req r, Which which, boolean todo) throws Exception {
		int page = number(r, "pageNum", 1), size = number(r, "pageSize", 10);
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject inst : instances())
			if (which.test(inst))
				found.add(0, inst);
		JSONArray results = new JSONArray();
		for (int i = (page - 1) * size; i < found.size() && i < page * size; i++)
			results.put(row(found.get(i), todo ? open(found.get(i), r.user) : last(found.get(i))));
		return new JSONObject().put("list", new JSONObject().put("totalRecord", found.size()).put("results", results));
	}

	/** The user's copies; the user has now seen them. */
	private Object copies(Http.Req r) throws Exception {
		Object page = page(r, i -> names(i.getString("copyto")).contains(r.user), false);
		for (JSONObject inst : instances()) {
			JSONArray unread = inst.getJSONArray("copyTo");
			for (int i = unread.length() - 1; i >= 0; i--)
				if (unread.getString(i).equals(r.user))
					unread.remove(i);
		}
		return page;
	}

	/** A list row: the form's parameters (some under the names the lists read) and the instance's fields (its id also as the business key), with step's task. */
	private JSONObject row(JSONObject inst, JSONObject step) throws Exception {
		JSONObject p = inst.getJSONObject("params"), row = new JSONObject(p.toString());
		for (String[] rename : RENAMES)
			if (p.has(rename[0]))
				row.put(rename[1], p.getString(rename[0]));
		String name = p.optString("name", inst.getString("presentationsubject"));
		if (inst.getString("kind").equals("startUserDefineWorkFlow")) {
			JSONArray vars = new JSONArray();
			for (int i = 0; i < defs.length(); i++)
				if (defs.getJSONObject(i).getString("id").equals(inst.getString("workflow_type"))) {
					name = defs.getJSONObject(i).getString("name");
					JSONArray v = defs.getJSONObject(i).optJSONArray("vars");
					for (int j = 0; v != null && j < v.length(); j++)
						vars.put(new JSONObject(v.getJSONObject(j).toString())
								.put("VAR_VALUE", p.optString(v.getJSONObject(j).getString("VAR_NAME"), v.getJSONObject(j).getString("VAR_VALUE"))));
				}
			row.put("varList", vars);
		}
		String typeName = "";
		for (int i = 0; i < costItems.length(); i++)
			if (costItems.getJSONObject(i).optString("ID").equals(inst.getString("processDetailType")))
				typeName = costItems.getJSONObject(i).optString("NAME");
		for (String k : new String[] { "processinstanceid", "workflow_type", "presentationsubject", "description", "createtime",
				"creator", "copyto", "attach", "attach1", "attr1", "processDetailType", "isAllFinished" })
			row.put(k, inst.getString(k));
		return row.put("name", name).put("reason", p.optString("reason", inst.getString("description")))
				.put("status", inst.getInt("status")).put("approver", last(inst).getString("assignee"))
				.put("taskid", step.getString("taskid")).put("assignee", step.getString("assignee"))
				.put("isNeedReview", review(inst, step.getString("assignee"))).put("attr2", inst.optString("outcome"))
				.put("attr3", "").put("formId", "").put("processDetailTypeName", typeName)
				.put("businesskey", inst.getString("processinstanceid"));
	}

	/** The instance the user may look at: the applicant's, a step's user's or a copied user's. */
	private JSONObject visible(Http.Req r) throws Exception {
		JSONObject inst = find(r.param("processinstanceid"));
		boolean involved = inst.getString("creator").equals(r.user) || names(inst.getString("copyto")).contains(r.user);
		JSONArray steps = inst.getJSONArray("steps");
		for (int i = 0; i < steps.length(); i++)
			involved |= steps.getJSONObject(i).getString("assignee").equals(r.user);
		if (!involved)
			throw new Http.Fail(1, "无权查看该流程");
		return inst;
	}

	private JSONObject find(String id) throws Exception {
		for (JSONObject inst : instances())
			if (inst.getString("processinstanceid").equals(id))
				return inst;
		throw new Http.Fail(1, "流程不存在");
	}

	/** The steps, oldest first, as the detail screens read them. */
	private JSONArray steps(JSONObject inst) throws Exception {
		JSONArray list = new JSONArray(), steps = inst.getJSONArray("steps");
		for (int i = 0; i < steps.length(); i++) {
			JSONObject s = steps.getJSONObject(i);
			list.put(new JSONObject().put("processinstanceid", inst.getString("processinstanceid")).put("taskid", s.getString("taskid"))
					.put("name", s.getString("name")).put("presentationsubject", inst.getString("presentationsubject"))
					.put("description", s.getString("description")).put("status", s.getInt("status"))
					.put("createtime", s.getString("createtime")).put("creator", inst.getString("creator"))
					.put("assignee", s.getString("assignee")).put("attr1", inst.getString("attr1")).put("attr2", s.getString("attr2"))
					.put("attr3", "").put("isNeedReview", review(inst, s.getString("assignee"))).put("attach", s.optString("attach")));
		}
		return list;
	}

	/** The document forms' detail: the documents and attachments with the current approver, and the steps. */
	private Object detailX(Http.Req r) throws Exception {
		JSONObject inst = visible(r);
		JSONObject task = new JSONObject().put("attach", inst.getString("attach")).put("attach1", inst.getString("attach1"))
				.put("file", inst.getJSONObject("params").optString("id")).put("approver", last(inst).getString("assignee"));
		return new JSONObject().put("task", task).put("list", steps(inst));
	}

	/** Each "ref|name|size" entry must name a file the server holds. */
	private void checkAttach(String attach) throws Exception {
		for (String entry : names(attach)) {
			String[] f = entry.split("\\|", -1);
			String path = f[0].replaceFirst("^https?://[^/]+/", "").replaceFirst("^/", "");
			if (f.length != 3 || !(store.files.containsKey(path) || store.files.containsKey("file/" + path)))
				throw new Http.Fail(1, "附件不存在: " + f[0]);
		}
	}

	/** Closes the user's open step with the outcome; then the next step opens, or the application ends. */
	private Object act(Http.Req r, String outcome) throws Exception {
		JSONObject inst = find(r.param("processInstanceId")), step = open(inst, r.user);
		if (step == null || !step.getString("taskid").equals(r.param("taskId")))
			throw new Http.Fail(1, "该任务不由你处理或已处理");
		List<String> next = outcome.equals("拒绝") ? new ArrayList<>() : names(r.param("approver")),
				copyTo = outcome.equals("拒绝") ? new ArrayList<>() : names(r.param("copyto"));
		if (next.size() > 1)
			throw new Http.Fail(1, "只能选择一个审批人");
		if (next.isEmpty() && (outcome.equals("转发") || outcome.equals("同意") && !review(inst, r.user).equals("0")))
			throw new Http.Fail(1, outcome.equals("转发") ? "请选择转交人" : "请选择审批人");
		Set<String> named = new LinkedHashSet<>(next);
		named.addAll(copyTo);
		for (String u : named)
			if (!store.users.containsKey(u))
				throw new Http.Fail(1, "用户不存在: " + u);
		checkAttach(r.param("attach"));
		step.put("status", 0).put("attr2", outcome).put("description", r.param("message")).put("attach", r.param("attach"));
		Set<String> copies = new LinkedHashSet<>(names(inst.getString("copyto")));
		for (String u : copyTo)
			if (copies.add(u))
				inst.getJSONArray("copyTo").put(u);
		inst.put("copyto", String.join(",", copies));
		if (next.isEmpty()) {
			inst.put("status", 0).put("isAllFinished", "1").put("outcome", outcome).put("todo", new JSONArray());
		} else {
			String id = store.stamp();
			inst.getJSONArray("steps").put(new JSONObject().put("taskid", inst.getString("processinstanceid") + "-" + id)
					.put("name", "审批").put("assignee", next.get(0)).put("createtime", id).put("status", 1)
					.put("description", "").put("attr2", ""));
			inst.put("todo", new JSONArray().put(next.get(0)));
		}
		return new JSONObject();
	}
}
