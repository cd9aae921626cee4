package net.soldavia.selfielapse.ads;

/**
 * Loads and shows interstitial ads, each under a key of the caller's choice.
 */
public interface AdHandlerInterface {

    /**
     * Starts loading the ad for key; its events go to callback.
     */
    void prepareInterstitialAd(String key, Callback callback);

    /**
     * Shows the key's ad, or calls its onAdCanceled at once when none has loaded.
     */
    void showInterstitialAd(String key);

    interface Callback {
        void onAdLoaded();

        void onAdOpened();

        void onAdClosed();

        void onAdCanceled();
    }
}
