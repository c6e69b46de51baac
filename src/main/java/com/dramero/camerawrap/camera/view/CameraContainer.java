/*
 * Puts a CameraView over the whole frame and passes flash, switch and preview calls on to it.
 * takePicture asks the view for a JPEG. The callback writes the bytes to a file named by the time,
 * under the external files directory joined with rootPath, then decodes them and reports either a
 * Bitmap or a failure to the listener. rootPath is read when the callback runs, so it must be set
 * before a picture is taken.
 */
package com.dramero.camerawrap.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 拍照界面的相机区域：放一个 CameraView 预览；拍下的照片存进根目录（外部文件目录下 rootPath 文件夹），
 * 解码成 Bitmap 交给 TakePictureListener。
 */
@SuppressWarnings("deprecation")
public class CameraContainer extends FrameLayout {

	/**
	 * The listener hears onTakePictureFail either from the callback or straight away, when the
	 * view could not start the shot.
	 */
	public interface TakePictureListener {
		void onTakePictureEnd(Bitmap bm);

		void onTakePictureFail();
	}

	private final CameraView cameraView;
	private String rootPath = "";

	public CameraContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		cameraView = new CameraView(context);
		addView(cameraView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public void setFlashMode(CameraView.FlashMode flashMode) {
		cameraView.setFlashMode(flashMode);
	}

	public CameraView.FlashMode getFlashMode() {
		return cameraView.getFlashMode();
	}

	public void switchCamera() {
		cameraView.switchCamera();
	}

	/** 拍照后回到预览 */
	public void startTakePicture() {
		cameraView.startPreview();
	}

	public void takePicture(final TakePictureListener listener) {
		boolean started = cameraView.takePicture(new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				Bitmap bitmap = null;
				// A save or decode failure of any kind ends as a null bitmap, so the listener gets
				// onTakePictureFail instead of an exception.
				try {
					if (data != null) {
						// Saving comes first; if it throws, decoding is skipped and the shot
						// counts as failed.
						save(data);
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
				} catch (Throwable e) {
					bitmap = null;
				}
				if (bitmap == null) {
					listener.onTakePictureFail();
				} else {
					listener.onTakePictureEnd(bitmap);
				}
			}
		});
		if (!started) {
			listener.onTakePictureFail();
		}
	}

	private void save(byte[] data) throws Exception {
		File dir = new File(getContext().getExternalFilesDir(""), rootPath);
		// When the folder is missing and can't be made, the picture is not kept on disk, but it is
		// still decoded and delivered.
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}
		// The file name is the current time in milliseconds with .jpg appended.
		FileOutputStream out = new FileOutputStream(new File(dir, System.currentTimeMillis() + ".jpg"));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
