/*
 * An ORMLite table row for one photo, linked to its project through the project_id column.
 */
package net.soldavia.selfielapse.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

/**
 * One photo of a project. The image file is named after the id.
 */
@DatabaseTable
public class Photo implements Serializable {

    /**
     * Changing it makes earlier serialized forms fail to read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stays 0 until the Dao creates the row and fills in the generated id.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private Date creationDate;
    @DatabaseField
    private String filename;
    /**
     * Only read by PhotoAdapter's sort by name.
     */
    @DatabaseField
    private String name;
    /**
     * Only the project's id is stored. DatabaseHelper.querySortedPhotoOf filters on this column
     * name, so renaming it breaks that query.
     */
    @DatabaseField(foreign = true, columnName = "project_id")
    private Project project;

    public int getId() {
        return id;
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

    public void setProject(Project project) {
        this.project = project;
    }
}
