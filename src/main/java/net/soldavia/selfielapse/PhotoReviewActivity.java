package net.soldavia.selfielapse;

import android.graphics.BitmapFactory;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

import net.soldavia.selfielapse.db.DatabaseHelper;
import net.soldavia.selfielapse.db.Photo;
import net.soldavia.selfielapse.db.Project;

/**
 * Shows one photo of a project, which can be deleted from here.
 */
public class PhotoReviewActivity extends AppCompatActivity {

    public static final String TAG = "PhotoReviewActivity";
    public static final String EXTRA_PROJECT_ID = "projectId";
    public static final String EXTRA_PHOTO_ID = "photoId";

    protected int projectId;
    protected int photoId;

    protected ImageView photo;
    protected FloatingActionButton buttonDelete;

    private DatabaseHelper databaseHelper;
    private Project project;
    private Photo shownPhoto;

    /**
     * Loads the photo and its project, and shows the photo's image file.
     */
    public void init() {
        databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        try {
            project = databaseHelper.getProjectDao().queryForId(projectId);
            shownPhoto = databaseHelper.getPhotoDao().queryForId(photoId);
        } catch (SQLException e) {
            Log.e(TAG, "error while loading photo: ", e);
            finish();
            return;
        }
        photo.setImageBitmap(BitmapFactory.decodeFile(
                new BitmapFileDomain(project, getFilesDir()).getImageFile(shownPhoto)));
    }

    /**
     * Deletes the photo's files and row, then closes.
     */
    public void buttonDelete() {
        new ProjectPhotoHandler(databaseHelper, project).deletePhoto(shownPhoto);
        finish();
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
