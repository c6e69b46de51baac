// Stand-in server's profile part: the asker's own name, avatar, signature, landline, public mail, sex, area and password, kept on the user (so the next login and contact sync return them), the friend requests the asker received, and which phone-book numbers are registered users.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

class Profile {
	private final Store store;

	Profile(Store store, Http http) {
		this.store = store;
		http.route(Http.W + "app/modNameHead.action", this::nameHead);
		http.route(Http.W + "app/modSign.action", r -> set(r.user, "signature", r.param("sign")));
		http.route(Http.W + "app/modTel.action", r -> set(r.user, "tel", r.param("tel")));
		http.route(Http.W + "app/modPubEmail.action", r -> set(r.user, "pubEmail", r.param("public_email")));
		http.route(Http.W + "app/modifySex.action", this::sex);
		http.route(Http.W + "app/modifyArea.action", this::area);
		http.route(Http.W + "app/modifyPassword.action", this::password);
		http.route(Http.W + "app/requestList.action", this::requests);
		http.route(Http.W + "app/findRegister.action", this::registered);
	}

	/** Changes one field of the user and marks the user changed for the next sync; answers the profile. */
	private JSONObject set(String user, String field, String value) throws Exception {
		store.users.get(user).put(field, value).put("modificationDate", store.stamp());
		return store.profile(user);
	}

	/** ModifyNameActivity sends name, PrivateInfoActivity headUrl (the path app/uploadImg.action answered). */
	private Object nameHead(Http.Req r) throws Exception {
		if (r.params.containsKey("name")) {
			if (r.param("name").trim().isEmpty())
				throw new Http.Fail(1, "昵称不能为空");
			return set(r.user, "name", r.param("name"));
		}
		if (r.params.containsKey("headUrl"))
			return set(r.user, "headUrl", r.param("headUrl"));
		throw new Http.Fail(1, "没有要修改的内容");
	}

	private Object sex(Http.Req r) throws Exception {
		if (!r.param("sex").equals("0") && !r.param("sex").equals("1"))
			throw new Http.Fail(1, "性别无效");
		return set(r.user, "sex", r.param("sex"));
	}

	private Object area(Http.Req r) throws Exception {
		set(r.user, "countryId", r.param("countryId"));
		set(r.user, "provinceId", r.param("provinceId"));
		return set(r.user, "cityId", r.param("cityId"));
	}

	/** The passwords come as MD5 hex; the old one must match the stored hash. */
	private Object password(Http.Req r) throws Exception {
		JSONObject u = store.users.get(r.user);
		if (!u.optString("password").equalsIgnoreCase(r.param("oldPassword")))
			throw new Http.Fail(1, "旧密码不正确");
		if (r.param("newPassword").isEmpty() || !r.param("newPassword").equals(r.param("rePassword")))
			throw new Http.Fail(1, "两次输入的密码不一致");
		set(r.user, "password", r.param("newPassword").toLowerCase());
		return new JSONObject();
	}

	/** The friend requests sent to the asker and not yet accepted (app/request.action keeps them). */
	private Object requests(Http.Req r) throws Exception {
		JSONArray list = new JSONArray();
		for (JSONObject req : store.requests.values())
			if (req.getString("to").equals(r.user))
				list.put(new JSONObject().put("mobile", req.getString("from"))
						.put("name", store.users.get(req.getString("from")).optString("name")));
		return list;
	}

	/** Of the comma-joined mobiles, the ones that are users. */
	private Object registered(Http.Req r) throws Exception {
		JSONArray list = new JSONArray();
		for (String mobile : r.param("mobiles").split(",")) {
			JSONObject u = store.users.get(mobile.trim());
			if (u != null && u.optString("isValid", "1").equals("1"))
				list.put(new JSONObject().put("mobile", mobile.trim()).put("headUrl", u.optString("headUrl"))
						.put("name", u.optString("name")));
		}
		return list;
	}
}
