package net.soldavia.selfielapse.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.bytedeco.javacpp.Loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import net.soldavia.selfielapse.util.FileIOHelper;

/**
 * Writes the gathered images, in the order given, into an mp4 or GIF with the ffmpeg program of
 * org.bytedeco:ffmpeg.
 */
public class VideoFileHandlerFFMPEG extends VideoFileHandler {

    public enum Codec {mp4, gif}

    /**
     * Receives ffmpeg's progress lines ("frame=…") on the main thread.
     */
    public interface Feedback {
        void progress(String message);
    }

    private final File out;
    private final int frameRate;
    private final int width;
    private final int height;
    private final boolean rotate;
    private final Feedback feedback;
    private final Codec codec;
    private final Context context;
    private final List<File> images = new ArrayList<File>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each image is fitted into width x height, both rounded down to even numbers as the
     * encoders need them; rotate adds ffmpeg's deshake filter.
     */
    public VideoFileHandlerFFMPEG(File out, int frameRate, int width, int height, boolean rotate,
                                  Feedback feedback, Codec codec, Context context) {
        this.out = out;
        this.frameRate = frameRate;
        this.width = width / 2 * 2;
        this.height = height / 2 * 2;
        this.rotate = rotate;
        this.feedback = feedback;
        this.codec = codec;
        this.context = context;
    }

    @Override
    public void encodeImage(File image) {
        images.add(image);
    }

    /**
     * Copies the images into a temporary folder as a numbered sequence, runs ffmpeg on it and
     * runs finished once the file is written. A failure removes out, which ffmpeg may have left
     * empty or partly written, and throws with ffmpeg's last lines.
     */
    @Override
    public void finish(Runnable finished) throws Exception {
        String ffmpeg = Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
        File frames = new File(context.getCacheDir(), out.getName() + ".frames");
        deleteFrames(frames);
        frames.mkdirs();
        try {
            for (int i = 0; i < images.size(); i++) {
                FileIOHelper.copyFile(images.get(i).getAbsolutePath(),
                        new File(frames, "img" + i + ".jpg").getAbsolutePath());
            }

            String filter = "scale=" + width + ":" + height + ":force_original_aspect_ratio=decrease,"
                    + "pad=" + width + ":" + height + ":(ow-iw)/2:(oh-ih)/2";
            if (rotate) {
                filter += ",deshake";
            }
            List<String> command = new ArrayList<String>(Arrays.asList(ffmpeg, "-hide_banner",
                    "-nostdin", "-y", "-framerate", String.valueOf(frameRate),
                    "-i", new File(frames, "img%d.jpg").getAbsolutePath()));
            if (codec == Codec.gif) {
                command.addAll(Arrays.asList("-vf",
                        filter + ",split[a][b];[a]palettegen[p];[b][p]paletteuse"));
            } else {
                String encoder = hasEncoder(ffmpeg, "libopenh264") ? "libopenh264" : "mpeg4";
                command.addAll(Arrays.asList("-vf", filter, "-c:v", encoder, "-pix_fmt", "yuv420p"));
            }
            command.addAll(Arrays.asList("-f", codec.name(), out.getAbsolutePath()));

            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            LinkedList<String> lastLines = new LinkedList<String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // the stats lines end with \r, which readLine takes as a line end
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("frame=")) {
                    final String progress = line;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            feedback.progress(progress);
                        }
                    });
                }
                lastLines.add(line);
                if (lastLines.size() > 10) {
                    lastLines.removeFirst();
                }
            }
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                out.delete();
                throw new IOException("ffmpeg exited with " + exitCode + ":\n"
                        + TextUtils.join("\n", lastLines));
            }
        } finally {
            deleteFrames(frames);
        }
        finished.run();
    }

    /**
     * Whether `ffmpeg -encoders` lists the encoder.
     */
    private static boolean hasEncoder(String ffmpeg, String encoder) throws IOException {
        Process process = new ProcessBuilder(ffmpeg, "-hide_banner", "-encoders")
                .redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        boolean found = false;
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.contains(" " + encoder + " ")) {
                found = true;
            }
        }
        return found;
    }

    private static void deleteFrames(File frames) {
        File[] files = frames.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        frames.delete();
    }
}
