/*
 * Extends PhotoReviewActivity to read the project and photo ids from the Intent extras and to bind
 * its image and delete button. The ids are read in onCreate before the parent's onCreate runs.
 * Setting the layout then fires onViewChanged, which binds both views, attaches the click handler
 * and calls init, where the ids are used to load the rows and show the image.
 */
package net.soldavia.selfielapse;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the views, the delete button and the extras of PhotoReviewActivity.
 */
public final class PhotoReviewActivity_ extends PhotoReviewActivity implements HasViews, OnViewChangedListener {

    /**
     * Each setContentView overload fires it once this activity is registered on it in init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Registers this activity and reads the ids while its notifier is the current one.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Binds the views and calls init, so the extras are injected before.
        setContentView(R.layout.activity_photo_review);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public final void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each call rebinds the views and runs init, which loads the rows and decodes the image
        // again.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public final void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * The platform's findViewById is generic; HasViews asks for this plain form.
     */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    @Override
    public final void onViewChanged(HasViews hasViews) {
        photo = (ImageView) hasViews.findViewById(R.id.photo);
        buttonDelete = (FloatingActionButton) hasViews.findViewById(R.id.buttonDelete);
        // With no delete button in the layout, no handler is attached and buttonDelete() can't be
        // reached by a click.
        if (buttonDelete != null) {
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buttonDelete();
                }
            });
        }
        init();
    }

    private void injectExtras_() {
        // With no extras both ids keep their previous values, which is 0 for a new instance.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            // Missing keys leave the existing field values unchanged.
            if (extras_.containsKey(EXTRA_PROJECT_ID)) {
                // Bundle.getInt gives 0 if the key holds a value of another type.
                projectId = extras_.getInt(EXTRA_PROJECT_ID);
            }
            if (extras_.containsKey(EXTRA_PHOTO_ID)) {
                photoId = extras_.getInt(EXTRA_PHOTO_ID);
            }
        }
    }

    @Override
    public final void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }
}
