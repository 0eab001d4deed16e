/*
 * Tests the Radio250273 screen through StationTest's host and the Screens helpers: rows, transport
 * buttons, the blink of the paused time, lifecycle stop and start, the options and context menus,
 * list refresh, the download cache, the track info dialog, Up and the playback notification.
 * openScreen opens a new screen before each test, and playback state is read from the AudioService
 * the host runs. The clock moves only through host.advance, so the millisecond counts are the time
 * steps the screen sees.
 */
package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mivorio.dev605259.app891864.AudioService.PlaybackState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

public class Radio250273Test extends StationTest {
    /**
     * Context menu item ids for track info and for sharing a track, passed to Screens.contextItem.
     */
    private static final int TRACK_INFO = 6;
    private static final int SHARE_TRACK = 4;
    private Radio250273 screen;

    @Before
    public void openScreen() {
        screen = Screens.open(host, Radio250273.class);
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void opensFromTheLauncherWithItsRowsAndPlaysATappedRow() {
        // One row per track title, in array order.
        assertEquals(Arrays.asList("Bundled tone", "Station file", "Station live"), Screens.rows(screen));
        assertEquals("Radio 250273", screen.getSupportActionBar().getTitle());

        // Pressing play before any row is chosen puts an error text in the title view instead of
        // playing.
        Screens.click(host, screen, R.id.play);
        assertEquals("Could not get the selected track", Screens.text(screen, R.id.track_title));
        Screens.tap(host, screen, 1);
        assertEquals(PlaybackState.Playing, service().getState());
        assertEquals("Station file", Screens.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // After 2000 ms of playing, the clock reads 0:02 and the tapped row is shown activated.
        host.advance(2000);
        assertEquals("0:02", Screens.text(screen, R.id.time_current));
        assertTrue(Screens.row(screen, 1).isActivated());
    }

    @Test
    public void pauseBlinksTheTimePlayResumesAndStopEnds() {
        Screens.tap(host, screen, 0);
        Screens.click(host, screen, R.id.pause);
        assertEquals(PlaybackState.Paused, service().getState());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the time view toggles every 500 ms: one step changes its visibility and a
        // second step restores it.
        int before = time.getVisibility();
        host.advance(500);
        assertNotEquals(before, time.getVisibility());
        host.advance(500);
        assertEquals(before, time.getVisibility());

        // Play resumes the same track and leaves the time visible whatever the blink phase was.
        Screens.click(host, screen, R.id.play);
        assertEquals(PlaybackState.Playing, service().getState());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("Bundled tone", Screens.text(screen, R.id.track_title));

        Screens.click(host, screen, R.id.next);
        assertEquals("Station file", service().getNowPlayingText());
        Screens.click(host, screen, R.id.prev);
        assertEquals("Bundled tone", service().getNowPlayingText());

        // Stop resets the clock to 0:00 and empties the title.
        Screens.click(host, screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, service().getState());
        assertEquals("0:00", Screens.text(screen, R.id.time_current));
        assertEquals("", Screens.text(screen, R.id.track_title));
    }

    @Test
    public void aStoppedScreenHoldsItsTimeAndBlinkUntilItStartsAgain() {
        Screens.tap(host, screen, 0);
        // While the screen is stopped the clock does not update; once it starts again, 2000 ms
        // moves the time on.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        String time = Screens.text(screen, R.id.time_current);
        host.advance(2000);
        assertEquals(time, Screens.text(screen, R.id.time_current));
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(screen);
        host.advance(2000);
        assertNotEquals(time, Screens.text(screen, R.id.time_current));

        Screens.click(host, screen, R.id.pause);
        // A stopped screen also holds the blink with the time visible, and the first 500 ms step
        // after start hides it.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        View timeView = screen.findViewById(R.id.time_current);
        assertEquals(View.VISIBLE, timeView.getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, timeView.getVisibility());
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(screen);
        host.advance(500);
        assertEquals(View.INVISIBLE, timeView.getVisibility());
    }

    @Test
    public void theOptionsMenuSharesRefreshesAndSetsTheModes() {
        // Sharing with row 2 playing sends ACTION_SEND whose text is "Listening to " followed by
        // the track title.
        Screens.tap(host, screen, 2);
        Screens.select(host, screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Station live", share.getStringExtra(Intent.EXTRA_TEXT));

        Playlist before = service().getPlaylist();
        MenuItem refresh = Screens.menu(screen).findItem(R.id.refresh);
        // The refresh item's action view stays expanded while the refresh runs and collapses once
        // it settles; the list is the same list and its status is SAVED.
        Screens.menu(screen).performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(before.isSameList(service().getPlaylist()));
        assertEquals(PlaylistStatus.SAVED, Radio250273_PlaylistManager.readStatus(screen));

        // Shuffle is read from the service and repeat from its playlist, as each is exposed there.
        Screens.select(host, screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        Screens.select(host, screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        Screens.select(host, screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
        Screens.select(host, screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);

        Screens.select(host, screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, service().getState());
    }

    @Test
    public void aRefreshedListKeepsTheShuffleModeChosenInTheMenu() {
        // A shuffle mode chosen before a refresh must survive the rebuilt list.
        Screens.tap(host, screen, 0);
        Screens.select(host, screen, R.id.shuffle_mode_on);
        Screens.menu(screen).performIdentifierAction(R.id.refresh, 0);
        host.settle();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
    }

    @Test
    public void refreshWhileARowPlaysKeepsThatRowCurrentAndNextPlaysTheFollowingRow() {
        // Refreshing while row 1 plays keeps index 1 current, so next goes on to row 2.
        Screens.tap(host, screen, 1);
        Screens.menu(screen).performIdentifierAction(R.id.refresh, 0);
        host.settle();
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertTrue(Screens.row(screen, 1).isActivated());
        Screens.click(host, screen, R.id.next);
        assertEquals("Station live", service().getNowPlayingText());
    }

    @Test
    public void aDownloadIsKeptInTheScreensCacheFileAcrossAFreshCacheService() throws Exception {
        // The url of row 1, the downloadable file, is sent to the cache service, which records it
        // in the cache file named after the screen.
        String url = service().getPlaylist().getItemUrl(1);
        host.start(new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD", null, screen, AudioCacheService.class)
                .putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", url));
        host.settle();
        assertTrue(AudioCacheMap.load(screen, "Radio250273_cache.dat").isCached(url));

        // On stop the screen unbinds from its services.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        assertTrue(shadowOf(screen.getApplication()).getUnboundServiceConnections().size() > 0);
        // The cache service is destroyed and the registration for the screen's cache file is reset
        // with null, so a tracked url on the reopened screen can only come from the file.
        host.destroy(AudioCacheService.class);
        AudioCacheService.register("Radio250273_cache.dat", null);
        screen = Screens.open(host, Radio250273.class);
        assertTrue(host.service(AudioCacheService.class).isTracked(url));
    }

    @Test
    public void trackInfoShowsTheStationStatusAndTheBundledToneAndATrackIsShared() throws Exception {
        // Row 2's info joins the title with the stream's tag text, and the status text carries the
        // listener and bitrate figures the station reports.
        Screens.contextItem(host, screen, 2, TRACK_INFO);
        View info = Screens.trackInfo(screen);
        assertEquals("Station live\n\nTone", Screens.shownText(info, R.id.title_text));
        assertEquals("On the air\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\nBitrate: 32 kbit/s",
                Screens.shownText(info, R.id.shoutcast_text));

        // Robolectric prepares a managed dialog only when it creates it, so the next lookup is
        // made on a new screen.
        Screens.tagBundledTones("Radio250273");
        screen = Screens.open(host, Radio250273.class);
        Screens.contextItem(host, screen, 0, TRACK_INFO);
        info = Screens.trackInfo(screen);
        assertEquals("Bundled tone", Screens.shownText(info, R.id.title_text));
        // The bundled tone has no station status, only its title and description.
        assertNull(Screens.shownText(info, R.id.shoutcast_text));
        assertEquals("A short tone that ships with the app.", Screens.shownText(info, R.id.description_text));

        // The context menu shares row 1 with the same "Listening to" text as the options menu.
        Screens.contextItem(host, screen, 1, SHARE_TRACK);
        assertEquals("Listening to Station file", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upReturnsToTheLauncher() {
        // Up starts Activity000 and finishes the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theNotificationReopensTheScreenAndAutoPlayTrackPlaysATrack() {
        Screens.tap(host, screen, 0);
        // The foreground notification's content intent reopens this screen with fromNotification
        // set, and the reopened screen shows the same three rows.
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Radio250273.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        Radio250273 again = Screens.open(host, Radio250273.class, reopen);
        assertEquals(3, Screens.rows(again).size());

        Screens.click(host, screen, R.id.stop);
        // With the player stopped, an AutoPlayTrack extra of 2 makes the new screen play row 2
        // within 200 ms.
        Screens.open(host, Radio250273.class, new Intent(screen, Radio250273.class).putExtra("AutoPlayTrack", 2));
        host.advance(200);
        assertEquals(PlaybackState.Playing, service().getState());
        assertEquals("Station live", service().getNowPlayingText());
    }
}
