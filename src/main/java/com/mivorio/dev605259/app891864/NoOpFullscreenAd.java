/*
 * A full-screen helper that never loads or shows. isEnabled, load, show and isLoaded all return
 * false, getType reports AdTypes.NONE, and clear has nothing to release.
 */
package com.mivorio.dev605259.app891864;

import android.app.Activity;

public final class NoOpFullscreenAd extends InterstitialHelperBase {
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
    
    @Override
    protected void clear() {

    }
}
