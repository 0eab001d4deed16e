/*
 * A view-ad helper that is disabled with type 0. showInView and showInContainer always return
 * false, so nothing is ever added to the given view or container.
 */
package com.mivorio.dev605259.app891864;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpViewAd extends AdHelperBase {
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
