/*
 * Tests the background lookups behind the track-info dialog: StreamInfoTask for a station's
 * status, UrlInfoTask and AssetInfoTask for a file's tags. Each test starts a task with a callback
 * that overrides only the hook it needs and stores the result in an AtomicReference. await then
 * idles the main looper until that reference is set. A StationServer on a free port serves the
 * status; plain HttpServer pages, stopped servers and registered metadata or exceptions give the
 * other cases.
 */
package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StationServer station;

    @Before
    public void startStation() throws Exception {
        // Port 0 lets the system pick a free port, which getPort gives back. The 5 passed here is
        // the maxListeners the status test expects.
        station = new StationServer(0, new File("src/main/assets/Radio250273/tone.mp3"), "Tone", 5);
        station.start();
    }

    @After
    public void stopStation() throws Exception {
        station.stop();
    }

    /** Runs the main thread until the lookup has called back. */
    static <T> T await(AtomicReference<T> result) throws InterruptedException {
        // Up to 500 rounds of about 10 ms each. If the callback never comes, the result is null
        // and the caller's assertion fails on it.
        for (int i = 0; (i < 500) && (result.get() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    private ShoutcastInfo streamInfo(int port) throws InterruptedException {
        final AtomicReference<ShoutcastInfo> result = new AtomicReference<>();
        new StreamInfoTask(new TrackInfoTask.Callback() {
            @Override
            public void onTrackInfoReady(ShoutcastInfo info) {
                result.set(info);
            }
        }).execute("http://localhost:" + port + "/stream");
        return await(result);
    }

    @Test
    public void streamInfoGivesTheStationsStatus() throws Exception {
        ShoutcastInfo idle = streamInfo(station.getPort());
        // With nobody connected, the station reports status 1 and 0 listeners.
        assertEquals(1, idle.status);
        assertEquals(0, idle.currentListeners);
        assertEquals(5, idle.maxListeners);
        assertEquals(32, idle.bitrate);
        assertEquals("Tone", idle.getSongTitle());
    }

    @Test
    public void aPageThatIsNoStatusPageTakesTheErrorPath() throws Exception {
        final String page = "<html><body>Welcome to the station</body></html>";
        // A page server on a free loopback port, serving a page that is not a status page.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream also ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        web.start();
        try {
            final AtomicReference<Object[]> error = new AtomicReference<>();
            new StreamInfoTask(new TrackInfoTask.Callback() {
                @Override
                public void onError(String html, int code) {
                    error.set(new Object[] { html, code });
                }
            }).execute("http://localhost:" + web.getAddress().getPort() + "/stream");
            // The error hook must receive the whole page and the code ERROR_UNREADABLE_PAGE.
            assertArrayEquals(new Object[] { page, StreamInfoTask.ERROR_UNREADABLE_PAGE }, await(error));
        } finally {
            web.stop(0);
        }
        // By default an error reaches onTrackInfoReady as null, which the screens show as no status.
        final AtomicReference<Boolean> empty = new AtomicReference<>();
        // The station is stopped but its port is kept, so the next lookup finds nothing listening
        // and fails.
        station.stop();
        new StreamInfoTask(new TrackInfoTask.Callback() {
            @Override
            public void onTrackInfoReady(ShoutcastInfo info) {
                empty.set(info == null);
            }
        }).execute("http://localhost:" + station.getPort() + "/stream");
        assertTrue(await(empty));
    }

    private static TrackInfoTask.Callback tagCallback(final AtomicReference<String[]> tags) {
        return new TrackInfoTask.Callback() {
            @Override
            public void onTrackInfoLoaded(String title, String artist, String album, String year) {
                tags.set(new String[] { title, artist, album, year });
            }
        };
    }

    private static void addTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    @Test
    public void urlAndAssetLookupsGiveTheTags() throws Exception {
        String url = "http://localhost:" + station.getPort() + "/tone.mp3";
        // The key is the URL with an empty header map, which must match the data source the task
        // opens.
        addTags(DataSource.toDataSource(url, new HashMap<String, String>()));
        AtomicReference<String[]> remote = new AtomicReference<>();
        new UrlInfoTask(tagCallback(remote)).execute(url);
        assertArrayEquals(new String[] { "Tone", "Mivorio", "Test Tones", "2024" }, await(remote));

        // The transform keys descriptors by offset only, so the separate descriptor the task opens
        // below matches the one used for addTags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor probe = context.getAssets().openFd("Radio250273/tone.mp3");
        addTags(DataSource.toDataSource(probe.getFileDescriptor(), probe.getStartOffset(), probe.getLength()));
        probe.close();
        AtomicReference<String[]> bundled = new AtomicReference<>();
        // The task gets a fresh descriptor for the same asset.
        new AssetInfoTask(tagCallback(bundled)).execute(context.getAssets().openFd("Radio250273/tone.mp3"));
        assertArrayEquals(new String[] { "Tone", "Mivorio", "Test Tones", "2024" }, await(bundled));

        // A file whose tags cannot be read still calls back, with no tags.
        AtomicReference<String[]> unknown = new AtomicReference<>();
        // Reading this URL throws, which stands for a file whose tags cannot be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url + "?gone", new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        new UrlInfoTask(tagCallback(unknown)).execute(url + "?gone");
        // new String[4] holds four nulls, so every field must come back empty.
        assertArrayEquals(new String[4], await(unknown));
    }

    @Test
    public void aCancelledLookupDeliversNothing() throws Exception {
        final AtomicReference<ShoutcastInfo> result = new AtomicReference<>();
        StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Callback() {
            @Override
            public void onTrackInfoReady(ShoutcastInfo info) {
                result.set(info);
            }
        });
        task.execute("http://localhost:" + station.getPort() + "/stream");
        // Cancels right after the start, before the result can be posted.
        task.cancel(true);
        // Waits up to 50 rounds of about 10 ms for the task to finish, then idles once more so
        // that any result already posted would have reached the callback.
        for (int i = 0; (i < 50) && (task.getStatus() != AsyncTask.Status.FINISHED); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(result.get());
    }
}
