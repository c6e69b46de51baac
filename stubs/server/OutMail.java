// Stand-in server's public mailbox part: the company's outgoing mail account (mail/outmail/...), its password kept DES-encrypted as the app decrypts it.
package server;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONObject;

/**
 * The setting is one record of the store's table "outMail": setId, accountName, mailAddress, mailPass (DES/ECB/PKCS5 with
 * the key EditMailActivity uses, Base64), smtpHost, smtpPort, popHost, popPort. Before one is saved, the setting read is empty.
 */
class OutMail {
	static final String KEY = "CHANGEME";
	private final Store store;

	OutMail(Store store, Http http) {
		this.store = store;
		http.route(Http.OA + "mail/outmail/getDefaultOutMailSetting", this::get);
		http.route(Http.OA + "mail/outmail/setDefaultOutMailSetting", this::set);
	}

	private Object get(Http.Req r) throws Exception {
		List<JSONObject> t = store.table("outMail");
		if (!t.isEmpty())
			return t.get(0);
		JSONObject empty = new JSONObject();
		for (String k : new String[] { "setId", "accountName", "mailAddress", "mailPass", "smtpHost", "smtpPort", "popHost", "popPort" })
			empty.put(k, "");
		return empty;
	}

	private Object set(Http.Req r) throws Exception {
		List<JSONObject> t = store.table("outMail");
		String setId = t.isEmpty() ? UUID.randomUUID().toString() : t.get(0).getString("setId");
		if (!r.param("setId").isEmpty() && !r.param("setId").equals(setId))
			throw new Http.Fail(1, "公网邮箱设置不存在");
		if (r.param("mailUserId").isEmpty() || r.param("mailPassword").isEmpty())
			throw new Http.Fail(1, "邮箱和密码不能为空");
		JSONObject s = new JSONObject().put("setId", setId).put("accountName", r.param("mailUserName"))
				.put("mailAddress", r.param("mailUserId")).put("mailPass", encrypt(r.param("mailPassword")))
				.put("smtpHost", r.param("stmpHost")).put("smtpPort", r.param("stmpPort"))
				.put("popHost", r.param("imapHost")).put("popPort", r.param("imapPort"));
		t.clear();
		t.add(s);
		return new JSONObject();
	}

	static String encrypt(String plain) throws Exception {
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes(StandardCharsets.UTF_8))));
		return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}
}
