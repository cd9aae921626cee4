/*
 * Extends CameraActivity to fill its fields from the Intent extras and from its layout. onCreate
 * makes this instance's notifier the current one, registers the activity on it and reads the
 * extras, runs the parent onCreate, then restores the old notifier and sets the layout. Setting
 * any content view fires the notifier, and its onViewChanged looks up seven views, attaches click
 * handlers to the four buttons and calls init last, so init sees both the extras and the views.
 */
package net.soldavia.selfielapse;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextSwitcher;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import net.soldavia.selfielapse.db.Project;

/**
 * Binds the views, buttons and extras of CameraActivity.
 */
public final class CameraActivity_ extends CameraActivity implements HasViews, OnViewChangedListener {

    /**
     * Holds this activity as a listener, and each setContentView overload fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener adds to whichever notifier is current, so this one must be
        // current while init_ runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the extras are already in the fields while the parent's
        // onCreate executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts back the notifier that was current before, leaving the shared static state as it
        // was found.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Binds the views and calls init, so the extras are injected before.
        setContentView(R.layout.activity_camera);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public final void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Notifying after the content is in place lets onViewChanged find the views; each later
        // call rebinds them and runs init again.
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
        // A missing id leaves the field null, and a view of another class at that id throws
        // ClassCastException.
        buttonTrigger = (FloatingActionButton) hasViews.findViewById(R.id.buttonTrigger);
        buttonOverlay = (FloatingActionButton) hasViews.findViewById(R.id.buttonOverlay);
        buttonCreate = (FloatingActionButton) hasViews.findViewById(R.id.buttonCreate);
        buttonOtherCamera = (FloatingActionButton) hasViews.findViewById(R.id.buttonOtherCamera);
        textCounter = (TextSwitcher) hasViews.findViewById(R.id.textCounter);
        previewFrame = (FrameLayout) hasViews.findViewById(R.id.previewFrame);
        overlay = (ImageView) hasViews.findViewById(R.id.overlay);
        // A click handler is attached only when the layout has that button.
        if (buttonTrigger != null) {
            buttonTrigger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buttonTrigger();
                }
            });
        }
        if (buttonOverlay != null) {
            buttonOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buttonOverlay();
                }
            });
        }
        if (buttonCreate != null) {
            buttonCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buttonCreate();
                }
            });
        }
        if (buttonOtherCamera != null) {
            buttonOtherCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buttonOtherCamera();
                }
            });
        }
        // Comes last, so init sees every view field assigned and every listener attached.
        init();
    }

    private void injectExtras_() {
        // This is null when the Intent carries no extras, and then all three fields keep their
        // values.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            // Missing keys leave the existing field values unchanged.
            if (extras_.containsKey(EXTRA_PROJECT)) {
                project = (Project) extras_.getSerializable(EXTRA_PROJECT);
            }
            if (extras_.containsKey(EXTRA_PROJECT_ID)) {
                projectId = extras_.getInt(EXTRA_PROJECT_ID);
            }
            if (extras_.containsKey(EXTRA_STARTPROJAFTERFINISH)) {
                startProjectViewAfterFinish = extras_.getBoolean(EXTRA_STARTPROJAFTERFINISH);
            }
        }
    }

    @Override
    public final void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Comes after super.setIntent, so getIntent returns the new Intent; the views are not
        // rebound and init is not called here.
        injectExtras_();
    }
}
