package net.soldavia.selfielapse.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import net.soldavia.selfielapse.db.Project;

/**
 * Collects images with encodeImage and writes them into a video file with finish.
 */
public abstract class VideoFileHandler {

    /**
     * One file per project and extension (".mp4", ".gif") in the SelfieLapse folder on external
     * storage, which is made if missing.
     */
    public static File getVideoFile(Project project, String extension) {
        File dir = new File(Environment.getExternalStorageDirectory(), "SelfieLapse");
        dir.mkdirs();
        return new File(dir, project.getId() + extension);
    }

    /**
     * Offers the file to other apps through a chooser, with the name as subject.
     */
    public static void shareVideo(String name, String file, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
        intent.setType(file.endsWith(".gif") ? "image/gif" : "video/mp4");
        intent.putExtra(Intent.EXTRA_SUBJECT, name);
        context.startActivity(Intent.createChooser(intent, null));
    }

    public abstract void encodeImage(File image);

    /**
     * Writes the video, then runs finished.
     */
    public abstract void finish(Runnable finished) throws Exception;
}
