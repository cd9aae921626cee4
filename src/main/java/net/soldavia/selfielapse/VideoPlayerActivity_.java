/*
 * A subclass of VideoPlayerActivity that reads intent extras into the parent's fields, binds its
 * views and wires the share button through the AndroidAnnotations view-change notifier. onCreate
 * installs this instance's notifier, injects the extras, runs the parent's onCreate, restores the
 * previous notifier and then sets the layout. Every setContentView call triggers onViewChanged,
 * which looks up the views and calls init. A nested builder creates launch intents carrying the
 * extras this class reads back.
 */
package net.soldavia.selfielapse;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * a fullscreen mediaplayer with buttons
 * 
 * 
 */
public final class VideoPlayerActivity_ extends VideoPlayerActivity implements HasViews, OnViewChangedListener {

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // This notifier is installed only around init_ and super.onCreate, so that listeners
    // registered in that span attach to this instance. The previous one is put back afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // Extras are injected before the layout is set, so videoFile, name and isPortrait are ready
    // when init runs.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Goes through the override below, which fires onViewChanged and thereby init.
    setContentView(R.layout.activity_video);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    injectExtras_();
  }

  @Override
  public final void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Each layout change reruns onViewChanged, which binds the views again and calls init again.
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

  /**
   * A static helper to build the intent to launch this activity.
   */
  public static IntentBuilder_ intent(Context context) {
    return new IntentBuilder_(context);
  }

  public static IntentBuilder_ intent(Fragment fragment) {
    return new IntentBuilder_(fragment);
  }

  public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
    return new IntentBuilder_(supportFragment);
  }

  /**
   * The intent builder for this activity. Used to create intents in a type safe way.
   */
  public static class IntentBuilder_ extends org.androidannotations.api.builder.ActivityIntentBuilder<IntentBuilder_> {

    private Fragment fragment_;
    private android.support.v4.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, VideoPlayerActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), VideoPlayerActivity_.class);
      fragment_ = fragment;
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), VideoPlayerActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public void startForResult(int requestCode) {
      // A support fragment takes precedence, then a framework fragment, then an Activity context.
      // Any other context starts the activity without a result.
      if (fragmentSupport_ != null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else if (fragment_ != null) {
        fragment_.startActivityForResult(intent, requestCode, lastOptions);
      } else if (context instanceof Activity) {
        ActivityCompat.startActivityForResult((Activity) context, intent, requestCode, lastOptions);
      } else {
        context.startActivity(intent, lastOptions);
      }
    }

    public IntentBuilder_ videoFile(String videoFile) {
      // Uses the parent's key constants, so injectExtras_ reads back exactly what these setters
      // put.
      return super.extra(EXTRA_VIDEOFILE, videoFile);
    }

    public IntentBuilder_ name(String name) {
      return super.extra(EXTRA_NAME, name);
    }

    public IntentBuilder_ isPortrait(boolean isPortrait) {
      return super.extra(EXTRA_PORTRAIT, isPortrait);
    }
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    // Handles the back key by hand only when SdkVersionHelper.getSdkInt() is below 5.
    if ((org.androidannotations.api.SdkVersionHelper.getSdkInt() < 5)) {
      if (keyCode == KeyEvent.KEYCODE_BACK) {
        if (event.getRepeatCount() == 0) {
          onBackPressed();
        }
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public final void onViewChanged(HasViews hasViews) {
    videoRootView = hasViews.findViewById(R.id.videoRootView);
    buttonShare = (FloatingActionButton) hasViews.findViewById(R.id.buttonShare);
    videoView = (SurfaceView) hasViews.findViewById(R.id.videoView);
    // The listener is attached only when the layout contains the share button.
    if (buttonShare != null) {
      buttonShare.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          buttonShare();
        }
      });
    }
    // init is called only after videoView and videoRootView are bound, because it registers on
    // videoView's holder.
    init();
  }

  private void injectExtras_() {
    Bundle extras_ = getIntent().getExtras();
    if (extras_ != null) {
      // containsKey checks mean a missing key leaves the field at its current value instead of
      // resetting it.
      if (extras_.containsKey(EXTRA_VIDEOFILE)) {
        videoFile = extras_.getString(EXTRA_VIDEOFILE);
      }
      if (extras_.containsKey(EXTRA_NAME)) {
        name = extras_.getString(EXTRA_NAME);
      }
      if (extras_.containsKey(EXTRA_PORTRAIT)) {
        isPortrait = extras_.getBoolean(EXTRA_PORTRAIT);
      }
    }
  }

  @Override
  public final void setIntent(Intent newIntent) {
    // Replacing the intent reinjects its extras, so a new intent's values overwrite the fields.
    super.setIntent(newIntent);
    injectExtras_();
  }

  /**
   * These hold the same key strings as the parent's EXTRA constants.
   */
  public static final String VIDEO_FILE_EXTRA = "videoFile";
  public static final String NAME_EXTRA = "name";
  public static final String IS_PORTRAIT_EXTRA = "isPortrait";
}
