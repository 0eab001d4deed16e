package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.mivorio.dev605259.app891864.AudioService.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class Radio250289Test {
    private Host host;
    private StationServer station;

    @Before
    public void setUp() throws Exception {
        station = Screens.startStation();
        host = new Host();
    }

    @After
    public void tearDown() throws Exception {
        station.stop();
    }

    @Test
    public void opensPlaysAndShowsTheStationStatusAndTheTonesTags() throws Exception {
        Radio250289 screen = Screens.openAndPlay(host, Radio250289.class);
        View info = Screens.trackInfo(host, screen, 2);
        assertTrue(Screens.shownText(info, R.id.shoutcast_text).startsWith("On the air\nListeners: 0 (0 unique)"));

        Screens.tagBundledTones("Radio250289");
        screen = Screens.open(host, Radio250289.class);
        info = Screens.trackInfo(host, screen, 0);
        assertEquals("Tone", Screens.shownText(info, R.id.title_text));
        assertEquals("Mivorio", Screens.shownText(info, R.id.artist_text));
        assertNull(Screens.shownText(info, R.id.shoutcast_text));

        // A remote file's dialog also shows its url.
        screen = Screens.open(host, Radio250289.class);
        info = Screens.trackInfo(host, screen, 1);
        assertEquals("Station file", Screens.shownText(info, R.id.title_text));
        assertEquals(screen.getResources().getStringArray(R.array.Radio250289_track_files)[1],
                Screens.shownText(info, R.id.shoutcast_text));
    }

    /** isActive() here asks whether the player is stopped: only then does AutoPlayTrack play. */
    @Test
    public void autoPlayTrackPlaysWhenThePlayerIsStopped() {
        Screens.open(host, Radio250289.class,
                new Intent(RuntimeEnvironment.getApplication(), Radio250289.class).putExtra("AutoPlayTrack", 2));
        host.advance(200);
        assertEquals(PlaybackState.Playing, host.service(AudioService.class).getState());
        assertEquals("Station live", host.service(AudioService.class).getNowPlayingText());
    }
}
