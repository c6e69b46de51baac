// Stand-in for the Android-repackaged commons-codec DigestUtils: hands on to Apache commons-codec.
package org.apache.android.commons.codec.digest;

import java.io.IOException;
import java.io.InputStream;

public class DigestUtils {

	/**
	 * Lowercase hex MD5 of everything the stream holds.
	 */
	public static String md5Hex(InputStream data) throws IOException {
		return org.apache.commons.codec.digest.DigestUtils.md5Hex(data);
	}
}
