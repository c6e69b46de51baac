// Stand-in server's verify codes, password reset and trial company registration; the codes it issues stand for the SMS and are kept in the table "verifyCodes" (mobile, code), where tests read them.
package server;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

class Register {
	private final Store store;
	private final Random random = new Random();

	Register(Store store, Http http) {
		this.store = store;
		http.openRoute(Http.W + "app/sendVerifyCode4Mod.action", r -> sendCode(r, true));
		http.openRoute(Http.W + "app/resetPW.action", this::resetPassword);
		http.openRoute(Http.OA + "restapi/user/sendVerifyCode4OA", r -> sendCode(r, false));
		http.openRoute(Http.OA + "restapi/register/company/registerOA", this::registerCompany);
	}

	/** A code for the phone the app put into its identity parameters (ChatSDK.initUserInfo(phone, "")): one for a known user (password reset), or one for a new number (trial). */
	private Object sendCode(Http.Req r, boolean known) throws Exception {
		String mobile = Accounts.userOf(r.param("timestamp"), r.param("UserFlag1"));
		if (mobile == null || mobile.isEmpty())
			throw new Http.Fail(1, "手机号不能为空");
		if (known && !store.users.containsKey(mobile))
			throw new Http.Fail(1, "用户不存在");
		if (!known && store.users.containsKey(mobile))
			throw new Http.Fail(1, "该手机号已注册");
		List<JSONObject> codes = store.table("verifyCodes");
		codes.removeIf(c -> c.optString("mobile").equals(mobile));
		codes.add(new JSONObject().put("mobile", mobile).put("code", String.format("%06d", random.nextInt(1000000))));
		return null;
	}

	/** Takes the code issued to mobile; a code serves once. */
	private void useCode(String mobile, String vcode) throws Http.Fail {
		for (Iterator<JSONObject> it = store.table("verifyCodes").iterator(); it.hasNext();) {
			JSONObject c = it.next();
			if (c.optString("mobile").equals(mobile) && c.optString("code").equals(vcode)) {
				it.remove();
				return;
			}
		}
		throw new Http.Fail(1, "验证码错误");
	}

	private Object resetPassword(Http.Req r) throws Exception {
		String mobile = r.param("mobile");
		JSONObject u = store.users.get(mobile);
		if (u == null)
			throw new Http.Fail(1, "用户不存在");
		if (r.param("password").isEmpty())
			throw new Http.Fail(1, "密码不能为空");
		useCode(mobile, r.param("vcode"));
		u.put("password", r.param("password")).put("modificationDate", store.stamp());
		return null;
	}

	/** A new company: a top department of its name, and its contact as the company's administrator, who can then log in. */
	private Object registerCompany(Http.Req r) throws Exception {
		String mobile = r.param("mobile"), password = r.param("password");
		if (r.param("companyName").isEmpty() || r.param("name").isEmpty() || password.isEmpty())
			throw new Http.Fail(1, "注册信息不完整");
		if (!password.equals(r.param("rePassword")))
			throw new Http.Fail(1, "两次输入的密码不一致");
		if (store.users.containsKey(mobile))
			throw new Http.Fail(1, "该手机号已注册");
		useCode(mobile, r.param("vcode"));
		int orgId = store.departments.size() + 1;
		while (store.departments.containsKey(String.valueOf(orgId)))
			orgId++;
		store.departments.put(String.valueOf(orgId), new JSONObject().put("orgId", String.valueOf(orgId))
				.put("name", r.param("companyName")).put("parentOrgId", "0").put("orderNO", store.departments.size() + 1)
				.put("updateTime", store.stamp()).put("isValid", "1"));
		store.users.put(mobile, new JSONObject().put("mobile", mobile).put("name", r.param("name")).put("password", password)
				.put("sex", "1").put("signature", "").put("orgId", String.valueOf(orgId)).put("roleId", "1")
				.put("orderNO", store.users.size() + 1).put("cid", store.cid).put("modificationDate", store.stamp()));
		return store.profile(mobile);
	}
}
