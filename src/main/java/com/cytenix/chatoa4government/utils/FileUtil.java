/*
 * Turns a File into a Uri that another app may open.
 */
package com.cytenix.chatoa4government.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.dramero.ChatSDK;

import java.io.File;

public class FileUtil {

	/**
	 * A file handed to another app: from Android 7.0 on a content URI of the app's FileProvider
	 * (its path names are the ones com.dramero.util.FileUtils.getRealPath2Image turns back into
	 * paths), before that a file URI.
	 */
	public static Uri FileToUri(File file) {
		// API 24 is Android 7.0. From that version on, handing a file URI to another app throws
		// FileUriExposedException.
		if (Build.VERSION.SDK_INT >= 24) {
			Context context = ChatSDK.Instance().getContext();
			// The authority must match a FileProvider that the app declares, and the file must lie
			// under one of its paths; otherwise getUriForFile throws IllegalArgumentException.
			return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
		}
		return Uri.fromFile(file);
	}
}
