package com.mivorio.dev605259.app891864;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Fills the screens' ad containers from the ad helpers the app has. */
final class AdManager {
    private static final AdHelperBase[] BANNERS = {
            new NoOpBannerAd(), new NoOpAdView(), new NoOpNativeAd(), new NoOpViewAd() };
    private static final InterstitialHelperBase[] INTERSTITIALS = {
            new NoOpInterstitial(), new NoOpFullscreenAd(), new NoOpPopupAd(), new NoOpRewardAd(), new NoOpVideoAd() };

    private AdManager() {
    }

    /** Shows the first enabled banner that fills the container, and hides a container none fills. */
    static void loadBanner(Activity activity, ViewGroup container) {
        for (int i = 0; i < BANNERS.length; i++) {
            if (BANNERS[i].isEnabled() && BANNERS[i].showInContainer(activity, container, i)) {
                container.setVisibility(View.VISIBLE);
                return;
            }
        }
        container.setVisibility(View.GONE);
    }

    /** A screen came back: full-screen ads loaded before are dropped, to be loaded afresh. */
    static void reset() {
        for (InterstitialHelperBase interstitial : INTERSTITIALS) {
            interstitial.clear();
        }
    }
}
