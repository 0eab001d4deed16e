/*
 * A Runnable that starts one Animation on one view when run. It holds the view through a weak
 * reference, so a pending runnable does not keep the view alive.
 */
package com.mivorio.dev605259.app891864;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(final View view, final Animation animation) {
        viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View view = this.viewRef.get();
        final Animation animation = this.animation;
        // Returns without effect if the view has been collected or no animation was given. A view
        // that is GONE is also skipped.
        if (view == null || animation == null) {
            return;
        }
        if (view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
