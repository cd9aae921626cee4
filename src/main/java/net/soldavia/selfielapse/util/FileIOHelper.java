package net.soldavia.selfielapse.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copies for backup, restore and sharing, and the scaled decode of the camera overlay.
 */
public class FileIOHelper {

    public static final String TAG = FileIOHelper.class.getName();

    /**
     * Copies the file byte by byte. A failure is only logged.
     */
    public static void copyFile(String from, String to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(TAG, "could not copy " + from + " to " + to, e);
        }
    }

    public static void copyFileImage(String from, String to) {
        copyFile(from, to);
    }

    /**
     * Decodes the image file scaled to fit width x height, keeping its aspect ratio. A width or
     * height of 0 or less (a view before layout) gives the image unscaled; null when the file
     * cannot be decoded.
     */
    public static Bitmap decodeScaledBitmap(String file, int width, int height) {
        if (width <= 0 || height <= 0) {
            return BitmapFactory.decodeFile(file);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        float scale = Math.min((float) width / options.outWidth, (float) height / options.outHeight);
        int fittedWidth = Math.max(1, Math.round(options.outWidth * scale));
        int fittedHeight = Math.max(1, Math.round(options.outHeight * scale));
        // The largest power of two that still decodes at least the fitted size.
        int inSampleSize = 1;
        while (inSampleSize * 2 * scale <= 1) {
            inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file, options);
        if (bitmap == null) {
            return null;
        }
        if (bitmap.getWidth() == fittedWidth && bitmap.getHeight() == fittedHeight) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, fittedWidth, fittedHeight, true);
        bitmap.recycle();
        return scaled;
    }
}
