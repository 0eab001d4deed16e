package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class Radio250290Test {
    private final Host host = new Host();

    @Test
    public void opensPlaysAndShowsTheStationStatusAndTheTonesTags() throws Exception {
        StationServer station = Screens.startStation();
        try {
            Radio250290 screen = Screens.openAndPlay(host, Radio250290.class);
            View info = Screens.trackInfo(host, screen, 2);
            assertTrue(Screens.shownText(info, R.id.shoutcast_text).startsWith("On the air\nListeners: 0 (0 unique)"));

            Screens.tagBundledTones("Radio250290");
            screen = Screens.open(host, Radio250290.class);
            info = Screens.trackInfo(host, screen, 0);
            assertEquals("Bundled tone", Screens.shownText(info, R.id.title_text));
            assertEquals("Mivorio", Screens.shownText(info, R.id.artist_text));
            assertEquals("Test Tones", Screens.shownText(info, R.id.album_text));
        } finally {
            station.stop();
        }
    }

    @Test
    public void aPageThatIsNoStatusPageIsKeptAndTheTrackShown() throws Exception {
        String page = "<html><body>Station closed</body></html>";
        HttpServer web = Screens.startPageServer(page);
        try {
            Radio250290 screen = Screens.open(host, Radio250290.class);
            View info = Screens.trackInfo(host, screen, 2);
            assertEquals("Station live", Screens.shownText(info, R.id.title_text));
            assertNull(Screens.shownText(info, R.id.shoutcast_text));
            assertEquals(page, screen.lastHtml);
        } finally {
            web.stop(0);
        }
    }
}
