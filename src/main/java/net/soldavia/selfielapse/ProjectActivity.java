/*
 * Shows one photo project: a grid of its photos under month headers, a side drawer for the name,
 * video size, frame rate, overlay, reverse and stabilize options and a reminder time, and buttons
 * to build, play and share an mp4 or gif. init runs once the annotated views are bound; it loads
 * the project by the id extra and wires the listeners, and onResume reloads the project and
 * rebuilds the buttons, adapter and headers. Building checks storage permission, opens a progress
 * dialog and feeds each photo file to an FFMPEG-based encoder. videoFinished stores the mp4 path
 * on the project, closes the dialog and plays the result. finish saves size and rate, closes an
 * open drawer first, and may end through an interstitial ad callback instead of directly.
 */
package net.soldavia.selfielapse;

import android.Manifest;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.util.Pair;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import dev.dworks.libs.astickyheader.SimpleSectionedGridAdapter;

import java.io.File;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.soldavia.selfielapse.ads.AdHandler;
import net.soldavia.selfielapse.ads.AdHandlerInterface;
import net.soldavia.selfielapse.ads.ShowAdsOrNotComponent;
import net.soldavia.selfielapse.db.DatabaseHelper;
import net.soldavia.selfielapse.db.Photo;
import net.soldavia.selfielapse.db.Project;
import net.soldavia.selfielapse.preferences.preferences.PrefHandler;
import net.soldavia.selfielapse.util.CameraPermissionHandler;
import net.soldavia.selfielapse.util.ExportHelper;
import net.soldavia.selfielapse.util.FileIOHelper;
import net.soldavia.selfielapse.util.TrackingHelper;
import net.soldavia.selfielapse.video.VideoDim;
import net.soldavia.selfielapse.video.VideoFileHandler;
import net.soldavia.selfielapse.video.VideoFileHandlerFFMPEG;
import net.soldavia.selfielapse.video.VideoFileHandlerFFMPEG.Codec;
import net.soldavia.selfielapse.video.VideoFileHandlerFFMPEG.Feedback;
import net.soldavia.selfielapse.widgets.AboutDialogBuilder;
import net.soldavia.selfielapse.widgets.FeedbackBuilder;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

import org.joda.time.DateTime;

@EActivity(R.layout.activity_project)
@OptionsMenu(R.menu.menu_project)
public class ProjectActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Shared-element name given to the tapped thumbnail, so the photo review screen can animate
     * from it.
     */
    public static final String TRANSITION_NAME = "image";
    public static final String TAG = MainActivity.class.getName();
    public static final String EXTRA_PROJECT_ID = "projectId";
    /**
     * When this extra is true, init starts mp4 creation at once, just as a tap on the video button
     * would.
     */
    public static final String EXTRA_CREATE_VIDEO = "createVideo";
    public static final int RESULT_SHARE = 12;
    /**
     * Bounds for the frame-rate picker; init sets them before it applies the saved rate.
     */
    public static int FPS_MIN = 1;
    public static int FPS_MAX = 25;
    /**
     * Prepared in init for the interstitial that finish may show; its close and cancel callbacks
     * end the activity.
     */
    AdHandlerInterface adHandler;
    /**
     * Sets, cancels and reports the reminder alarm; it is created in init, after the project has
     * loaded.
     */
    AlarmManagerBroadcastReceiver alarmManagerReceiver;
    /**
     * Time format that follows the device's 12 or 24 hour setting; used to write the reminder
     * label.
     */
    DateFormat tf;
    @ViewById(R.id.toolbarProject)
    Toolbar toolbar;
    @ViewById(R.id.drawer_layout)
    protected DrawerLayout mDrawerLayout;
    @ViewById(R.id.editName)
    protected EditText editName;
    @ViewById(R.id.textButtonShareVideo)
    protected Button textButtonShareVideo;
    @ViewById(R.id.textButtonPlayVideo)
    protected Button textButtonPlayVideo;
    @ViewById(R.id.textButtonPlayVideoExternal)
    protected Button textButtonPlayVideoExternal;
    @ViewById(R.id.textButtonPlayGif)
    protected Button textButtonPlayGif;
    @ViewById(R.id.textButtonShareGif)
    protected Button textButtonShareGif;
    @ViewById(R.id.textButtonCreateGif)
    protected Button textButtonCreateGif;
    @ViewById(R.id.radioFullHD)
    protected RadioButton radioFullHD;
    @ViewById(R.id.radioHDReady)
    protected RadioButton radioHDReady;
    @ViewById(R.id.pickerFrameRate)
    protected NumberPicker pickerFrameRate;
    @ViewById(R.id.radioSD)
    protected RadioButton radioSD;
    @ViewById(R.id.previewAlwaysFirst)
    protected CheckBox alwaysFirstCheckBox;
    @ViewById(R.id.reverse)
    protected CheckBox reverse;
    @ViewById(R.id.stabilize)
    protected CheckBox stabilizeCheckBox;
    @ViewById(R.id.buttonPlus)
    protected FloatingActionButton buttonPlus;
    @ViewById(R.id.buttonVideo)
    protected FloatingActionButton buttonVideo;
    @ViewById(R.id.buttonDeleteAlarm)
    protected Button buttonDeleteAlarm;
    @ViewById(R.id.alarmTextView)
    protected TextView alarmTextView;
    @ViewById(R.id.buttonPlay)
    protected FloatingActionButton buttonPlay;
    /**
     * Asked in finish whether to show the ad. It stays null when init closes early for a missing
     * project, and finish then ends the activity without an ad.
     */
    ShowAdsOrNotComponent showAdsComponent;
    protected ActionBarDrawerToggle mDrawerToggle;
    /**
     * Photo grid adapter. simpleSectionedGridAdapter wraps it to insert the month header cells,
     * and the grid is given the wrapper, not this adapter.
     */
    protected PhotoAdapter adapter;
    protected ProjectPhotoHandler projectPhotoHandler;
    @ViewById(R.id.gridview)
    protected GridView gridview;
    /**
     * Loaded by refreshProject, and loaded again in createVideo; null means the id matched no row.
     */
    protected Project project;
    @Extra(EXTRA_PROJECT_ID)
    protected int projectId;
    @Extra(EXTRA_CREATE_VIDEO)
    protected boolean createVideo;
    /**
     * Dialog from launchProgressDialog. The encoder feedback writes into it, and videoFinished,
     * the createVideo error path and startShareActivity dismiss it.
     */
    protected MaterialDialog progressDialog;

    /**
     * Replaced by a new list on each refreshSections call.
     */
    ArrayList<SimpleSectionedGridAdapter.Section> sections = new ArrayList<>();
    /**
     * Built on the first refreshSections call and reused afterwards, with only its sections
     * replaced.
     */
    SimpleSectionedGridAdapter simpleSectionedGridAdapter = null;
    /**
     * Obtained lazily by getDatabaseHelper and released in onDestroy, so each activity holds the
     * shared helper at most once.
     */
    private DatabaseHelper databaseHelper = null;
    private ShowcaseView showCaseView = null;
    /**
     * Also receives every permission result through onRequestPermissionsResult, including the
     * storage request made in checkVideoCreation.
     */
    private CameraPermissionHandler cameraPermissionHandler = new CameraPermissionHandler(
            ProjectActivity.this);
    /**
     * Expected mp4 and gif paths for this project, set in init; refreshButtonVisibility shows the
     * play and share buttons only for files that exist.
     */
    protected File videoFile = null;
    protected File gifFile = null;
    private TrackingHelper trackingHelper;

    /**
     * Runs after the views are injected. Drawer, adapter and project come first, so the later
     * steps can rely on a loaded project.
     */
    @AfterViews
    protected void init() {
        // The toolbar becomes the action bar, and its up icon opens the drawer through homeButton.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        // Called before the project loads; it needs only the drawer layout, the radio buttons and
        // the saved resolution.
        setupDrawer();

        tf = android.text.format.DateFormat.getTimeFormat(this);

        adapter = new PhotoAdapter(this, projectId, getDatabaseHelper());

        // With descending order, refreshSections and createIntentForShareAll reverse the project's
        // photo list, so their order matches the grid.
        adapter.setSortAsc(false);

        refreshProject();
        // No project exists for this id, so the screen closes and none of the views below are
        // wired.
        if (project == null) {
            finish();
        } else {
            refreshSections();
            videoFile = VideoFileHandler.getVideoFile(project, ".mp4");
            gifFile = VideoFileHandler.getVideoFile(project, ".gif");

            getSupportActionBar().setTitle(project.getName());
            editName.setText(project.getName());
            // A tap opens the review screen only outside selection mode; in selection mode it does
            // nothing here.
            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    if (!adapter.isSelectionMode()) {

                        // The position counts header cells too, so the photo is looked up in the
                        // sectioned adapter the grid was given.
                        Photo item = (Photo) simpleSectionedGridAdapter.getItem(position);
                        Intent intent = new Intent(ProjectActivity.this, PhotoReviewActivity_.class);
                        intent.putExtra(EXTRA_PROJECT_ID, projectId);
                        intent.putExtra("photoId", item.getId());
                        // The tapped cell's thumbnail becomes the shared element of the scene
                        // transition.
                        final Pair p = Pair.create(v.findViewById(R.id.thumbnail), TRANSITION_NAME);
                        ActivityOptionsCompat ao = ActivityOptionsCompat
                                .makeSceneTransitionAnimation(ProjectActivity.this, p);
                        ActivityCompat.startActivity(ProjectActivity.this, intent, ao.toBundle());
                    }
                }
            });

            // init frameRate picker
            pickerFrameRate.setMinValue(FPS_MIN);
            // Min and max are set before the saved value, so the picker already has its range when
            // the value arrives.
            pickerFrameRate.setMaxValue(FPS_MAX);
            setFrameRate(PrefHandler.getFramesPerSecond(this));

            pickerFrameRate.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Each change is stored at once, and finish stores the current value again.
                    PrefHandler.setFramesPerSecond(newVal, ProjectActivity.this);

                }
            });

            getSupportActionBar().setTitle(project.getName());
            // Kept for deleteProject, which removes the project's photos through it.
            projectPhotoHandler = new ProjectPhotoHandler(getDatabaseHelper(), project);
            alarmManagerReceiver = new AlarmManagerBroadcastReceiver();
            refreshButtonVisibility();

            // Goes through the same permission and photo checks as a button tap, so it may only
            // request permission or show a warning.
            if (createVideo) {
                buttonVideo();
            }

            adHandler = AdHandler.getInstance(this);
            showAdsComponent = new ShowAdsOrNotComponent(this);
            // The class name keys the interstitial. Close and cancel both call superfinish, which
            // skips the overridden finish, so the ad is not requested again.
            adHandler.prepareInterstitialAd(getClass().getName(), new AdHandlerInterface.Callback() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdOpened() {
                }

                @Override
                public void onAdClosed() {
                    superfinish();
                }

                @Override
                public void onAdCanceled() {
                    superfinish();
                }
            });

            // The help overlay appears once; the flag is cleared right after it is shown.
            if (PrefHandler.isShowProjectHelp(this)) {
                showCaseView = new ShowcaseView.Builder(this)
                        .setContentTitle(getString(R.string.showcase_project_title))
                        .setContentText(getString(R.string.showcase_project_help))
                        .hideOnTouchOutside()
                        .setStyle(R.style.ShowcaseView_sl).build();
                showCaseView.show();
                PrefHandler.setShowProjectHelp(false, this);
            }

            // Both boxes are restored before their listeners exist, so restoring them writes
            // nothing back to preferences.
            if (PrefHandler.isFirstAsOverlay(this)) {
                alwaysFirstCheckBox.setChecked(true);
            }

            if (PrefHandler.isReverse(this)) {
                reverse.setChecked(true);
            }

            // Each toggle is saved at once; createVideo reads reverse directly from the box.
            alwaysFirstCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    PrefHandler.setFirstAsOverlay(isChecked, ProjectActivity.this);
                }
            });
            reverse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    PrefHandler.setReverse(isChecked, ProjectActivity.this);
                }
            });
            // Shared tracker owner from the application; buttonPlay and videoFinished send events
            // through it.
            trackingHelper = ((SelfieLapseApp) getApplication()).getTrackingHelper();
            trackingHelper.getTracker();
        }
    }

    /**
     * Rebuilds the month headers for the grid. Each header holds the index of the first photo of a
     * run with the same month and year. For example, photos from March, March, February give
     * headers at 0 (March) and 2 (February); neighbouring photos from March of different years get
     * a header each.
     */
    private void refreshSections() {
        SimpleDateFormat sdf = new SimpleDateFormat("LLLL", Locale.getDefault());

        sections = new ArrayList<SimpleSectionedGridAdapter.Section>();
        // Starts at -1, which no month key reaches for dates from year 0 on, so the first photo
        // always opens a header.
        int section = -1;
        int counter = 0;

        // a new header starts whenever the month or the year changes between neighbouring photos
        List<Photo> photos = getPhotoList(project, !adapter.isSortAsc());
        for (Photo photo : photos) {
            DateTime date = new DateTime(photo.getCreationDate());
            // The month runs from 1 to 12, so year * 12 + month gives each calendar month its own
            // key; March 2020 gives 2020 * 12 + 3 = 24243.
            int month = date.getChronology().monthOfYear().get(date.getMillis());
            int year = date.getYear();
            if (year * 12 + month != section) {
                // The header shows the standalone month name in the device locale, followed by the
                // year.
                sections.add(new SimpleSectionedGridAdapter.Section(counter, sdf.format(photo.getCreationDate()) + " " + year));
            }
            section = year * 12 + month;
            counter++;
        }

        if (simpleSectionedGridAdapter == null) {
            simpleSectionedGridAdapter =
                    new SimpleSectionedGridAdapter(this, adapter, R.layout.grid_header, R.id.header_layout, R.id.header);
            // The header adapter needs the grid to lay out its header rows.
            simpleSectionedGridAdapter.setGridView(gridview);
        }
        simpleSectionedGridAdapter.setSections(sections.toArray(new SimpleSectionedGridAdapter.Section[0]));
        // The grid is given the wrapper each time, so header and photo positions are rebuilt
        // together.
        gridview.setAdapter(simpleSectionedGridAdapter);
        simpleSectionedGridAdapter.notifyDataSetChanged();


    }

    @OptionsItem(android.R.id.home)
    void homeButton() {
        // The up icon toggles the drawer; it never navigates back.
        if (mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                mDrawerLayout.closeDrawers();
            } else if (mDrawerLayout != null) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        }
    }

    protected void refreshProject() {
        try {
            // If the query throws, project keeps its earlier value; finish runs only when no
            // project is held afterwards.
            project = getDatabaseHelper().getProjectDao().queryForId(projectId);
        } catch (SQLException e) {
            Log.e(TAG, "database error: ", e);
        }
        if (project == null) {
            finish();
        }
    }

    /**
     * Colors the video button from the project's tainted flag. refreshButtonVisibility passes the
     * flag, and videoFinished clears it once an mp4 is built.
     */
    protected void setTainted(boolean tainted) {
        if (tainted) {
            // A one-entry color list makes the button that single color.
            buttonVideo.setBackgroundTintList(new ColorStateList(new int[][]{{0}},
                    new int[]{getResources().getColor(R.color.colorTrigger)}));
        } else {
            buttonVideo.setBackgroundTintList(new ColorStateList(new int[][]{{0}},
                    new int[]{getResources().getColor(R.color.colorComplement)}));
        }
    }

    protected int getFrameRate() {
        return pickerFrameRate.getValue();
    }

    protected void playVideo(String videoFile) {
        Intent i;
        // The player is picked by extension: paths ending in ".gif" open the gif player, and every
        // other path opens the video player.
        if (videoFile.endsWith(".gif")) {
            i = new Intent(this, GifPlayerActivity_.class);
        } else {
            i = new Intent(this, VideoPlayerActivity2.class);
        }
        i.putExtra("videoFile", videoFile);
        // Orientation and name go along, so the player can lay out and title the clip.
        i.putExtra("isPortrait", project.isPortrait());
        i.putExtra("name", project.getName());
        startActivity(i);
    }

    /**
     * The MIME type is always video/mp4, so this suits only the mp4 file. The path is passed as a
     * file Uri, as shareVideo passes it.
     */
    protected void playVideoExternal(String videoFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(videoFile)));
        intent.setDataAndType(Uri.fromFile(new File(videoFile)), "video/mp4");
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        // The help overlay is hidden when the screen leaves the foreground.
        if (showCaseView != null && showCaseView.isShowing()) {
            showCaseView.hide();
        }
        super.onPause();
    }

    /**
     * Serves both the stored mp4 path and the gif path; VideoFileHandler builds the share.
     */
    protected void shareVideo(String videoFile) {
        VideoFileHandler.shareVideo(project.getName(), videoFile, this);
    }

    private void setupDrawer() {

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this, /* host Activity */
                mDrawerLayout, /* DrawerLayout object */
                R.string.drawer_open, /* "open drawer" description */
                R.string.drawer_close /* "close drawer" description */
        ) {

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
            }

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); // creates call to
                // onPrepareOptionsMenu()
                new ProjectPhotoHandler(getDatabaseHelper(), project).renameProject(editName.getText().toString());
                getSupportActionBar().setTitle(
                        project.getName());
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);

        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The saved resolution selects a radio button; any value other than Full HD or SD selects
        // HD ready.
        VideoDim videoDim = PrefHandler.getVideoResolution(this);
        if (videoDim.equals(VideoDim.createFullHD())) {
            radioFullHD.setChecked(true);
        } else if (videoDim.equals(VideoDim.createSD())) {
            radioSD.setChecked(true);
        } else {
            radioHDReady.setChecked(true);
        }

    }

    @Click(R.id.textButtonShareVideo)
    public void textButtonShareVideo() {
        // Shares the path stored on the project by videoFinished, not the videoFile field.
        shareVideo(project.getVideoFilename());
    }

    @Click(R.id.buttonPlus)
    public void buttonPlus() {
        Intent intent = new Intent(this, CameraActivity_.class);

        // The project goes to the camera as an extra; the permission handler either starts the
        // camera or asks for permission first.
        intent.putExtra("project", project);

        cameraPermissionHandler.checkPermissionAndStartCameraActivity(intent);

    }

    @Click(R.id.textButtonShareGif)
    public void textButtonShareGif() {
        shareVideo(gifFile.getAbsolutePath());
    }

    public void setFrameRate(int f) {
        pickerFrameRate.setValue(f);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Returns true only when the project has at least one photo and storage write permission is
     * granted. Without permission it asks and returns false, and nothing here starts creation
     * after a later grant, so the user taps again.
     */
    public boolean checkVideoCreation() {
        boolean canCreate = false;
        if (project != null && project.getPhotos().size() > 0) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                ActivityCompat.requestPermissions(ProjectActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0);
            } else {
                canCreate = true;
            }
        } else {
            Toast.makeText(this, R.string.warning_no_photos, Toast.LENGTH_SHORT).show();
        }
        return canCreate;
    }

    @Click(R.id.buttonVideo)
    public void buttonVideo() {
        if (checkVideoCreation()) {
            // The dialog must exist before createVideo, whose feedback writes progress text into
            // it.
            launchProgressDialog(getString(R.string.creating_video), false);
            createVideo(".mp4");
        }
    }

    @Click(R.id.buttonPlay)
    public void buttonPlay() {
        // -- Tracking --
        trackingHelper.getTracker().send(new HitBuilders.EventBuilder().setCategory(getString(R.string.category_global)).setAction(getString(R.string.action_play)).build());

        // Plays only the path stored on the project, and only if that file is still on disk.
        String videoFile = project.getVideoFilename();
        if (videoFile != null && new File(videoFile).exists()) {
            playVideo(videoFile);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        cameraPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Matches the buttons to what is on disk and in the database: mp4 controls, gif controls, the
     * reminder row and the create buttons.
     */
    public void refreshButtonVisibility() {

        if (videoFile.exists()) {
            buttonPlay.setVisibility(View.VISIBLE);
            textButtonShareVideo.setVisibility(View.VISIBLE);
            textButtonPlayVideo.setVisibility(View.VISIBLE);
            textButtonPlayVideoExternal.setVisibility(View.VISIBLE);
        } else {
            buttonPlay.setVisibility(View.GONE);
            textButtonShareVideo.setVisibility(View.GONE);
            textButtonPlayVideo.setVisibility(View.GONE);
            textButtonPlayVideoExternal.setVisibility(View.GONE);
        }

        if (gifFile.exists()) {
            textButtonPlayGif.setVisibility(View.VISIBLE);
            textButtonShareGif.setVisibility(View.VISIBLE);
        } else {
            textButtonPlayGif.setVisibility(View.GONE);
            textButtonShareGif.setVisibility(View.GONE);
        }

        if (isAlarmSet()) {
            alarmTextView.setVisibility(View.VISIBLE);
            // The label is the text saved when the reminder was set.
            alarmTextView.setText(PrefHandler.getLastReminder(this));
            buttonDeleteAlarm.setVisibility(View.VISIBLE);
        } else {
            alarmTextView.setVisibility(View.GONE);
            buttonDeleteAlarm.setVisibility(View.GONE);
        }

        // The create buttons appear only for a project with photos, since checkVideoCreation
        // rejects an empty one anyway.
        if (project == null || project.getPhotos().size() > 0) {
            buttonVideo.setVisibility(View.VISIBLE);
            textButtonCreateGif.setVisibility(View.VISIBLE);
        } else {
            buttonVideo.setVisibility(View.GONE);
            textButtonCreateGif.setVisibility(View.GONE);
        }
        setTainted(project.isTainted());

    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshProject();
        // refreshProject has already closed the screen for a project that is gone.
        if (project == null) {
            return;
        }
        // The buttons are refreshed first, then the adapter reloads its photos, and the headers
        // are rebuilt last, so header indices match the new list.
        refreshButtonVisibility();
        adapter.updateObjects();
        adapter.notifyDataSetChanged();
        refreshSections();

    }

    /**
     * The helper is fetched once per activity; each fetch must be matched by the single release in
     * onDestroy.
     */
    private DatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Gives the helper back to OpenHelperManager, which closes the database when no one holds it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    @Click(R.id.buttonDeleteProject)
    public void buttonDeleteProject() {
        // Deletion runs only on the positive button; the negative button just closes the dialog.
        new MaterialDialog.Builder(this).title(R.string.project_delete).content(R.string.are_you_sure)
                .positiveText(R.string.yes).negativeText(R.string.no).autoDismiss(true)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog m) {
                        deleteProject();
                        super.onPositive(m);
                    }

                }).show();
    }

    @Click(R.id.textButtonCreateVideo)
    public void textButtonCreateVideo() {
        buttonVideo();
    }

    @Click(R.id.textButtonPlayVideo)
    public void textButtonPlayVideo() {
        buttonPlay();
    }

    @Click(R.id.textButtonPlayVideoExternal)
    public void textButtonPlayVideoExternal() {
        // Uses the same existence check as buttonPlay before handing the file to another app.
        String videoFile = project.getVideoFilename();
        if (videoFile != null && new File(videoFile).exists()) {
            playVideoExternal(videoFile);
        }
    }


    @Click(R.id.textButtonCreateGif)
    public void textButtonCreateGif() {
        // Same checks as buttonVideo, but the result is a gif, which is never stored as the
        // project's video.
        if (checkVideoCreation()) {
            launchProgressDialog(getString(R.string.creating_video), false);
            createVideo(".gif");
        }

    }

    @Click(R.id.textButtonPlayGif)
    public void textButtonPlayGif() {
        playVideo(gifFile.getAbsolutePath());
    }

    /**
     * Sends the gif as image/gif through a file Uri in a chooser.
     */
    public void shareGif(File gifFile) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/gif");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(gifFile));
        startActivity(Intent.createChooser(shareIntent, "Share to"));
    }

    @Click(R.id.buttonDeleteAlarm)
    public void buttonDeleteAlarm() {
        // Cancels the alarm and then hides the reminder row.
        alarmManagerReceiver.cancelAlarm(project, this);
        refreshButtonVisibility();
    }

    @Click(R.id.buttonAlarm)
    public void buttonAlarm() {
        // The picker opens at the current time; the calendar keeps today's date, so only hour and
        // minute change.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        TimePickerDialog tpd = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int minute) {

                // The alarm is set first; the label then stores the chosen time in the device's
                // time format.
                alarmManagerReceiver.setAlarm(ProjectActivity.this, hour, minute, project);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                PrefHandler.setLastReminder(getString(R.string.reminder_at) + " " + tf.format(new Date(calendar.getTimeInMillis())), ProjectActivity.this);
                refreshButtonVisibility();
            }

        }, hour, minute, android.text.format.DateFormat.is24HourFormat(this));
        tpd.setTitle(getString(R.string.set_time));
        tpd.show();

    }

    public boolean isAlarmSet() {
        // The receiver is asked with the context only; no project is passed.
        return alarmManagerReceiver.hasAlarm(this);
    }

    protected void deleteProject() {
        // Photos are removed first; the toast and the close follow without a result check.
        projectPhotoHandler.deletePhotosFromProject();
        deleteProjectFinished();
    }

    protected void deleteProjectFinished() {
        Toast.makeText(this, getString(R.string.project_deleted), Toast.LENGTH_SHORT).show();
        finishImmediately();
    }

    /**
     * Calls the platform finish directly. It skips the override, so neither preferences nor the ad
     * are touched.
     */
    protected void finishImmediately() {
        super.finish();
    }

    @Override
    public void finish() {
        // Size and rate are saved on every call, even when the call only closes the drawer.
        PrefHandler.setVideoResolution(findVideoDimension(), this);
        PrefHandler.setFramesPerSecond(getFrameRate(), this);
        // With the drawer open, a finish only closes the drawer and the activity stays.
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawers();
        } else {
            if (showAdsComponent != null && showAdsComponent.showAds()) {
                // The activity ends later, in the ad's close or cancel callback.
                adHandler.showInterstitialAd(getClass().getName());

            } else {
                superfinish();
            }
        }
    }

    @OptionsItem(R.id.action_feedback)
    public void showFeedback() {
        new FeedbackBuilder(this).showFeedback();
    }

    @OptionsItem(R.id.action_share_multiple)
    public void shareMultiple() {
        // The dialog shows while photos are copied; startShareActivity dismisses it.
        launchProgressDialog(null, false);
        createIntentForShareAll();
    }

    public void createIntentForShareAll() {

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, project.getName());
        shareIntent.setType("image/jpeg");
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        List<Photo> photos = getPhotoList(project, !adapter.isSortAsc());
        for (Photo photo : photos) {
            // Each photo is copied to the export directory as its id plus ".jpg", so a second
            // share overwrites earlier copies with the same name.
            String exportFile = ExportHelper.getExportDirAndCreateIfNotExisting(this) + File.separator + photo.getId() + ".jpg";
            FileIOHelper.copyFileImage(photo.getFilename(), exportFile);
            // Content Uris come from the app's FileProvider authority, and the read grant below
            // lets the receiving app open them.
            imageUris.add(FileProvider.getUriForFile(this, "net.soldavia.selfielapse.fileprovider", new File(exportFile)));
        }

        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startShareActivity(shareIntent);
    }

    public void startShareActivity(final Intent shareIntent) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        startActivity(shareIntent);

    }

    @OptionsItem(R.id.action_about)
    public void showAbout() {
        new AboutDialogBuilder(this).build().show();

    }

    /**
     * Ends the activity without saving preferences or showing an ad; used by the ad callbacks and
     * by finish.
     */
    public void superfinish() {
        super.finish();
    }


    /**
     * Maps the checked radio button to a size, and falls back to HD ready when none is checked.
     */
    VideoDim findVideoDimension() {
        VideoDim dim = null;
        if (radioFullHD.isChecked()) {
            dim = VideoDim.createFullHD();
        } else if (radioSD.isChecked()) {
            dim = VideoDim.createSD();
        } else if (radioHDReady.isChecked()) {
            dim = VideoDim.createHDReady();
        }
        if (dim == null) {
            dim = VideoDim.createHDReady();
        }
        // Orientation comes from the project, and defaults to portrait when no project is loaded.
        if (project != null) {
            dim.setIsPortrait(project.isPortrait());
        } else {
            dim.setIsPortrait(true);
        }
        return dim;
    }

    private List<Photo> getPhotoList(Project project, boolean reverseList) {
        Collection<Photo> photoCollection = project.getPhotos();
        // A copy, so reversing it never reorders the project's own collection; the base order is
        // whatever project.getPhotos() gives.
        List<Photo> photos = new ArrayList<Photo>(photoCollection.size());
        photos.addAll(photoCollection);
        if (reverseList) {
            Collections.reverse(photos);
        }
        return photos;
    }

    /**
     * Encodes the project's photos into an mp4 or gif at the chosen size and rate. The project is
     * reloaded first so photos added since the last load are included. Any error is logged, and
     * the progress dialog opened by the caller is closed with a message.
     */
    protected void createVideo(String fileext) {

        // Final so the finish callback can pass its path to videoFinished.
        final File videoFile = VideoFileHandler.getVideoFile(project, fileext);
        try {

            VideoDim videoDim = findVideoDimension();
            int frameRate = getFrameRate();
            // The stabilize box is passed to the encoder as its rotate flag.
            boolean rotate = stabilizeCheckBox.isChecked();
            // A new feedback object is made for each run; it writes each progress message into the
            // open dialog.
            feedback = new Feedback() {
                @Override
                public void progress(String message) {
                    progressDialog.setContent(message);
                }
            };

            // Starts from the chosen preset, which findVideoDimension has already set to portrait
            // or landscape.
            int w = videoDim.getWidth();
            int h = videoDim.getHeight();
            // the width follows the project's aspect ratio if one is set
            if (project.getAspectRatio() > 0)
                w = (int) (h * project.getAspectRatio());

            Codec codec = Codec.mp4;
            // Any extension other than ".gif" is encoded as mp4.
            if (fileext.equals(".gif")) codec = Codec.gif;
            final Codec codecfinal = codec;
            VideoFileHandler videoFileHandler = new VideoFileHandlerFFMPEG(videoFile, frameRate, w
                    , h, rotate, feedback, codec, this);

            project = getDatabaseHelper().getProjectDao().queryForId(project.getId());
            // The reverse box decides the frame order.
            List<Photo> photos = getPhotoList(project, reverse.isChecked());
            // Maps each photo to its image file under the app's files directory.
            BitmapFileDomain fileDomain = new BitmapFileDomain(project, getFilesDir());
            for (Photo photo : photos) {
                videoFileHandler.encodeImage(new File(fileDomain.getImageFile(photo)));
            }

            videoFileHandler.finish(new Runnable() {
                @Override
                public void run() {
                    // Only an mp4 becomes the project's stored video; gif files are found through
                    // the gifFile path instead.
                    boolean setProjectVideo = (codecfinal == Codec.mp4);
                    videoFinished(codecfinal, videoFile.getAbsolutePath(), setProjectVideo);
                }
            });
        } catch (Throwable e) {
            Log.e("VIDEO", "error during creation of video: ", e);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    Toast.makeText(ProjectActivity.this, "Error while creating video", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Set anew by each createVideo call and handed to the encoder.
     */
    private Feedback feedback;

    /**
     * Called when the encoder finishes. It tracks the event, stores an mp4 on the project, closes
     * the dialog, refreshes the buttons and plays the file.
     */
    public void videoFinished(Codec codec, String filename,
                              boolean setProjectVideo) {

        // -- tracking --
        String action = getString(R.string.action_video);
        if (codec == Codec.gif) {
            action = getString(R.string.action_gif);
        }

        Tracker tracker = trackingHelper.getTracker();
        // The label joins the size and the frame rate, so each build is tracked with its settings.
        tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.category_global)).setAction(action).setLabel(findVideoDimension().toString() + " " + getFrameRate()).build());

        Toast.makeText(this, R.string.message_video_finished, Toast.LENGTH_SHORT).show();
        if (setProjectVideo) {
            project.setVideoFilename(filename);
            // Building an mp4 clears the tainted flag, so setTainted shows the normal color on the
            // next refresh.
            project.setIsTainted(false);
            try {
                getDatabaseHelper().getProjectDao().update(project);
            } catch (SQLException e) {
                Log.e("VIDEO", "error during updating project:", e);
            }
        }
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Throwable t) {
                Log.e(TAG, "progressDialog not valid", t);
                // If the dialog can no longer be dismissed, the method returns before refreshing
                // buttons and playing the file.
                return;
            }

        }

        refreshButtonVisibility();
        playVideo(filename);
    }

    public void launchProgressDialog(@Nullable String title, boolean cancelable) {
        // A null title shows "Waiting..."; the dialog is an indeterminate spinner under the app
        // name.
        if (title == null) title = "Waiting...";
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.app_name).content(title)
                .progress(true, 0).cancelable(cancelable);

        progressDialog = builder.build();
        progressDialog.show();
    }


}
