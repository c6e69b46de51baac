/*
 * Starts the camera for a mail photo, with the image written to a new file under the app's
 * external "mail" directory. The file's path stays in the static photoPath until the next photo,
 * and the compose screen checks that path when the camera returns.
 */
package com.cytenix.chatoa4government.activity.mail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 写信时拍照：照片存到 photoPath，相机返回 RESULT_OK 后由写信页取用。
 */
public class WriteMailUtils {
	/**
	 * Shared by every caller and overwritten by each photo() call, so only the latest shot can be
	 * collected.
	 */
	public static String photoPath;

	public static void photo(Activity activity, int requestCode) {
		File dir = new File(activity.getExternalFilesDir(null), "mail");
		dir.mkdirs();
		File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
		photoPath = file.getPath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT asks the camera app to write the full image to this file instead of
		// returning a thumbnail.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(intent, requestCode);
	}
}
