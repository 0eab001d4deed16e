/*
 * A view-ad helper that never shows anything. It reports itself disabled, its type is 0, and both
 * show methods return false without touching the activity, view or container.
 */
package com.mivorio.dev605259.app891864;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpAdView extends AdHelperBase {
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
