package com.mivorio.dev605259.app891864;

/** What the ad requests may ask for. */
final class AdLoader {
    private AdLoader() {
    }

    /**
     * Personalized ads need the user's consent, and the app has no way to ask for it, so the
     * requests ask for non-personalized ads.
     */
    static boolean canShowPersonalizedAds() {
        return false;
    }
}
