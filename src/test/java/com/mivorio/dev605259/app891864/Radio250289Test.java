/*
 * Tests the Radio250289 screen: playing, the stream's status, the tone's tags, an automatic start
 * from AutoPlayTrack, and a remote file's dialog showing its URL.
 */
package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class Radio250289Test extends StationTest {
    @Test
    public void opensPlaysAndShowsTheStationStatusAndTheTonesTags() throws Exception {
        Radio250289 screen = Screens.openAndPlay(host, Radio250289.class);
        assertStationStatus(Screens.trackInfo(host, screen, 2));
        // The tags are registered before a fresh screen opens and reads row 0.
        Screens.tagBundledTones("Radio250289");
        assertTags(Screens.trackInfo(host, Screens.open(host, Radio250289.class), 0), "Tone");
    }

    /** isActive() here asks whether the player is stopped: only then does AutoPlayTrack play. */
    @Test
    public void autoPlayTrackPlaysWhenThePlayerIsStopped() {
        // AutoPlayTrack=2 picks the stream row. The intent bypasses the launcher so that it can
        // carry this extra.
        Screens.open(host, Radio250289.class,
                new Intent(RuntimeEnvironment.getApplication(), Radio250289.class).putExtra("AutoPlayTrack", 2));
        // 200 ms of Host time lets playback start before it is checked.
        host.advance(200);
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getState());
        assertEquals("Station live", host.service(AudioService.class).getNowPlayingText());
    }

    /** A remote file's dialog also shows its url. */
    @Test
    public void aRemoteFilesDialogShowsItsUrl() throws Exception {
        Radio250289 screen = Screens.open(host, Radio250289.class);
        // Row 1 is the remote station file.
        android.view.View info = Screens.trackInfo(host, screen, 1);
        assertEquals("Station file", Screens.shownText(info, R.id.title_text));
        // For this file, the status field holds the file's URL, taken from index 1 of the screen's
        // own track list.
        assertEquals(screen.getResources().getStringArray(R.array.Radio250289_track_files)[1], Screens.shownText(info, R.id.shoutcast_text));
    }
}
