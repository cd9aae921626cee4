/*
 * Extends MainActivity to bind its views, menu and background work. onCreate registers the
 * activity with a view-change notifier, and each setContentView call fires onViewChanged. That
 * callback looks up the toolbar, add button and grid, wires the button, and then calls init, so
 * init runs only after the layout is set. Menu items map to MainActivity actions, backup and
 * restore copies run as BackgroundExecutor tasks, and IntentBuilder_ builds intents that start
 * this class from a context or from either kind of fragment.
 */
package net.soldavia.selfielapse;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Binds views and the menu for MainActivity. It also sends createBackup and restoreBackup through
 * BackgroundExecutor.execute.
 */
public final class MainActivity_ extends MainActivity
        implements HasViews, OnViewChangedListener {

    /**
     * Per-instance notifier; every setContentView overload triggers it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public final void onCreate(Bundle savedInstanceState) {


        // The static notifier is swapped in only around init_, so the registration lands in this
        // instance's notifier; the previous notifier is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Called after super.onCreate; this setContentView fires onViewChanged and through it
        // init.
        setContentView(R.layout.activity_main);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    /**
     * Each overload notifies only after the layout is in place, so the lookups in onViewChanged
     * find the new views.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the SDK level is below 5, the first back press also calls onBackPressed before
        // the default key handling.
        if (org.androidannotations.api.SdkVersionHelper.getSdkInt() < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any of these is null if the layout lacks the id; only buttonPlus is checked before use.
        toolbar = (Toolbar) hasViews.findViewById(R.id.toolbarMain);
        buttonPlus = (FloatingActionButton) hasViews.findViewById(R.id.buttonPlus);
        gridview = (GridView) hasViews.findViewById(R.id.gridview);
        if (buttonPlus != null) {
            buttonPlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity_.this.buttonPlus();
                }
            });
        }
        // init runs every time content is set, after the fields above are filled.
        init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reached both from the system menu and from the toolbar listener set in init. Each known
        // item returns true to mark it handled, and any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_reset_help:
                resetHelp();

                return true;
            case R.id.action_backup:
                backup();

                return true;
            case R.id.action_about:
                showAbout();

                return true;
            case R.id.action_feedback:
                showFeedback();

                return true;
            case R.id.action_restore:
                restore();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void createBackup() {
        // Runs MainActivity.createBackup as a background task so the file copies stay off the UI
        // thread; backup has already opened the progress dialog before this call.
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.createBackup();
                } catch (Throwable e) {
                    // A failure is passed to the default uncaught exception handler rather than
                    // dropped.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void restoreBackup() {
        // Same pattern for restore; MainActivity.restoreBackup already catches Throwable itself.
        org.androidannotations.api.BackgroundExecutor.execute(new org.androidannotations.api.BackgroundExecutor.Task("", 0, "") {

            @Override
            public void execute() {
                try {
                    MainActivity_.super.restoreBackup();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Builds an intent for MainActivity_; the constructor used decides which object later starts
     * it.
     */
    public static class IntentBuilder_
            extends org.androidannotations.api.builder.ActivityIntentBuilder<IntentBuilder_> {

        private Fragment fragment_;
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MainActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's activity supplies the context for the intent.
            super(fragment.getActivity(), MainActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), MainActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public void startForResult(int requestCode) {
            // The order is support fragment, then platform fragment, then an Activity context, and
            // each of these can return a result. A plain Context starts the activity with no
            // result, so requestCode is dropped.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
        }

    }

}
