/*
 * Robolectric tests of AudioService, driven by start intents through Host, with local broadcasts
 * recorded from setUp on. They check the state sequence and broadcasts of play, pause, resume and
 * stop, and next and previous under repeat and shuffle. They also check reloading a list through
 * its manager's load intent, errors from a missing list or from the player, pause-if-playing round
 * trips, and the expand hook's release of a held list.
 */
package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.mivorio.dev605259.app891864.AudioService.PlaybackState;
import com.mivorio.dev605259.app891864.Playlist.RepeatMode;
import com.mivorio.dev605259.app891864.Playlist.ShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of this app's action and extra names.
     */
    private static final String P = "com.mivorio.dev605259.app891864.";
    private final Context context = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioService service;
    private Playlist list;
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        host = new Host();
        service = host.service(AudioService.class);
        list = PlaylistTest.radio250273List(context);
        // Recording starts before any intent is sent, so the list holds every broadcast of these
        // five actions in the order received.
        broadcasts = Host.record(P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
                P + "broadcast.POSITION_CHANGED", P + "broadcast.ERROR", P + "broadcast.PAUSED");
    }

    /**
     * Sends an action with a track index and player type 3, then lets 200 ms of playback time pass
     * so preparation can complete.
     */
    private void send(String action, int index) {
        host.start(new Intent(action, null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 3));
        host.advance(200);
    }

    /**
     * Collects the STATE extra of each STATE_CHANGED broadcast, in the order received.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsTrackZeroOfAHandedInList() {
        service.setPlaylist(list);
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        // The now-playing text is announced first, and the next broadcast carries the player type
        // sent in the intent.
        assertEquals("NOW_PLAYING_TEXT_CHANGED", Host.actions(broadcasts).get(0));
        assertEquals("Bundled tone", service.getNowPlayingText());
        assertEquals(3, broadcasts.get(1).getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals(0, list.getCurrentIndex());
        host.advance(1000);
        // After 1000 ms more, the position must have moved at least that far.
        assertTrue(service.getPosition() >= 1000);
    }

    @Test
    public void pausesResumesAndStops() {
        service.setPlaylist(list);
        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), 0);
        assertEquals(PlaybackState.Paused, service.getState());
        int paused = service.getPosition();
        host.advance(1000);
        // While paused, the position stays put even though time passes.
        assertEquals(paused, service.getPosition());
        send(service.getPlayAction(), 1);
        assertEquals(PlaybackState.Playing, service.getState());
        assertTrue(Host.actions(broadcasts).contains("POSITION_CHANGED"));
        send(service.getStopAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
        // Stop reports position -1 but keeps the current track.
        assertEquals(-1, service.getPosition());
        assertTrue(service.hasCurrentTrack());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffleAndStopAtTheEnd() {
        service.setPlaylist(list);
        // Track 2 is the last of the list's three tracks, so next without repeat stops playback.
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), 0);
        assertEquals(PlaybackState.Stopped, service.getState());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        // With ALL_TRACKS, next wraps from the last track to 0 and previous wraps back to 2, which
        // is a streamed track.
        send(service.getNextAction(), 0);
        assertEquals(0, list.getCurrentIndex());
        assertEquals("Bundled tone", service.getNowPlayingText());
        send(service.getPreviousAction(), 0);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying() && service.isStreaming());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        // Under ONE_TRACK, letting the track's full 60000 ms run replays the same track.
        host.advance(Host.TRACK_MILLIS);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        list.shuffleMode = ShuffleMode.SHUFFLE;
        // With three tracks, next under shuffle must pick a track other than 2.
        send(service.getNextAction(), 0);
        assertNotEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    /**
     * The service holds no list here. The PLAY intent carries the list id, the manager prefix and
     * a load PendingIntent, from which the service gets the saved list back.
     */
    @Test
    public void playForAListNotHeldReloadsItThroughItsManager() throws Exception {
        // The saved list's current index is 0, so the reloaded list ending on 1 shows the intent's
        // index was applied.
        list.setCurrentIndex(0);
        new Playlist.PlaylistLoader(list).save(context, "Radio250273_playlist.json");
        Intent load = Radio250273_PlaylistManager.buildLoadIntent(context, "Radio250273_playlist.json");
        host.start(new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 3)
                .putExtra(P + "extra.PLAYLIST_ID", list.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Radio250273_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Station file")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 7, load, PendingIntent.FLAG_IMMUTABLE)));
        // Until the reload arrives, the service shows the intent's TITLE and stays Preparing.
        assertEquals("Station file", service.getNowPlayingText());
        assertEquals(PlaybackState.Preparing, service.getState());
        host.settle();
        host.advance(200);
        // The reloaded list holds the same urls, in the same order, as the one saved.
        assertEquals(Host.urls(list), Host.urls(service.getPlaylist()));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(list.getItem(1).url, service.getCurrentItem().url);
    }

    @Test
    public void playForASavedListThatIsMissingEndsInAnErrorAndStops() {
        // No file of this name is saved in this test, so the load fails; the last broadcast must
        // be the error and the state Stopped.
        Intent load = Radio250274_PlaylistManager.createLoadIntent(context, "Radio250274_playlist.json");
        host.start(new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.PLAYLIST_ID", "Radio250274")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Radio250274_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 8, load, PendingIntent.FLAG_IMMUTABLE)));
        host.settle();
        assertEquals(PlaybackState.Stopped, service.getState());
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("ERROR", Host.actions(Arrays.asList(last)).get(0));
        assertEquals("Unable to load the playlist", last.getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void pauseIfPlayingAnnouncesTheItemAndPlayIfPausedResumesIt() {
        service.setPlaylist(list);
        send(service.getPlayAction(), 1);
        send(P + "audio.action.PAUSE_IF_PLAYING", 0);
        // PAUSE_IF_PLAYING ends with a PAUSED broadcast carrying the item, and handing that item
        // back in PLAY_IF_PAUSED resumes playback.
        Intent paused = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.PAUSED", paused.getAction());
        AudioItem item = paused.getParcelableExtra(P + "extra.AUDIO_ITEM");
        assertEquals(list.getItem(1).url, item.url);
        host.start(new Intent(P + "audio.action.PLAY_IF_PAUSED", null, context, AudioService.class)
                .putExtra(P + "extra.AUDIO_ITEM", item));
        assertEquals(PlaybackState.Playing, service.getState());
    }

    @Test
    public void aPlayerErrorIsReportedAndStops() {
        // Only the stream url of track 2 gets media that fails 500 ms in, and every other source
        // plays normally.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 100);
        failing.scheduleErrorAtOffset(500, 1, -1004);
        DataSource stream = DataSource.toDataSource(list.getItemUrl(2));
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(stream) ? failing
                : new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 100));
        service.setPlaylist(list);
        send(service.getPlayAction(), 2);
        // 1000 ms covers the 500 ms offset at which the error is scheduled.
        host.advance(1000);
        assertEquals(PlaybackState.Stopped, service.getState());
        Intent error = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("broadcast.ERROR")) {
                error = intent;
            }
        }
        assertEquals("Unable to play Station live", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertNull(service.getPlaylist().getItem(3));
    }

    /** A manager's expand hook lets go of the copy held while stopped, but not of a list handed in after the expand. */
    @Test
    public void theExpandHookKeepsAListHandedInAfterTheExpand() {
        service.setPlaylist(list);
        // The first expand comes before the new list is handed in, so after settling the new list
        // is still held.
        AudioService.onPlaylistExpanded(list);
        Playlist expanded = PlaylistTest.radio250273List(context);
        service.setPlaylist(expanded);
        host.settle();
        assertSame(expanded, service.getPlaylist());
        AudioService.onPlaylistExpanded(list);
        host.settle();
        assertNull(service.getPlaylist());
    }
}
