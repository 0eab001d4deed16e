/*
 * STAND-IN for the Google Mobile Ads class of this name, not the real SDK: the app's ad helpers
 * compile and run against it, and no ad network is reached. Only the members the app calls.
 */
package com.google.ads.mediation.admob;

/** The AdMob network, as the key of its request extras. */
public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
