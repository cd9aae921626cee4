/*
 * Lists the user's projects in a grid backed by ProjectAdapter and lets the user create a project,
 * open one, back up or restore data, and reach the help, about and feedback dialogs. Views are
 * bound before init runs, which wires the toolbar and grid, shows a first-run showcase when the
 * grid is empty, and sets up tracking, an interstitial and the rating prompt. A lazily opened
 * DatabaseHelper is shared by the adapter and the new-project dialog, and onDestroy releases it.
 * Backup and restore open the progress dialog first, and the file-copy methods close it when they
 * finish.
 */
package net.soldavia.selfielapse;

import hotchemi.android.rate.AppRate;

import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;

import net.soldavia.selfielapse.db.DatabaseHelper;
import net.soldavia.selfielapse.db.Project;
import net.soldavia.selfielapse.preferences.preferences.PrefHandler;
import net.soldavia.selfielapse.util.CameraPermissionHandler;
import net.soldavia.selfielapse.util.FileIOHelper;
import net.soldavia.selfielapse.util.StartupHandler;
import net.soldavia.selfielapse.util.TrackingHelper;
import net.soldavia.selfielapse.widgets.AboutDialogBuilder;
import net.soldavia.selfielapse.widgets.FeedbackBuilder;
import net.soldavia.tools.StorageFolder;

public class MainActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    public static final String TAG = MainActivity.class.getName();
    /**
     * Holds projects newest first, because init turns ascending order off; its selection mode
     * decides what a grid tap does.
     */
    protected ProjectAdapter adapter;
    private DatabaseHelper databaseHelper = null;
    protected FloatingActionButton buttonPlus;
    Toolbar toolbar;
    protected GridView gridview;
    TrackingHelper trackingHelper;
    private InterstitialAd mInterstitialAd;
    /**
     * Only the most recent dialog from launchProgressDialog is kept here, so stopProgressDialog
     * dismisses just that one.
     */
    private MaterialDialog progressDialog = null;
    /**
     * Set only when the grid was empty at init; onPause hides it while it is still visible.
     */
    private ShowcaseView showCaseView = null;

    private StartupHandler startupHandler;

    /**
     * Built with this activity at field initialisation; onRequestPermissionsResult forwards
     * permission results to it.
     */
    CameraPermissionHandler cameraPermissionHandler = new CameraPermissionHandler(this);


    /**
     * Uses toolbar and gridview straight away, so both must already be bound when this runs.
     * Toolbar item clicks are routed to onOptionsItemSelected, so toolbar and menu actions share
     * one handler.
     */
    protected void init() {
        setSupportActionBar(toolbar);
        startupHandler = new StartupHandler(this);
        startupHandler.start();
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onOptionsItemSelected(item);
                return true;
            }
        });
        // The adapter takes the shared helper, so the grid and new-project saves use the same
        // database helper.
        adapter = new ProjectAdapter(this, getDatabaseHelper());
        adapter.setSortAsc(false);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Outside selection mode a tap opens that project by its id. Inside selection mode
                // the tap flips the cell's checked state, so a checked cell becomes unchecked and
                // the reverse.
                if (!adapter.isSelectionMode()) {
                    Intent intent = new Intent(MainActivity.this, ProjectActivity_.class);

                    intent.putExtra("projectId", ((Project) adapter.getItem(position)).getId());
                    startActivity(intent);
                } else {
                    boolean checked = gridview.isItemChecked(position);
                    gridview.setItemChecked(position, !checked);
                }
            }
        });

        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
            }
        };

        handler.postDelayed(r, 500);
        // An empty grid means no project exists yet, so the showcase points at the add button.
        if (adapter.isEmpty()) {
            ViewTarget target = new ViewTarget(R.id.buttonPlus, this);
            showCaseView = new ShowcaseView.Builder(this).setTarget(target).setContentTitle(getString(R.string.showcase_welcome)).setContentText(getString(R.string.showcase_first)).hideOnTouchOutside().setStyle(R.style.ShowcaseView_sl).build();

        }
        startupHandler.end();

        trackingHelper = ((SelfieLapseApp) getApplication()).getTrackingHelper();
        trackingHelper.getTracker();

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ad_unit));

        // The rating dialog is offered only after the app has been installed at least 4 days and
        // launched at least 6 times, with reminders one day apart; button clicks are only logged.
        AppRate.with(this)
                .setInstallDays(4)
                .setLaunchTimes(6)
                .setRemindInterval(1)
                .setShowLaterButton(true)
                .setDebug(false)
                        // add listener
                .setOnClickButtonListener(new hotchemi.android.rate.OnClickButtonListener() {
                    @Override
                    public void onClickButton(int which) {
                        Log.d(MainActivity.class.getName(), Integer.toString(which));
                    }
                })
                .monitor();
        AppRate.showRateDialogIfMeetsConditions(this);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        cameraPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onPause() {
        if (showCaseView != null && showCaseView.isShowing()) {
            showCaseView.hide();
        }
        super.onPause();
    }

    /**
     * Asks for a name, then saves a new Project dated now. The camera intent goes through the
     * permission handler instead of being started directly.
     */
    public void buttonPlus() {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
        EditText nameInput = new EditText(this);
        dialogBuilder.title(R.string.enter_project_name).customView(nameInput, false).cancelable(true).positiveText(R.string.ok).negativeText(R.string.cancel).callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);

                Project project = new Project();
                project.setCreationDate(Calendar.getInstance().getTime());
                project.setName(nameInput.getText().toString());
                // A failed save is only logged; the intent is still built with this project and
                // passed on.
                try {
                    getDatabaseHelper().getProjectDao().createOrUpdate(project);
                } catch (SQLException e) {
                    Log.e(TAG, "Exception while creating project:", e);
                }
                Intent intent = new Intent(MainActivity.this, CameraActivity_.class);
                intent.putExtra("project", project);
                intent.putExtra("startProjectViewAfterFinish", true);

                cameraPermissionHandler.checkPermissionAndStartCameraActivity(intent);
            }
        });
        dialogBuilder.show();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads projects from the database on each resume, so projects added or changed in other
        // screens show up.
        adapter.updateObjects();
        adapter.notifyDataSetChanged();
    }

    public void showFeedback() {
        new FeedbackBuilder(this).showFeedback();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skips the hit while trackingHelper is still unset.
        if (trackingHelper != null) {
            trackingHelper.getTracker().send(new HitBuilders.AppViewBuilder().build());
        }
    }

    public void showAbout() {
        new AboutDialogBuilder(this).build().show();
    }

    /**
     * Sets both help flags back to true in preferences.
     */
    public void resetHelp() {
        PrefHandler.setShowProjectHelp(true, this);
        PrefHandler.setShowCameraHelp(true, this);

    }

    /**
     * The dialog is opened before createBackup. MainActivity_ overrides createBackup to hand it to
     * BackgroundExecutor.execute.
     */
    public void backup() {
        launchProgressDialog(getString(R.string.backup), true);
        createBackup();
    }

    /**
     * Copies the database file into the storage folder. Then, only when external storage is
     * writable, it copies the internal files directory into a files subfolder there; the database
     * copy does not depend on that check. It closes the progress dialog itself, so the caller must
     * open it first.
     */
    public void createBackup() {
        StorageFolder storageFolder = new StorageFolder(getString(R.string.app_name), getDatabasePath("selfielapse.db").getAbsolutePath(), "selfielapse.db");
        File internalFilesFolder = getFilesDir();
        File externalStorage = Environment.getExternalStorageDirectory();
        File externalFilesFolder = new File(storageFolder.getFolderPath());
        File internalDBFolder = new File(externalFilesFolder.getAbsolutePath() + File.separator + "files");
        File databaseFile = getDatabasePath(storageFolder.label);
        // The external copy keeps the database file's own name.
        File externalDbFile = new File(externalFilesFolder.getAbsolutePath() + File.separator + databaseFile.getName());


        FileIOHelper.copyFile(databaseFile.getAbsolutePath(), externalDbFile.getAbsolutePath());
        if (externalStorage.canWrite()) {
            storageFolder.copyDirectory(internalFilesFolder, internalDBFolder);
        }
        stopProgressDialog();

    }

    /**
     * Reverse of createBackup: the database file and the "files" folder are copied back over the
     * internal ones. Any Throwable is logged, the progress dialog closed, and a toast is tried.
     */
    public void restoreBackup() {
        // The whole restore runs in one try block, so any failure still closes the progress
        // dialog.
        try {
            StorageFolder storageFolder = new StorageFolder(getString(R.string.app_name), getDatabasePath("selfielapse.db").getAbsolutePath(), "selfielapse.db");
            File internalFilesFolder = getFilesDir();
            File externalFilesFolder = new File(storageFolder.getFolderPath());
            File internalDBFolder = new File(externalFilesFolder + File.separator + "files");
            File internalDatabaseFile = getDatabasePath(storageFolder.label);
            File externalDbFile = new File(externalFilesFolder.getAbsolutePath() + File.separator + internalDatabaseFile.getName());

            // The database goes back first, then the files subfolder, reading from the same paths
            // createBackup writes to.
            FileIOHelper.copyFile(externalDbFile.getAbsolutePath(), internalDatabaseFile.getAbsolutePath());
            storageFolder.copyDirectory(internalDBFolder, internalFilesFolder);

            File internalAppFolder = getFilesDir();

            // A file named ffmpeg in the internal files directory, which the copy above may have
            // brought back, is deleted after the restore.
            File ffmpegFile = new File(internalAppFolder.getAbsolutePath() + File.separator + "ffmpeg");
            if (ffmpegFile.exists()) {
                ffmpegFile.delete();
            }

            // The adapter reloads here, possibly off the UI thread, while the change notice is
            // posted to the UI thread because views may only be touched there.
            adapter.updateObjects();
            runOnUiThread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
            stopProgressDialog();
        } catch (Throwable e) {
            Log.e(TAG, "could not replay backup", e);
            stopProgressDialog();
            try {
                Toast.makeText(this, "Error while replaying backup", Toast.LENGTH_SHORT).show();
            } catch (Throwable e2) {
                // a toast cannot be shown from a thread without a looper
            }
        }
    }

    public void restore() {
        launchProgressDialog(getString(R.string.restore), true);
        restoreBackup();
    }

    @UiThread
    public void stopProgressDialog() {
        // Does nothing if no dialog was ever launched.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Opens the helper on first use and reuses it afterwards. onDestroy resets the field to null,
     * so a later call would fetch a fresh helper.
     */
    final DatabaseHelper getDatabaseHelper() {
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

    public void launchProgressDialog(@Nullable String content, boolean cancelable) {
        // A null message falls back to a fixed English text.
        if (content == null) {
            content = "Waiting...";
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        // progress(true, 0) makes the bar indeterminate, a spinner with no maximum.
        builder.title(R.string.app_name).content(content).progress(true, 0).cancelable(cancelable);
        progressDialog = builder.build();
        progressDialog.show();

    }


}
