/*
 * Hashes the UTF-8 bytes of str and passes the 16-byte digest to CastUtil.bytesToHexString. Any
 * failure, including a null str, gives an empty string.
 */
package com.dramero.util;

import java.security.MessageDigest;

/**
 * MD5 digest as lowercase hex, as the server expects passwords.
 */
public class MD5Util {

    public static String getMD5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return CastUtil.bytesToHexString(md.digest(str.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
