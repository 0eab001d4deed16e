package com.mivorio.dev605259.app891864;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A full-screen ad network. While its ad shows, playback pauses: the helper asks AudioService to
 * PAUSE_IF_PLAYING and keeps the item that the service's PAUSED broadcast names, to have it
 * played again with PLAY_IF_PAUSED once the ad closes.
 */
public abstract class InterstitialHelperBase {
    protected Activity showingContext;
    protected boolean audioServiceExists;
    protected AudioItem pausedAudioItem;
    protected boolean awaitingPaused;
    protected LocalBroadcastManager broadcastManager;
    private BroadcastReceiver pausedReceiver;

    protected abstract boolean isEnabled();

    protected abstract boolean load(Activity activity);

    protected abstract int getType();

    protected abstract boolean show(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void clear();

    /** Lets go of the ad for good. */
    protected void destroy() {
        clear();
    }

    protected void registerPausedReceiver() {
        if (pausedReceiver != null) {
            return;
        }
        pausedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (awaitingPaused) {
                    pausedAudioItem = intent.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM);
                    awaitingPaused = false;
                }
            }
        };
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_PAUSED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(pausedReceiver, filter);
    }

    protected void unregisterPausedReceiver() {
        if ((pausedReceiver != null) && (broadcastManager != null)) {
            broadcastManager.unregisterReceiver(pausedReceiver);
        }
        pausedReceiver = null;
    }

    /** The ad closed; a shown ad cannot be shown again. */
    protected void onInterstitialClosed() {
        clear();
    }

    /** The ad could not be loaded; a later load tries again. */
    protected void onInterstitialLoadFailed() {
        clear();
    }
}
