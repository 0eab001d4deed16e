/*
 * Tests the Radio250282 screen: playing, the stream's status, a file row without status, and how a
 * second visit reloads the saved playlist.
 */
package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

public class Radio250282Test extends StationTest {
    @Test
    public void opensPlaysAndShowsTheStationStatusAndAFilesTitle() throws Exception {
        Radio250282 screen = Screens.openAndPlay(host, Radio250282.class);
        assertStationStatus(Screens.trackInfo(host, screen, 2));
        // Row 1 is the station file, whose dialog must show its title and hide the status field.
        assertNoStatus(Screens.trackInfo(host, Screens.open(host, Radio250282.class), 1), "Station file");
    }

    /** isLoaded() asks whether the manager is busy loading; when it is not, a new visit loads the saved list. */
    @Test
    public void aSecondVisitLoadsTheSavedList() {
        Screens.open(host, Radio250282.class);
        // Recording starts only after the first visit, so the count covers just the second visit.
        // There, exactly one PLAYLIST_LOADED broadcast and all three rows are expected.
        java.util.List<Intent> loaded = Host.record(Radio250282_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
        Radio250282 again = Screens.open(host, Radio250282.class);
        assertEquals(1, loaded.size());
        assertEquals(3, Screens.rows(again).size());
    }
}
