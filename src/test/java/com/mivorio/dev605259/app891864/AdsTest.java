/*
 * Robolectric tests of interstitial and banner ads. While an interstitial is shown it pauses the
 * AudioService track, and it resumes the same item once it closes. It leaves playback alone when
 * nothing plays and cannot be shown after a failed load. A banner container that no banner fills
 * is hidden.
 */
package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.InterstitialAd;
import com.mivorio.dev605259.app891864.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String TEST_UNIT = "ca-app-pub-3940256099942544/1033173712";
    private Activity activity;
    private Host host;
    private AudioService service;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new Host();
        service = host.service(AudioService.class);
    }

    /**
     * Loads an interstitial and settles the host so the load's callbacks run; the test fails
     * unless the ad ends up loaded.
     */
    private AdMobInterstitial loadedAd() {
        AdMobInterstitial ad = new AdMobInterstitial(TEST_UNIT);
        assertTrue(ad.load(activity));
        host.settle();
        assertTrue(ad.isLoaded());
        return ad;
    }

    @Test
    public void anInterstitialPausesThePlayingTrackAndResumesItWhenItCloses() {
        Playlist list = PlaylistTest.radio250273List(activity);
        service.setPlaylist(list);
        // Starts track 1 of the bundled list, and the 200 ms advance lets the player reach Playing
        // before the ad is shown.
        host.start(new Intent(service.getPlayAction(), null, activity, AudioService.class)
                .putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", 1));
        host.advance(200);
        assertEquals(PlaybackState.Playing, service.getState());

        AdMobInterstitial ad = loadedAd();
        assertTrue(ad.show(activity));
        host.settle();
        assertEquals(PlaybackState.Paused, service.getState());
        // The ad holds the item it paused, and its url must match track 1.
        assertEquals(list.getItem(1).url, ad.pausedAudioItem.url);

        // Advancing by the ad's display time closes it: the same track plays again, the ad is
        // spent, and it drops its context.
        host.advance(InterstitialAd.DISPLAY_MILLIS);
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(list.getItem(1).url, service.getCurrentItem().url);
        assertFalse(ad.isLoaded());
        assertNull(ad.showingContext);
    }

    @Test
    public void withNothingPlayingTheInterstitialOnlyShows() {
        AdMobInterstitial ad = loadedAd();
        assertTrue(ad.show(activity));
        host.advance(InterstitialAd.DISPLAY_MILLIS);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertFalse(service.hasCurrentTrack());
        assertNull(ad.pausedAudioItem);
        // With nothing playing, no item is recorded and the ad is not left waiting for a pause.
        assertFalse(ad.awaitingPaused);
    }

    @Test
    public void aFailedLoadLeavesItNotLoaded() {
        // With this unit id the load fails, so the ad must refuse to show.
        AdMobInterstitial ad = new AdMobInterstitial("${mivorio.ads.interstitial.mivorio.admob.pool.id}");
        ad.load(activity);
        host.settle();
        assertFalse(ad.isLoaded());
        assertFalse(ad.show(activity));
    }

    @Test
    public void loadBannerHidesAContainerThatNoBannerFills() {
        LinearLayout container = new LinearLayout(activity);
        // No banner fills the container here, so loadBanner leaves it empty and sets it to GONE.
        AdManager.loadBanner(activity, container);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, container.getChildCount());
    }
}
