package net.soldavia.selfielapse;

import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/**
 * Plays a GIF file in a loop.
 */
public class GifPlayerActivity extends AppCompatActivity {

    public static final String TAG = "GifPlayerActivity";
    public static final String EXTRA_VIDEOFILE = "videoFile";

    String videoFile;

    protected ImageView gifView;

    /**
     * Decodes videoFile and starts the animation; a file that can't be read closes the screen.
     */
    public void init() {
        try {
            Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(new File(videoFile)));
            gifView.setImageDrawable(drawable);
            if (drawable instanceof AnimatedImageDrawable) {
                ((AnimatedImageDrawable) drawable).start();
            }
        } catch (IOException e) {
            Log.e(TAG, "error while decoding gif: ", e);
            finish();
        }
    }
}
