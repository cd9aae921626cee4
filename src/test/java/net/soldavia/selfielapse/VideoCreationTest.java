/*
 * Tests that press the project screen's video and GIF buttons, wait for the background encoding by
 * pumping the main looper, and then read the output files back through a real ffmpeg executable.
 * Each result is checked for size, frame count, time base and first-frame colour, along with the
 * stored project row, the started player and the cache directory listing. The failure test instead
 * waits for an error logged under the tag VIDEO and checks that nothing was played, stored or left
 * behind. Every test begins on the fresh database set in setUp, and TestData reads and writes
 * through it.
 */
package net.soldavia.selfielapse;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import net.soldavia.selfielapse.db.Photo;
import net.soldavia.selfielapse.db.Project;
import net.soldavia.selfielapse.video.VideoFileHandler;

import org.bytedeco.javacpp.Loader;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * mp4 and GIF creation from the project screen's buttons and the GIF player,
 * read back with the real ffmpeg program.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCreationTest {

    @Before
    public void setUp() {
        // Must come before any TestData.project call, because TestData.db() returns the helper
        // that is set here.
        TestData.freshDatabase();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * 541x400 photos at SD (height 480) give the odd width (int)(480 * 1.3525) = 649, which the
     * handler rounds down to 648 (unrounded, ffmpeg fails on the mp4).
     */
    @Test
    public void mp4ReversedThenGifOpenInTheirPlayers() throws Exception {
        Project p = project();
        // Marked tainted so the test can show that a successful mp4 clears the flag when it is
        // stored.
        p.setIsTainted(true);
        TestData.db().getProjectDao().update(p);
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // Snapshot of the cache directory, compared at the end to show that creation leaves no
        // files there.
        String cacheBefore = Arrays.toString(cache.list());
        ProjectActivity_ a = open(p);
        a.radioSD.performClick();
        a.pickerFrameRate.setValue(5);
        // Reverse is on, so the frames run BLUE, GREEN, RED, and the mp4's first frame is index 2.
        // A frame rate of 5 is what shows up as the time base 1/5.
        a.reverse.performClick();
        a.buttonVideo.performClick();
        Intent play = started(a);
        assertEquals(VideoPlayerActivity2.class.getName(), play.getComponent().getClassName());
        String mp4 = play.getStringExtra("videoFile");
        assertEquals(VideoFileHandler.getVideoFile(p, ".mp4").getAbsolutePath(), mp4);
        assertEquals("648x480 3 frames 1/5", readBack(mp4));
        assertEquals(2, firstFrameColour(mp4));
        Project stored = TestData.db().getProjectDao().queryForId(p.getId());
        assertEquals(mp4, stored.getVideoFilename());
        assertFalse(stored.isTainted());
        // ffmpeg's progress reached the dialog
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.getContentView()).getText().toString().startsWith("frame="));

        // A second click turns reverse off, so the GIF starts on RED, index 0.
        a.reverse.performClick();
        a.textButtonCreateGif.performClick();
        Intent gifPlay = started(a);
        assertEquals(GifPlayerActivity_.class.getName(), gifPlay.getComponent().getClassName());
        String gif = gifPlay.getStringExtra("videoFile");
        assertEquals(VideoFileHandler.getVideoFile(p, ".gif").getAbsolutePath(), gif);
        assertEquals("648x480 3 frames 1/5", readBack(gif));
        assertEquals(0, firstFrameColour(gif));
        // The stored video filename still names the mp4, because making a GIF does not replace it.
        assertEquals(mp4, TestData.db().getProjectDao().queryForId(p.getId()).getVideoFilename());
        assertEquals(cacheBefore, Arrays.toString(cache.list()));

        // The GIF player is built from the very intent the project screen started.
        GifPlayerActivity_ g = Robolectric.buildActivity(GifPlayerActivity_.class, gifPlay).setup().get();
        Drawable d = g.gifView.getDrawable();
        assertTrue(d instanceof AnimatedImageDrawable);
        assertTrue(((AnimatedImageDrawable) d).isRunning());
        assertEquals(648, d.getIntrinsicWidth());
        assertEquals(480, d.getIntrinsicHeight());
    }

    /**
     * ffmpeg fails on photos that are no images: the dialog closes with a message; nothing is
     * played or stored, no file is left.
     */
    @Test
    public void failedEncodingLeavesProjectAndFilesAlone() throws Exception {
        Project p = project();
        for (Photo photo : p.getPhotos()) {
            // Each photo file is overwritten with bytes that are not a JPEG, so ffmpeg fails while
            // decoding them.
            Files.write(new File(photo.getFilename()).toPath(), "no jpeg".getBytes());
        }
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        String cacheBefore = Arrays.toString(cache.list());
        ProjectActivity_ a = open(p);
        a.buttonVideo.performClick();
        // Returns null until something is logged under VIDEO, which keeps await looping.
        ShadowLog.LogItem error = await(() -> ShadowLog.getLogsForTag("VIDEO").isEmpty() ? null
                : ShadowLog.getLogsForTag("VIDEO").get(0));
        assertTrue(error.throwable.getMessage().startsWith("ffmpeg exited with"));
        // Runs the callbacks posted after the error, such as closing the dialog and showing the
        // toast, before they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Error while creating video", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(TestData.db().getProjectDao().queryForId(p.getId()).getVideoFilename());
        assertFalse(VideoFileHandler.getVideoFile(p, ".mp4").exists());
        assertEquals(cacheBefore, Arrays.toString(cache.list()));
    }

    /**
     * Three 541x400 photos dated 1 to 3 January 2020, coloured RED, GREEN and BLUE in date order.
     */
    private static Project project() throws Exception {
        return TestData.project("p", 541, 400, TestData.date(2020, 1, 1), TestData.date(2020, 1, 2),
                TestData.date(2020, 1, 3));
    }

    private static ProjectActivity_ open(Project p) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectActivity_.class)
                .putExtra("projectId", p.getId());
        return Robolectric.buildActivity(ProjectActivity_.class, intent).setup().get();
    }

    private static Intent started(ProjectActivity_ a) throws Exception {
        // Any error logged under VIDEO fails at once with its message and throwable instead of
        // waiting out the timeout. Otherwise the next started activity is returned, and null means
        // keep waiting.
        return await(() -> {
            for (ShadowLog.LogItem error : ShadowLog.getLogsForTag("VIDEO")) {
                throw new AssertionError(error.msg, error.throwable);
            }
            return shadowOf(a).getNextStartedActivity();
        });
    }

    /** Runs the main looper until the value is there; creation runs in the background. */
    private static <T> T await(Callable<T> value) throws Exception {
        // The deadline is 60 seconds. Because null means "not yet", a callable can never hand back
        // null as a real result.
        long end = System.currentTimeMillis() + 60000;
        T t;
        while ((t = value.call()) == null) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return t;
    }

    private static byte[] ffmpeg(String file, String... args) throws Exception {
        // Loader.load gives the path of the bundled ffmpeg executable. "-v error" limits stderr to
        // errors, which are passed through to the test output, and "-nostdin" stops ffmpeg reading
        // stdin.
        List<String> command = new ArrayList<>(Arrays.asList(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class),
                "-v", "error", "-nostdin", "-i", file));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // stdout is read to its end before waitFor, so a full pipe cannot block the process. Any
        // non-zero exit fails the test.
        byte[] out = process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
        return out;
    }

    /** "WxH n frames 1/fps" from ffmpeg's per-frame checksums. */
    private static String readBack(String file) throws Exception {
        String size = null, timeBase = null;
        int frames = 0;
        // framecrc prints header lines such as "#dimensions 0: 648x480" and "#tb 0: 1/5", then one
        // line per frame starting "0," for stream 0. The prefixes are 15 and 7 characters long,
        // and a header that never appears leaves "null" in the result.
        for (String line : new String(ffmpeg(file, "-f", "framecrc", "-")).split("\n")) {
            if (line.startsWith("#dimensions 0: ")) size = line.substring(15);
            if (line.startsWith("#tb 0: ")) timeBase = line.substring(7);
            if (line.startsWith("0,")) frames++;
        }
        return size + " " + frames + " frames " + timeBase;
    }

    /** Index into TestData.COLORS of the colour nearest to the first frame's centre (648x480). */
    private static int firstFrameColour(String file) throws Exception {
        byte[] rgb = ffmpeg(file, "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-");
        // rgb24 has 3 bytes per pixel, so the centre pixel (row 240, column 324) starts at (240 *
        // 648 + 324) * 3 = 467532. Only the first three colours are compared, and the first
        // distance always beats MAX_VALUE, so -1 is never returned.
        int i = (240 * 648 + 324) * 3, best = -1, bestDistance = Integer.MAX_VALUE;
        for (int c = 0; c < 3; c++) {
            int colour = TestData.COLORS[c];
            // The distance is a sum of absolute channel differences. The & 255 turns Java's signed
            // bytes into 0 to 255.
            int distance = Math.abs(Color.red(colour) - (rgb[i] & 255))
                    + Math.abs(Color.green(colour) - (rgb[i + 1] & 255))
                    + Math.abs(Color.blue(colour) - (rgb[i + 2] & 255));
            if (distance < bestDistance) {
                best = c;
                bestDistance = distance;
            }
        }
        return best;
    }
}
