/*
 * Runs the main screen under Robolectric as the launcher starts it, over a fresh database and a
 * reset AppRate singleton. Helpers drain the main looper, poll for background work and read the
 * latest dialog. They also create a project through the + dialog and list the grid's names. The
 * tests cover these paths: project creation and the camera start, with or without the camera
 * permission. Also the menu actions: reset help, about, backup, restore and feedback. Also the
 * analytics hit and the launch count kept by the rating library.
 */
package net.soldavia.selfielapse;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.Tracker;

import hotchemi.android.rate.AppRate;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.soldavia.selfielapse.db.Project;
import net.soldavia.selfielapse.preferences.preferences.PrefHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowResolveInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestData.freshDatabase();
        // AppRate keeps the first test's context in a static field.
        Field singleton = AppRate.class.getDeclaredField("singleton");
        // Clearing the field makes the next start build a new AppRate over this test's context.
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    private static MainActivity_ start() {
        // setup runs create, start and resume; idle then runs what startup posted to the main
        // looper.
        MainActivity_ a = Robolectric.buildActivity(MainActivity_.class).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for up to 20 seconds. Each round drains the main looper, so that
        // background work can post its result and close its dialog. The assert fails the test once
        // time is up.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            idle();
        }
    }

    private static MaterialDialog dialog() {
        // The dialog shown most recently by any activity, so each caller reads it right after the
        // action that opens it.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** + , a name, OK. */
    private static void newProject(MainActivity a, String name) {
        a.buttonPlus.performClick();
        idle();
        ((EditText) dialog().getCustomView()).setText(name);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private static List<String> gridNames(MainActivity a) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < a.gridview.getAdapter().getCount(); i++) {
            names.add(((Project) a.gridview.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static void assertCamera(Intent i, String name) {
        assertEquals(CameraActivity_.class.getName(), i.getComponent().getClassName());
        assertEquals(name, ((Project) i.getSerializableExtra("project")).getName());
        // Projects made with + open the camera with the flag that shows the project screen
        // afterwards.
        assertTrue(i.getBooleanExtra("startProjectViewAfterFinish", false));
    }

    @Test
    public void plusStoresNamedProjectsOpensCameraAndTheNextScreenListsThemNewestFirst() throws Exception {
        // With the permission granted, OK starts the camera at once.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity_ a = start();
        newProject(a, "Alpha");
        assertCamera(shadowOf(a).getNextStartedActivity(), "Alpha");
        // Gives the second project a later creation time, so that the newest-first order below is
        // stable.
        Thread.sleep(20);
        newProject(a, "");
        assertCamera(shadowOf(a).getNextStartedActivity(), "");
        assertEquals(2, TestData.db().getProjectDao().countOf());

        // A new activity reads the stored projects: the empty-named one, made last, comes before
        // Alpha.
        MainActivity_ b = start();
        assertEquals(List.of("", "Alpha"), gridNames(b));
        // A tap opens that project.
        GridView grid = b.gridview;
        // Position 1 is Alpha, so the started intent must carry Alpha's id.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 0);
        Intent open = shadowOf(b).getNextStartedActivity();
        assertEquals(ProjectActivity_.class.getName(), open.getComponent().getClassName());
        int alphaId = TestData.db().getProjectDao().queryForEq("name", "Alpha").get(0).getId();
        assertEquals(alphaId, open.getIntExtra("projectId", -1));
    }

    @Test
    public void refusedCameraOpensOnlyOnTheCameraRequestsGrant() {
        // No permission was granted here, so OK asks for it instead of starting the camera.
        MainActivity_ a = start();
        newProject(a, "Beta");
        ShadowActivity sa = shadowOf(a);
        // Only the system's permission dialog starts.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, sa.getNextStartedActivity().getAction());
        assertNull(sa.getNextStartedActivity());
        ShadowActivity.PermissionsRequest asked = sa.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        assertNotEquals(0, asked.requestCode);
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // A result with another request code starts nothing, and neither does a denial of the
        // camera request. Only the grant for that code opens the camera.
        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, granted);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(sa.getNextStartedActivity());
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        assertCamera(sa.getNextStartedActivity(), "Beta");
    }

    @Test
    public void resetHelpAboutLaunchCountAndScreenViewHit() {
        PrefHandler.setShowProjectHelp(false, app);
        PrefHandler.setShowCameraHelp(false, app);
        MainActivity_ a = start();
        // Starting the screen logs exactly one entry under the Tracker tag.
        assertEquals(1, ShadowLog.getLogsForTag(Tracker.TAG).size());
        shadowOf(a).clickMenuItem(R.id.action_reset_help);
        assertTrue(PrefHandler.isShowProjectHelp(app));
        assertTrue(PrefHandler.isShowCameraHelp(app));

        shadowOf(a).clickMenuItem(R.id.action_about);
        idle();
        String about = ((TextView) dialog().findViewById(R.id.aboutText)).getText().toString();
        // The about dialog's text names the version.
        assertTrue(about, about.contains("Version 1.6"));

        // The rating library counts launches in its own preferences, so a second start makes 2.
        assertEquals(1, launches());
        start();
        assertEquals(2, launches());
    }

    private int launches() {
        return app.getSharedPreferences("android_rate_pref_file", 0).getInt("android_rate_launch_times", 0);
    }

    @Test
    public void backupAndRestoreBringBackDatabaseAndFilesButNotFfmpeg() throws Exception {
        Project p = TestData.project("Kept", 40, 30, TestData.date(2020, 1, 1));
        String photo = p.getPhotos().iterator().next().getFilename();
        // The photo's path below filesDir keeps its leading separator, so the backup copy lies at
        // "files" + relative.
        String relative = photo.substring(app.getFilesDir().getAbsolutePath().length());
        MainActivity_ a = start();
        // With no backup yet, restore fails and still closes its dialog.
        shadowOf(a).clickMenuItem(R.id.action_restore);
        MaterialDialog failed = dialog();
        waitFor(() -> !failed.isShowing());
        shadowOf(a).clickMenuItem(R.id.action_backup);
        MaterialDialog backup = dialog();
        waitFor(() -> !backup.isShowing());
        // Backups go into a folder named after the app on external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
        assertTrue(new File(folder, "selfielapse.db").length() > 0);
        assertTrue(new File(folder, "files" + relative).isFile());

        // Changed data, and an ffmpeg program in the backup.
        p.setName("Changed");
        TestData.db().getProjectDao().update(p);
        TestData.project("New", 40, 30);
        assertTrue(new File(photo).delete());
        // A one-byte file named ffmpeg in the backup's files folder.
        try (FileOutputStream out = new FileOutputStream(new File(folder, "files/ffmpeg"))) {
            out.write(1);
        }
        shadowOf(a).clickMenuItem(R.id.action_restore);
        MaterialDialog restore = dialog();
        waitFor(() -> !restore.isShowing());
        // Restore undid the rename and dropped New, brought back the deleted photo and put no
        // ffmpeg into filesDir.
        assertEquals(List.of("Kept"), gridNames(a));
        assertTrue(new File(photo).isFile());
        assertFalse(new File(app.getFilesDir(), "ffmpeg").exists());
    }

    /**
     * Registers a viewer for exactly this URI, so that an intent to view it resolves.
     */
    private void resolvable(String uri) {
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
                ShadowResolveInfo.newResolveInfo(uri, "viewer.app", "viewer.app.View"));
    }

    private Uri feedback(MainActivity_ a, DialogAction button) {
        shadowOf(a).clickMenuItem(R.id.action_feedback);
        idle();
        dialog().getActionButton(button).performClick();
        idle();
        return shadowOf(a).getNextStartedActivity().getData();
    }

    @Test
    public void feedbackOpensStoreOrWebPageAndFeedbackLink() {
        String id = "details?id=net.soldavia.selfielapse";
        // With checks on, starting an activity that nothing resolves fails. So only the URIs
        // registered below can open.
        shadowOf(app).checkActivities(true);
        resolvable("http://play.google.com/store/apps/" + id);
        resolvable(app.getString(R.string.feedback_link));
        MainActivity_ a = start();
        // While the market URI does not resolve, the positive button falls back to the store's web
        // page.
        assertEquals("http://play.google.com/store/apps/" + id, feedback(a, DialogAction.POSITIVE).toString());
        resolvable("market://" + id);
        // Once the market URI resolves, the positive button opens it instead.
        assertEquals("market://" + id, feedback(a, DialogAction.POSITIVE).toString());
        // The negative button opens the feedback link.
        assertEquals(app.getString(R.string.feedback_link), feedback(a, DialogAction.NEGATIVE).toString());
    }
}
