package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Radio250281Test extends StationTest {
    @Test
    public void opensPlaysAndShowsTheStationStatusAndTheTonesTags() throws Exception {
        Radio250281 screen = Screens.openAndPlay(host, Radio250281.class);
        assertStationStatus(Screens.trackInfo(host, screen, 2));
        // The tags are registered only after the first screen has played, and a fresh screen is
        // then opened to read them for row 0.
        Screens.tagBundledTones("Radio250281");
        assertTags(Screens.trackInfo(host, Screens.open(host, Radio250281.class), 0), "Bundled tone");
    }

    /** A page that is no status page is kept, and the track shown without status. */
    @Test
    public void aPageThatIsNoStatusPageIsKeptAndTheTrackShown() throws Exception {
        // Frees the station's port so that startPageServer can bind the same address.
        station.stop();
        String page = "<html><body>Station closed</body></html>";
        com.sun.net.httpserver.HttpServer web = Screens.startPageServer(page);
        try {
            Radio250281 screen = Screens.open(host, Radio250281.class);
            assertNoStatus(Screens.trackInfo(host, screen, 2), "Station live");
            // The screen must hold the page it could not read, character for character.
            assertEquals(page, screen.lastBadHtml);
        } finally {
            web.stop(0);
        }
    }
}
