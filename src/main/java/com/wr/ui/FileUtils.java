/*
 * Builds an ACTION_VIEW intent for a local file, using a type chosen from the extension, and hands
 * it to the system.
 */
package com.wr.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.cytenix.chatoa4government.utils.FileUtil;

import java.io.File;
import java.util.Locale;

public class FileUtils {

	/** Opens the file with an app that views its type (from the extension), or says there is none. */
	public static void openFile(File file, Activity activity) {
		String name = file.getName();
		// Takes the text after the last dot, lower-cased: "Report.PDF" gives "pdf", "a.tar.gz"
		// gives "gz", and a name without a dot gives empty.
		String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileUtil.FileToUri(file), type == null ? "*/*" : type);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "没有可以打开此文件的应用", Toast.LENGTH_SHORT).show();
		}
	}
}
