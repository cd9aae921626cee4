/*
 * Runs the camera screen under Robolectric with a shadow camera whose shutter returns a generated
 * JPEG of a chosen size. Each test starts from a fresh database and two registered cameras, back
 * as id 0 and front as id 1. Helpers start the activity, take a shot, drain the main looper and
 * reload the project from the database. The tests check what a shot stores and what it changes on
 * the project, and how orientation turns the buttons. They also check the snackbar that asks about
 * a photo of another shape, and the overlay of the first or last photo.
 */
package net.soldavia.selfielapse;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import net.soldavia.selfielapse.db.Photo;
import net.soldavia.selfielapse.db.Project;
import net.soldavia.selfielapse.preferences.preferences.PrefHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.ShutterCamera.class)
public class CameraActivityTest {

    /** The device's part: the shutter hands over a real JPEG instead of the shadow's empty one. */
    @Implements(Camera.class)
    public static class ShutterCamera extends ShadowCamera {
        /**
         * Static so that shoot can set it before the click without a handle on the shadow
         * instance.
         */
        static byte[] picture;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Calls the JPEG callback at once, inside the click, and never calls the shutter or
            // raw callbacks.
            jpeg.onPictureTaken(picture, null);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestData.freshDatabase();
        // Drops camera infos left by an earlier test, so ids 0 and 1 below are the only cameras.
        ShadowCamera.clearCameraInfo();
        // 0 faces back, 1 front: a project not using the front camera must get 0, not the fallback
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 0 : 1, info);
        }
    }

    /**
     * The finish flag is put into the intent only when true, so the false case tests a missing
     * extra. setup runs the activity through create, start and resume.
     */
    private CameraActivity_ start(Project project, boolean projectAfterFinish) {
        Intent intent = new Intent(app, CameraActivity_.class).putExtra("project", project);
        if (projectAfterFinish) intent.putExtra("startProjectViewAfterFinish", true);
        return Robolectric.buildActivity(CameraActivity_.class, intent).setup().get();
    }

    private static void idle(int seconds) {
        // Runs main-looper tasks that are due within the given time. idle(0) runs only what is due
        // now, and the tests use 10 seconds to let the snackbar time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void shoot(CameraActivity a, int w, int h) {
        ShutterCamera.picture = TestData.jpeg(w, h, Color.BLUE);
        // The click reaches ShutterCamera.takePicture, and idle(0) then runs what the picture
        // handling posted to the main looper.
        a.buttonTrigger.performClick();
        idle(0);
    }

    // Robolectric's ShadowViewAnimator keeps its own displayed index, so TextSwitcher.setText
    // always writes the real getNextView(): the counter's text is read there
    private static String counter(CameraActivity a) {
        return ((TextView) a.textCounter.getNextView()).getText().toString();
    }

    private static Project reload(Project p) throws Exception {
        // Reads a fresh row, because the activity's changes are not made on p.
        return TestData.db().getProjectDao().queryForId(p.getId());
    }

    private File jpg(Project p, Photo photo) {
        // The JPEG lies in the project's folder under files and is named by the photo id.
        return new File(BitmapFileDomain.getProjectDir(app.getFilesDir(), p.getId()), photo.getId() + ".jpg");
    }

    @Test
    public void shutterStoresPhotoAndProjectStateAndButtonsOpenProject() throws Exception {
        // as the main screen's + does: a stored project without photos, opened with the finish flag
        Project p = new Project();
        p.setName("new");
        p.setCreationDate(new Date());
        TestData.db().getProjectDao().create(p);
        CameraActivity_ a = start(p, true);
        // A project not using the front camera opens camera 0, the back one from setUp.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, a.buttonOtherCamera.getVisibility());
        assertEquals("0", counter(a));

        // buttons turn only when the orientation bucket changes
        a.determineOrientation(0);
        // Orientation 0 gives fromDegrees -90 and starts an animation. 30 stays in the same
        // bucket, so the same animation object stays. 90 is a new bucket, with 180 and a new
        // animation.
        assertEquals(-90f, a.fromDegrees, 0f);
        Object turned = a.buttonCreate.getAnimation();
        assertNotNull(turned);
        a.determineOrientation(30);
        assertSame(turned, a.buttonCreate.getAnimation());
        a.determineOrientation(90);
        assertEquals(180f, a.fromDegrees, 0f);
        assertNotSame(turned, a.buttonCreate.getAnimation());
        // Back to the bucket in which a 400x300 shot is stored turned.
        a.determineOrientation(0);

        shoot(a, 400, 300);
        List<Photo> photos = TestData.db().getPhotoDao().queryForAll();
        assertEquals(1, photos.size());
        File file = jpg(p, photos.get(0));
        assertEquals(file.getAbsolutePath(), photos.get(0).getFilename());
        assertTrue(file.length() > 0);
        // The shot also leaves a thumbnail file next to the JPEG.
        assertTrue(new File(BitmapFileDomain.getThumbNameFromJPGName(file.getAbsolutePath())).length() > 0);
        Project s = reload(p);
        assertEquals(file.getAbsolutePath(), s.getFilename());
        // The 400x300 shot turned is 300x400, and 300 / 400 = 0.75. This first photo also became
        // the project's preview file and set the tainted flag.
        assertEquals(0.75f, s.getAspectRatio(), 0.001f); // turned to portrait
        assertTrue(s.isPortrait());
        assertTrue(s.isTainted());
        assertEquals("1", counter(a));
        // the counter and the shape check see the photos stored since the camera opened
        shoot(a, 400, 300);
        assertEquals("2", counter(a));
        shoot(a, 400, 300);
        assertEquals("3", counter(a));
        // Three shots of the project's shape raise no snackbar. The fourth, 300x400 turned to
        // 400x300, differs in shape and shows the snackbar with its action.
        assertNull(a.findViewById(R.id.snackbar_action));
        shoot(a, 300, 400);
        assertNotNull(a.findViewById(R.id.snackbar_action));

        // Create opens the project screen with createVideo set. Finishing then opens it again
        // without createVideo, because the camera was started with the finish flag.
        a.buttonCreate.performClick();
        Intent create = shadowOf(a).getNextStartedActivity();
        assertEquals(ProjectActivity_.class.getName(), create.getComponent().getClassName());
        assertEquals(p.getId(), create.getIntExtra("projectId", -1));
        assertTrue(create.getBooleanExtra("createVideo", false));
        a.finish();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(ProjectActivity_.class.getName(), view.getComponent().getClassName());
        assertEquals(p.getId(), view.getIntExtra("projectId", -1));
        assertFalse(view.getBooleanExtra("createVideo", false));
    }

    @Test
    public void otherAspectRatioAnsweredNoIsDroppedAndTimeoutAssigns() throws Exception {
        Project p = TestData.project("r", 400, 300, TestData.date(2020, 1, 1));
        CameraActivity_ a = start(p, false);
        a.determineOrientation(0);
        shoot(a, 400, 300); // turned to 300x400: 0.75 against the project's 1.33
        List<Photo> photos = TestData.db().getPhotoDao().queryForAll();
        Photo rejected = photos.get(photos.size() - 1);
        File file = jpg(p, rejected);
        assertTrue(file.exists());
        View no = a.findViewById(R.id.snackbar_action);
        assertNotNull(no);
        // Answering No deletes the JPEG, its thumbnail and the row. The project's ratio, preview
        // file and tainted flag stay as they were.
        no.performClick();
        idle(10);
        assertFalse(file.exists());
        assertFalse(new File(BitmapFileDomain.getThumbNameFromJPGName(file.getAbsolutePath())).exists());
        assertEquals(1, TestData.db().getPhotoDao().countOf());
        Project s = reload(p);
        assertEquals(400f / 300, s.getAspectRatio(), 0.001f);
        assertNull(s.getFilename());
        assertFalse(s.isTainted());

        // any other dismissal (here the timeout) keeps the photo for the project
        a.determineOrientation(270);
        shoot(a, 300, 400);
        assertNotNull(a.findViewById(R.id.snackbar_action));
        idle(10);
        assertEquals(2, TestData.db().getPhotoDao().countOf());
        // After the timeout the project takes the new ratio 0.75 and isPortrait false, the photo
        // becomes its preview file, and the project is tainted.
        s = reload(p);
        assertEquals(0.75f, s.getAspectRatio(), 0.001f);
        assertFalse(s.isPortrait());
        assertTrue(s.isTainted());
        assertTrue(new File(s.getFilename()).exists());
    }

    @Test
    public void overlayShowsFirstOrLastPhotoAsSet() throws Exception {
        Project p = TestData.project("o", 400, 300, TestData.date(2020, 1, 1), TestData.date(2020, 2, 1));
        // Once per preference value, each time in a new activity over the same two-photo project.
        for (boolean first : new boolean[]{true, false}) {
            PrefHandler.setFirstAsOverlay(first, app);
            CameraActivity_ a = start(p, false);
            a.buttonOverlay.performClick();
            assertEquals(View.VISIBLE, a.overlay.getVisibility());
            Bitmap b = ((BitmapDrawable) a.overlay.getDrawable()).getBitmap();
            // Samples the centre pixel and allows 40 per channel for the colour shifts of JPEG and
            // scaling.
            int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
            int expected = first ? TestData.COLORS[0] : TestData.COLORS[1];
            assertTrue(first + ": " + Integer.toHexString(c), Math.abs(Color.red(c) - Color.red(expected)) < 40
                    && Math.abs(Color.green(c) - Color.green(expected)) < 40
                    && Math.abs(Color.blue(c) - Color.blue(expected)) < 40);
            // A second click hides the overlay again.
            a.buttonOverlay.performClick();
            assertEquals(View.GONE, a.overlay.getVisibility());
        }
    }
}
