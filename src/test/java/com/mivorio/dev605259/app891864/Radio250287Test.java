/*
 * Tests the Radio250287 screen: playing, the stream's status, the tone's tags, and an automatic
 * start of row 2 from the intent extra AutoPlayTrack.
 */
package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class Radio250287Test extends StationTest {
    @Test
    public void opensPlaysAndShowsTheStationStatusAndTheTonesTags() throws Exception {
        Radio250287 screen = Screens.openAndPlay(host, Radio250287.class);
        assertStationStatus(Screens.trackInfo(host, screen, 2));
        // The tags are registered before a fresh screen opens, so its row 0 dialog can read them.
        Screens.tagBundledTones("Radio250287");
        assertTags(Screens.trackInfo(host, Screens.open(host, Radio250287.class), 0), "Tone");
    }

    /** isLoaded() here asks whether the player is stopped: only then does AutoPlayTrack play. */
    @Test
    public void autoPlayTrackPlaysWhenThePlayerIsStopped() {
        // The launch intent carries AutoPlayTrack=2, which selects the stream row.
        Screens.open(host, Radio250287.class,
                new Intent(RuntimeEnvironment.getApplication(), Radio250287.class).putExtra("AutoPlayTrack", 2));
        // 200 ms of Host time lets the start take effect before the state and the now-playing text
        // are read.
        host.advance(200);
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getState());
        assertEquals("Station live", host.service(AudioService.class).getNowPlayingText());
    }
}
