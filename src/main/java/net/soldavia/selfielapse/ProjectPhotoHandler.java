/*
 * Deletes a project's photos (their files and database rows) and renames the project, using the
 * DAOs of the given database helper. File removal for a photo deletes the JPG and then its
 * thumbnail while holding the application-wide data lock. SQL failures are logged rather than
 * thrown, so callers see them only through the return values.
 */
package net.soldavia.selfielapse;

import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import net.soldavia.selfielapse.db.DatabaseHelper;
import net.soldavia.selfielapse.db.Photo;
import net.soldavia.selfielapse.db.Project;

public class ProjectPhotoHandler {

  public final static String TAG = ProjectPhotoHandler.class.getName();

  protected Project project;

  protected DatabaseHelper dbHelper;

  public ProjectPhotoHandler(DatabaseHelper dbHelper, Project project) {
    this.project = project;
    this.dbHelper = dbHelper;
  }

  /**
   * deletes the photos from the current project, then the project itself
   * 
   * @return the number of photo entries deleted
   */
  public int deletePhotosFromProject() {
    int files = 0;
    try {

      // Selects every photo row whose project_id matches this project.
      QueryBuilder<Photo, Integer> qb = dbHelper.getPhotoDao().queryBuilder();
      Where where = qb.where();
      where.eq("project_id", project.getId());

      List<Photo> photos = qb.query();
      for (Photo photo : photos) {
        // Files are removed before the rows, so a later SQL failure leaves rows whose files are
        // already gone.
        deletePhotoFiles(photo);
      }

      // The count comes from the DAO delete. If the query or this delete throws, the project row
      // is kept and 0 is returned.
      files = dbHelper.getPhotoDao().delete(photos);

      dbHelper.getProjectDao().delete(project);
    } catch (SQLException e) {
      Log.e(TAG, "error during deletion of project: ", e);
    }

    return files;
  }

  public static void deletePhotoFiles(Photo photo) {
    if (photo.getFilename() != null) {
      File file = new File(photo.getFilename());

      // The lock is the static object on SelfieLapseApp, shared with any other code that
      // synchronizes on it.
      synchronized (SelfieLapseApp.dataLock) {
        // The thumbnail is removed only when the JPG still exists.
        if (file.exists()) {

          file.delete();
          String filenameThumb = BitmapFileDomain.getThumbNameFromJPGName(photo.getFilename());
          File thumb = new File(filenameThumb);
          if (thumb.exists()) {
            thumb.delete();
          }

        }

      }
    }
  }

  /**
   * deletes the given photo for the current project
   */
  public void deletePhoto(Photo photo) {
    // Files go first, and the row is deleted even if no file was found.
    deletePhotoFiles(photo);

    try {
      dbHelper.getPhotoDao().delete(photo);
    } catch (SQLException e) {
      Log.e(TAG, "error during deletion of photo: ", e);
    }
  }

  /**
   * renames the project
   */
  public boolean renameProject(String name) {
    // An unchanged name skips the database write and returns false. True is returned only after a
    // successful update.
    if (!project.getName().equals(name)) {
      project.setName(name);
      try {
        dbHelper.getProjectDao().update(project);
        return true;
      } catch (SQLException e) {
        Log.e(TAG, "error during renaming of project: ", e);
      }
    }
    return false;
  }

}
