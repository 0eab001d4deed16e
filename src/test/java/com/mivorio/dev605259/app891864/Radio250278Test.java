/*
 * Checks that the Radio250278 screen plays, shows the station status and the tone's tags, and that
 * a station with no page leaves nothing marked bad.
 */
package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Radio250278Test extends StationTest {
    @Test
    public void opensPlaysAndShowsTheStationStatusAndTheTonesTags() throws Exception {
        Radio250278 screen = Screens.openAndPlay(host, Radio250278.class);
        assertStationStatus(Screens.trackInfo(host, screen, 2));
        Screens.tagBundledTones("Radio250278");
        assertTags(Screens.trackInfo(host, Screens.open(host, Radio250278.class), 0), "Bundled tone");
    }

    /** A station that gives no page shows the track, and nothing is marked bad. */
    @Test
    public void aStationThatGivesNoPageShowsTheTrackAndIsNotMarkedBad() throws Exception {
        // With the station stopped, the info still shows the live row's title, and lastBadHtml
        // stays null, unlike the screens that mark the url.
        station.stop();
        Radio250278 screen = Screens.open(host, Radio250278.class);
        assertNoStatus(Screens.trackInfo(host, screen, 2), "Station live");
        assertEquals(null, screen.lastBadHtml);
    }
}
