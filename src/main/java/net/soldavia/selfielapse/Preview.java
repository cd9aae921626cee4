package net.soldavia.selfielapse;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

/**
 * The camera preview. On each surface change it turns the preview to the display and calls
 * the refresh callback.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

    public static final String TAG = "Preview";

    /**
     * Called after the preview was (re)started, for example to refresh the overlay.
     */
    public interface RefreshCallback {
        void refresh();
    }

    private final Camera camera;
    private final int cameraId;
    private final RefreshCallback callback;

    public Preview(Context context, Camera camera, int cameraId, RefreshCallback callback) {
        super(context);
        this.camera = camera;
        this.cameraId = cameraId;
        this.callback = callback;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e(TAG, "error while setting preview display: ", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        camera.stopPreview();
        camera.setDisplayOrientation(getDisplayOrientation());
        surfaceCreated(holder);
        camera.startPreview();
        callback.refresh();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // CameraActivity stops and releases the camera in onPause.
    }

    /**
     * The clockwise turn of the preview that matches the camera's mounting to the display's
     * rotation; a front camera's preview is mirrored, so its turn is counted the other way.
     */
    private int getDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
