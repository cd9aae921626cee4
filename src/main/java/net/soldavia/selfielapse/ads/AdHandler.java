/*
 * Keeps one InterstitialAd and one callback per key for a single activity. prepareInterstitialAd
 * builds and loads the ad and forwards its load, open and close events to the callback.
 * showInterstitialAd later shows that ad or reports a cancel.
 */
package net.soldavia.selfielapse.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Map;

import net.soldavia.selfielapse.R;

/**
 * Interstitial ads of one activity.
 */
public class AdHandler implements AdHandlerInterface {

    private final Activity activity;
    private final Map<String, InterstitialAd> ads = new HashMap<String, InterstitialAd>();
    private final Map<String, Callback> callbacks = new HashMap<String, Callback>();

    /**
     * It is private, so instances come only from getInstance.
     */
    private AdHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * A new handler for each activity, so the callbacks always reach the current screen.
     */
    public static AdHandler getInstance(Activity activity) {
        return new AdHandler(activity);
    }

    @Override
    public void prepareInterstitialAd(String key, final Callback callback) {
        InterstitialAd ad = new InterstitialAd(activity);
        ad.setAdUnitId(activity.getString(R.string.ad_unit));
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                callback.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                callback.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                callback.onAdClosed();
            }
        });
        // Preparing a key again replaces both its ad and its callback.
        ads.put(key, ad);
        callbacks.put(key, callback);
        // Loading is asynchronous, and onAdLoaded tells the callback when the ad is ready.
        ad.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void showInterstitialAd(String key) {
        InterstitialAd ad = ads.get(key);
        // isLoaded is false while the ad is still loading or if it failed, so the callback's
        // onAdCanceled runs right away instead.
        if (ad.isLoaded()) {
            ad.show();
        } else {
            callbacks.get(key).onAdCanceled();
        }
    }
}
