/*
 * Checks that the Radio250279 screen plays, shows the live row's station status, shows only a
 * title for the file row, shows the tone's tags, and plays an AutoPlayTrack row when the player is
 * stopped.
 */
package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class Radio250279Test extends StationTest {
    @Test
    public void opensPlaysAndShowsTheStationStatusAFilesTitleAndTheTonesTags() throws Exception {
        Radio250279 screen = Screens.openAndPlay(host, Radio250279.class);
        assertStationStatus(Screens.trackInfo(host, screen, 2));
        // Row 1 is a file, not a stream, so its info has the title and no station status.
        assertNoStatus(Screens.trackInfo(host, Screens.open(host, Radio250279.class), 1), "Station file");
        Screens.tagBundledTones("Radio250279");
        assertTags(Screens.trackInfo(host, Screens.open(host, Radio250279.class), 0), "Bundled tone");
    }

    /** isActive() here asks whether the player is stopped: only then does AutoPlayTrack play. */
    @Test
    public void autoPlayTrackPlaysWhenThePlayerIsStopped() {
        // The screen is opened with no earlier playback, so the player is stopped and the extra is
        // acted on.
        Screens.open(host, Radio250279.class,
                new Intent(RuntimeEnvironment.getApplication(), Radio250279.class).putExtra("AutoPlayTrack", 2));
        // After 200 ms, row 2 is playing.
        host.advance(200);
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getState());
        assertEquals("Station live", host.service(AudioService.class).getNowPlayingText());
    }
}
