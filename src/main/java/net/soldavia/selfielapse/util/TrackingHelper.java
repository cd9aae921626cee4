package net.soldavia.selfielapse.util;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Holds the app's one analytics tracker. SelfieLapseApp keeps one TrackingHelper.
 */
public class TrackingHelper {

    /**
     * A plain name for the tracker; it stands for no real analytics property.
     */
    private static final String TRACKING_ID = "selfielapse";

    private final Application application;
    private Tracker tracker = null;

    public TrackingHelper(Application application) {
        this.application = application;
    }

    /**
     * Made on first use; not synchronized, like SelfieLapseApp.getTrackingHelper.
     */
    public Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(application).newTracker(TRACKING_ID);
        }
        return tracker;
    }
}
