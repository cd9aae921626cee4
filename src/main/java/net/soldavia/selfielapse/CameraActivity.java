/*
 * Runs a camera preview for one project, takes photos, stores them as files and database rows, and
 * can show one of the project's earlier photos as a half-transparent overlay. onResume opens the
 * camera and starts the preview, and onPause stops and releases it. A shutter press goes through
 * takePicture to storeCameraPicture, which writes the Photo row and bitmap file. It then either
 * assigns the photo to the project at once or, if the aspect ratio clashes, first offers a
 * snackbar to drop it. The sensor listener keeps mOrientation current; that value rotates the
 * controls and is saved with each photo and into the project. init needs the view fields set and
 * loads the project whose camera and overlay choices are written back on every assigned photo.
 */
package net.soldavia.selfielapse;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.analytics.HitBuilders;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.soldavia.selfielapse.db.DatabaseHelper;
import net.soldavia.selfielapse.db.Photo;
import net.soldavia.selfielapse.db.Project;
import net.soldavia.selfielapse.preferences.preferences.PrefHandler;
import net.soldavia.selfielapse.util.FileIOHelper;
import net.soldavia.selfielapse.util.TrackingHelper;

public class CameraActivity extends Activity {


    /**
     * ORIENTATION_START has the same value as ORIENTATION_LANDSCAPE_NORMAL; the other four values
     * are the states determineOrientation stores in mOrientation.
     */
    public static final int ORIENTATION_START = 3;
    public static final int ORIENTATION_PORTRAIT_NORMAL = 1;
    public static final int ORIENTATION_PORTRAIT_INVERTED = 2;
    public static final int ORIENTATION_LANDSCAPE_NORMAL = 3;
    public static final int ORIENTATION_LANDSCAPE_INVERTED = 4;
    public static final String TAG = "CameraActivity";
    public static final String EXTRA_PROJECT = "project";
    public static final String EXTRA_PROJECT_ID = "projectId";
    public static final String EXTRA_STARTPROJAFTERFINISH = "startProjectViewAfterFinish";
    private static final int REQUEST_CAMERA = 0;
    FloatingActionButton buttonTrigger;
    FloatingActionButton buttonOverlay;
    FloatingActionButton buttonCreate;
    FloatingActionButton buttonOtherCamera;
    TextSwitcher textCounter;
    FrameLayout previewFrame;
    ImageView overlay;
    private BitmapFileDomain bitmapFileDomain;
    private Preview mPreview;
    /**
     * Angle the controls were last rotated to, so each new rotation animation starts from where
     * the previous one ended.
     */
    float fromDegrees = 0f;
    private Camera mCamera;
    private OrientationEventListener mOrientationEventListener;
    protected boolean startProjectViewAfterFinish = false;
    private DatabaseHelper databaseHelper = null;
    private int thumbSize = 200;
    /**
     * -1 matches none of the orientation constants, so the first sensor reading always rotates the
     * controls and sets a real value.
     */
    private int mOrientation = -1;
    protected int projectId;
    protected Project project;
    private boolean useFront = true;
    private boolean showOverlay = false;
    /**
     * Static, set by getCameraInstance to the index of the camera it opened, and read by
     * initCameraAndStartPreview for the Preview.
     */
    private static int cameraId = 0;
    private Bitmap lastImage = null;
    private int counter = 0;
    private ShowcaseView showCaseView = null;
    private View root;
    protected MaterialDialog progressDialog;
    boolean useFirstForOverlay = false;
    private TrackingHelper trackingHelper;

    /**
     * Opens the first camera facing the requested way, or the last camera in the list if none
     * matches, and returns null when opening fails.
     */
    public static Camera getCameraInstance(boolean front) {
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera c = null;
        try {
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {

                Camera.CameraInfo info =
                        new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                // The i + 1 check makes the final loop pass open that camera whatever it faces, so
                // on a device with only a back camera a front request still gets a camera.
                if (info.facing == facing || (i + 1 == Camera.getNumberOfCameras())) {
                    cameraId = i;
                    c = Camera.open(i);
                    break;
                }
            }

            Camera.Parameters params = c.getParameters();
            List<Camera.Size> sizes = params.getSupportedPictureSizes();
            // Every supported size 1920 wide is applied in turn, so if several exist the last one
            // listed wins; if none exists, the camera's default picture size stays.
            for (Camera.Size size : sizes) {
                if (size.width == 1920) {
                    params.setPictureSize(size.width, size.height);
                    c.setParameters(params);
                }

            }

        } catch (Exception e) {

            Log.e(TAG, "error while opening camera", e); // Camera is not available (in use or does not exist)

        }
        return c; // returns null if camera is unavailable
    }

    /**
     * Loads the project and its saved settings, prepares the counter and overlay flag, and shows
     * the camera help once; the view fields must already be set.
     */
    public void init() {
        thumbSize = getResources().getDimensionPixelSize(R.dimen.thumbsize);

        // A Project passed in wins over projectId; the project is then reloaded from the database
        // by that id either way.
        if (project != null) {
            projectId = project.getId();
        }
        try {
            project = getDatabaseHelper().getProjectDao().queryForId(projectId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        this.bitmapFileDomain = new BitmapFileDomain(project, getFilesDir());
        useFront = project.isUseFrontCamera();
        showOverlay = project.isShowOverlay();

        textCounter.setFactory(new ViewSwitcher.ViewFactory() {

            public View makeView() {
                TextView myText = new TextView(CameraActivity.this);
                myText.setTextColor(Color.WHITE);
                myText.setGravity(Gravity.CENTER);
                return myText;
            }
        });

        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);

        textCounter.setInAnimation(in);
        textCounter.setOutAnimation(out);
        textCounter.setText(String.valueOf(project.getPhotos().size()));
        // counter starts at the stored photo count, so the number shown matches the project before
        // any new shot.
        counter = project.getPhotos().size();
        hideSystemUI();
        setupOrientationEventListener();

        if (PrefHandler.isShowCameraHelp(CameraActivity.this)) {
            this.showCaseView = new ShowcaseView.Builder(this)
                    .setContentTitle(getString(R.string.showcase_camera_title))
                    .setContentText(getString(R.string.showcase_camera_help))
                    .hideOnTouchOutside().setStyle(R.style.ShowcaseView_sl).build();

            showCaseView.show();
            // Clearing the preference right after showing means the help appears only once per
            // install.
            PrefHandler.setShowCameraHelp(false, CameraActivity.this);
        }
        useFirstForOverlay = PrefHandler.isFirstAsOverlay(this);
        buttonTrigger.setBackgroundTintList(new ColorStateList(new int[][]{new int[]{0}}, new int[]{getResources().getColor(R.color.colorTrigger)}));

        refreshButtonVisibility();
        trackingHelper = ((SelfieLapseApp) getApplication()).getTrackingHelper();
        trackingHelper.getTracker();

    }

    /**
     * Opens the camera chosen by useFront and puts a fresh Preview in the frame; without a camera
     * the activity toasts and closes.
     */
    private void initCameraAndStartPreview() {
        mCamera = getCameraInstance(useFront);
        if (mCamera == null) {
            Toast.makeText(this, getText(R.string.warning_camera_in_use), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mPreview = new Preview(this, mCamera, cameraId, new Preview.RefreshCallback() {
                @Override
                public void refresh() {
                    refreshOverlay();
                }
            });
            // Clearing the frame first keeps a single Preview after a resume or a camera switch.
            previewFrame.removeAllViews();
            previewFrame.addView(mPreview);
            try {
                mCamera.setPreviewDisplay(mPreview.getHolder());
            } catch (IOException e) {
                e.printStackTrace();
            }
            mCamera.startPreview();
        }
    }

    /**
     * Called from both init and onResume; onPause disables the current listener, so each resume
     * needs an enabled one.
     */
    protected void setupOrientationEventListener() {
        mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {

                determineOrientation(orientation);

            }
        };

        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        initCameraAndStartPreview();
        setupOrientationEventListener();
    }


    /**
     * Maps the sensor's 0–359 degrees to four sectors and rotates the controls only when the
     * sector changes. For example, 300 gives landscape normal at 0 degrees, 180 gives portrait
     * inverted at 90, and 100 falls to the last branch, landscape inverted at 180.
     */
    protected void determineOrientation(int orientation) {
        if (orientation >= 315 || orientation < 45) {
            if (mOrientation != ORIENTATION_PORTRAIT_NORMAL) {
                mOrientation = ORIENTATION_PORTRAIT_NORMAL;
                rotateViewForAllButtons(-90);
            }
        } else if (orientation < 315 && orientation >= 225) {
            if (mOrientation != ORIENTATION_LANDSCAPE_NORMAL) {
                mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
                rotateViewForAllButtons(0);
            }
        } else if (orientation < 225 && orientation >= 135) {
            if (mOrientation != ORIENTATION_PORTRAIT_INVERTED) {
                mOrientation = ORIENTATION_PORTRAIT_INVERTED;
                rotateViewForAllButtons(90);
            }
        } else if (mOrientation != ORIENTATION_LANDSCAPE_INVERTED) {
            mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
            rotateViewForAllButtons(180);
        }
    }

    /**
     * The shutter button is not in this set and so never rotates.
     */
    public void rotateViewForAllButtons(float angle) {
        rotateView(buttonOverlay, angle);
        rotateView(buttonCreate, angle);
        rotateView(textCounter, angle);
        rotateView(buttonOtherCamera, angle);
        fromDegrees = angle;
    }

    /**
     * Opens the project screen for projectId when the flag is set, which also happens when finish
     * is called because no camera could be opened.
     */
    @Override
    public void finish() {
        if (startProjectViewAfterFinish) {
            Intent i = new Intent(this, ProjectActivity_.class);
            i.putExtra(CameraActivity.EXTRA_PROJECT_ID, projectId);
            startActivity(i);
        }
        super.finish();
    }

    /**
     * fillAfter on both the set and the rotation keeps the view at the end angle after the 250 ms
     * turn; the pivot is the view's centre.
     */
    private void rotateView(View view, float toDegrees) {
        AnimationSet animSet = new AnimationSet(true);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.setFillAfter(true);
        animSet.setFillEnabled(true);

        final RotateAnimation animRotate = new RotateAnimation(fromDegrees, toDegrees,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        animRotate.setDuration(250);
        animRotate.setFillAfter(true);
        animSet.addAnimation(animRotate);
        view.startAnimation(animSet);
    }

    /**
     * Stops and releases the camera so other apps can use it; onResume opens it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (showCaseView != null && showCaseView.isShowing()) {
            showCaseView.hide();
        }
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        hideSystemUI();

    }

    private void hideSystemUI() {
        // Hide the status bar: window flag on old versions, system UI flag otherwise
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // intentionally empty
    }


    /**
     * The analytics hit is sent before capture; the JPEG bytes come back in onPictureTaken and go
     * to storeCameraPicture. Any throwable, such as from a camera that is not ready, is only
     * logged.
     */
    public void buttonTrigger() {

        try {
            trackingHelper.getTracker().send(new HitBuilders.EventBuilder().setCategory(getString(R.string.category_global))
                    .setAction(getString(R.string.action_photo)).build());
            mCamera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    storeCameraPicture(data);
                }
            });
        } catch (Throwable e) {
            Log.e(TAG, "takePicture failed: ", e);
        }
    }

    public void buttonOverlay() {
        // The bitmap is loaded before showOverlay turns true, and refreshButtonVisibility then
        // shows or hides the overlay view to match the flag.
        if (!showOverlay) {
            refreshOverlay();
            showOverlay = true;
        } else {
            showOverlay = false;
        }
        refreshButtonVisibility();
    }

    /**
     * Loads the photo picked by querySortedPhotoOf for useFirstForOverlay, scaled to the preview
     * frame, and shows it at half opacity; with no photo the overlay is left as it was.
     */
    protected void refreshOverlay() {
        Photo p = null;
        try {
            p = getDatabaseHelper().querySortedPhotoOf(project, useFirstForOverlay);
        } catch (SQLException e) {
            Log.e(TAG, "error while fetching photo...", e);
        }
        if (p == null) {
            return;
        }
        try {
            lastImage = FileIOHelper.decodeScaledBitmap(bitmapFileDomain.getImageFile(p), previewFrame.getWidth(), previewFrame.getHeight());
            if (lastImage != null) {
                // Below 1 means taller than wide, for example 1080 by 1920 gives 0.5625, and such
                // bitmaps are turned by -90 degrees.
                float aspectRatio = (float) lastImage.getWidth() / lastImage.getHeight();
                Matrix matrix = new Matrix();
                // mirror horizontally for front camera
                if (useFront) {
                    matrix.postScale(-1, 1);
                }

                if (aspectRatio < 1) {
                    matrix.postRotate(-90);
                }
                // The scale is measured on the bitmap's width before the rotation is applied.
                if(lastImage.getWidth() != mPreview.getWidth()){
                    // For example, a 1000 px bitmap on a 500 px preview gives a scale of 0.5.
                    float scale = (float) mPreview.getWidth() / lastImage.getWidth();
                    matrix.postScale(scale, scale);
                }

                // An identity matrix means nothing to mirror, turn or scale, so the decoded bitmap
                // is shown without making a copy.
                if (matrix.isIdentity()) {
                    overlay.setImageBitmap(lastImage);
                } else {
                    Bitmap rotated = Bitmap.createBitmap(lastImage, 0, 0, lastImage.getWidth(), lastImage.getHeight(),
                            matrix, true);
                    overlay.setImageBitmap(rotated);
                }
                overlay.setAlpha(0.5f);
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "can not display overlay: ", e);
        }
    }

    /**
     * Uses the view's visibility, not showOverlay, so a camera switch that hid the view also stops
     * overlay refreshes.
     */
    protected boolean isOverlayActive() {
        return overlay.getVisibility() == View.VISIBLE;
    }


    /**
     * Only one camera can be held at a time, so the current one is released before the other side
     * is opened. showOverlay is left as is, so the next refreshButtonVisibility shows the overlay
     * again.
     */
    public void buttonOtherCamera() {
        mCamera.stopPreview();
        mCamera.release();
        useFront = !useFront;
        overlay.setVisibility(View.GONE);
        initCameraAndStartPreview();
    }

    /**
     * Opens the project screen with createVideo set to true.
     */
    public void buttonCreate() {
        Intent intent = new Intent(this, ProjectActivity_.class);
        intent.putExtra(EXTRA_PROJECT_ID, projectId);
        intent.putExtra("createVideo", true);
        startActivity(intent);
    }

    /**
     * Runs under SelfieLapseApp.dataLock so photo and project writes do not interleave with other
     * code that takes that lock. The Photo row is written before the file, so storeBitmapFile gets
     * the saved record.
     */
    protected void storeCameraPicture(final byte[] data) {
        synchronized (SelfieLapseApp.dataLock) {
            // create the photo record
            Photo p = new Photo();
            Date currentDate = Calendar.getInstance().getTime();
            p.setCreationDate(currentDate);
            try {
                p.setProject(project);
                getDatabaseHelper().getPhotoDao().createOrUpdate(p);
            } catch (SQLException e) {
                Log.e(TAG, "error during storing of photo: ", e);
            }
            float aspectRatio = bitmapFileDomain.storeBitmapFile(data, p, thumbSize, mOrientation, useFront);
            // The snackbar is used only when the project already has photos, both ratios are
            // positive and they differ. For example, a project at 0.75 and a new shot at 1.33 ask
            // first, while a project still at 0 takes the new ratio directly.
            if (aspectRatio > 0 && project.getPhotos().size() > 0
                    && project.getAspectRatio() > 0 &&
                    aspectRatio != project.getAspectRatio()) {
                showAspectDialog(p, aspectRatio);
            } else {
                assignPhotoToProject(p, aspectRatio);
            }
        }
    }

    /**
     * Shows the mismatch warning with a "no" action that deletes the new photo's files and row,
     * then restarts the preview.
     */
    public void showAspectDialog(final Photo photo, final float aspectRatio) {
        Snackbar snackbar = Snackbar.make(previewFrame, R.string.warning_wrong_aspect_ratio,
                Snackbar.LENGTH_LONG).setAction(R.string.no, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePhoto(photo);
                storeCameraPictureSuccess(true);
            }
        });
        // onDismissed runs whenever the snackbar closes. After the "no" action the photo is
        // already removed, so only the other dismissals (timeout, swipe, ...) assign it.
        snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                if (event != DISMISS_EVENT_ACTION) assignPhotoToProject(photo, aspectRatio);
            }
        });
        snackbar.show();
    }

    /**
     * Files are deleted before the row; a failed row delete is only logged.
     */
    public void removePhoto(Photo photo) {
        ProjectPhotoHandler.deletePhotoFiles(photo);
        try {
            getDatabaseHelper().getPhotoDao().delete(photo);
        } catch (SQLException e) {
            Log.e(TAG, "could not delete file: ", e);
        }
    }

    /**
     * Saves the photo and makes it the project's latest: its file becomes the project filename,
     * the project is marked tainted and gets this ratio. Camera side and overlay flag are stored
     * so init restores them next time. On an SQLException it only logs, and
     * storeCameraPictureSuccess is not reached.
     */
    public void assignPhotoToProject(Photo photo, float aspectRatio) {
        try {
            getDatabaseHelper().getPhotoDao().update(photo);
            project.setFilename(photo.getFilename());
            project.setIsTainted(true);
            project.setAspectRatio(aspectRatio);
            // Both portrait states count as portrait; any other value, including -1 before a
            // sensor reading, stores landscape.
            if (mOrientation == ORIENTATION_PORTRAIT_INVERTED || mOrientation == ORIENTATION_PORTRAIT_NORMAL) {
                project.setIsPortrait(true);
            } else {
                project.setIsPortrait(false);
            }
            project.setUseFrontCamera(useFront);
            project.setShowOverlay(showOverlay);
            getDatabaseHelper().getProjectDao().update(project);
            storeCameraPictureSuccess(true);
        } catch (SQLException e) {
            Log.e(TAG, "error during storing of photo: ", e);
        }
    }

    /**
     * After takePicture the preview is stopped, so this restarts it; a failure there closes the
     * activity.
     */
    protected void storeCameraPictureSuccess(boolean success) {
        if (success) {
            // The incremented value is what gets shown, for example 4 becomes 5 on screen; counter
            // is then reset to the project's photo count for the next shot.
            counter++;
            textCounter.setText(String.valueOf(counter));
            counter = project.getPhotos().size();

        }
        if (isOverlayActive()) {
            refreshOverlay();
        }
        try {
            mCamera.startPreview();
        } catch (Throwable e) {
            Log.e(TAG, "error while starting camera preview: ", e);
            finish();
        }
        refreshButtonVisibility();
    }

    /**
     * The camera switch button appears only with two or more cameras, and the overlay view follows
     * showOverlay.
     */
    private void refreshButtonVisibility() {
        if (Camera.getNumberOfCameras() < 2) {
            buttonOtherCamera.setVisibility(View.GONE);
        } else {
            buttonOtherCamera.setVisibility(View.VISIBLE);
        }

        if (showOverlay) {
            overlay.setVisibility(View.VISIBLE);
        } else {
            overlay.setVisibility(View.GONE);
        }
    }

    /**
     * Created lazily on first use; onDestroy hands it back and clears the field.
     */
    private DatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Gives the helper back to OpenHelperManager, which closes the database when no one holds it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

}
