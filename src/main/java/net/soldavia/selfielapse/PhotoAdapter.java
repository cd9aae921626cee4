/*
 * Feeds a grid with the photos of one project, read through DatabaseHelper's photo DAO.
 * updateObjects runs the query with the current filter ids and sort settings and clears the
 * selection. getView draws each cell from the loaded list, loading a thumbnail with Picasso and
 * tinting selected cells. Selection is stored as list positions, so it holds only until the next
 * reload.
 */
package net.soldavia.selfielapse;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.soldavia.selfielapse.db.DatabaseHelper;
import net.soldavia.selfielapse.db.Photo;
import net.soldavia.selfielapse.db.Project;

public class PhotoAdapter extends BaseAdapter {
    public static final String TAG = ProjectAdapter.class.getName();
    /**
     * Positions in photos, not photo ids.
     */
    private Set<Integer> selectedItems = new HashSet<Integer>();
    private List<Photo> photos;
    /**
     * When non-empty, limits the query to these ids; ids pile up across addFilterIDs calls until
     * removeFilter.
     */
    private List<Integer> filterIds = new ArrayList<Integer>();
    private Sort sortBy = Sort.CHANGEDATE;
    private boolean selectionMode = false;
    private boolean sortAsc = true;
    private Context context;
    private DateFormat timeFormat;
    private SimpleDateFormat sdf;


    private DatabaseHelper databaseHelper;

    private int projectId;

    private Project project;

    public enum Sort {
        NAME,
        CHANGEDATE
    }

    /**
     * Photos load before the project lookup, and a failed or empty lookup leaves bitmapFileDomain
     * unset.
     */
    public PhotoAdapter(Context context, int projectId, DatabaseHelper databaseHelper) {
        this.context = context;
        this.photos = new ArrayList<Photo>();
        this.databaseHelper = databaseHelper;
        this.projectId = projectId;
        updateObjects();
        try {
            project = databaseHelper.getProjectDao().queryForId(projectId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (project != null) {
            bitmapFileDomain = new BitmapFileDomain(project, this.context.getFilesDir());
        }
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        // Pattern "d" gives the day of month without padding, so the 5th becomes "5".
        sdf = new SimpleDateFormat("d");
    }

    public Sort getSortBy() {
        return sortBy;
    }

    /**
     * Sort settings take effect only at the next updateObjects.
     */
    public void setSortBy(Sort sortBy) {
        this.sortBy = sortBy;
    }

    public boolean isSortAsc() {
        return sortAsc;
    }

    public void setSortAsc(boolean sortAsc) {
        this.sortAsc = sortAsc;
    }

    public void removeFilter() {
        filterIds.clear();
    }

    public void addFilterIDs(List<Integer> ids) {
        this.filterIds.addAll(ids);
    }

    @Override
    public int getCount() {
        // Handles a null list, unlike getItem and getItemId.
        return photos == null ? 0 : photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return photos.get(position).getId();
    }

    public void selectItem(int position) {

        selectedItems.add(position);
    }

    public void deselectItem(int position) {

        // The int is boxed, so this removes that value from the set and does not index into it.
        selectedItems.remove(position);
    }

    public void resetSelection() {
        selectedItems.clear();
    }

    /**
     * Maps stored positions to photos in the current list; HashSet iteration follows no fixed
     * order.
     */
    public List<Photo> getSelected() {
        List<Photo> result = new ArrayList<Photo>();
        for (Integer id : selectedItems) {
            result.add(photos.get(id));
        }
        return result;
    }

    public void updateObjects() {

        try {
            QueryBuilder<Photo, Integer> builder = databaseHelper.getPhotoDao().queryBuilder();
            // Positions refer to the old list, so the selection is dropped before reloading.
            selectedItems.clear();
            Where<Photo, Integer> where = builder.where();
            // With filterIds [3, 7] and projectId 2 this builds id IN (3, 7) AND project_id = 2;
            // with no filter only the project condition applies.
            if (filterIds != null && filterIds.size() > 0) {
                where.in("id", filterIds).and();
            }
            where.eq("project_id", projectId);
            if (sortBy == Sort.CHANGEDATE) {
                builder.orderBy("creationDate", sortAsc);
            } else {
                builder.orderBy("name", sortAsc);
            }
            // On SQLException photos keeps its previous list.
            photos = builder.query();
        } catch (SQLException e) {
            Log.e(TAG, "db exception", e);
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    private BitmapFileDomain bitmapFileDomain;

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        // Reuses the recycled cell when one is given and inflates a new one otherwise.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.project_element, null);
        }

        ImageView thumbnail = (ImageView) v.findViewById(R.id.thumbnail);

        TextView name = (TextView) v.findViewById(R.id.name);
        TextView dateCreated = (TextView) v.findViewById(R.id.dateCreated);
        TextView day = (TextView) v.findViewById(R.id.day);

        TextView photoCount = (TextView) v.findViewById(R.id.name);

        photoCount.setVisibility(View.GONE);
        day.setVisibility(View.VISIBLE);

        Photo photo = photos.get(position);
        // The thumbnail path is derived from the photo's image file name; a missing thumbnail file
        // falls back to the avatar drawable at the same size.
        String photoThumbName = BitmapFileDomain.getThumbNameFromJPGName(bitmapFileDomain.getImageFile(photo));
        File thumbnailFile = new File(photoThumbName);
        if (thumbnailFile.exists()) {
            Picasso.with(context).load(thumbnailFile).resizeDimen(R.dimen.previewsize, R.dimen.previewsize).centerCrop().into(thumbnail);
        } else {
            Picasso.with(context).load(R.drawable.avatar).resizeDimen(R.dimen.previewsize, R.dimen.previewsize).centerCrop().into(thumbnail);
        }


        Date creationDate = photos.get(position).getCreationDate();


        // Selected positions get the complement colour, others the transparent grey.
        if (selectedItems.contains(position)) {
            v.setBackgroundColor(context.getResources().getColor(R.color.colorComplement));
        } else {
            v.setBackgroundColor(context.getResources().getColor(R.color.graytransparent));
        }

        name.setText("");
        if (creationDate != null) {
            dateCreated.setText(timeFormat.format(creationDate));
            // Shows "5." for the 5th, next to the time in the device's time format.
            day.setText(sdf.format(creationDate) + ".");
        }
        return v;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from Photo.getId for each row.
        return true;
    }


}
