/*
 * Tests the Radio250292 screen. It checks playing, the stream's status and the tone's tags. It
 * also checks that an unreachable station leaves the stream's URL in lastBadPageUrl.
 */
package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Radio250292Test extends StationTest {
    @Test
    public void opensPlaysAndShowsTheStationStatusAndTheTonesTags() throws Exception {
        Radio250292 screen = Screens.openAndPlay(host, Radio250292.class);
        assertStationStatus(Screens.trackInfo(host, screen, 2));
        Screens.tagBundledTones("Radio250292");
        assertTags(Screens.trackInfo(host, Screens.open(host, Radio250292.class), 0), "Tone");
    }

    /** A status page that cannot be had marks the stream's url as bad. */
    @Test
    public void aStationWhoseStatusFailsIsRememberedAsBad() throws Exception {
        // With nothing listening on the port, the status lookup for row 2 fails.
        station.stop();
        Radio250292 screen = Screens.open(host, Radio250292.class);
        assertNoStatus(Screens.trackInfo(host, screen, 2), "Station live");
        // The remembered URL must be index 2 of the screen's track list, the stream row.
        assertEquals(screen.getResources().getStringArray(R.array.Radio250292_track_files)[2], screen.lastBadPageUrl);
    }
}
