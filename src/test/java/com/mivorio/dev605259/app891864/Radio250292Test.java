package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class Radio250292Test {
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
        Radio250292 screen = Screens.openAndPlay(host, Radio250292.class);
        View info = Screens.trackInfo(host, screen, 2);
        assertTrue(Screens.shownText(info, R.id.shoutcast_text).startsWith("On the air\nListeners: 0 (0 unique)"));

        Screens.tagBundledTones("Radio250292");
        screen = Screens.open(host, Radio250292.class);
        info = Screens.trackInfo(host, screen, 0);
        assertEquals("Tone", Screens.shownText(info, R.id.title_text));
        // Its listener takes the album before the artist; each reaches its own line.
        assertEquals("Mivorio", Screens.shownText(info, R.id.artist_text));
        assertEquals("Test Tones", Screens.shownText(info, R.id.album_text));
        assertEquals("A short tone that ships with the app.", Screens.shownText(info, R.id.description_text));
    }

    @Test
    public void aStationWhoseStatusFailsIsRememberedAsBad() throws Exception {
        station.stop();
        Radio250292 screen = Screens.open(host, Radio250292.class);
        String stream = screen.getResources().getStringArray(R.array.Radio250292_track_files)[2];
        View info = Screens.trackInfo(host, screen, 2);
        assertEquals("Station live", Screens.shownText(info, R.id.title_text));
        assertNull(Screens.shownText(info, R.id.shoutcast_text));
        assertEquals(stream, screen.lastBadPageUrl);
    }
}
