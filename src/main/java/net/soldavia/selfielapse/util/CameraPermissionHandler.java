package net.soldavia.selfielapse.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Starts the camera activity once the CAMERA permission is granted, asking for it first when
 * needed. The activity passes its permission results on to onRequestPermissionsResult.
 */
public class CameraPermissionHandler {

    /**
     * Not 0: ProjectActivity asks for storage with 0, and its result comes through here too.
     */
    public static final int REQUEST_CAMERA = 1;

    private final Activity activity;
    private Intent cameraIntent = null;

    /**
     * Called while the activity is still being constructed, so the activity is only used later.
     */
    public CameraPermissionHandler(Activity activity) {
        this.activity = activity;
    }

    public void checkPermissionAndStartCameraActivity(Intent intent) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            activity.startActivity(intent);
        } else {
            // Kept until the answer arrives.
            cameraIntent = intent;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA && cameraIntent != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            activity.startActivity(cameraIntent);
            cameraIntent = null;
        }
    }
}
