/*
 * Drives seven screen playlist managers through the same intent round trip and checks the
 * broadcasts and stored state each one leaves. expandSaveAndLoad seeds a manager's static list
 * with an empty named playlist. It then sends an EXPAND that also saves to a file named after the
 * manager's number, clears the list, and sends that manager's own load intent. Because the
 * managers name their static accessors and status readers differently, each is passed in as method
 * references. The second test runs one manager next to AudioService to check that the list reaches
 * the player.
 */
package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The playlist managers of screens that are not in the app, driven by intent as a screen would:
 * EXPAND from a screen's arrays with a save, then LOAD the saved list back.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherManagersTest {
    /**
     * Robolectric's application, used to build each manager's load intent and to read its stored
     * status.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The number is the failure message and also the suffix of the list id and file name; for
     * example "72" gives id Radio250272 and file Radio250272_playlist.json. setSource and current
     * are the manager's static setter and getter for its list, and status reads the status it
     * stores.
     */
    private void expandSaveAndLoad(String number, Class<?> manager, String prefix, Consumer<Playlist> setSource,
            Supplier<Playlist> current, Intent loadIntent, Supplier<PlaylistStatus> status) {
        Host host = new Host();
        // All five outcomes are recorded, not just the expected ones, so a stray NOT_LOADED or
        // ERROR shows up in the recorded action list and fails the equality check.
        List<Intent> got = Host.record(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED",
                prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.ERROR");
        // The expander has an id and folder path but no tracks, so the three tracks counted below
        // can only come from the arrays in the EXPAND intent.
        Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander("Radio2502" + number, "Radio2502" + number + "/list");
        setSource.accept(empty.build());
        String file = "Radio2502" + number + "_playlist.json";
        host.start(PlaylistManagerTest.expandIntent(prefix, manager, file));
        host.settle();
        // Passing the number as the message makes a failure name the manager that broke.
        assertEquals(number, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), Host.actions(got));
        Playlist expanded = current.get();
        assertEquals(3, expanded.size());
        assertEquals("Radio2502" + number, expanded.id);

        // Clearing the recording and nulling the static list means that the LOADED broadcast and
        // the list read back can only come from the file saved above.
        got.clear();
        setSource.accept(null);
        host.start(loadIntent);
        host.settle();
        assertEquals(number, Arrays.asList("PLAYLIST_LOADED"), Host.actions(got));
        assertEquals(Host.urls(expanded), Host.urls(current.get()));
        // A list just read from its file reports FRESH, where the expand step leaves SAVED.
        assertEquals(PlaylistStatus.FRESH, status.get());
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsList() {
        expandSaveAndLoad("72", Radio250272_PlaylistManager.class, Radio250272_PlaylistManager.getActionPrefix(),
                Radio250272_PlaylistManager::setLoadedPlaylist, Radio250272_PlaylistManager::getLoadedPlaylist,
                Radio250272_PlaylistManager.buildLoadIntent(app, "Radio250272_playlist.json"),
                () -> Radio250272_PlaylistManager.readStatus(app));
        expandSaveAndLoad("75", Radio250275_PlaylistManager.class, Radio250275_PlaylistManager.getActionPrefix(),
                Radio250275_PlaylistManager::setCurrentPlaylist, Radio250275_PlaylistManager::getCurrentPlaylist,
                Radio250275_PlaylistManager.createLoadIntent(app, "Radio250275_playlist.json"),
                () -> Radio250275_PlaylistManager.getStatus(app));
        expandSaveAndLoad("76", Radio250276_PlaylistManager.class, Radio250276_PlaylistManager.getActionPrefix(),
                Radio250276_PlaylistManager::setCurrentPlaylist, Radio250276_PlaylistManager::getCurrentPlaylist,
                Radio250276_PlaylistManager.createLoadIntent(app, "Radio250276_playlist.json"),
                () -> Radio250276_PlaylistManager.getStatus(app));
        // Radio250277's manager keeps its status under its own name for the same constants.
        expandSaveAndLoad("77", Radio250277_PlaylistManager.class, Radio250277_PlaylistManager.getIntentPrefix(),
                Radio250277_PlaylistManager::setPlaylist, Radio250277_PlaylistManager::getPlaylist,
                Radio250277_PlaylistManager.createLoadIntent(app, "Radio250277_playlist.json"),
                () -> Radio250277_PlaylistManager.getStatus(app));
        expandSaveAndLoad("83", Radio250283_PlaylistManager.class, Radio250283_PlaylistManager.getActionPrefix(),
                Radio250283_PlaylistManager::setSharedPlaylist, Radio250283_PlaylistManager::getSharedPlaylist,
                Radio250283_PlaylistManager.createLoadIntent(app, "Radio250283_playlist.json"),
                () -> Radio250283_PlaylistManager.readStatus(app));
        expandSaveAndLoad("86", Radio250286_PlaylistManager.class, Radio250286_PlaylistManager.getActionPrefix(),
                Radio250286_PlaylistManager::setCurrentPlaylist, Radio250286_PlaylistManager::getCurrentPlaylist,
                Radio250286_PlaylistManager.createLoadIntent(app, "Radio250286_playlist.json"),
                () -> Radio250286_PlaylistManager.getStatus(app));
        expandSaveAndLoad("91", Radio250291_PlaylistManager.class, Radio250291_PlaylistManager.getActionPrefix(),
                Radio250291_PlaylistManager::setSharedPlaylist, Radio250291_PlaylistManager::getSharedPlaylist,
                Radio250291_PlaylistManager.createLoadIntent(app, "Radio250291_playlist.json"),
                () -> Radio250291_PlaylistManager.getStatus(app));
    }

    /** Radio250286's manager calls AudioService's hooks under obfuscated names; they are the two hooks. */
    @Test
    public void radio250286ManagerHandsItsListToAudioService() {
        // The service is given a list built from the same expander, so it is the same list as the
        // manager's but a separate object.
        Host host = new Host();
        AudioService service = host.service(AudioService.class);
        Playlist.PlaylistExpander source = new Playlist.PlaylistExpander("Radio250286", "Radio250286/list");
        Playlist stoppedCopy = source.build();
        service.setPlaylist(stoppedCopy);
        Radio250286_PlaylistManager.setCurrentPlaylist(source.build());
        host.start(PlaylistManagerTest.expandIntent(Radio250286_PlaylistManager.getActionPrefix(), Radio250286_PlaylistManager.class, "Radio250286_playlist.json"));
        host.settle();
        // The expanded hook lets go of the stopped copy of the rebuilt list.
        assertEquals(null, service.getPlaylist());

        // The loaded hook hands the list to a PLAY that waits for it.
        host.start(new Intent("com.mivorio.dev605259.app891864.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", 1)
                .putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_ID", "Radio250286")
                .putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(app, 1,
                        Radio250286_PlaylistManager.createLoadIntent(app, "Radio250286_playlist.json"), android.app.PendingIntent.FLAG_IMMUTABLE)));
        // Advancing 200 ms gives the PLAY time to get its list through the pending load intent and
        // start.
        host.settle();
        host.advance(200);
        // Track index 1 of the three-track list is the station file, so its title is what the
        // player shows.
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Station file", service.getNowPlayingText());
    }
}
