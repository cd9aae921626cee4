package net.soldavia.selfielapse.db;

import android.util.Log;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;

/**
 * A photo project. It travels in Intents, so it and its eagerly loaded photos are Serializable.
 */
@DatabaseTable
public class Project implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = Project.class.getName();

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String name;
    @DatabaseField
    private Date creationDate;
    /**
     * The file of the latest photo assigned to the project.
     */
    @DatabaseField
    private String filename;
    @DatabaseField
    private String videoFilename;
    /**
     * True when the photos changed since the last mp4 was made.
     */
    @DatabaseField
    private boolean isTainted;
    @DatabaseField
    private float aspectRatio;
    @DatabaseField
    private boolean isPortrait;
    @DatabaseField
    private boolean useFrontCamera;
    @DatabaseField
    private boolean showOverlay;
    @ForeignCollectionField(eager = true, orderColumnName = "creationDate")
    private ForeignCollection<Photo> photos;

    public Project() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getVideoFilename() {
        return videoFilename;
    }

    public void setVideoFilename(String videoFilename) {
        this.videoFilename = videoFilename;
    }

    public boolean isTainted() {
        return isTainted;
    }

    public void setIsTainted(boolean isTainted) {
        this.isTainted = isTainted;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public boolean isPortrait() {
        return isPortrait;
    }

    public void setIsPortrait(boolean isPortrait) {
        this.isPortrait = isPortrait;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    public boolean isShowOverlay() {
        return showOverlay;
    }

    public void setShowOverlay(boolean showOverlay) {
        this.showOverlay = showOverlay;
    }

    /**
     * The project's photos, oldest first, read again from the database on each call, so that the
     * photos stored since the project was loaded count too. Null on a project made with new, until
     * it is loaded from the database; a project that came through an Intent keeps the photos it
     * was sent with.
     */
    public ForeignCollection<Photo> getPhotos() {
        if (photos != null && photos.getDao() != null) {
            try {
                photos.refreshCollection();
            } catch (SQLException e) {
                Log.e(TAG, "could not reload the photos", e);
            }
        }
        return photos;
    }
}
