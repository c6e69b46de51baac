/*
 * Maps recorder result codes 1000 to 1003 to their constant names as strings, e.g. 1001 gives
 * "E_NOSDCARD"; any unlisted code, such as 42, falls through to "E_UNKOWN".
 */
package com.dramero;

import android.content.Context;
import android.content.res.Resources;

public class RecorderErrCode {

	public static String getErrorInfo(Context context, int errCode) throws Resources.NotFoundException {
		switch (errCode) {
			case RecorderErrCode.SUCCESS:
				return "success";
			case E_NOSDCARD:
				return "E_NOSDCARD";
			case E_STATE_RECODING:
				return "E_STATE_RECODING";
			case E_UNKOWN:
				return "E_UNKOWN";

		}
		return "E_UNKOWN";
	}

	public final static int SUCCESS = 1000;
	public final static int E_NOSDCARD = 1001;
	public final static int E_STATE_RECODING = 1002;
	public final static int E_UNKOWN = 1003;

}
