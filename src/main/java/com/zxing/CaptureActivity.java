/*
 * Runs a camera-preview scanner that returns the first barcode or QR code it reads. The camera is
 * opened in onResume and released in onPause. The preview surface reports its lifecycle through
 * the SurfaceHolder callbacks, and the preview starts only once both the camera and the surface
 * exist. Each preview frame goes to onPreviewFrame, which decodes at most one frame at a time on a
 * worker thread. The first decoded text is returned to the caller as the "callData" extra with
 * RESULT_OK, and the screen then finishes.
 */
package com.zxing;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cytenix.chatoa4government.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Scans a QR code or barcode: decodes the camera's preview frames until one holds a code and
 * returns its text as "callData".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult never checks it and
     * only looks at the first grant result.
     */
    private static final int REQUEST_CAMERA = 1;

    /**
     * Non-null only between a successful openCamera and the next onPause, which releases the
     * camera and clears this field.
     */
    Camera camera;
    private SurfaceHolder holder;
    /**
     * The preview needs both the camera and the surface. Whichever of openCamera and
     * surfaceCreated runs second sees the other ready and starts the preview.
     */
    private boolean hasSurface;
    /**
     * Preview size read once when the camera opens. Every frame is decoded as a luminance plane of
     * exactly these dimensions.
     */
    private int frameWidth, frameHeight;
    /**
     * Volatile because it is set on the preview-callback thread and cleared on a decode thread.
     * Because only one decode runs at a time, the shared reader is never used by two threads at
     * once.
     */
    private volatile boolean decoding;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        holder.addCallback(this);
        // Only asks for the permission here; the camera itself is opened in onResume, which checks
        // the permission again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            openCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is cancelled, is treated like a denial: a
        // toast is shown and the scanner closes.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "没有相机权限，无法扫描", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before stopping the preview so no further frames reach this
            // activity. The field is then nulled so the next onResume opens the camera again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void openCamera() {
        try {
            // Camera.open can return null when there is no back-facing camera, or throw when the
            // camera cannot be opened; both cases end up in the null check below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        // If the surface does not exist yet, surfaceCreated starts the preview once it does.
        if (hasSurface)
            startPreview();
    }

    private void startPreview() {
        try {
            // A failed display setup is only logged; the callback and preview are still started.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Delivers every preview frame to onPreviewFrame.
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        hasSurface = true;
        if (camera != null)
            startPreview();
    }

    /**
     * Surface size changes are ignored; frames keep the preview size read in openCamera.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Stops a later openCamera from starting a preview on a surface that is gone, until
        // surfaceCreated sets this again.
        hasSurface = false;
    }

    /** Frames that arrive while one is being decoded are dropped. */
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        if (decoding)
            return;
        // Claimed before the thread starts, so frames arriving in the meantime return at the check
        // above.
        decoding = true;
        // Copied into locals so the worker uses the dimensions that belong to this frame.
        final int width = frameWidth, height = frameHeight;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                try {
                    // the preview's NV21 frame starts with its luminance plane, which is all the reader needs
                    result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                            new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
                } catch (ReaderException e) {
                    // no code in this frame
                } finally {
                    // Clears the state decodeWithState keeps, so each frame is decoded fresh,
                    // whether or not this one held a code.
                    reader.reset();
                }
                if (result == null) {
                    // Only a failed frame reopens decoding. After a success the flag stays set, so
                    // no more frames are decoded while the result is delivered.
                    decoding = false;
                    return;
                }
                final String text = result.getText();
                // setResult and finish run on the UI thread, not on the decode thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK, new Intent().putExtra("callData", text));
                        finish();
                    }
                });
            }
        }).start();
    }
}
