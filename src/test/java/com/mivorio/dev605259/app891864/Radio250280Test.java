/*
 * Checks that the Radio250280 screen plays, shows the station status and the tone's tags, and
 * marks the stream's url as bad when its status page fails.
 */
package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Radio250280Test extends StationTest {
    @Test
    public void opensPlaysAndShowsTheStationStatusAndTheTonesTags() throws Exception {
        Radio250280 screen = Screens.openAndPlay(host, Radio250280.class);
        assertStationStatus(Screens.trackInfo(host, screen, 2));
        Screens.tagBundledTones("Radio250280");
        assertTags(Screens.trackInfo(host, Screens.open(host, Radio250280.class), 0), "Tone");
    }

    /** A status page that cannot be had marks the stream's url as bad. */
    @Test
    public void aStationWhoseStatusFailsIsRememberedAsBad() throws Exception {
        // Stopping the station makes its status request fail before the screen is opened.
        station.stop();
        Radio250280 screen = Screens.open(host, Radio250280.class);
        assertNoStatus(Screens.trackInfo(host, screen, 2), "Station live");
        // The url marked bad is the file entry at index 2, the live row.
        assertEquals(screen.getResources().getStringArray(R.array.Radio250280_track_files)[2], screen.lastBadHtml);
    }
}
