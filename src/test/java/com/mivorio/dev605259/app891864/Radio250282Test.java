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
public class Radio250282Test {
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
    public void opensPlaysAndShowsTheStationStatusAndAFilesTitle() throws Exception {
        Radio250282 screen = Screens.openAndPlay(host, Radio250282.class);
        View info = Screens.trackInfo(host, screen, 2);
        assertTrue(Screens.shownText(info, R.id.shoutcast_text).startsWith("On the air\nListeners: 0 (0 unique)"));

        screen = Screens.open(host, Radio250282.class);
        info = Screens.trackInfo(host, screen, 1);
        assertEquals("Station file", Screens.shownText(info, R.id.title_text));
        assertNull(Screens.shownText(info, R.id.shoutcast_text));
    }

    /** isLoaded() asks whether the manager is busy loading; when it is not, a new visit loads the saved list. */
    @Test
    public void aSecondVisitLoadsTheSavedList() {
        Screens.open(host, Radio250282.class);
        assertEquals(PlaylistStatus.SAVED, Radio250282_PlaylistManager.getStatus(host.service(AudioService.class)));
        java.util.List<android.content.Intent> loaded = Host.record(Radio250282_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
        Radio250282 again = Screens.open(host, Radio250282.class);
        assertEquals(1, loaded.size());
        assertEquals(3, Screens.rows(again).size());
    }
}
