/*
 * Tests that the Radio250288 screen plays, shows the stream's status, and shows row 1 without
 * status.
 */
package com.mivorio.dev605259.app891864;

import org.junit.Test;

public class Radio250288Test extends StationTest {
    @Test
    public void opensPlaysAndShowsTheStationStatusAndAFilesTitle() throws Exception {
        Radio250288 screen = Screens.openAndPlay(host, Radio250288.class);
        assertStationStatus(Screens.trackInfo(host, screen, 2));
        assertNoStatus(Screens.trackInfo(host, Screens.open(host, Radio250288.class), 1), "Station file");
    }
}
