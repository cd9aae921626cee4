/*
 * Robolectric tests for the project screen's share, play, share-all and reminder actions. Each
 * test starts with a fresh database holding project "Walk" and its two dated photos. setUp writes
 * small mp4 and gif files at the paths VideoFileHandler gives for the project and saves the mp4
 * path on it. Tests open the screen through start, press buttons, and read the intents that the
 * activity shadow recorded.
 */
package net.soldavia.selfielapse;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.soldavia.selfielapse.db.Photo;
import net.soldavia.selfielapse.db.Project;
import net.soldavia.selfielapse.preferences.preferences.PrefHandler;
import net.soldavia.selfielapse.util.ExportHelper;
import net.soldavia.selfielapse.video.VideoFileHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Project screen actions: share, play, share all photos, the daily reminder and its notification. */
@RunWith(RobolectricTestRunner.class)
public class ProjectActionsTest {

    private Project project;
    private File mp4;
    private File gif;

    @Before
    public void setUp() throws Exception {
        // Resets the database so that ids and photos from earlier tests cannot reach these
        // assertions.
        TestData.freshDatabase();
        // Two photos are created here, and the share-all test expects exactly two Uris.
        project = TestData.project("Walk", 40, 30, TestData.date(2020, 3, 1), TestData.date(2020, 4, 2));
        // These are the paths at which the screen looks for the video and the GIF. Their contents
        // are irrelevant, but their existence decides which buttons show.
        mp4 = VideoFileHandler.getVideoFile(project, ".mp4");
        gif = VideoFileHandler.getVideoFile(project, ".gif");
        Files.write(mp4.toPath(), new byte[]{1, 2, 3});
        Files.write(gif.toPath(), new byte[]{4, 5});
        // The path has to be saved through the DAO because the screen loads the project from the
        // database by id.
        project.setVideoFilename(mp4.getAbsolutePath());
        TestData.db().getProjectDao().update(project);
    }

    private ActivityController<ProjectActivity_> start() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ProjectActivity_.class)
                .putExtra(ProjectActivity.EXTRA_PROJECT_ID, project.getId());
        return Robolectric.buildActivity(ProjectActivity_.class, i).setup();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the button and returns the ACTION_SEND inside the chooser it started. */
    private static Intent shared(ProjectActivity_ a, int button) {
        // performClick fires even on a hidden view, so visibility is checked first to prove the
        // button is really offered.
        assertEquals(View.VISIBLE, a.findViewById(button).getVisibility());
        a.findViewById(button).performClick();
        // Idling runs any work the click posted before the chooser is read.
        idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Both shares use the project name as their subject.
        assertEquals("Walk", send.getStringExtra(Intent.EXTRA_SUBJECT));
        return send;
    }

    @Test
    public void shareAndPlayTheVideoAndGif() throws Exception {
        ActivityController<ProjectActivity_> c = start();
        ProjectActivity_ a = c.get();
        Intent video = shared(a, R.id.textButtonShareVideo);
        assertEquals("video/mp4", video.getType());
        assertEquals(Uri.fromFile(mp4), video.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent gifSend = shared(a, R.id.textButtonShareGif);
        assertEquals("image/gif", gifSend.getType());
        assertEquals(Uri.fromFile(gif), gifSend.getParcelableExtra(Intent.EXTRA_STREAM));

        // The in-app play button opens VideoPlayerActivity2 with the video's absolute path and the
        // project name.
        a.findViewById(R.id.buttonPlay).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(VideoPlayerActivity2.class.getName(), play.getComponent().getClassName());
        assertEquals(mp4.getAbsolutePath(), play.getStringExtra("videoFile"));
        assertEquals("Walk", play.getStringExtra("name"));
        // The external play button uses ACTION_VIEW with the file Uri as data and the video MIME
        // type, so another app can handle it.
        a.findViewById(R.id.textButtonPlayVideoExternal).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals(Uri.fromFile(mp4), view.getData());

        // files gone: the buttons hide on return and play does nothing
        assertTrue(mp4.delete() && gif.delete());
        // Pausing and resuming makes the screen check the files again. With both deleted, the four
        // buttons must be GONE.
        c.pause().resume();
        for (int id : new int[]{R.id.buttonPlay, R.id.textButtonShareVideo, R.id.textButtonShareGif,
                R.id.textButtonPlayVideoExternal}) {
            assertEquals(View.GONE, a.findViewById(id).getVisibility());
        }
        a.findViewById(R.id.buttonPlay).performClick();
        a.findViewById(R.id.textButtonPlayVideoExternal).performClick();
        // Neither click may start anything, so the shadow's queue stays empty.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void shareAllPhotosThroughTheFileProvider() throws Exception {
        ProjectActivity_ a = start().get();
        // The menu handler returns true to report that it handled the item.
        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_multiple)));
        Intent all = null;
        // The intent appears only after work that a single idle does not finish. The loop polls
        // for up to 10 seconds, idling the main looper each round so results posted back can run.
        for (long end = System.currentTimeMillis() + 10000; all == null && System.currentTimeMillis() < end; ) {
            idle();
            Thread.sleep(50);
            all = shadowOf(a).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SEND_MULTIPLE, all.getAction());
        assertEquals("image/jpeg", all.getType());
        assertEquals("Walk", all.getStringExtra(Intent.EXTRA_SUBJECT));
        // Without the read-permission grant, the receiving app could not open the content Uris.
        assertTrue((all.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The progress dialog shown during the export must be dismissed once the intent is sent.
        assertFalse(a.progressDialog.isShowing());

        // newest first, as the grid shows them; each Uri opens a copy of its photo
        List<Photo> photos = new ArrayList<>(project.getPhotos());
        ArrayList<Uri> uris = all.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        File dir = ExportHelper.getExportDirAndCreateIfNotExisting(a);
        for (int i = 0; i < 2; i++) {
            Photo photo = photos.get(1 - i);
            byte[] bytes = Files.readAllBytes(new File(photo.getFilename()).toPath());
            // Each Uri names the export copy by photo id, under the export path of the file
            // provider authority.
            assertEquals(Uri.parse("content://net.soldavia.selfielapse.fileprovider/export/" + photo.getId() + ".jpg"),
                    uris.get(i));
            assertArrayEquals(bytes, Files.readAllBytes(new File(dir, photo.getId() + ".jpg").toPath()));
            // Reading through the content resolver shows that the provider maps the Uri to the
            // exported copy.
            try (InputStream in = a.getContentResolver().openInputStream(uris.get(i))) {
                assertArrayEquals(bytes, in.readAllBytes());
            }
        }
    }

    @Test
    public void reminderSchedulesNotifiesAndDeletes() throws Exception {
        ProjectActivity_ a = start().get();
        a.findViewById(R.id.buttonAlarm).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime sets 07:30, and the positive button confirms it, which schedules the alarm.
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ShadowAlarmManager am = shadowOf(a.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 86400000 ms is 24 * 60 * 60 * 1000, so the alarm repeats daily.
        assertEquals(86400000L, alarm.getIntervalMs());
        // Only hour and minute are checked, in local time, because the trigger day depends on when
        // the test runs.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        TextView text = (TextView) a.findViewById(R.id.alarmTextView);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertTrue(text.getText().toString().startsWith(a.getString(R.string.reminder_at)));
        // The text shown must equal the reminder text saved in preferences.
        assertEquals(PrefHandler.getLastReminder(a), text.getText().toString());

        // the broadcast, parcelled as the system delivers it, posts the notification
        Parcel parcel = Parcel.obtain();
        // Writing the saved intent to a parcel, rewinding to 0 and reading it back copies it the
        // way the system would. Any extra that does not survive parcelling is lost before the
        // receiver sees it.
        shadowOf(alarm.operation).getSavedIntent().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        new AlarmManagerBroadcastReceiver().onReceive(a.getApplicationContext(), Intent.CREATOR.createFromParcel(parcel));
        Notification n = shadowOf(a.getSystemService(NotificationManager.class))
                .getNotification(AlarmManagerBroadcastReceiver.NOTIFICATION_ID);
        // The notification text ends with the project name.
        assertTrue(shadowOf(n).getContentText().toString().endsWith("Walk"));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(CameraActivity_.class.getName(), open.getComponent().getClassName());
        // Tapping the notification opens the camera screen for this project's id.
        assertEquals(project.getId(), open.getIntExtra("projectId", -1));

        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonDeleteAlarm).getVisibility());
        a.findViewById(R.id.buttonDeleteAlarm).performClick();
        // Deleting the reminder cancels the alarm, clears the screen's alarm state and hides the
        // reminder text.
        assertTrue(am.getScheduledAlarms().isEmpty());
        assertFalse(a.isAlarmSet());
        assertEquals(View.GONE, text.getVisibility());
    }
}
