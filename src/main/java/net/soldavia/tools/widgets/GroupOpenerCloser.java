/*
 * A checkbox that reads a target view id from its layout attributes. On each check change it looks
 * that view up from the root view, caches it once found, shows it when checked and removes it from
 * layout when unchecked.
 */
package net.soldavia.tools.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import net.soldavia.tools.StyleableAttrs;

/**
 * A {@link android.widget.CheckBox} which toggles the visibility of another
 * android.view.View. The target view id is passed in via xml attributes.
 */
public class GroupOpenerCloser extends CheckBox implements CompoundButton.OnCheckedChangeListener {
    private int targetViewId;
    private View targetView;
    private int secondaryViewId;

    public GroupOpenerCloser(Context context) {
        super(context);
        setOnCheckedChangeListener(this);
    }

    public GroupOpenerCloser(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(attrs);
        setOnCheckedChangeListener(this);
    }

    public GroupOpenerCloser(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(attrs);
        setOnCheckedChangeListener(this);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableAttrs.STYLEABLE_OPENER_CLOSER);
        // A missing attribute gives -1, for which the lookup finds no view, so toggling then does
        // nothing.
        targetViewId = a.getResourceId(StyleableAttrs.INDEX_FIRST, -1);
        secondaryViewId = a.getResourceId(StyleableAttrs.INDEX_SECOND, -1);
        // Recycling returns the typed array to a shared pool; it must not be read after this.
        a.recycle();
    }

    @Override
    public void onCheckedChanged(final CompoundButton button, boolean isChecked) {
        // The lookup runs here rather than in the constructor, where the view isn't yet part of a
        // hierarchy; a null result isn't cached, so the search repeats on the next change.
        if (targetView == null) {
            targetView = this.getRootView().findViewById(targetViewId);
        }
        if (isChecked && targetView != null) {
            targetView.setVisibility(View.VISIBLE);

        } else if (targetView != null){
            targetView.setVisibility(View.GONE);
        }
    }

}
