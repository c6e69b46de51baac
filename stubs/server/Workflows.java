// Stand-in server's workflow-start part: the launcher's server workflows and form flags, approvers, cost items, document numbers, form variables, the PDF upload of the document forms, and every restapi/workflow/start... of the application forms, each kept as the applicant's instance in the store's "workflow" table.
package server;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stored instance (store.table("workflow"), one JSONObject each, oldest first):
 * <pre>
 * processinstanceid  unique id (a store stamp)
 * kind               the start path's last part, e.g. "startLeaveWorkFlow"
 * attr1              the type label the lists dispatch on, e.g. "请假流程" (see KINDS)
 * workflow_type      the permission id of the form (or the server workflow's id for user-defined ones)
 * presentationsubject "<applicant's name>的<form name>"
 * description        the form's main text (reason, detail, ...: KINDS' text parameter)
 * processDetailType  the form's sub-type (leave type code, cost item id, certificate type, ...), "2" for a user-defined one (the
 *                    lists' 通用模板流程 sub-type listed under its workflow's name), or ""
 * creator, createtime (ms), approver, copyto, attach, attach1: as sent ("" when not sent)
 * params             every parameter the form sent, verbatim (identity parameters left out)
 * status             1 running (0 ended); isAllFinished "0"
 * steps              [{taskid, name "审批", assignee = approver, createtime, status 1 open / 0 done, description "", attr2 ""}]
 * todo               [approver] (users with an open step: Counts' to-do badge)
 * copyTo             the copy-to usernames (Counts' copy badge)
 * </pre>
 * Seed parts read: "approvers" (Store), and from the seed file "costItems" [{ID, NAME}], "workflowTypes" [{id, name}],
 * "workflowDefs" [{id, name, parentId (a workflowTypes id), picUrl, webForm ("1" = has a web form), vars [{VAR_KEY, VAR_NAME,
 * VAR_TYPE, VAR_DESCRIPTION, VAR_VALUE, VAR_ISDESCRIPTION, VAR_ISNOTEMPTY}]}].
 */
class Workflows {
	/** kind -> attr1 label, form (permission) name, sub-type parameter, text parameter, numeric parameters. */
	static final Map<String, String[]> KINDS = new LinkedHashMap<>();

	static {
		kind("startCommonWorkFlow", "通用流程", "通用流程申请", "", "description", "");
		kind("startCostWorkFlow", "报销流程", "报销申请", "type", "detail", "amount");
		kind("startLeaveWorkFlow", "请假流程", "请假申请", "type", "reason", "leaveDay");
		kind("startOverTimeWorkFlow", "加班流程", "加班申请", "", "reason", "duration");
		kind("startPatchCardWorkFlow", "补卡流程", "补卡申请", "", "reason", "");
		kind("startTripWorkFlow", "出差流程", "出差申请", "", "reason", "amount");
		kind("startDoPaper", "文件办理流程", "文件办理申请", "", "reason", "");
		kind("startReceivedPaper", "文件审批流程", "收文流程", "", "reason", "");
		kind("startSenderPaper", "发文流程", "发文流程", "", "remark", "");
		kind("startUserDefineWorkFlow", "通用模板流程", "", "", "", "");
		kind("startCommonTempleteWorkFlow", "通用模板流程", "职称评定", "type", "content", "");
		kind("startRecruitWorkflow", "招聘申请流程", "招聘需求申请", "", "jobRequirement", "");
		kind("startInductionWorkflow", "入职流程", "入职流程", "entrystate", "entryname", "");
		kind("startRegularWorkflow", "转正申请流程", "转正申请", "", "workSummary", "");
		kind("startLeaveJobWorkflow", "离职流程", "离职申请", "", "detail", "");
		kind("startTransferWorkflow", "调岗流程", "调岗申请", "", "detail", "");
		kind("startUseSealWorkflow", "用印流程", "用印申请", "", "detail", "");
		kind("startMakeProofWorkflow", "开具流程", "开具证明申请", "type", "detail", "");
		kind("startPaymentWorkflow", "付款流程", "付款申请", "", "payReason", "payTotal");
	}

	private static void kind(String path, String... v) {
		KINDS.put(path, v);
	}

	static final Set<String> LEAVE_TYPES = new LinkedHashSet<>(Arrays.asList("nj", "tx", "bj", "shij", "syj", "hj", "gsj", "sangj"));

	private final Store store;
	private final JSONArray costItems, types, defs;
	private int docNumber;

	Workflows(Store store, Http http, String seedPath) throws Exception {
		this.store = store;
		JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
		costItems = seed.optJSONArray("costItems") == null ? new JSONArray() : seed.getJSONArray("costItems");
		types = seed.optJSONArray("workflowTypes") == null ? new JSONArray() : seed.getJSONArray("workflowTypes");
		defs = seed.optJSONArray("workflowDefs") == null ? new JSONArray() : seed.getJSONArray("workflowDefs");
		http.route(Http.OA + "restapi/workflowself/getAllWorkFlowList2Self", r -> new JSONObject().put("listType", types).put("listWorkflow", defs()));
		http.route(Http.OA + "restapi/workflowself/getWorkflowForm", this::form);
		http.route(Http.OA + "restapi/workflow/approverList", this::approvers);
		http.route(Http.OA + "restapi/costItem/list", r -> costItems);
		http.route(Http.OA + "restapi/GenID/genID", r -> new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", ++docNumber));
		http.route(Http.OA + "restapi/workflow/getWorkFlowVarList", r -> def(r.param("processDefId")).optJSONArray("vars"));
		http.openRoute(Http.OA + "restapi/uploadfile/uploadPdf", this::uploadPdf);
		for (String kind : KINDS.keySet())
			http.route(Http.OA + "restapi/workflow/" + kind, r -> start(r, kind));
	}

	private JSONArray defs() throws Exception {
		JSONArray list = new JSONArray();
		for (int i = 0; i < defs.length(); i++) {
			JSONObject d = defs.getJSONObject(i);
			list.put(new JSONObject().put("id", d.getString("id")).put("name", d.getString("name"))
					.put("parentId", d.getString("parentId")).put("picUrl", d.optString("picUrl")));
		}
		return list;
	}

	private JSONObject def(String id) throws Exception {
		for (int i = 0; i < defs.length(); i++)
			if (defs.getJSONObject(i).getString("id").equals(id))
				return defs.getJSONObject(i);
		throw new Http.Fail(1, "流程不存在");
	}

	/** "1" when the workflow is a server workflow with a web form, else "0" (the app's own form). */
	private Object form(Http.Req r) throws Exception {
		for (int i = 0; i < defs.length(); i++)
			if (defs.getJSONObject(i).getString("id").equals(r.param("PERMISSION_ID")))
				return defs.getJSONObject(i).optString("webForm", "0");
		if (!store.permissions.containsKey(r.param("PERMISSION_ID")))
			throw new Http.Fail(1, "流程不存在");
		return "0";
	}

	/** The approvers of the user's department, then of its parents up the tree, then the others; never the user. */
	private Object approvers(Http.Req r) throws Exception {
		Set<String> ids = new LinkedHashSet<>();
		JSONArray seeded = store.approvers == null ? new JSONArray() : store.approvers;
		for (String org = store.users.get(r.user).optString("orgId"); org != null && store.departments.containsKey(org);
				org = store.departments.get(org).optString("parentOrgId", null))
			for (int i = 0; i < seeded.length(); i++)
				if (seeded.getJSONObject(i).getString("orgId").equals(org))
					ids.add(seeded.getJSONObject(i).getString("userId"));
		for (int i = 0; i < seeded.length(); i++)
			ids.add(seeded.getJSONObject(i).getString("userId"));
		ids.remove(r.user);
		JSONArray list = new JSONArray();
		for (String id : ids)
			list.put(new JSONObject().put("id", id).put("name", store.users.get(id).optString("name")));
		return list;
	}

	/** The part "file" of a multipart body, kept as file/pdf/<stamp>.<ext>; answers {"res":1,"obj":{fileUrl,fileSize,fileName}}. */
	private Object uploadPdf(Http.Req r) throws Exception {
		String type = r.header("Content-Type");
		int b = type.indexOf("boundary=");
		if (b < 0)
			throw new Http.Fail(1, "不是文件上传");
		byte[] boundary = ("--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
		String body = new String(r.body, StandardCharsets.ISO_8859_1), sep = new String(boundary, StandardCharsets.ISO_8859_1);
		for (String part : body.split(java.util.regex.Pattern.quote(sep))) {
			int end = part.indexOf("\r\n\r\n");
			if (end < 0 || !part.substring(0, end).contains("name=\"file\""))
				continue;
			String head = new String(part.substring(0, end).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			String name = head.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
			byte[] data = part.substring(end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			String path = "file/pdf/" + store.stamp() + (name.contains(".") ? name.substring(name.lastIndexOf('.')) : "");
			store.files.put(path, data);
			JSONObject answer = new JSONObject().put("res", 1).put("errno", 0)
					.put("obj", new JSONObject().put("fileUrl", path).put("fileSize", String.valueOf(data.length)).put("fileName", name));
			return new Http.Raw(200, answer.toString().getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
		}
		throw new Http.Fail(1, "没有文件");
	}

	private static List<String> names(String list) {
		List<String> names = new ArrayList<>();
		for (String n : list.split(","))
			if (!n.trim().isEmpty())
				names.add(n.trim());
		return names;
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

	private Object start(Http.Req r, String kind) throws Exception {
		String[] k = KINDS.get(kind);
		String label = k[1];
		List<String> approvers = names(r.param("approver")), copyTo = names(r.param("copyto"));
		if (approvers.isEmpty())
			throw new Http.Fail(1, "请选择审批人");
		for (String u : approvers)
			if (!store.users.containsKey(u))
				throw new Http.Fail(1, "审批人不存在: " + u);
		for (String u : copyTo)
			if (!store.users.containsKey(u))
				throw new Http.Fail(1, "知会人不存在: " + u);
		if (!k[4].isEmpty() && !r.param(k[4]).isEmpty() && !r.param(k[4]).matches("\\d+(\\.\\d+)?"))
			throw new Http.Fail(1, "请输入正确的数字");
		checkAttach(r.param("attach"));
		checkAttach(r.param("attach1"));
		String workflowType = "";
		for (JSONObject p : store.permissions.values())
			if (p.getString("name").equals(label))
				workflowType = p.getString("id");
		if (kind.equals("startUserDefineWorkFlow")) {
			JSONObject def = def(r.param("processDefId"));
			workflowType = def.getString("id");
			label = def.getString("name");
		} else if (kind.equals("startLeaveWorkFlow") && !LEAVE_TYPES.contains(r.param("type"))) {
			throw new Http.Fail(1, "请选择请假类型");
		} else if (kind.equals("startCostWorkFlow") && !hasCostItem(r.param("type"))) {
			throw new Http.Fail(1, "请选择报销类型");
		} else if (kind.equals("startDoPaper") || kind.equals("startReceivedPaper")) {
			if (r.param("attach").isEmpty())
				throw new Http.Fail(1, "请添加办理文件");
		}
		JSONObject params = new JSONObject();
		for (Map.Entry<String, String> p : r.params.entrySet())
			if (!p.getKey().equals("timestamp") && !p.getKey().startsWith("UserFlag"))
				params.put(p.getKey(), p.getValue());
		String id = store.stamp();
		JSONObject step = new JSONObject().put("taskid", id + "-1").put("name", "审批").put("assignee", approvers.get(0))
				.put("createtime", id).put("status", 1).put("description", "").put("attr2", "");
		JSONObject instance = new JSONObject().put("processinstanceid", id).put("kind", kind).put("attr1", k[0])
				.put("workflow_type", workflowType)
				.put("presentationsubject", store.users.get(r.user).optString("name") + "的" + (label.isEmpty() ? k[0] : label))
				.put("description", k[3].isEmpty() ? "" : r.param(k[3]))
				.put("processDetailType", kind.equals("startUserDefineWorkFlow") ? "2" : k[2].isEmpty() ? "" : r.param(k[2]))
				.put("creator", r.user).put("createtime", id).put("approver", r.param("approver")).put("copyto", r.param("copyto"))
				.put("attach", r.param("attach")).put("attach1", r.param("attach1")).put("params", params).put("status", 1)
				.put("isAllFinished", "0").put("steps", new JSONArray().put(step)).put("todo", new JSONArray().put(approvers.get(0)))
				.put("copyTo", new JSONArray(copyTo));
		store.table("workflow").add(instance);
		return new JSONObject().put("processinstanceid", id);
	}

	private boolean hasCostItem(String id) throws Exception {
		for (int i = 0; i < costItems.length(); i++)
			if (costItems.getJSONObject(i).optString("ID").equals(id))
				return true;
		return false;
	}
}
