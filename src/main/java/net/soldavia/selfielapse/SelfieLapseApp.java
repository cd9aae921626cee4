/*
 * Holds the process-wide lock that photo file deletion synchronizes on, and creates the tracking
 * helper lazily on its first request.
 */
package net.soldavia.selfielapse;

import android.app.Application;

import net.soldavia.selfielapse.util.TrackingHelper;

public class SelfieLapseApp extends Application {
  public static final Object dataLock = new Object();

  TrackingHelper trackingHelper = null;

  public TrackingHelper getTrackingHelper() {
    if (trackingHelper == null) {
      trackingHelper = new TrackingHelper(this);
    }
    return trackingHelper;
  }
}
