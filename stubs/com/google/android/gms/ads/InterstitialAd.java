// Stand-in for Google Mobile Ads' InterstitialAd, which cannot be had here: no ad ever loads, so
// loadAd tells the listener the load failed.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    /**
     * The library's code for "no ad to show".
     */
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adListener != null) {
            adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
