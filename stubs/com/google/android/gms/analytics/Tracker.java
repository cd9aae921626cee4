// Stand-in for Google Analytics' Tracker: send logs the hit instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public static final String TAG = Tracker.class.getName();

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, trackingId + " " + hit);
    }
}
