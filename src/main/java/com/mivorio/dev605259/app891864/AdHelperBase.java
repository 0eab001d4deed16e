package com.mivorio.dev605259.app891864;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** A banner ad network: it shows its ad in a view or in a screen's ad container. */
public abstract class AdHelperBase {
    protected abstract int getType();

    protected abstract boolean isEnabled();

    protected abstract boolean showInView(Activity activity, View view);

    /** index is the helper's place in the order AdManager asks them in. */
    public abstract boolean showInContainer(Activity activity, ViewGroup container, int index);
}
