/*
 * Owns one android.hardware.Camera that follows the surface lifecycle: creating the surface opens
 * the camera and starts the preview, a size change restarts the preview, and destroying the
 * surface releases the camera. The camera index and the flash mode survive reopening, since
 * openCamera releases the old camera first and applies the stored flash mode again. Every camera
 * error is swallowed and leaves camera null, which the package-private methods treat as having no
 * camera.
 */
package com.dramero.camerawrap.camera.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * 相机预览：打开 android.hardware.Camera，在这个 SurfaceView 上预览，按闪光灯模式设置参数，拍照得到 JPEG。
 */
@SuppressWarnings("deprecation")
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

	public enum FlashMode {
		ON, OFF, AUTO, TORCH
	}

	/**
	 * Null whenever no camera is open or the last open failed.
	 */
	private Camera camera;
	private int cameraId = 0;
	private FlashMode flashMode = FlashMode.OFF;

	public CameraView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	private void openCamera() {
		releaseCamera();
		try {
			camera = Camera.open(cameraId);
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(getHolder());
			applyFlashMode();
			camera.startPreview();
		} catch (Throwable e) {
			releaseCamera();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			try {
				// stopPreview can throw when the preview never started, and release must still run
				// afterwards.
				camera.stopPreview();
			} catch (Throwable e) {
			}
			camera.release();
			camera = null;
		}
	}

	void startPreview() {
		if (camera == null) {
			// With no camera yet, opening one also starts its preview.
			openCamera();
			return;
		}
		try {
			camera.startPreview();
		} catch (Throwable e) {
		}
	}

	void switchCamera() {
		if (Camera.getNumberOfCameras() < 2) {
			return;
		}
		// Steps through the indices in a cycle; with 2 cameras, id 0 becomes 1 and then 0 again.
		// Reopening moves the preview to the new camera.
		cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
		openCamera();
	}

	FlashMode getFlashMode() {
		return flashMode;
	}

	void setFlashMode(FlashMode mode) {
		// The mode is stored even when there is no camera, so openCamera can apply it later.
		flashMode = mode;
		applyFlashMode();
	}

	private void applyFlashMode() {
		if (camera == null) {
			return;
		}
		try {
			Camera.Parameters parameters = camera.getParameters();
			String value = flashMode == FlashMode.ON ? Camera.Parameters.FLASH_MODE_ON
					: flashMode == FlashMode.AUTO ? Camera.Parameters.FLASH_MODE_AUTO
					: flashMode == FlashMode.TORCH ? Camera.Parameters.FLASH_MODE_TORCH
					: Camera.Parameters.FLASH_MODE_OFF;
			List<String> supported = parameters.getSupportedFlashModes();
			// A mode the camera does not support, or a camera with no flash (a null list), leaves
			// the parameters unchanged, while the stored mode keeps the requested value.
			if (supported != null && supported.contains(value)) {
				parameters.setFlashMode(value);
				camera.setParameters(parameters);
			}
		} catch (Throwable e) {
		}
	}

	/** 拍一张照片；没有相机时返回 false。 */
	boolean takePicture(Camera.PictureCallback jpeg) {
		if (camera == null) {
			return false;
		}
		try {
			// Only the JPEG callback is passed; the shutter and raw callbacks are null. The
			// preview stops after a shot, which is why CameraContainer.startTakePicture starts it
			// again.
			camera.takePicture(null, null, jpeg);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
