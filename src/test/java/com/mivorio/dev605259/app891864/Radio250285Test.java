/*
 * Tests the Radio250285 screen. It checks playing, the stream's status and the tone's tags. It
 * also checks that the current-time view holds still while playing and blinks after the pause
 * button. An intent extra AutoPlayTrack=2 must start the stream by itself when the player is
 * stopped.
 */
package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class Radio250285Test extends StationTest {
    @Test
    public void opensPlaysAndShowsTheStationStatusAndTheTonesTags() throws Exception {
        Radio250285 screen = Screens.openAndPlay(host, Radio250285.class);
        assertStationStatus(Screens.trackInfo(host, screen, 2));
        // While the track plays, the time view must keep the same visibility over 500 ms.
        assertBlinks(false, screen, host);
        Screens.click(host, screen, R.id.pause);
        // After the pause button, the same 500 ms must change its visibility.
        assertBlinks(true, screen, host);
        Screens.tagBundledTones("Radio250285");
        assertTags(Screens.trackInfo(host, Screens.open(host, Radio250285.class), 0), "Tone");
    }

    /** isLoading() here asks whether the player is stopped: only then does AutoPlayTrack play. */
    @Test
    public void autoPlayTrackPlaysWhenThePlayerIsStopped() {
        // The intent is built by hand instead of through the launcher, so it can carry
        // AutoPlayTrack=2, the stream row's position.
        Screens.open(host, Radio250285.class,
                new Intent(RuntimeEnvironment.getApplication(), Radio250285.class).putExtra("AutoPlayTrack", 2));
        // 200 ms of Host time lets the automatic start reach the service before its state is read.
        host.advance(200);
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getState());
        assertEquals("Station live", host.service(AudioService.class).getNowPlayingText());
    }

    /** Whether the time changes visibility within half a second, as BlinkTimer makes it. */
    private static void assertBlinks(boolean blinks, Radio250285 screen, Host host) {
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        host.advance(500);
        // Only the start and end of the 500 ms are compared. If the view toggled twice in that
        // time, it would read as no blink.
        assertEquals(blinks, before != time.getVisibility());
    }
}
