/*
 * Static getters and setters for the app's settings, each reading or writing one key of the
 * default shared preferences with a fixed default. The video resolution is stored as two ints and
 * turned back into one of three VideoDim presets when read.
 */
package net.soldavia.selfielapse.preferences.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.soldavia.selfielapse.video.VideoDim;

/**
 * The app's settings, kept in the default shared preferences.
 */
public class PrefHandler {

    /**
     * These are keys in the shared file; renaming one makes the stored value unreachable, and its
     * default is returned instead.
     */
    private static final String SHOW_PROJECT_HELP = "showProjectHelp";
    private static final String SHOW_CAMERA_HELP = "showCameraHelp";
    private static final String FRAMES_PER_SECOND = "framesPerSecond";
    private static final String FIRST_AS_OVERLAY = "firstAsOverlay";
    private static final String REVERSE = "reverse";
    private static final String LAST_REMINDER = "lastReminder";
    private static final String VIDEO_WIDTH = "videoWidth";
    private static final String VIDEO_HEIGHT = "videoHeight";

    /**
     * Returned until a frame rate is saved.
     */
    private static final int DEFAULT_FRAMES_PER_SECOND = 10;

    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isShowProjectHelp(Context context) {
        // True by default, so the help shows until it is turned off.
        return getPrefs(context).getBoolean(SHOW_PROJECT_HELP, true);
    }

    public static void setShowProjectHelp(boolean show, Context context) {
        // apply writes to disk asynchronously, but the next get sees the in-memory value at once.
        getPrefs(context).edit().putBoolean(SHOW_PROJECT_HELP, show).apply();
    }

    public static boolean isShowCameraHelp(Context context) {
        return getPrefs(context).getBoolean(SHOW_CAMERA_HELP, true);
    }

    public static void setShowCameraHelp(boolean show, Context context) {
        getPrefs(context).edit().putBoolean(SHOW_CAMERA_HELP, show).apply();
    }

    public static int getFramesPerSecond(Context context) {
        return getPrefs(context).getInt(FRAMES_PER_SECOND, DEFAULT_FRAMES_PER_SECOND);
    }

    public static void setFramesPerSecond(int framesPerSecond, Context context) {
        getPrefs(context).edit().putInt(FRAMES_PER_SECOND, framesPerSecond).apply();
    }

    public static boolean isFirstAsOverlay(Context context) {
        return getPrefs(context).getBoolean(FIRST_AS_OVERLAY, false);
    }

    public static void setFirstAsOverlay(boolean firstAsOverlay, Context context) {
        getPrefs(context).edit().putBoolean(FIRST_AS_OVERLAY, firstAsOverlay).apply();
    }

    public static boolean isReverse(Context context) {
        return getPrefs(context).getBoolean(REVERSE, false);
    }

    public static void setReverse(boolean reverse, Context context) {
        getPrefs(context).edit().putBoolean(REVERSE, reverse).apply();
    }

    public static String getLastReminder(Context context) {
        // An empty string until a reminder is saved.
        return getPrefs(context).getString(LAST_REMINDER, "");
    }

    public static void setLastReminder(String lastReminder, Context context) {
        getPrefs(context).edit().putString(LAST_REMINDER, lastReminder).apply();
    }

    /**
     * The stored resolution, in the orientation it was stored in; HD ready until one is set.
     */
    public static VideoDim getVideoResolution(Context context) {
        // Both sides read 0 when no resolution was saved, which matches no preset and falls
        // through to the createHDReady fallback.
        int width = getPrefs(context).getInt(VIDEO_WIDTH, 0);
        int height = getPrefs(context).getInt(VIDEO_HEIGHT, 0);
        // The create methods give landscape sizes, so the stored sides are compared as landscape.
        for (VideoDim dim : new VideoDim[]{VideoDim.createFullHD(), VideoDim.createHDReady(), VideoDim.createSD()}) {
            // If a preset were 1280 by 720, a stored 720 by 1280 would give max 1280 and min 720
            // and match it.
            if (Math.max(width, height) == dim.getWidth() && Math.min(width, height) == dim.getHeight()) {
                // Portrait is not stored on its own; it is read back from width being less than
                // height.
                dim.setIsPortrait(width < height);
                return dim;
            }
        }
        return VideoDim.createHDReady();
    }

    public static void setVideoResolution(VideoDim videoDim, Context context) {
        // Stores the sides as the dim reports them, so reading back as portrait needs getWidth
        // smaller than getHeight.
        getPrefs(context).edit().putInt(VIDEO_WIDTH, videoDim.getWidth())
                .putInt(VIDEO_HEIGHT, videoDim.getHeight()).apply();
    }
}
