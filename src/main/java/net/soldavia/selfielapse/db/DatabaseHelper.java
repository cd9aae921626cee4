package net.soldavia.selfielapse.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens the app's database "selfielapse.db" and hands out the DAOs of its two tables. Activities
 * get it through OpenHelperManager.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public static final String TAG = DatabaseHelper.class.getName();
    public static final String DATABASE_NAME = "selfielapse.db";
    private static final int DATABASE_VERSION = 1;

    private Dao<Project, Integer> projectDao = null;
    private Dao<Photo, Integer> photoDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Project.class);
            TableUtils.createTable(connectionSource, Photo.class);
        } catch (SQLException e) {
            Log.e(TAG, "could not create the tables", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Version 1 is the only version, so there is nothing to upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }

    public Dao<Project, Integer> getProjectDao() throws SQLException {
        if (projectDao == null) {
            projectDao = getDao(Project.class);
        }
        return projectDao;
    }

    public Dao<Photo, Integer> getPhotoDao() throws SQLException {
        if (photoDao == null) {
            photoDao = getDao(Photo.class);
        }
        return photoDao;
    }

    /**
     * The project's oldest photo when first is true, else its newest; null when it has none.
     * Photos taken in the same millisecond are told apart by id.
     */
    public Photo querySortedPhotoOf(Project project, boolean first) throws SQLException {
        QueryBuilder<Photo, Integer> qb = getPhotoDao().queryBuilder();
        qb.where().eq("project_id", new SelectArg(project.getId()));
        qb.orderBy("creationDate", first).orderBy("id", first);
        return qb.queryForFirst();
    }
}
