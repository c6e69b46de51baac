/*
 * Full-screen photo capture screen that writes one JPEG to a file path given by the caller and
 * returns that path as its result. The shutter hides itself and asks the camera container for a
 * picture, and the container calls back onTakePictureEnd with the bitmap, which reveals the OK and
 * cancel buttons. Cancel clears the bitmap and restarts the preview. OK compresses the bitmap to
 * the path and finishes with RESULT_OK. Every failure, including a failed capture or a missing
 * bitmap or path, finishes with RESULT_CANCELED, and each result carries the same "path" extra.
 */
package com.cytenix.chatoa4government.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dramero.camerawrap.camera.view.CameraContainer;
import com.dramero.camerawrap.camera.view.CameraContainer.TakePictureListener;
import com.dramero.camerawrap.camera.view.CameraView.FlashMode;
import com.cytenix.chatoa4government.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends Activity implements OnClickListener,
		TakePictureListener {
	public static final String TAG = "CameraActivity";
	/**
	 * Holds the last captured picture between onTakePictureEnd and the OK or cancel tap; null
	 * means nothing is ready to save.
	 */
	private Bitmap mCameraBitmap;
	private CameraContainer mContainer;

	private View mHeaderBar;

	private ImageView mFlashView;
	private ImageView mSwitchCameraView;

	private TextView mOk;
	private TextView mCancel;

	private ImageButton mCameraShutterButton;
	/**
	 * Destination taken from the "filePath" extra; when that extra is absent it stays null and
	 * saving returns RESULT_CANCELED.
	 */
	private String packImageFilePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Any error while inflating or wiring the views, including running out of memory, shows a
		// short notice and closes the screen.
		try {
			setContentView(R.layout.camera);
			mHeaderBar = findViewById(R.id.camera_header_bar);
			mContainer = (CameraContainer) findViewById(R.id.container);
			mCameraShutterButton = (ImageButton) findViewById(R.id.btn_shutter_camera);
			mSwitchCameraView = (ImageView) findViewById(R.id.btn_switch_camera);
			mFlashView = (ImageView) findViewById(R.id.btn_flash_mode);
			mOk = (TextView) findViewById(R.id.tv_ok);
			mCancel = (TextView) findViewById(R.id.tv_cancel);
			mCameraShutterButton.setOnClickListener(this);
			mFlashView.setOnClickListener(this);
			mSwitchCameraView.setOnClickListener(this);
			mOk.setOnClickListener(this);
			mCancel.setOnClickListener(this);
			// OK and cancel stay hidden until a picture exists, so saving cannot be chosen before
			// a capture.
			mOk.setVisibility(View.INVISIBLE);
			mCancel.setVisibility(View.INVISIBLE);
			mContainer.setRootPath("零距政务");
			mContainer.setAnimationCacheEnabled(false);
			packImageFilePath = this.getIntent().getStringExtra("filePath");

			mContainer.setFlashMode(FlashMode.OFF);
		} catch (Throwable e) {
			Toast.makeText(CameraActivity.this, "内存不足，请稍后再试",
					Toast.LENGTH_SHORT).show();
			finish();
		}

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_shutter_camera:
			// The shutter is hidden so a second tap cannot start another capture while one is
			// running; restartCamera shows it again.
			mCameraShutterButton.setVisibility(View.INVISIBLE);
			mContainer.takePicture(this);
			break;
		case R.id.btn_flash_mode:
			// Each tap moves the flash one step through OFF, AUTO, TORCH, ON and back to OFF, and
			// the icon is updated to match; e.g. one tap from AUTO gives TORCH.
			if (mContainer.getFlashMode() == FlashMode.ON) {
				mContainer.setFlashMode(FlashMode.OFF);
				mFlashView.setImageResource(R.drawable.camera_btn_flash_off);
			} else if (mContainer.getFlashMode() == FlashMode.OFF) {
				mContainer.setFlashMode(FlashMode.AUTO);
				mFlashView.setImageResource(R.drawable.camera_btn_flash_auto);
			} else if (mContainer.getFlashMode() == FlashMode.AUTO) {
				mContainer.setFlashMode(FlashMode.TORCH);
				mFlashView.setImageResource(R.drawable.camera_btn_flash_torch);
			} else if (mContainer.getFlashMode() == FlashMode.TORCH) {
				mContainer.setFlashMode(FlashMode.ON);
				mFlashView.setImageResource(R.drawable.camera_btn_flash_on);
			}
			break;
		case R.id.btn_switch_camera:
			mContainer.switchCamera();
			break;
		case R.id.tv_ok:
			saveAndFinishCamera();
			break;
		case R.id.tv_cancel:
			restartCamera();
			break;
		}
	}

	public void restartCamera() {
		mOk.setVisibility(View.INVISIBLE);
		mCancel.setVisibility(View.INVISIBLE);
		mCameraShutterButton.setVisibility(View.VISIBLE);
		mCameraBitmap = null;
		mContainer.startTakePicture();

	}

	public void saveAndFinishCamera() {

		// With no bitmap or no target path there is nothing to write, so the caller gets
		// RESULT_CANCELED.
		if (mCameraBitmap == null || packImageFilePath == null) {
			mCameraBitmap = null;
			setResult(RESULT_CANCELED, getIntent()
					.putExtra("path", packImageFilePath));
			finish();
			return;
		}

		File myCaptureFile = new File(packImageFilePath);
		try {
			// createNewFile returns false when the file already exists; that value is ignored, and
			// the stream opened below truncates the old file.
			myCaptureFile.createNewFile();
		} catch (IOException e) {

			setResult(RESULT_CANCELED, getIntent()
					.putExtra("path", packImageFilePath));
			finish();
			return;
		}
		FileOutputStream bos = null;
		try {
			bos = new FileOutputStream(myCaptureFile);
		} catch (FileNotFoundException e) {

			setResult(RESULT_CANCELED, getIntent()
					.putExtra("path", packImageFilePath));
			finish();
			return;
		}
		// Quality 100 is the highest JPEG setting, so the file keeps as much detail as the format
		// allows.
		mCameraBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		try {
			bos.flush();
		} catch (IOException e) {

			setResult(RESULT_CANCELED, getIntent()
					.putExtra("path", packImageFilePath));
			finish();
			return;
		}
		try {
			bos.close();
		} catch (IOException e) {

			setResult(RESULT_CANCELED, getIntent()
					.putExtra("path", packImageFilePath));
			finish();
			return;
		}
		// Dropping the reference lets the bitmap be collected once the screen is gone.
		mCameraBitmap = null;
		setResult(RESULT_OK, getIntent().putExtra("path", packImageFilePath));
		finish();

	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "CameraActivity onDestory");
		super.onDestroy();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	public void onTakePictureEnd(Bitmap bm) {
		mOk.setVisibility(View.VISIBLE);
		mCancel.setVisibility(View.VISIBLE);
		mCameraBitmap = bm;
	}

	/**
	 * A failed capture ends the screen at once and shows the same notice as a failed start.
	 */
	public void onTakePictureFail() {
		setResult(RESULT_CANCELED, getIntent()
				.putExtra("path", packImageFilePath));
		Toast.makeText(CameraActivity.this, "内存不足，请稍后再试", Toast.LENGTH_SHORT)
				.show();
		finish();
	}

}
