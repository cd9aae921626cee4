/*
 * Stores a camera JPEG for a photo in a per-project folder under a base directory, rotated to the
 * device orientation, and writes a square thumbnail beside it. getImageFile builds the path from
 * the project id folder and the photo id. getProjectDir creates that folder when it is absent.
 * getThumbNameFromJPGName derives the thumbnail path from the image path.
 */
package net.soldavia.selfielapse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import net.soldavia.selfielapse.db.Photo;
import net.soldavia.selfielapse.db.Project;

public class BitmapFileDomain {

	protected Project project;
	protected File baseDirectory;

	public static String FILE_SUFFIX = ".jpg";
	public static String THUMB_SUFFIX = ".thumb";

	public BitmapFileDomain(Project project, File baseDirectory) {
		this.project = project;
		this.baseDirectory = baseDirectory;
	}

	public String getImageFile(final Photo photo) {
		return getProjectDir(baseDirectory, project.getId()).getAbsolutePath() + File.separator + photo.getId()
				+ FILE_SUFFIX;
	}

	public static final int JPG_QUALITY = 98;

	public float storeBitmapFile(byte[] data, final Photo photo, int thumbSize, int imageOrientation, boolean flipped) {
		FileOutputStream fos = null;
		FileOutputStream thumbOS = null;
		File file = new File(getImageFile(photo));
		try {

			fos = new FileOutputStream(file);

			// The filename is set before anything is written, so it stays set on the photo even if
			// storing fails.
			photo.setFilename(file.getAbsolutePath());

			// rotate the camera image according to the orientation code and front/back camera
			Matrix m = new Matrix();

			// The two portrait codes rotate in opposite directions, and flipped swaps them;
			// landscape normal and any other code leave the image as it is.
			if (imageOrientation == CameraActivity.ORIENTATION_LANDSCAPE_NORMAL) {
				// Nothing
			} else if (imageOrientation == CameraActivity.ORIENTATION_PORTRAIT_NORMAL) {
				if(!flipped) m.postRotate(90);
				else m.postRotate(270);
			} else if (imageOrientation == CameraActivity.ORIENTATION_LANDSCAPE_INVERTED) {
				m.postRotate(180);
			} else if (imageOrientation == CameraActivity.ORIENTATION_PORTRAIT_INVERTED) {
				if(!flipped) m.postRotate(270);
				else m.postRotate(90);
			}
			

			Bitmap bitmapOrg = BitmapFactory.decodeByteArray(data, 0, data.length);
			// Width and height are read after rotation, so a 1200x800 capture rotated 90 degrees
			// becomes 800x1200.
			Bitmap bitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, bitmapOrg.getWidth(), bitmapOrg.getHeight(), m, true);

			bitmap.compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY, fos);

			float w = bitmap.getWidth();
			float h = bitmap.getHeight();

			// The larger scale makes the image cover the whole square, and the overflow is centred
			// and cropped. For example, 1200x800 with thumbSize 200 gives scale 0.25 and 300x200,
			// so shiftX is -50 and 50 pixels are cut from each side.
			float scale = Math.max(thumbSize / w, thumbSize / h);

			w *= scale;
			h *= scale;

			float shiftX = (thumbSize - w) / 2f;
			float shiftY = (thumbSize - h) / 2f;

			RectF targetRect = new RectF(shiftX, shiftY, w + shiftX, h + shiftY);

			Bitmap bg = Bitmap.createBitmap(thumbSize, thumbSize, bitmap.getConfig());
			Canvas canvas = new Canvas(bg);

			canvas.drawBitmap(bitmap, null, targetRect, null);

			thumbOS = new FileOutputStream(new File(getThumbNameFromJPGName(file.getAbsolutePath())));
			bg.compress(Bitmap.CompressFormat.JPEG, JPG_QUALITY, thumbOS);

			// In the rotated example the ratio is 800/1200, about 0.667.
			float aspectRatio = (float) bitmap.getWidth() / bitmap.getHeight();
			return aspectRatio;
		} catch (Throwable e) {
			// Any failure, including a null bitmap when the data cannot be decoded, ends up here
			// and makes the method return -1.
			Log.e("BITMAP", "error while storing file:", e);
		} finally {
			// Each stream is closed on its own, so one that is null or fails leaves the other
			// closed.
			try {
				fos.close();
			} catch (Throwable e) {
			}
			try {
				thumbOS.close();
			} catch (Throwable e) {
			}
		}
		return -1;
	}

	public static final String getThumbNameFromJPGName(String jpgName) {
		// Every occurrence of FILE_SUFFIX in the whole path is replaced, so /x/3/17.jpg becomes
		// /x/3/17.thumb.
		return jpgName.replace(FILE_SUFFIX, THUMB_SUFFIX);
	}

	public static File getProjectDir(File base, int projectID) {
		File projectDir = new File(base.getAbsolutePath() + File.separator + projectID);
		if (!projectDir.exists()) {
			projectDir.mkdirs();
		}
		return projectDir;
	}
}
