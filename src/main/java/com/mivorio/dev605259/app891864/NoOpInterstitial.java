/*
 * An interstitial helper with nothing behind it. load and show both return false at once, isLoaded
 * stays false, isEnabled is false, and getType reports AdTypes.NONE.
 */
package com.mivorio.dev605259.app891864;

import android.app.Activity;

public final class NoOpInterstitial extends InterstitialHelperBase {
    @Override
    protected boolean isEnabled() {
        return false;
    }
    
    @Override
    protected boolean load(Activity activity) {
        return false;
    }
    
    @Override
    protected int getType() {
        return AdTypes.NONE;
    }
    
    @Override
    protected boolean show(Activity activity) {
        return false;
    }
    
    @Override
    protected boolean isLoaded() {
        return false;
    }
    
    /**
     * No ad is ever held, so there is nothing to clear.
     */
    @Override
    protected void clear() {

    }
}
