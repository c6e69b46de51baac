// Stand-in for net.ossrs.yasea.SrsCameraView (yasea): a plain SurfaceView; no camera is opened, no preview is drawn.
package net.ossrs.yasea;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * yasea's is a GLSurfaceView that opens the camera and renders its preview.
 */
public class SrsCameraView extends SurfaceView {
    public SrsCameraView(Context context) {
        super(context);
    }

    public SrsCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
