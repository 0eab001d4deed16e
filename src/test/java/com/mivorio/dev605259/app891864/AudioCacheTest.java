/*
 * Robolectric tests of AudioCacheService against a loopback HTTP server with three paths: the
 * bundled mp3 from the assets, an HTML page served under an .mp3 name, and a slow stream of 100
 * chunks of 1000 bytes sent 50 ms apart. The tests cover a download with autoplay and saving,
 * delete (also once the service is destroyed), refusal of an HTML body, cancelling mid-download,
 * and saving the cache map and then loading it in a new service.
 */
package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.mivorio.dev605259.app891864.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.mivorio.dev605259.app891864.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts the bytes the slow handler has written, so a cancel can be shown to stop the transfer
     * before all 100,000 bytes.
     */
    private final AtomicInteger slowBytesSent = new AtomicInteger();
    private HttpServer web;
    private String base;
    private byte[] audio;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        audio = Files.readAllBytes(new File("src/main/assets/Radio250273/tone.mp3").toPath());
        // Port 0 lets the system pick a free loopback port, and base is built from the port it
        // actually got.
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/tone.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
            }
        });
        // An HTML page behind an .mp3 path, answered with status 200, so only its content type
        // sets it apart from audio.
        web.createContext("/page.mp3", exchange -> {
            byte[] page = "<html><body>Sign in first</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        web.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares 100 * 1000 bytes but takes about 100 * 50 ms = 5 s to send them, which is
            // long enough to cancel mid-transfer.
            exchange.sendResponseHeaders(200, 100 * 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    slowBytesSent.addAndGet(1000);
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // the downloader went away
            }
        });
        web.start();
        base = "http://localhost:" + web.getAddress().getPort();
        host = new Host();
        cache = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        web.stop(0);
    }

    /**
     * Builds an explicit intent for an AudioCache action that carries the url as the FROM_URI
     * extra.
     */
    private Intent cacheIntent(String action, String url) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url);
    }

    @Test
    public void aDownloadEndsInTheCacheIsSavedAndPlays() throws Exception {
        // Points the service at a named map file, which the test later loads anew to check that
        // the entry was saved.
        cache.setCurrentFile("Radio250273_cache.dat");
        host.settle();
        List<Intent> got = Host.record(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.SAVED");
        String url = base + "/tone.mp3";
        // The autoplay intent is a broadcast, so its firing shows up among the shadow
        // application's sent broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start(cacheIntent("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));
        host.settle();

        // DOWNLOADED must arrive before SAVED.
        assertEquals(Host.actions(got).toString(), "[DOWNLOADED, SAVED]");
        CacheItem item = cache.getItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheState.DOWNLOADED, item.state);
        File file = new File(cache.getCachePath(item.fileName));
        assertTrue(file.getPath().startsWith(cache.cacheMap.getDirectory()));
        assertEquals(audio.length, file.length());
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Loading the map file anew shows the entry reached disk and not just memory.
        assertTrue(AudioCacheMap.load(app, "Radio250273_cache.dat").isCached(url));
        assertEquals(file.getPath(), cache.getCachePath(file.getName()));

        // DELETE removes the file and the entry's downloaded mark.
        got = Host.record(P + "AudioCache.broadcast.DELETED");
        host.start(cacheIntent("DELETE", url));
        // The delete is waited for by polling: up to 200 rounds of idling the main looper and
        // sleeping 10 ms, about 2 s, until DELETED arrives.
        for (int i = 0; (i < 200) && got.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        assertEquals(url, got.get(0).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceIsDestroyedStillResetsTheEntry() throws Exception {
        cache.setCurrentFile("Radio250273_cache.dat");
        String url = base + "/tone.mp3";
        host.start(cacheIntent("DOWNLOAD", url));
        host.settle();
        // The map is kept before the service is destroyed, because the entry is checked through it
        // afterwards.
        AudioCacheMap map = cache.cacheMap;
        File file = new File(cache.getCachePath(cache.getItem(url).fileName));

        List<Intent> got = Host.record(P + "AudioCache.broadcast.DELETED");
        host.start(cacheIntent("DELETE", url));
        // The service is destroyed right after DELETE is started, yet the file must still go and
        // the entry must return to READY.
        host.destroy(AudioCacheService.class);
        for (int i = 0; (i < 200) && got.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(file.exists());
        assertFalse(map.isCached(url));
        assertEquals(CacheState.READY, map.getItem(url).state);
    }

    @Test
    public void anHtmlAnswerIsRefusedWithAnError() {
        List<Intent> got = Host.record(P + "AudioCache.broadcast.ERROR");
        String url = base + "/page.mp3";
        host.start(cacheIntent("DOWNLOAD", url));
        host.settle();
        assertEquals(CacheState.ERROR, cache.getItem(url).state);
        assertFalse(cache.isCached(url));
        // The error names the url in the FILE extra, and no partial file may be left at the item's
        // path.
        assertEquals(url, got.get(0).getStringExtra(P + "extra.FILE"));
        assertEquals("Unacceptable content-type.", got.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void cancellingARunningDownloadStopsIt() throws Exception {
        String url = base + "/slow.mp3";
        host.start(cacheIntent("DOWNLOAD", url));
        // Delivers by hand the next service intent started while handling DOWNLOAD, rather than
        // settling, so the download is still running when it is checked.
        host.start(shadowOf(app).getNextStartedService());
        for (int i = 0; (i < 200) && (cache.getItem(url).state != CacheState.DOWNLOADING); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(CacheState.DOWNLOADING, cache.getItem(url).state);
        cache.cancel(url);
        host.settle();
        assertEquals(CacheState.CANCELLED, cache.getItem(url).state);
        // Fewer than all 100,000 bytes sent proves the transfer stopped early.
        assertTrue(slowBytesSent.get() < 100 * 1000);
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void aMapSavedBySaveCacheIsReadBackByLoadCacheInANewService() {
        String url = base + "/tone.mp3";
        host.start(cacheIntent("DOWNLOAD", url));
        host.settle();
        host.start(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        host.settle();
        host.destroy(AudioCacheService.class);

        // After the first service is destroyed, a fresh one is created and LOAD_CACHE reads the
        // saved file.
        AudioCacheService.register("audio_cache.dat", null);
        host.service(AudioCacheService.class);
        host.start(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        host.settle();
        AudioCacheMap loaded = AudioCacheService.lookup("audio_cache.dat");
        // The loaded map is a different object, yet it still holds the downloaded entry.
        assertNotSame(cache.cacheMap, loaded);
        assertTrue(loaded.isCached(url));
        assertEquals(CacheState.DOWNLOADED, loaded.getState(url));
    }
}
