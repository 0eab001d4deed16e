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
public class Radio250278Test {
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
        Radio250278 screen = Screens.openAndPlay(host, Radio250278.class);
        View info = Screens.trackInfo(host, screen, 2);
        assertTrue(Screens.shownText(info, R.id.shoutcast_text).startsWith("On the air\nListeners: 0 (0 unique)"));

        Screens.tagBundledTones("Radio250278");
        screen = Screens.open(host, Radio250278.class);
        info = Screens.trackInfo(host, screen, 0);
        assertEquals("Bundled tone", Screens.shownText(info, R.id.title_text));
        assertEquals("Mivorio", Screens.shownText(info, R.id.artist_text));
        assertEquals("2024", Screens.shownText(info, R.id.year_text));
        assertEquals("A short tone that ships with the app.", Screens.shownText(info, R.id.description_text));
    }

    @Test
    public void aStationThatGivesNoPageShowsTheTrackAndIsNotMarkedBad() throws Exception {
        station.stop();
        Radio250278 screen = Screens.open(host, Radio250278.class);
        View info = Screens.trackInfo(host, screen, 2);
        assertEquals("Station live", Screens.shownText(info, R.id.title_text));
        assertNull(Screens.shownText(info, R.id.shoutcast_text));
        assertNull(screen.lastBadHtml);
    }
}
