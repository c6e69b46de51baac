// Stand-in server's organisation admin part: new departments, roles and users (with the default password that the permission 增加用户(默认密码123456) names), and the permissions granted to a role.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

class OrgAdmin {
	/** The password of a user made by addUser, as the permission's name states, kept as its MD5 like the seed's. */
	static final String DEFAULT_PASSWORD = "123456";

	private final Store store;

	OrgAdmin(Store store, Http http) {
		this.store = store;
		http.route(Http.OA + "restapi/department/addDepartment", this::addDepartment);
		http.route(Http.OA + "restapi/role/addRole", this::addRole);
		http.route(Http.OA + "restapi/user/addUser", this::addUser);
		http.route(Http.OA + "restapi/permission/saveRolePermission", this::saveRolePermission);
	}

	/** The smallest number above every id of the map's keys that are numbers. */
	private static String nextId(Iterable<String> ids) {
		long max = 0;
		for (String id : ids) {
			try {
				max = Math.max(max, Long.parseLong(id));
			} catch (NumberFormatException e) {
				// not a number: takes no part
			}
		}
		return String.valueOf(max + 1);
	}

	private static String required(Http.Req r, String name, String message) throws Http.Fail {
		if (r.param(name).trim().isEmpty())
			throw new Http.Fail(1, message);
		return r.param(name).trim();
	}

	/** A department under an existing one, last among its siblings; the next contacts sync brings it. */
	private Object addDepartment(Http.Req r) throws Exception {
		String name = required(r, "departmentName", "部门名称不能为空");
		String parent = required(r, "parentDepartmentId", "请选择上级部门");
		if (!store.departments.containsKey(parent))
			throw new Http.Fail(1, "上级部门不存在");
		int order = 1;
		for (JSONObject d : store.departments.values()) {
			if (d.optString("parentOrgId").equals(parent))
				order = Math.max(order, d.optInt("orderNO") + 1);
		}
		String id = nextId(store.departments.keySet());
		JSONObject d = new JSONObject().put("orgId", id).put("name", name).put("parentOrgId", parent).put("orderNO", order)
				.put("description", r.param("departmentDesc")).put("updateTime", store.stamp()).put("isValid", "1");
		store.departments.put(id, d);
		return d;
	}

	/** A role under an existing role, in an existing department, with no permissions yet. */
	private Object addRole(Http.Req r) throws Exception {
		String name = required(r, "roleName", "职务名称不能为空");
		String parent = required(r, "parentRoleId", "请选择上级职务");
		String department = required(r, "departmentId", "请选择部门");
		if (!store.roles.containsKey(parent))
			throw new Http.Fail(1, "上级职务不存在");
		if (!store.departments.containsKey(department))
			throw new Http.Fail(1, "部门不存在");
		String id = nextId(store.roles.keySet());
		JSONObject role = new JSONObject().put("id", id).put("name", name).put("pid", parent).put("orgId", department)
				.put("description", r.param("roleDesc")).put("permissions", new JSONArray());
		store.roles.put(id, role);
		return new JSONObject().put("id", id).put("name", name).put("pid", parent);
	}

	/** A colleague of the company with the default password, who can log in at once and shows in the next sync. */
	private Object addUser(Http.Req r) throws Exception {
		String mobile = required(r, "userId", "手机号不能为空");
		String name = required(r, "userName", "用户名称不能为空");
		String role = required(r, "roleId", "请选择职务");
		String department = required(r, "departmentId", "请选择部门");
		if (store.users.containsKey(mobile))
			throw new Http.Fail(1, "该手机号已注册");
		if (!store.roles.containsKey(role))
			throw new Http.Fail(1, "职务不存在");
		if (!store.departments.containsKey(department))
			throw new Http.Fail(1, "部门不存在");
		store.users.put(mobile, new JSONObject().put("mobile", mobile).put("name", name)
				.put("password", Accounts.md5(DEFAULT_PASSWORD)).put("sex", "1").put("signature", "").put("orgId", department)
				.put("roleId", role).put("orderNO", store.users.size() + 1).put("cid", store.cid)
				.put("modificationDate", store.stamp()));
		return store.profile(mobile);
	}

	/** Replaces the role's permissions with the ids sent (comma-separated); the role's users get them at their next login. */
	private Object saveRolePermission(Http.Req r) throws Exception {
		JSONObject role = store.roles.get(r.param("roleIds"));
		if (role == null)
			throw new Http.Fail(1, "职务不存在");
		JSONArray granted = new JSONArray();
		for (String id : r.param("permissionIds").split(",")) {
			if (store.permissions.containsKey(id.trim()))
				granted.put(id.trim());
		}
		role.put("permissions", granted);
		return null;
	}
}
