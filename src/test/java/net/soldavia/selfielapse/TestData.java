package net.soldavia.selfielapse;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;

import net.soldavia.selfielapse.db.DatabaseHelper;
import net.soldavia.selfielapse.db.Photo;
import net.soldavia.selfielapse.db.Project;

import org.robolectric.RuntimeEnvironment;

/**
 * Test data: projects with photos, stored as the camera stores them (rows and JPEG files at
 * BitmapFileDomain's paths). The photos of a project are coloured COLORS[0], COLORS[1], ... in
 * the order of the dates given.
 */
public final class TestData {

    public static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    /**
     * OpenHelperManager keeps its helper in a static field, which outlives a Robolectric test:
     * every test starts on a helper of its own application's database.
     */
    public static DatabaseHelper freshDatabase() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        OpenHelperManager.setHelper(helper);
        return helper;
    }

    public static DatabaseHelper db() {
        return OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
    }

    public static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    public static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, 12, 0, 0);
        return calendar.getTime();
    }

    /**
     * A stored project whose photos are width x height JPEGs, one per date, reloaded from the
     * database so that its photos are loaded.
     */
    public static Project project(String name, int width, int height, Date... dates) throws Exception {
        Project project = new Project();
        project.setName(name);
        project.setCreationDate(new Date());
        project.setAspectRatio((float) width / height);
        db().getProjectDao().create(project);
        BitmapFileDomain files = new BitmapFileDomain(project, RuntimeEnvironment.getApplication().getFilesDir());
        for (int i = 0; i < dates.length; i++) {
            Photo photo = new Photo();
            photo.setCreationDate(dates[i]);
            photo.setProject(project);
            db().getPhotoDao().create(photo);
            photo.setFilename(files.getImageFile(photo));
            try (FileOutputStream out = new FileOutputStream(photo.getFilename())) {
                out.write(jpeg(width, height, COLORS[i % COLORS.length]));
            }
            db().getPhotoDao().update(photo);
        }
        return db().getProjectDao().queryForId(project.getId());
    }
}
