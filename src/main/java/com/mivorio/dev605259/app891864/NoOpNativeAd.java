/*
 * A native-ad helper that does nothing. It is disabled with type 0, and both show methods report
 * failure by returning false without using their arguments.
 */
package com.mivorio.dev605259.app891864;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpNativeAd extends AdHelperBase {
    @Override
    protected int getType() {
        return 0;
    }
    
    @Override
    protected boolean isEnabled() {
        return false;
    }
    
    @Override
    protected boolean showInView(Activity activity, View view) {
        return false;
    }
    
    @Override
    public boolean showInContainer(Activity activity, ViewGroup viewGroup, int i) {
        return false;
    }
}
