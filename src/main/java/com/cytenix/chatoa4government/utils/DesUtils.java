/*
 * Decrypts Base64 text with a DES key made from a string.
 */
package com.cytenix.chatoa4government.utils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) of text sent Base64-encoded, as the OA server keeps the public mailbox's password.
 */
public class DesUtils {

	public static String decrypt(String cipherText, Charset charset, String key) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		// DESKeySpec takes the first 8 bytes of the key in the given charset. A key shorter than 8
		// bytes throws InvalidKeyException.
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(charset))));
		// A wrong key or damaged text throws from doFinal, and the exception goes to the caller.
		return new String(cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT)), charset);
	}
}
