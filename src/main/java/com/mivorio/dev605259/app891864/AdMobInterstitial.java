/*
 * Loads and shows a Google Mobile Ads interstitial for one ad unit id, as an implementation of the
 * interstitial helper base. load creates a new InterstitialAd on the application context, attaches
 * a listener and sends a request built with test devices and an optional non-personalized flag.
 * show runs only once that ad reports itself loaded, and asks the AudioService to pause playback
 * before showing it. When the ad closes, the listener asks the service to resume any recorded
 * item. The ad field, showingContext and the audio flags are shared between show and the listener
 * callbacks.
 */
package com.mivorio.dev605259.app891864;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
    
    /**
     * Passed to setAdUnitId on every load.
     */
    private String adUnitId;
    
    /**
     * The current ad. load replaces it, and onAdClosed, onAdFailedToLoad, clear and destroy set it
     * to null, so isLoaded and show return false until the next load.
     */
    InterstitialAd ad;
    
    public AdMobInterstitial(final String adUnitId) {
        this.adUnitId = adUnitId;
    }
    
    /**
     * Registers each id on the builder in list order and returns the same builder. A null builder
     * is returned unchanged without reading the list, but a non-null builder needs a non-null
     * list.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder adRequest, final List<String> deviceIds) {
        if (adRequest != null && !deviceIds.isEmpty()) {
            for (int i = 0; i < deviceIds.size(); i++) {
                adRequest.addTestDevice(deviceIds.get(i));
            }
        }
        return adRequest;
    }

    // Whether the unit id is the pooled one; the callers ignore the result
    private boolean isTestAd() {
        return "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);
    }

    /**
     * Builds a new request on every call. It registers every test device first, then adds the
     * consent extra, so one request carries both.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder adRequest = new AdRequest.Builder();

        adRequest.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");

        final List<String> testDeviceIds1 = Arrays.asList(
                "C39203941AC786B976B85F06ACEB89BE", "5444FE11789FF7333B9F56DB9EC0C446",
                "390628E1FDFD79E35567637E2603A8EB", "EED192D773A9B7436C3A9A743587FA4D",
                "622AA3C27ADCC76B9ABFE62D22F8D4EF", "2286CDC2A13EC017EDC99FCD411F0C92",
                "40B1500D2CDD19C0520EF1919AB29C70", "E43A84FAA5F4D1437B4F711DB66BCD5E",
                "C59B8D0CED3705D8942A7832FB2A3C28"
        );

        adRequest = addTestDevices(adRequest, testDeviceIds1);

        // Extra comma-separated test device ids
        final String deviceIds2 = "";
        List<String> testDeviceIds2 = new ArrayList<>();
        if (!deviceIds2.isEmpty()) {
            testDeviceIds2 = deviceIds2.isEmpty()? new ArrayList<String>() :
                    Arrays.asList(deviceIds2.split("\\s*,\\s*"));
            adRequest = addTestDevices(adRequest, testDeviceIds2);
        }
        
        // When AdLoader reports that personalized ads are not allowed, the AdMob adapter gets an
        // extras bundle with npa set to 1, which asks for non-personalized ads.
        if (!AdLoader.canShowPersonalizedAds()) {
            final Bundle bundle = new Bundle();
            bundle.putString("npa", "1");
            adRequest.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
        }
        return adRequest.build();
    }

    @Override
    protected boolean isEnabled() {
        // Always enabled, unlike the no-op helpers.
        return true;
    }
    
    @Override
    protected boolean load(final Activity activity) {
        if (activity == null) {
            return false;
        }
    
        new StringBuilder("initializeInterstitial: AdMob unitID - ").append(adUnitId);
    
        ad = new InterstitialAd(activity.getApplicationContext());
        ad.setAdUnitId(adUnitId);
        if (ad == null) {
            return false;
        }
        // A newly created InterstitialAd is not yet loaded, so each call to load sends a fresh
        // request.
        if (!ad.isLoaded()) {
            final AdRequest adRequest = buildAdRequest();
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    isTestAd();
                }
                
                @Override
                public void onAdOpened() {
                    isTestAd();
                }
                
                @Override
                public void onAdClosed() {
                    // The ad is cleared first, so isLoaded is false from here on and another load
                    // is needed before the next show.
                    ad = null;
                    
                    // Audio handling runs only if show found an audio service. Otherwise show has
                    // already unregistered the receiver and cleared showingContext.
                    if (showingContext != null && audioServiceExists) {
                        unregisterPausedReceiver();
                        // If a paused item was recorded, PLAY_IF_PAUSED is sent with that item and
                        // the item is then cleared, so a later close cannot resume it twice. If
                        // none was recorded, only the waiting flag is reset.
                        if (pausedAudioItem != null) {
                            Intent startPlayIfPaused = new Intent("com.mivorio.dev605259.app891864.audio.action.PLAY_IF_PAUSED",
                                    null, showingContext, AudioService.class);
                            startPlayIfPaused.putExtra("com.mivorio.dev605259.app891864.extra.AUDIO_ITEM", pausedAudioItem);
                            showingContext.startService(startPlayIfPaused);
                            pausedAudioItem = null;
                        } else {
                            awaitingPaused = false;
                        }
                    }
                    // The activity reference is dropped after every close, whether or not audio
                    // was handled.
                    showingContext = null;
                    
                    // The base class is notified only after the ad and audio state are reset.
                    onInterstitialClosed();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    isTestAd();
                    // Dropping the ad makes isLoaded and show return false before the base class
                    // hears of the failure.
                    ad = null;
                    onInterstitialLoadFailed();
                }
            });
            ad.loadAd(adRequest);
        }
        return true;
    }
    
    @Override
    protected int getType() {
        return AdTypes.ADMOB;
    }
    
    @Override
    protected boolean show(final Activity activity) {
        new StringBuilder("showInterstitial - AdMob unitID").append(adUnitId);
        if (ad != null && ad.isLoaded()) {
            broadcastManager = LocalBroadcastManager.getInstance(activity);
            showingContext = activity;
            registerPausedReceiver();
            awaitingPaused = true;
            // startService returns null when no matching service is found, so a non-null result
            // means AudioService exists.
            audioServiceExists = (activity.startService(new Intent("com.mivorio.dev605259.app891864.audio.action.PAUSE_IF_PLAYING",
                    null, activity, AudioService.class)) != null);
            new StringBuilder("Audio service exists: ").append(audioServiceExists);
            // With no service, the receiver registration and flags are undone. onAdClosed then
            // skips audio handling, because audioServiceExists is false.
            if (!audioServiceExists) {
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                showingContext = null;
                awaitingPaused = false;
                unregisterPausedReceiver();
            }
            // The ad is shown whether or not audio could be paused.
            ad.show();
            return true;
        }
        return false;
    }
    
    @Override
    protected boolean isLoaded() {
        if (ad != null && ad.isLoaded()) {
            return true;
        }
        return false;
    }
    
    @Override
    protected void clear() {
        if (ad != null) {
            ad = null;
        }
    }

    @Override
    protected void destroy() {
        if (ad != null) {
            ad = null;
        }
    }
}
