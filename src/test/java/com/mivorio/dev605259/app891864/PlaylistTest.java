/*
 * Checks Playlist without any service: building from four resource arrays, a save and load round
 * trip through PlaylistLoader, the loader's two failure kinds, and how next and previous move the
 * current index under the repeat and shuffle modes. radio250273List builds the three-track list
 * that most of the tests start from.
 */
package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.mivorio.dev605259.app891864.Playlist.AdvanceReason;
import com.mivorio.dev605259.app891864.Playlist.RepeatMode;
import com.mivorio.dev605259.app891864.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The folder is taken from the part of name before the slash, and the id from ownerClassName,
     * as the first test asserts.
     */
    static Playlist radio250273List(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Radio250273/radio_playlist_891864_605259_250273";
        expander.ownerClassName = "com.mivorio.dev605259.app891864.Radio250273";
        // The four arrays are read in parallel by index, in the order files, titles, descriptions
        // and types.
        return expander.addTracks(context, R.array.Radio250273_track_files, R.array.Radio250273_track_titles,
                R.array.Radio250273_track_descriptions, R.array.Radio250273_track_types).build();
    }

    @Test
    public void expanderBuildsTheListFromTheFourArrays() {
        Playlist list = radio250273List(context);
        assertEquals(3, list.size());
        assertEquals("Radio250273", list.folder);
        assertEquals("com.mivorio.dev605259.app891864.Radio250273", list.id);
        // Row 0 is a bundled asset, row 1 an http file that can be downloaded, and row 2 a live
        // stream that is neither.
        AudioItem asset = list.getItem(0);
        assertEquals("tone.mp3", asset.url);
        assertEquals("Bundled tone", asset.title);
        assertTrue(asset.isAsset());
        AudioItem file = list.getItem(1);
        assertTrue(file.url.startsWith("http://") && file.url.endsWith("/tone.mp3"));
        assertTrue(file.isDownloadable());
        assertFalse(file.type.isLiveStream());
        AudioItem stream = list.getItem(2);
        assertTrue(stream.type.isLiveStream());
        assertFalse(stream.isDownloadable() || stream.isAsset());
        // A freshly built list has no current track, shown as index -1.
        assertEquals(-1, list.getCurrentIndex());
        assertTrue(Playlist.isExpandable(context, R.array.Radio250273_track_types, R.array.Radio250273_track_files));
    }

    @Test
    public void aSavedListLoadsBackEqualWithItsModesAndCurrentIndex() throws IOException {
        Playlist list = radio250273List(context);
        // Each of these is set before the save so that the load shows it is written and read back.
        list.shuffleMode = ShuffleMode.SHUFFLE;
        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        list.playerState = AudioService.PlaybackState.Paused;
        new Playlist.PlaylistLoader(list).save(context, "saved.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "saved.json");
        assertFalse(loader.isFailed() || loader.isCancelled());
        // The loader keeps the file's modification time as it was when the file was read.
        assertEquals(context.getFileStreamPath("saved.json").lastModified(), loader.lastModified);
        Playlist loaded = loader.getPlaylist(context);
        // The loaded list must match both by identity (isSameList) and track by track (url order).
        assertTrue(loaded.isSameList(list));
        assertEquals(Host.urls(list), Host.urls(loaded));
        assertEquals(ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
        assertEquals("Radio250273", loaded.folder);
        assertEquals(list.getItem(1).type, loaded.getItem(1).type);
        assertEquals(list.getItem(1).description, loaded.getItem(1).description);
    }

    @Test
    public void aMissingFileIsNotFoundAndADamagedOneIsAnError() throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // An absent file throws FileNotFoundException and also leaves the loader marked failed.
        try {
            loader.load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.isFailed());
        }
        // The file holds an unclosed items array, so it can be opened but not parsed.
        try (FileOutputStream out = context.openFileOutput("damaged.json", Context.MODE_PRIVATE)) {
            out.write("{\"items\": [".getBytes("UTF-8"));
        }
        // A damaged file must fail with an IOException that is not FileNotFoundException, so
        // callers can tell damaged from absent; the narrower catch comes first because
        // FileNotFoundException is a subclass of IOException.
        try {
            new Playlist.PlaylistLoader().load(context, "damaged.json");
            fail();
        } catch (FileNotFoundException wrong) {
            fail();
        } catch (IOException expected) {
            // damaged
        }
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist list = radio250273List(context);
        // Index 2 is the last of three tracks.
        list.setCurrentIndex(2);
        list.repeatMode = RepeatMode.OFF;
        // With repeat off, next at the end returns false and keeps the index.
        assertFalse(list.next(AdvanceReason.MANUAL));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK with a COMPLETED reason replays the same index and reports that it moved.
        assertTrue(list.next(AdvanceReason.COMPLETED));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps in both directions: next goes from 2 to 0, then previous goes from 0
        // back to 2.
        assertTrue(list.next(AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = RepeatMode.OFF;
        list.setCurrentIndex(0);
        // With repeat off, previous at index 0 leaves the index at 0; its return value is not
        // checked here.
        list.previous();
        assertEquals(0, list.getCurrentIndex());

        list.shuffleMode = ShuffleMode.SHUFFLE;
        boolean[] seen = new boolean[3];
        // In shuffle each next lands on a different index than before, and 60 steps among three
        // tracks are expected to reach all of them.
        for (int i = 0; i < 60; i++) {
            int before = list.getCurrentIndex();
            assertTrue(list.next(AdvanceReason.MANUAL));
            assertNotEquals(before, list.getCurrentIndex());
            seen[list.getCurrentIndex()] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }
}
