/*
 * Exercises Radio250273's playlist manager through intents as a screen sends them: expand with
 * save, loads of a fresh, a backdated and an absent file, and a cancel sent before an expand.
 * Outcomes are read from the broadcasts that Host records and from the status the manager stores.
 * expandIntent is shared with OtherManagersTest so that every manager expands the same three
 * tracks.
 */
package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Common prefix of the extra keys, used both in requests (FILENAME) and in replies (STATUS,
     * PLAYLIST_ID).
     */
    private static final String X = "com.mivorio.dev605259.app891864.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();

    /** EXPAND with Radio250273's arrays and a save to the file, as a screen asks its manager. */
    static Intent expandIntent(String prefix, Class<?> manager, String file) {
        // The four array ids are always Radio250273's, whatever manager class is targeted, which
        // is why every manager's expanded list has three tracks.
        return new Intent(prefix + "action.EXPAND", null, RuntimeEnvironment.getApplication(), manager)
                .putExtra(X + "FILES_RES_ID", R.array.Radio250273_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Radio250273_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Radio250273_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Radio250273_track_types)
                .putExtra(X + "FILENAME", file)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void radio250273ManagerExpandsSavesAndLoadsItsList() {
        Host host = new Host();
        String prefix = Radio250273_PlaylistManager.getActionPrefix();
        List<Intent> got = Host.record(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
                prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.ERROR");
        Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(context);
        empty.name = "Radio250273/radio_playlist_891864_605259_250273";
        Radio250273_PlaylistManager.setCurrentPlaylist(empty.build());
        host.start(expandIntent(prefix, Radio250273_PlaylistManager.class, "Radio250273_playlist.json"));
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actions(got));
        Playlist expanded = Radio250273_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        // The save requested by SAVE_AFTER_EXPANDING leaves the stored status at SAVED.
        assertEquals(PlaylistStatus.SAVED, Radio250273_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));

        got.clear();
        Radio250273_PlaylistManager.setCurrentPlaylist(null);
        host.start(Radio250273_PlaylistManager.buildLoadIntent(context, "Radio250273_playlist.json"));
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), Host.actions(got));
        // The LOADED broadcast carries the list's id, so a screen can tell which list arrived.
        assertEquals(expanded.id, got.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Radio250273_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
        assertEquals(Host.urls(expanded), Host.urls(Radio250273_PlaylistManager.getCurrentPlaylist()));

        got.clear();
        // Backdating the saved file by two days (2 × 86,400,000 ms) puts it past the age the
        // manager accepts, so the next LOAD reports STALE.
        context.getFileStreamPath("Radio250273_playlist.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        // Built by hand rather than with buildLoadIntent: the LOAD action and the FILENAME extra
        // are enough for the manager.
        host.start(new Intent(prefix + "action.LOAD", null, context, Radio250273_PlaylistManager.class)
                .putExtra(X + "FILENAME", "Radio250273_playlist.json"));
        host.start(Radio250273_PlaylistManager.buildLoadIntent(context, "missing.json"));
        host.settle();
        // Both requests are queued before one settle, and their replies arrive in the order the
        // requests were sent, so index 0 is the stale file and index 1 the absent one.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), Host.actions(got));
        assertEquals("STALE", got.get(0).getStringExtra(X + "STATUS"));
        assertEquals("NOT_FOUND", got.get(1).getStringExtra(X + "STATUS"));
    }

    @Test
    public void aCancelBeforeAnExpandIsReportedOnceAsCancelled() {
        Host host = new Host();
        String prefix = Radio250273_PlaylistManager.getActionPrefix();
        List<Intent> got = Host.record(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
        Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander(context);
        empty.name = "Radio250273/radio_playlist_891864_605259_250273";
        Radio250273_PlaylistManager.setCurrentPlaylist(empty.build());
        // The CANCEL is started before the EXPAND, yet the expand that follows is still stopped:
        // the only broadcast is ERROR with CANCELLED_EXPANDING, and no EXPANDED is sent.
        host.start(new Intent(prefix + "action.CANCEL", null, context, Radio250273_PlaylistManager.class));
        host.start(expandIntent(prefix, Radio250273_PlaylistManager.class, "Radio250273_playlist.json"));
        host.settle();
        assertEquals(Arrays.asList("ERROR"), Host.actions(got));
        assertEquals("CANCELLED_EXPANDING", got.get(0).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio250273_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }
}
