package net.soldavia.selfielapse.ads;

import android.app.Activity;

import net.soldavia.selfielapse.BuildConfig;

/**
 * Decides whether ads are shown: only in the "normal" flavour.
 */
public class ShowAdsOrNotComponent {

    /**
     * The flavour alone decides, so the activity is not kept.
     */
    public ShowAdsOrNotComponent(Activity activity) {
    }

    public boolean showAds() {
        return "normal".equals(BuildConfig.FLAVOR);
    }
}
