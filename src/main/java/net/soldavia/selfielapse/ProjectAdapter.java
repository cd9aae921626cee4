/*
 * Feeds a list view with projects read from the database through the ORMLite query builder. Each
 * row shows a thumbnail, the name, and the creation date and time. updateObjects rebuilds the list
 * from the current filter ids, sort field and direction, so the setters for those take effect only
 * on its next call. Selection is kept as a set of row positions rather than project ids, and it is
 * cleared before each reload query runs so that positions refer to the new list.
 */
package net.soldavia.selfielapse;

import android.content.Context;
import android.graphics.Bitmap;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.soldavia.selfielapse.db.DatabaseHelper;
import net.soldavia.selfielapse.db.Photo;
import net.soldavia.selfielapse.db.Project;

public class ProjectAdapter extends BaseAdapter {

  private BitmapFileDomain bitmapFileDomain;

  public enum Sort {
    NAME, CHANGEDATE
  }

  private DatabaseHelper databaseHelper;

  private Map<Integer, Integer> posIdMapping;

  private Set<Integer> selectedItems = new HashSet<Integer>();

  private DateFormat dateFormat;
  private DateFormat timeFormat;

  private Context context;

  private List<Project> projects;

  /**
   * Project ids to restrict the query to, where an empty list means no filter. addFilterIDs
   * appends, so ids from several calls add up until removeFilter clears them.
   */
  private List<Integer> filterIds = new ArrayList<Integer>();

  private Sort sortBy = Sort.CHANGEDATE;

  private boolean selectionMode = false;

  private Bitmap dummy = null;

  private boolean sortAsc = true;

  public final static String TAG = ProjectAdapter.class.getName();

  /**
   * @return the current sort mechanism
   */
  public Sort getSortBy() {
    return sortBy;
  }

  /**
   * @param sortBy
   *          the sortBy to set
   */
  public void setSortBy(Sort sortBy) {
    this.sortBy = sortBy;
  }

  /**
   * @return the sortAsc
   */
  public boolean isSortAsc() {
    return sortAsc;
  }

  /**
   * @param sortAsc
   *          the sortAsc to set
   */
  public void setSortAsc(boolean sortAsc) {
    this.sortAsc = sortAsc;
  }

  public void removeFilter() {
    filterIds.clear();
  }

  public void addFilterIDs(List<Integer> ids) {
    filterIds.addAll(ids);
  }

  /**
   * The first query runs here, so the adapter holds rows before it is attached. The date and time
   * formats follow the context's locale settings.
   */
  public ProjectAdapter(Context context, DatabaseHelper databaseHelper) {
    this.context = context;
    projects = new ArrayList<Project>();
    this.databaseHelper = databaseHelper;
    updateObjects();
    dateFormat = android.text.format.DateFormat.getDateFormat(context);
    timeFormat = android.text.format.DateFormat.getTimeFormat(context);
  }

  @Override
  public int getCount() {
    return projects == null ? 0 : projects.size();
  }

  @Override
  public Object getItem(int i) {
    return projects.get(i);
  }

  @Override
  public long getItemId(int i) {
    // Row ids are the projects' database ids, which is what lets hasStableIds report true.
    return projects.get(i).getId();
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  public void selectItem(int i) {
    selectedItems.add(i);
  }

  public void deselectItem(int i) {
    selectedItems.remove(i);
  }

  public void resetSelection() {
    selectedItems.clear();
  }

  /**
   * The result follows HashSet iteration order, not row order. Positions are looked up in the
   * current list, so they must come from the same load.
   */
  public List<Project> getSelected() {
    List<Project> selected = new ArrayList<Project>();
    for (Integer i : selectedItems) {

      // An index out of range for the current list throws here.
      selected.add(projects.get(i));

    }
    return selected;
  }

  public void updateObjects() {
    try {
      QueryBuilder<Project, Integer> qb = databaseHelper.getProjectDao().queryBuilder();
      selectedItems.clear();
      if (filterIds != null && filterIds.size() > 0) {
        // Adds an IN clause on the id column only when filter ids exist; otherwise every project
        // is returned.
        Where<Project, Integer> where = qb.where();
        where.in("id", filterIds);
      }
      // CHANGEDATE sorts by the creationDate column, and any other value sorts by name.
      if (sortBy == Sort.CHANGEDATE) {
        qb.orderBy("creationDate", sortAsc);
      } else {
        qb.orderBy("name", sortAsc);
      }
      // On SQLException this assignment is skipped, so the previous list stays in place.
      projects = qb.query();
    } catch (SQLException e) {
      Log.e(TAG, "db exception", e);
    }
  }

  public boolean isSelectionMode() {
    return selectionMode;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    // A recycled row view is reused, and every field below is overwritten so no data from an
    // earlier row remains.
    if (v == null) {
      LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      v = vi.inflate(R.layout.project_element, null);
    }

    ImageView thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
    TextView name = (TextView) v.findViewById(R.id.name);

    TextView dateCreated = (TextView) v.findViewById(R.id.dateCreated);
    TextView dateLastChanged = (TextView) v.findViewById(R.id.dateModified);

    Project project = projects.get(position);
    // A BitmapFileDomain is built per row over the app's private files directory to resolve that
    // project's image paths.
    bitmapFileDomain = new BitmapFileDomain(project, context.getFilesDir());
    if (project.getPhotos().size() > 0) {
      // The first photo the collection's iterator returns is the cover, and its thumbnail path is
      // derived from the JPG path.
      Photo p = project.getPhotos().iterator().next();
      String filenameJPG = bitmapFileDomain.getImageFile(p);
      String filenameThumb = BitmapFileDomain.getThumbNameFromJPGName(filenameJPG);
      File fileThumb = new File(filenameThumb);
      // The default avatar is shown when the thumbnail file is missing or the project has no
      // photos.
      if (fileThumb.exists()) {
        Picasso.with(context).load(fileThumb).resizeDimen(R.dimen.previewsize, R.dimen.previewsize).centerCrop().into(thumbnail);
      } else {
        Picasso.with(context).load(R.drawable.avatar).resizeDimen(R.dimen.previewsize, R.dimen.previewsize).centerCrop().into(thumbnail);

      }
    } else {
      Picasso.with(context).load(R.drawable.avatar).resizeDimen(R.dimen.previewsize, R.dimen.previewsize).centerCrop().into(thumbnail);

    }

    String sName = projects.get(position).getName();
    Date dateC = projects.get(position).getCreationDate();

    // Selection is matched by position, so the highlight belongs to whatever project now sits at
    // that position.
    if (selectedItems.contains(position)) {
      v.setBackgroundColor(context.getResources().getColor(R.color.colorComplement));
    } else {
      v.setBackgroundColor(context.getResources().getColor(R.color.graytransparent));
    }

    name.setText(sName);
    // With a null date the text is cleared, so a recycled view does not keep the previous row's date.
    if (dateC != null) {
      dateCreated.setText(context.getString(R.string.created) + " " + " " + dateFormat.format(dateC) + " "
          + timeFormat.format(dateC));
    } else {
      dateCreated.setText("");
    }
    return v;
  }

}
