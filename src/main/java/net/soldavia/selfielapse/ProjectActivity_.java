/*
 * Wraps ProjectActivity so that its view fields, click handlers, menu, launch extras and threading
 * are all set up without the parent doing it itself. In onCreate, this instance is registered as a
 * view listener and the projectId and createVideo extras are read before the parent's onCreate
 * runs. Setting the layout then triggers onViewChanged, which binds the parent's view fields,
 * attaches click listeners and finally calls init(). Four callbacks (videoFinished,
 * deleteProjectFinished, shareGif, startShareActivity) are posted to the main looper, while
 * deleteProject, createVideo and createIntentForShareAll run on BackgroundExecutor. IntentBuilder_
 * builds the launching intent using the same two extra keys.
 */
package net.soldavia.selfielapse;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.io.File;

import net.soldavia.selfielapse.video.VideoFileHandlerFFMPEG;

public final class ProjectActivity_ extends ProjectActivity implements HasViews, OnViewChangedListener {
    /**
     * Extra keys shared by injectExtras_ (reading) and IntentBuilder_ (writing), so both sides
     * always agree on the names.
     */
    public static final String PROJECT_ID_EXTRA = "projectId";
    public static final String CREATE_VIDEO_EXTRA = "createVideo";
    /**
     * Owned by this activity; it collects listeners registered while it is the current notifier
     * and is fired from every setContentView overload.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Makes this instance's notifier current so the registration inside init_ lands on it.
        // Extras are injected before super.onCreate so the parent already sees projectId and
        // createVideo. The previous notifier is restored afterwards so later registrations
        // elsewhere are not captured here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Inflating the layout fires notifyViewChanged, which runs onViewChanged; until this line
        // every bound view field is still null and init() has not run.
        setContentView(R.layout.activity_project);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public final void setContentView(int layoutResID) {
        // Each overload notifies after the content is set, so the view fields are rebound however
        // the content view is supplied.
        super.setContentView(layoutResID);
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
     * Entry points for building a launch intent; the Fragment overloads let a result be delivered
     * back to that fragment.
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

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Below API level 5 the platform does not route the back key to onBackPressed, so a first,
        // non-repeated back press calls it here; the key still goes to super and its result is
        // returned.
        if (org.androidannotations.api.SdkVersionHelper.getSdkInt() < 5) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Looks each id up in the inflated layout; an id absent from the layout leaves its field null,
     * and the null checks below then skip that listener instead of throwing.
     */
    @Override
    public final void onViewChanged(HasViews hasViews) {
        textButtonShareVideo = (Button) hasViews.findViewById(R.id.textButtonShareVideo);
        textButtonCreateGif = (Button) hasViews.findViewById(R.id.textButtonCreateGif);
        reverse = (CheckBox) hasViews.findViewById(R.id.reverse);
        pickerFrameRate = (NumberPicker) hasViews.findViewById(R.id.pickerFrameRate);
        textButtonPlayGif = (Button) hasViews.findViewById(R.id.textButtonPlayGif);
        editName = (EditText) hasViews.findViewById(R.id.editName);
        buttonPlus = (FloatingActionButton) hasViews.findViewById(R.id.buttonPlus);
        alarmTextView = (TextView) hasViews.findViewById(R.id.alarmTextView);
        gridview = (GridView) hasViews.findViewById(R.id.gridview);
        mDrawerLayout = (DrawerLayout) hasViews.findViewById(R.id.drawer_layout);
        radioSD = (RadioButton) hasViews.findViewById(R.id.radioSD);
        textButtonPlayVideo = (Button) hasViews.findViewById(R.id.textButtonPlayVideo);
        buttonDeleteAlarm = (Button) hasViews.findViewById(R.id.buttonDeleteAlarm);
        stabilizeCheckBox = (CheckBox) hasViews.findViewById(R.id.stabilize);
        toolbar = (Toolbar) hasViews.findViewById(R.id.toolbarProject);
        buttonVideo = (FloatingActionButton) hasViews.findViewById(R.id.buttonVideo);
        radioHDReady = (RadioButton) hasViews.findViewById(R.id.radioHDReady);
        textButtonPlayVideoExternal = (Button) hasViews.findViewById(R.id.textButtonPlayVideoExternal);
        radioFullHD = (RadioButton) hasViews.findViewById(R.id.radioFullHD);
        alwaysFirstCheckBox = (CheckBox) hasViews.findViewById(R.id.previewAlwaysFirst);
        textButtonShareGif = (Button) hasViews.findViewById(R.id.textButtonShareGif);
        buttonPlay = (FloatingActionButton) hasViews.findViewById(R.id.buttonPlay);
        {
            // This view has no field of its own, so it is looked up only to attach its click
            // handler; buttonDeleteProject and buttonAlarm below are handled the same way.
            View view = hasViews.findViewById(R.id.textButtonCreateVideo);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ProjectActivity_.this.textButtonCreateVideo();
                    }
                });
            }
        }
        if (buttonVideo != null) {
            buttonVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProjectActivity_.this.buttonVideo();
                }
            });
        }
        if (buttonPlus != null) {
            buttonPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProjectActivity_.this.buttonPlus();
                }
            });
        }
        if (textButtonCreateGif != null) {
            textButtonCreateGif.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProjectActivity_.this.textButtonCreateGif();
                }
            });
        }
        if (textButtonShareVideo != null) {
            textButtonShareVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProjectActivity_.this.textButtonShareVideo();
                }
            });
        }
        if (buttonPlay != null) {
            buttonPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProjectActivity_.this.buttonPlay();
                }
            });
        }
        if (textButtonPlayVideoExternal != null) {
            textButtonPlayVideoExternal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProjectActivity_.this.textButtonPlayVideoExternal();
                }
            });
        }
        if (textButtonPlayVideo != null) {
            textButtonPlayVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProjectActivity_.this.textButtonPlayVideo();
                }
            });
        }
        if (buttonDeleteAlarm != null) {
            buttonDeleteAlarm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProjectActivity_.this.buttonDeleteAlarm();
                }
            });
        }
        {
            View view = hasViews.findViewById(R.id.buttonDeleteProject);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ProjectActivity_.this.buttonDeleteProject();
                    }
                });
            }
        }
        if (textButtonShareGif != null) {
            textButtonShareGif.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProjectActivity_.this.textButtonShareGif();
                }
            });
        }
        if (textButtonPlayGif != null) {
            textButtonPlayGif.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProjectActivity_.this.textButtonPlayGif();
                }
            });
        }
        {
            View view = hasViews.findViewById(R.id.buttonAlarm);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ProjectActivity_.this.buttonAlarm();
                    }
                });
            }
        }
        // Called last so that init() sees every field bound and every click handler attached.
        init();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The menu is inflated before calling super, so the parent's return value decides whether
        // the menu is shown.
        getMenuInflater().inflate(R.menu.menu_project, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Known items count as handled and return true; any other id is passed to super, whose
        // answer is returned instead.
        boolean result_ = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                homeButton();
                break;
            case R.id.action_about:
                showAbout();
                break;
            case R.id.action_share_multiple:
                shareMultiple();
                break;
            case R.id.action_feedback:
                showFeedback();
                break;
            default:
                // For example, an id with no case here returns whatever the parent's
                // onOptionsItemSelected returns.
                result_ = super.onOptionsItemSelected(item);
                break;
        }
        return result_;
    }

    private void injectExtras_() {
        // Extras may be missing entirely. A key that is absent leaves its field unchanged, so a
        // launch without createVideo keeps the field's existing value.
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(PROJECT_ID_EXTRA)) {
                projectId = extras_.getInt(PROJECT_ID_EXTRA);
            }
            if (extras_.containsKey(CREATE_VIDEO_EXTRA)) {
                createVideo = extras_.getBoolean(CREATE_VIDEO_EXTRA);
            }
        }
    }

    @Override
    public final void setIntent(Intent newIntent) {
        // A replacement intent re-reads both extras into the fields. Views are not rebound and
        // init() is not called again here.
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whichever
     * thread posted it.
     */
    private Handler handler_ = new Handler(Looper.getMainLooper());

    @Override
    public final void videoFinished(final VideoFileHandlerFFMPEG.Codec codec, final String file, final boolean storeInProject) {
        // Posting lets a background caller hand the parent's videoFinished to the UI thread. This
        // method returns at once and the parent's work runs later in queue order.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                ProjectActivity_.super.videoFinished(codec, file, storeInProject);
            }
        }
        );
    }


    @Override
    public final void deleteProjectFinished() {
        // Same main-thread hand-off as videoFinished, applied to the parent's
        // deleteProjectFinished.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                ProjectActivity_.super.deleteProjectFinished();
            }
        }
        );
    }


    @Override
    public final void shareGif(final File gif) {
        // The parent's shareGif runs later on the main thread with the same File reference passed
        // in here.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                ProjectActivity_.super.shareGif(gif);
            }
        }
        );
    }


    @Override
    public final void startShareActivity(final Intent intent) {
        // The share intent is started from the main thread; the caller does not wait for it.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                ProjectActivity_.super.startShareActivity(intent);
            }
        }
        );
    }


    @Override
    public final void deleteProject() {
        // Runs the parent's deleteProject on a BackgroundExecutor thread, so this call returns
        // before the deletion happens. Any Throwable is handed to the default uncaught exception
        // handler rather than being left inside the executor task.
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    ProjectActivity_.super.deleteProject();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public final void createVideo(final String videoSuffix) {
        // The parent's video creation for the given suffix runs off the main thread, and errors
        // are reported the same way as in deleteProject.
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    ProjectActivity_.super.createVideo(videoSuffix);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public final void createIntentForShareAll() {
        // Runs the parent's createIntentForShareAll in the background; this method itself returns
        // nothing and does not wait for it.
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    ProjectActivity_.super.createIntentForShareAll();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }


    /**
     * Builds an intent aimed at ProjectActivity_; projectId and createVideo store extras under the
     * same keys that injectExtras_ reads back.
     */
    public static class IntentBuilder_ extends org.androidannotations.api.builder.ActivityIntentBuilder<IntentBuilder_> {
        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, ProjectActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity serves as the context, and the fragment is kept so that
            // startForResult can launch through it.
            super(fragment.getActivity(), ProjectActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ProjectActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public void startForResult(int requestCode) {
            // Launch paths are tried in this order: support fragment, platform fragment, Activity
            // context, then a plain context. A plain context cannot receive a result, so the last
            // branch ignores requestCode.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else if (fragment_ != null) {
                fragment_.startActivityForResult(intent, requestCode, lastOptions);
            } else if (context instanceof Activity) {
                ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
            } else {
                context.startActivity(intent, lastOptions);
            }
        }

        public IntentBuilder_ projectId(int projectId) {
            // Stores the int under PROJECT_ID_EXTRA and returns this builder, so calls can be
            // chained, for example intent(ctx).projectId(3).createVideo(true).
            return super.extra(PROJECT_ID_EXTRA, projectId);
        }

        public IntentBuilder_ createVideo(boolean createVideo) {
            return super.extra(CREATE_VIDEO_EXTRA, createVideo);
        }

    }
}
