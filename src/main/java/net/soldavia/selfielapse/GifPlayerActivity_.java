/*
 * Extends GifPlayerActivity to read the file path from the Intent extras and bind the image view.
 * onCreate reads the extra while this instance's notifier is current, runs the parent onCreate,
 * then sets the layout. Setting the layout fires onViewChanged, which binds gifView and calls init
 * to decode and play the file.
 */
package net.soldavia.selfielapse;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds the view and the extra of GifPlayerActivity.
 */
public final class GifPlayerActivity_ extends GifPlayerActivity implements HasViews, OnViewChangedListener {

    /**
     * Every setContentView overload fires it, and it reaches this activity through the
     * registration in init_.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // The path is read before the parent onCreate and well before init needs it.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Binds the view and calls init, so the extra is injected before.
        setContentView(R.layout.activity_gif_player);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public final void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each content change binds gifView anew and decodes the file again through init.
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
        gifView = (ImageView) hasViews.findViewById(R.id.gifView);
        init();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // Without extras or without the key, videoFile keeps its previous value.
        if (extras_ != null && extras_.containsKey(EXTRA_VIDEOFILE)) {
            videoFile = extras_.getString(EXTRA_VIDEOFILE);
        }
    }

    @Override
    public final void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Refreshes videoFile from the new Intent; the animation already shown stays until init
        // runs again.
        injectExtras_();
    }
}
