// Stand-in for the sectioned grid adapter of the astickyheader library, which no registry here
// serves: it wraps another adapter and puts a header row before each section's first item.
package dev.dworks.libs.astickyheader;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SimpleSectionedGridAdapter extends BaseAdapter {

    /** Marks an empty cell in the position map; headers are -1 - section index. */
    private static final int FILLER = Integer.MIN_VALUE;

    private final Context context;
    private final BaseAdapter wrapped;
    private final int headerLayoutRes;
    private final int headerTextViewId;
    private GridView grid;
    private Section[] sections = new Section[0];
    /** Grid position to wrapped position, header or FILLER; null until next needed. */
    private List<Integer> map;
    private int mapColumns;

    /** A section: the wrapped position of its first item and the title of its header. */
    public static class Section {
        final int firstPosition;
        final CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }
    }

    /** headerLayoutId is taken as the caller passes it; the header is the inflated layout. */
    public SimpleSectionedGridAdapter(Context context, BaseAdapter wrapped, int headerLayoutRes, int headerLayoutId, int headerTextViewId) {
        this.context = context;
        this.wrapped = wrapped;
        this.headerLayoutRes = headerLayoutRes;
        this.headerTextViewId = headerTextViewId;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                map = null;
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                map = null;
                notifyDataSetInvalidated();
            }
        });
    }

    /** The grid whose column count puts each header on a row of its own. */
    public void setGridView(GridView grid) {
        this.grid = grid;
    }

    public void setSections(Section[] sections) {
        this.sections = sections;
        map = null;
        notifyDataSetChanged();
    }

    /**
     * Rebuilt when the data or the column count changes: with more than one column the previous
     * section's last row is padded and the header's row is filled with empty cells.
     */
    private List<Integer> map() {
        int columns = grid == null ? 0 : grid.getNumColumns();
        if (map == null || columns != mapColumns) {
            map = new ArrayList<>();
            mapColumns = columns;
            int s = 0;
            for (int i = 0; i < wrapped.getCount(); i++) {
                while (s < sections.length && sections[s].firstPosition == i) {
                    while (columns > 1 && map.size() % columns != 0) map.add(FILLER);
                    map.add(-1 - s++);
                    for (int c = 1; c < columns; c++) map.add(FILLER);
                }
                map.add(i);
            }
        }
        return map;
    }

    @Override
    public int getCount() {
        return map().size();
    }

    @Override
    public Object getItem(int position) {
        int p = map().get(position);
        return p >= 0 ? wrapped.getItem(p) : null;
    }

    @Override
    public long getItemId(int position) {
        int p = map().get(position);
        return p >= 0 ? wrapped.getItemId(p) : -1;
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        int p = map().get(position);
        if (p >= 0) return wrapped.getItemViewType(p);
        return wrapped.getViewTypeCount() + (p == FILLER ? 1 : 0);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int p = map().get(position);
        return p >= 0 && wrapped.isEnabled(p);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int p = map().get(position);
        if (p >= 0) return wrapped.getView(p, convertView, parent);
        if (p == FILLER) {
            View filler = convertView != null ? convertView : new View(context);
            filler.setVisibility(View.INVISIBLE);
            return filler;
        }
        View header = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(headerLayoutRes, parent, false);
        ((TextView) header.findViewById(headerTextViewId)).setText(sections[-1 - p].title);
        return header;
    }
}
