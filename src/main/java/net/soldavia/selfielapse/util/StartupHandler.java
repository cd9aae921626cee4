package net.soldavia.selfielapse.util;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;

/**
 * Measures how long an activity takes to start: start() and end() bracket the work, end() logs it.
 */
public class StartupHandler {

    public static final String TAG = StartupHandler.class.getName();

    private final Activity activity;
    private long startTime;

    public StartupHandler(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
    }

    public void end() {
        Log.d(TAG, activity.getClass().getSimpleName() + " started in "
                + (SystemClock.elapsedRealtime() - startTime) + " ms");
    }
}
