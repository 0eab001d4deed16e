package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import station.StationServer;

/** Drives the app's screens as a user does, with the Host doing Android's part. */
final class Screens {
    private Screens() {
    }

    /** The station's port, from the live-stream address in the app's resources. */
    private static int stationPort() throws IOException {
        // Index 2 of Radio250273_track_files is the live-stream URL. Its port is where the app
        // expects the station.
        return new URL(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Radio250273_track_files)[2]).getPort();
    }

    /** The station stand-in, on the address the app's resources name. */
    static StationServer startStation() throws IOException {
        StationServer station = new StationServer(stationPort(), new File("src/main/assets/Radio250273/tone.mp3"), "Tone", 32);
        station.start();
        return station;
    }

    /** A web server on the station's address that answers every request with the page. */
    static com.sun.net.httpserver.HttpServer startPageServer(final String page) throws IOException {
        // Bound on loopback, with a backlog of 0 to take the system default.
        com.sun.net.httpserver.HttpServer web = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), stationPort()), 0);
        // The "/" context matches every path, so any request the app makes gets the page.
        web.createContext("/", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            // The declared length is the UTF-8 byte count of the page.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        return web;
    }

    /** Gives every bundled tone the tags a file reader finds in it. */
    static void tagBundledTones(String folder) throws IOException {
        // The transform ignores the descriptor and keeps only the offset. Two separate openings of
        // the same asset therefore give the same key, so the tags added here are found when the
        // app opens the file itself.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd(folder + "/tone.mp3");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // Only the offset and length were needed to build the key, so the descriptor can be
        // closed.
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    static Activity000 launcher() {
        return Robolectric.buildActivity(Activity000.class).setup().get();
    }

    /** Opens the screen from the launcher, as a tap on its title does. */
    static <T extends Activity> T open(Host host, Class<T> screen) {
        host.service(AudioService.class);
        Activity000 launcher = launcher();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The list's order follows Activity000.SCREENS, so the index of the class is the row to
        // click.
        int position = java.util.Arrays.asList(Activity000.SCREENS).indexOf(screen);
        list.performItemClick(null, position, position);
        // The launcher's started intent is captured instead of run. It is checked, then used to
        // build the screen, so extras match a real launch.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(host, screen, intent);
    }

    static <T extends Activity> T open(Host host, Class<T> screen, Intent intent) {
        host.service(AudioService.class);
        host.service(AudioCacheService.class);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The Host settles first, then the layout gives the RecyclerView a size so that it creates
        // its rows.
        host.settle();
        layout(activity);
        return activity;
    }

    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Measures exactly 480 by 800 and lays out at that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    static RecyclerView recycler(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The titles the list shows. */
    static List<String> rows(Activity activity) {
        // Only rows attached after layout are listed, so rows beyond 800 pixels of height would be
        // missing.
        layout(activity);
        RecyclerView recycler = recycler(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    static View row(Activity activity, int position) {
        layout(activity);
        // findViewHolderForAdapterPosition returns null for a row that was not laid out, so such a
        // position fails here.
        return recycler(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    static void tap(Host host, Activity activity, int position) {
        row(activity, position).performClick();
        // The Host settles, then 200 ms of Host time passes so that playback can start.
        host.settle();
        host.advance(200);
    }

    static void click(Host host, Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
        host.advance(200);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Menu menu(Activity activity) {
        // Pending main-thread work is run before the toolbar menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    static void select(Host host, Activity activity, int id) {
        menu(activity).performIdentifierAction(id, 0);
        host.settle();
    }

    /** Long-presses a row and picks the entry of the context menu group. */
    static void contextItem(Host host, Activity activity, int position, int group) {
        // Builds the context menu a long press would show, then selects the first entry of the
        // given group. If no entry has that group, the method fails.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no context menu entry of group " + group);
    }

    /** Waits for the lookup behind the progress dialog and gives the track-info dialog's view. */
    static View trackInfo(Activity activity) throws InterruptedException {
        // Up to 500 rounds of idling plus 10 ms of real sleep, about 5 s in all. The lookup runs
        // off the main thread, and idling delivers its result. A dialog without a title_text, such
        // as the progress dialog, is passed over.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if ((dialog != null) && dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null)) {
                return dialog.findViewById(R.id.scrollview);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info dialog");
    }

    /**
     * The job every screen does: it opens from the launcher with its three rows, and a tapped row
     * plays, its title shown.
     */
    static <T extends Activity> T openAndPlay(Host host, Class<T> screen) {
        T activity = open(host, screen);
        // Every screen must show these three rows in this order.
        assertEquals(java.util.Arrays.asList("Bundled tone", "Station file", "Station live"), rows(activity));
        tap(host, activity, 1);
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getState());
        assertEquals("Station file", text(activity, R.id.track_title));
        return activity;
    }

    /** The track-info dialog of the row, picked from its context menu (group 6). */
    static View trackInfo(Host host, Activity activity, int position) throws InterruptedException {
        // Group 6 is the context menu's track-info entry.
        contextItem(host, activity, position, 6);
        return trackInfo(activity);
    }

    static String shownText(View dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Gives null for a view that is not VISIBLE, so callers can assert that a field is hidden.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }
}
