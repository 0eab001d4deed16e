/*
 * STAND-IN for the Google Mobile Ads class of this name, not the real SDK: the app's ad helpers
 * compile and run against it, and no ad network is reached. Only the members the app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.regex.Pattern;

/**
 * A full-screen ad that shows nothing. A request for a well-formed ad unit id loads; any other
 * fails with ERROR_CODE_INVALID_REQUEST. A loaded ad, when shown, opens, and closes again after
 * DISPLAY_MILLIS, as if its viewer closed it; then it is no longer loaded. Its listener is told
 * on the main thread, as the real ad tells it.
 */
public final class InterstitialAd {
    public static final long DISPLAY_MILLIS = 5000;
    private static final Pattern AD_UNIT_ID = Pattern.compile("ca-app-pub-\\d+/\\d+");

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener = new AdListener() { };
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        final boolean valid = (adUnitId != null) && AD_UNIT_ID.matcher(adUnitId).matches();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = valid;
                if (valid) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdOpened();
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onAdClosed();
            }
        }, DISPLAY_MILLIS);
    }
}
