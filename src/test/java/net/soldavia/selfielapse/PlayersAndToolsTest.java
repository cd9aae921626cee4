/*
 * Robolectric tests for the two video player screens, the folder copier and the group toggle
 * widget. setUp writes a three-byte clip, and each player test starts its activity on that path.
 * It then checks looping playback, closes the player with a touch and checks the share chooser
 * through assertShares. The surface-based player gets no real surface, so startSurfacePlayer fakes
 * the video size, lays out the root at 1080x1920 and fires the surface callbacks by hand before
 * anything is asserted.
 */
package net.soldavia.selfielapse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import net.soldavia.tools.StorageFolder;
import net.soldavia.tools.widgets.GroupOpenerCloser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayersAndToolsTest {

    /**
     * The Robolectric application whose files and cache directories serve as the sandbox for every
     * file these tests write.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File video;

    @Before
    public void setUp() throws Exception {
        // The three bytes are not a playable video. The VideoView shadow only records the path,
        // and the MediaPlayer test registers media info for this Uri before the player opens it.
        video = write(new File(app.getFilesDir(), "clip.mp4"), new byte[]{1, 2, 3});
    }

    private static File write(File file, byte[] bytes) throws Exception {
        // Creates missing parents for nested paths such as sub/deep/b.txt. The result is ignored
        // because the folder may already exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static void touch(View view) {
        // Sends a lone ACTION_DOWN at (1,1) with zero times and no meta state, with no matching
        // UP. The players are expected to close on the down event alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** Share sends the file through a chooser and closes the player. */
    private void assertShares(Activity player, View button) {
        button.performClick();
        // The shadow queues every started intent, and each call removes the oldest. Each share
        // check therefore consumes exactly one intent.
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real ACTION_SEND in EXTRA_INTENT, and the file and MIME type are
        // checked there.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("video/mp4", send.getType());
        assertTrue(player.isFinishing());
    }

    private VideoPlayerActivity2 startVideoView() {
        Intent intent = new Intent(app, VideoPlayerActivity2.class)
                .putExtra(VideoPlayerActivity2.EXTRA_VIDEOFILE, video.getPath())
                .putExtra(VideoPlayerActivity2.EXTRA_NAME, "clip");
        // setup() runs the activity through create, start, resume and visible, so playback has
        // already been started by the time it returns.
        return Robolectric.buildActivity(VideoPlayerActivity2.class, intent).setup().get();
    }

    @Test
    public void videoViewPlayerLoopsSharesAndCloses() {
        VideoPlayerActivity2 player = startVideoView();
        ShadowVideoView view = shadowOf((VideoView) player.mVV);
        assertEquals(video.getPath(), view.getVideoPath());
        assertTrue(player.mVV.isPlaying());
        // The video ends: the completion listener starts it again.
        player.mVV.pause();
        view.getOnCompletionListener().onCompletion(null);
        assertTrue(player.mVV.isPlaying());
        assertFalse(player.isFinishing());
        touch(player.mVV);
        assertTrue(player.isFinishing());
        assertFalse(player.mVV.isPlaying());

        // A fresh player is needed because the first one is already finishing after the touch.
        VideoPlayerActivity2 other = startVideoView();
        assertShares(other, other.buttonShare);
        // Without a file the player closes at once.
        assertTrue(Robolectric.buildActivity(VideoPlayerActivity2.class).setup().get().isFinishing());
    }

    /** Starts the player on a 1280x720 video in a 1080x1920 root and lets its surface appear. */
    private VideoPlayerActivity_ startSurfacePlayer(boolean portrait) {
        Intent intent = VideoPlayerActivity_.intent(app).videoFile(video.getPath()).name("clip")
                .isPortrait(portrait).get();
        VideoPlayerActivity_ player = Robolectric.buildActivity(VideoPlayerActivity_.class, intent).setup().get();
        // Idling runs work the activity posted during setup before the fake video size is applied.
        shadowOf(Looper.getMainLooper()).idle();
        // These private shadow fields are set by reflection so that getVideoWidth and
        // getVideoHeight report 1280x720, which the sizing code reads.
        ReflectionHelpers.setField(shadowOf(player.player), "videoWidth", 1280);
        ReflectionHelpers.setField(shadowOf(player.player), "videoHeight", 720);
        // An exact measure gives the root a known 1080x1920 size for the letterbox arithmetic that
        // the test checks.
        player.videoRootView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        player.videoRootView.layout(0, 0, 1080, 1920);
        SurfaceHolder holder = player.videoView.getHolder();
        // The fake holder keeps every registered callback. Calling surfaceCreated on each one
        // mimics the system creating the surface, which is what lets the player attach and start.
        for (SurfaceHolder.Callback callback : shadowOf(player.videoView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // A second idle lets work posted from surfaceCreated, such as resizing and starting, run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /** Leaving and coming back: the surface goes, comes and changes again, as the system does. */
    private static void surfaceAgain(VideoPlayerActivity_ player) {
        SurfaceHolder holder = player.videoView.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(player.videoView).getFakeSurfaceHolder().getCallbacks()) {
            // The order is destroyed, created, then changed to the full 1080x1920 size, which is
            // the sequence a return to the screen produces.
            callback.surfaceDestroyed(holder);
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 1080, 1920);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mediaPlayerLetterboxesStartsSharesAndCloses() {
        // ShadowMediaPlayer needs media info registered for a data source before it accepts that
        // source. Here it is a 1000 ms clip that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(video)), new MediaInfo(1000, 0));
        VideoPlayerActivity_ land = startSurfacePlayer(false);
        ViewGroup.LayoutParams lp = land.videoView.getLayoutParams();
        // In landscape the width fills the root and the height follows the video ratio: 1080 * 720
        // / 1280 = 607.5, truncated to 607.
        assertEquals(1080, lp.width);
        assertEquals(607, lp.height);
        assertTrue(land.player.isPlaying());
        assertTrue(land.player.isLooping());
        // After the surface is destroyed and recreated, playback must resume without reopening the
        // screen.
        surfaceAgain(land);
        assertTrue(land.player.isPlaying());
        assertFalse(land.isFinishing());
        touch(land.videoView);
        assertTrue(land.isFinishing());
        assertFalse(land.player.isPlaying());

        // Portrait turns the landscape video's proportion: it fills the portrait root.
        VideoPlayerActivity_ port = startSurfacePlayer(true);
        // In portrait the ratio is taken as 720x1280: 1080 * 1280 / 720 = 1920, exactly the root
        // height.
        lp = port.videoView.getLayoutParams();
        assertEquals(1080, lp.width);
        assertEquals(1920, lp.height);
        assertShares(port, port.buttonShare);
    }

    @Test
    public void storageFolderCopiesTree() throws Exception {
        // The destination sits two levels deep in folders that do not exist yet, so copyDirectory
        // has to create its parents.
        File src = new File(app.getCacheDir(), "src"), dest = new File(app.getCacheDir(), "out/copy");
        byte[] big = new byte[2500];
        // Seed 1 makes the 2500 bytes the same on every run. The byte-for-byte comparison then
        // catches truncated or reordered content.
        new Random(1).nextBytes(big);
        write(new File(src, "a.bin"), big);
        write(new File(src, "sub/deep/b.txt"), "b".getBytes());
        // An empty folder has no files to copy, so it checks that folders themselves are
        // recreated.
        new File(src, "empty").mkdirs();
        assertTrue(new StorageFolder("folder", null, "label").copyDirectory(src, dest));
        assertArrayEquals(big, Files.readAllBytes(new File(dest, "a.bin").toPath()));
        assertArrayEquals("b".getBytes(), Files.readAllBytes(new File(dest, "sub/deep/b.txt").toPath()));
        assertTrue(new File(dest, "empty").isDirectory());
        // A file that cannot be written, even in a subfolder (a folder stands in its place), fails the copy.
        File blocked = new File(dest, "sub/deep/b.txt");
        // Replacing the copied file with a folder of the same name makes writing b.txt fail on the
        // second copy into the existing destination.
        assertTrue(blocked.delete() && blocked.mkdir());
        assertFalse(new StorageFolder("folder", null, "label").copyDirectory(src, dest));
    }

    @Test
    public void groupOpenerCloserShowsAndHidesItsTarget() {
        FrameLayout parent = new FrameLayout(app);
        View target = new View(app);
        // The target carries the id that the opener's targetView attribute names. No view here has
        // the secondaryView id.
        target.setId(R.id.gridview);
        // The target starts GONE, so the first click has to show it and the second has to hide it
        // again.
        target.setVisibility(View.GONE);
        GroupOpenerCloser opener = new GroupOpenerCloser(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.targetView, "@id/gridview")
                .addAttribute(R.attr.secondaryView, "@id/videoView").build());
        parent.addView(opener);
        parent.addView(target);
        opener.performClick();
        assertEquals(View.VISIBLE, target.getVisibility());
        opener.performClick();
        assertEquals(View.GONE, target.getVisibility());
    }
}
