package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mivorio.dev605259.app891864.AudioService.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class Radio250274Test {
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
        Radio250274 screen = Screens.open(host, Radio250274.class);
        assertEquals(Arrays.asList("Bundled tone", "Station file", "Station live"), Screens.rows(screen));
        Screens.tap(host, screen, 1);
        assertEquals(PlaybackState.Playing, host.service(AudioService.class).getState());
        assertEquals("Station file", Screens.text(screen, R.id.track_title));

        Screens.contextItem(host, screen, 2, 6);
        View info = Screens.trackInfo(screen);
        assertTrue(Screens.shownText(info, R.id.shoutcast_text).startsWith("On the air\nListeners: 0 (0 unique)"));

        Screens.tagBundledTones("Radio250274");
        screen = Screens.open(host, Radio250274.class);
        Screens.contextItem(host, screen, 0, 6);
        info = Screens.trackInfo(screen);
        assertEquals("Tone", Screens.shownText(info, R.id.title_text));
        assertEquals("Mivorio", Screens.shownText(info, R.id.artist_text));
        assertEquals("Test Tones", Screens.shownText(info, R.id.album_text));
        assertEquals("2024", Screens.shownText(info, R.id.year_text));
    }

    @Test
    public void aStationWhoseStatusFailsIsRememberedAsBad() throws Exception {
        station.stop();
        Radio250274 screen = Screens.open(host, Radio250274.class);
        String stream = screen.getResources().getStringArray(R.array.Radio250274_track_files)[2];
        Screens.contextItem(host, screen, 2, 6);
        View info = Screens.trackInfo(screen);
        assertEquals("Station live", Screens.shownText(info, R.id.title_text));
        assertNull(Screens.shownText(info, R.id.shoutcast_text));
        assertEquals(stream, screen.lastBadHtml);
    }
}
