/*
 * Robolectric tests for the project screen's photo grid, photo review, stored settings,
 * missing-project handling, drawer rename and project deletion. Each test resets the database,
 * builds projects with TestData and opens the screen through open, which idles after setup so
 * loading has finished. cells renders every adapter position to read what the grid shows, and
 * shown drops the empty fillers from that list. await polls until work that ends off the main
 * looper has completed.
 */
package net.soldavia.selfielapse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.soldavia.selfielapse.db.Photo;
import net.soldavia.selfielapse.db.Project;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static net.soldavia.selfielapse.TestData.date;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectActivityTest {

    @Before
    public void setUp() {
        TestData.freshDatabase();
    }

    /**
     * The screen is opened with the literal "projectId" extra. Idling after setup lets the posted
     * grid loading run before the test reads it.
     */
    private static ActivityController<ProjectActivity_> open(Project p) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProjectActivity_.class)
                .putExtra("projectId", p.getId());
        ActivityController<ProjectActivity_> c = Robolectric.buildActivity(ProjectActivity_.class, i).setup();
        idle();
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The loop allows up to 200 rounds of 50 ms, about 10 seconds. Each round idles the main
        // looper so results posted back from background work are handled.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        // If the condition never held within the time limit, this final check fails the test.
        assertTrue(done.getAsBoolean());
    }

    /** What each grid cell shows: a header's title, a photo's day ("10."), null for a filler. */
    private static List<String> cells(GridView grid) {
        ListAdapter ad = grid.getAdapter();
        List<String> cells = new ArrayList<>();
        for (int pos = 0; pos < ad.getCount(); pos++) {
            // A null convertView makes the adapter build a new cell for each position. Header
            // cells hold R.id.header, photo cells hold R.id.day, and fillers hold neither, which
            // gives null.
            View v = ad.getView(pos, null, grid);
            TextView t = v.findViewById(R.id.header);
            if (t == null) t = v.findViewById(R.id.day);
            cells.add(t == null ? null : t.getText().toString());
        }
        return cells;
    }

    private static List<String> shown(GridView grid) {
        List<String> c = cells(grid);
        // Dropping the nulls leaves headers and days in grid order, regardless of how many fillers
        // pad each row.
        c.removeIf(s -> s == null);
        return c;
    }

    private static File thumbOf(Photo photo) throws Exception {
        // The thumbnail path comes from the photo's JPEG name, and an 8x8 black JPEG is written
        // there so that tests can check it is deleted with the photo.
        File thumb = new File(BitmapFileDomain.getThumbNameFromJPGName(photo.getFilename()));
        try (FileOutputStream out = new FileOutputStream(thumb)) {
            out.write(TestData.jpeg(8, 8, Color.BLACK));
        }
        return thumb;
    }

    private static Photo photoOf(Project p, int index) {
        // The photos come back as a collection, so they are copied into a list to be picked by
        // index.
        return new ArrayList<>(p.getPhotos()).get(index);
    }

    /** Headers per month and year; a tap below two headers opens that photo's review, whose delete removes it. */
    @Test
    public void tapBelowTwoHeadersOpensReviewThatDeletes() throws Exception {
        // One photo in March 2019 and two in March 2020 give two month headers, with photos below
        // each.
        Project p = TestData.project("P", 40, 30, date(2019, 3, 10), date(2020, 3, 5), date(2020, 3, 20));
        Photo old = photoOf(p, 0); // red, the only 2019 photo
        File jpg = new File(old.getFilename());
        File thumb = thumbOf(old);
        ActivityController<ProjectActivity_> c = open(p);
        ProjectActivity_ a = c.get();
        GridView grid = (GridView) a.findViewById(R.id.gridview);
        // Newest comes first: the 2020 header with days 20 and 5, then the 2019 header with day
        // 10.
        assertEquals(Arrays.asList("March 2020", "20.", "5.", "March 2019", "10."), shown(grid));

        // The position is looked up in the full list, fillers included, because it must match the
        // adapter position that is clicked.
        int pos = cells(grid).indexOf("10.");
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, grid.getAdapter().getItemId(pos));
        Intent review = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoReviewActivity_.class.getName(), review.getComponent().getClassName());
        assertEquals(p.getId(), review.getIntExtra("projectId", -1));
        assertEquals(old.getId(), review.getIntExtra("photoId", -1));

        // The project screen is paused and stopped, as it would be while the review screen covers
        // it.
        c.pause().stop();
        PhotoReviewActivity_ r = Robolectric.buildActivity(PhotoReviewActivity_.class, review).setup().get();
        ImageView image = (ImageView) r.findViewById(R.id.photo);
        assertEquals("image", image.getTransitionName());
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The review shows the photo at the project's 40x30 size.
        assertEquals(40, b.getWidth());
        assertEquals(30, b.getHeight());
        // The centre pixel of the 40x30 bitmap is checked with loose bounds, so JPEG error still
        // counts as red.
        int px = b.getPixel(20, 15);
        assertTrue(Color.red(px) > 200 && Color.green(px) < 60 && Color.blue(px) < 60);

        r.findViewById(R.id.buttonDelete).performClick();
        assertTrue(r.isFinishing());
        assertFalse(jpg.exists());
        assertFalse(thumb.exists());
        assertNull(TestData.db().getPhotoDao().queryForId(old.getId()));
        // Only the two March 2020 photos remain for this project.
        assertEquals(2, TestData.db().getPhotoDao().queryForEq("project_id", p.getId()).size());

        // Restarting and resuming the screen reloads the grid without the deleted photo and
        // without its 2019 header.
        c.restart().resume();
        idle();
        assertEquals(Arrays.asList("March 2020", "20.", "5."), shown(grid));
    }

    /** Settings made on one project screen show on the next; leaving closes without an ad. */
    @Test
    public void settingsKeptOnLeavingWithoutAd() throws Exception {
        Project p = TestData.project("S", 30, 40, date(2020, 1, 1));
        p.setIsPortrait(true);
        TestData.db().getProjectDao().update(p);
        ProjectActivity_ a = open(p).get();
        ((RadioButton) a.findViewById(R.id.radioSD)).performClick();
        ((NumberPicker) a.findViewById(R.id.pickerFrameRate)).setValue(7);
        a.findViewById(R.id.reverse).performClick();
        a.findViewById(R.id.previewAlwaysFirst).performClick();
        a.finish();
        idle();
        assertTrue(a.isFinishing());

        // A new screen on the same project must restore all four settings made on the first one.
        ProjectActivity_ b = open(p).get();
        assertTrue(((RadioButton) b.findViewById(R.id.radioSD)).isChecked());
        assertFalse(((RadioButton) b.findViewById(R.id.radioHDReady)).isChecked());
        assertEquals(7, ((NumberPicker) b.findViewById(R.id.pickerFrameRate)).getValue());
        assertTrue(((CheckBox) b.findViewById(R.id.reverse)).isChecked());
        assertTrue(((CheckBox) b.findViewById(R.id.previewAlwaysFirst)).isChecked());
    }

    /** A project that is gone when the screen opens, or that goes while it is away, closes the screen. */
    @Test
    public void missingProjectClosesTheScreen() throws Exception {
        Project gone = TestData.project("G", 40, 30, date(2020, 1, 1));
        // The project is deleted from the database, but the object keeps its id for the intent.
        TestData.db().getProjectDao().delete(gone);
        assertTrue(open(gone).get().isFinishing());

        Project p = TestData.project("P", 40, 30, date(2020, 1, 1));
        ActivityController<ProjectActivity_> c = open(p);
        // The project is deleted while the screen is paused, so the check on resume must notice
        // that it is gone and finish.
        c.pause();
        TestData.db().getProjectDao().delete(p);
        c.resume();
        assertTrue(c.get().isFinishing());
    }

    /** No photos, no video; rename on closing the drawer keeps newer changes; delete after "yes" removes this project only. */
    @Test
    public void drawerRenameDeleteAndNoPhotos() throws Exception {
        Project empty = TestData.project("E", 40, 30);
        ProjectActivity_ e = open(empty).get();
        // Creating a video for a project without photos only shows a toast and opens no dialog.
        e.findViewById(R.id.textButtonCreateVideo).performClick();
        idle();
        assertEquals(e.getString(R.string.warning_no_photos), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        Project p = TestData.project("Old", 40, 30, date(2020, 1, 1), date(2020, 2, 1));
        // The JPEG of the first photo and the thumbnail of the second cover both kinds of file
        // that the delete must remove.
        File jpg = new File(photoOf(p, 0).getFilename());
        File thumb = thumbOf(photoOf(p, 1));
        ActivityController<ProjectActivity_> c = open(p);
        ProjectActivity_ a = c.get();
        // A separate copy is loaded and marked tainted, so the screen's own project object is
        // outdated until it reloads.
        Project q = TestData.db().getProjectDao().queryForId(p.getId());
        q.setIsTainted(true); // as the camera does while the screen is paused
        TestData.db().getProjectDao().update(q);
        c.pause().resume();
        ((EditText) a.findViewById(R.id.editName)).setText("New");
        // The drawer opens and closes without animation, with an idle after each so its listeners
        // run. Closing the drawer is what saves the new name.
        a.mDrawerLayout.openDrawer(Gravity.START, false);
        idle();
        a.mDrawerLayout.closeDrawer(Gravity.START, false);
        idle();
        q = TestData.db().getProjectDao().queryForId(p.getId());
        assertEquals("New", q.getName());
        assertTrue(q.isTainted()); // the rename writes the current project, not a stale copy
        assertEquals("New", a.getSupportActionBar().getTitle());

        a.findViewById(R.id.buttonDeleteProject).performClick();
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The deletion finishes asynchronously, so the test waits until the screen is finishing.
        await(a::isFinishing);
        assertEquals(a.getString(R.string.project_deleted), ShadowToast.getTextOfLatestToast());
        assertNull(TestData.db().getProjectDao().queryForId(p.getId()));
        assertTrue(TestData.db().getPhotoDao().queryForEq("project_id", p.getId()).isEmpty());
        assertFalse(jpg.exists());
        assertFalse(thumb.exists());
        // The other project, "E", must still exist after this one is deleted.
        assertNotNull(TestData.db().getProjectDao().queryForId(empty.getId()));
    }
}
