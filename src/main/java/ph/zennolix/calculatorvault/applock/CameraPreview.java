package ph.zennolix.calculatorvault.applock;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the intruder camera's preview on the lock screen's SurfaceView: once both the camera is
 * set and the surface exists, the camera draws its preview into the surface and the preview is
 * started, so a picture can be taken. The SurfaceView stays where its layout puts it; this group
 * holds it and follows its surface. The camera itself is opened and released by the lock screen.
 */
public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {
    private final SurfaceView surfaceView;
    private final SurfaceHolder holder;
    private Camera camera;
    private boolean surfaceReady;

    @SuppressWarnings("deprecation")
    public CameraPreview(Context context, SurfaceView surfaceView) {
        super(context);
        this.surfaceView = surfaceView;
        this.holder = surfaceView.getHolder();
        this.holder.addCallback(this);
        // This call only matters on old platforms, where a camera preview surface needs the
        // push-buffer type. Newer platforms set the type themselves and ignore it, which is why
        // the deprecation warning is suppressed.
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * The camera and the surface can arrive in either order, and whichever comes second starts the
     * preview. Passing null forgets the camera but does not stop a running preview.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
        if (camera != null && surfaceReady) {
            startPreview();
        }
    }

    @Override
    public void setKeepScreenOn(boolean keepScreenOn) {
        // The SurfaceView need not be a child of this group, so the flag is set on it directly as
        // well.
        super.setKeepScreenOn(keepScreenOn);
        surfaceView.setKeepScreenOn(keepScreenOn);
    }

    /**
     * Failures are only logged, so callers get no error; the preview simply stays off.
     */
    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        if (camera == null || surfaceHolder.getSurface() == null) {
            return;
        }
        // The preview restarts on the changed surface.
        try {
            // The preview is stopped before the display is set again on the changed surface.
            camera.stopPreview();
        } catch (RuntimeException e) {
            // the preview was not running
        }
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared first, so a camera set after this point does not start a preview on a surface
        // that no longer exists.
        surfaceReady = false;
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                // the camera was already released
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Every child fills the whole group.
            child.layout(0, 0, right - left, bottom - top);
        }
    }
}
