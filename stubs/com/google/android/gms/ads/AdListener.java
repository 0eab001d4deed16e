/*
 * STAND-IN for the Google Mobile Ads class of this name, not the real SDK: the app's ad helpers
 * compile and run against it, and no ad network is reached. Only the members the app calls.
 */
package com.google.android.gms.ads;

/** Told what happens to an ad; each method does nothing unless overridden. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
