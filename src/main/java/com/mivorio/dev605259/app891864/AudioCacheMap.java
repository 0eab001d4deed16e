package com.mivorio.dev605259.app891864;

import android.content.Context;
import android.os.Environment;

import com.mivorio.dev605259.app891864.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache's entries by url: the downloaded file, its state and a stored position. Its
 * methods are synchronized, as the cache services use it from their worker threads. It is kept
 * in the app's storage under a file name, one file per map.
 */
public class AudioCacheMap {
    /** Told when the map deletes a file it replaced. */
    public interface DeleteListener {
        void onFileDeleted(String fromurl, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    BackgroundTask.StatusListener statusListener;
    DeleteListener deleteListener;
    private final Map<String, Entry> entries = new HashMap<>();

    private static final class Entry {
        String path = "";
        CacheState state = CacheState.NONE;
        boolean downloaded;
        int progress;
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private Entry entry(String url) {
        Entry entry = entries.get(url);
        if (entry == null) {
            entry = new Entry();
            entries.put(url, entry);
        }
        return entry;
    }

    public synchronized boolean isTracked(String url) {
        return entries.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        Entry entry = entries.get(url);
        return (entry != null) && entry.downloaded && !entry.path.isEmpty();
    }

    /** A copy of the url's entry, or CacheItem.empty(). */
    public synchronized CacheItem getItem(String url) {
        Entry entry = entries.get(url);
        return (entry == null) ? CacheItem.empty() : new CacheItem(entry.path, entry.downloaded, entry.state, entry.progress);
    }

    public synchronized CacheState getState(String url) {
        Entry entry = entries.get(url);
        return (entry == null) ? CacheState.NONE : entry.state;
    }

    public void setState(String url, CacheState state) {
        BackgroundTask.StatusListener listener;
        synchronized (this) {
            entry(url).state = state;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    public synchronized void setDownloaded(String url, boolean downloaded) {
        entry(url).downloaded = downloaded;
    }

    public synchronized void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    public synchronized String getPath(String url) {
        Entry entry = entries.get(url);
        return (entry == null) ? "" : entry.path;
    }

    /** A different file that the url had before is deleted. */
    public void setPath(String url, String path) {
        String old;
        DeleteListener listener;
        synchronized (this) {
            Entry entry = entry(url);
            old = entry.path;
            entry.path = path;
            listener = deleteListener;
        }
        if (!old.isEmpty() && !old.equals(path) && new File(old).exists()) {
            boolean deleted = new File(old).delete();
            if (listener != null) {
                listener.onFileDeleted(url, old, deleted);
            }
        }
    }

    /** The folder of the audio files: the app's cache folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev605259.app891864/cache/audio").getAbsolutePath();
    }

    /** The url's file in getDirectory(): the url's last path segment after a hash of the url. */
    public String createFileName(String url) {
        String name = url.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "-" + name).getAbsolutePath();
    }

    /** Copies in the other map's entries; where both have a url, the other map's entry wins. */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            entries.putAll(other.entries);
        }
    }

    /** Writes the map to the app's storage under fileName, through a temporary file. */
    public void save(Context context, String fileName) throws IOException {
        JSONObject json = new JSONObject();
        try {
            synchronized (this) {
                for (Map.Entry<String, Entry> item : entries.entrySet()) {
                    Entry entry = item.getValue();
                    json.put(item.getKey(), new JSONObject().put("path", entry.path).put("state", entry.state.name())
                            .put("downloaded", entry.downloaded).put("progress", entry.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File file = context.getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    /** Reads a map written by save; a missing file raises FileNotFoundException. */
    public static AudioCacheMap load(Context context, String fileName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
                String url = urls.next();
                JSONObject item = json.getJSONObject(url);
                Entry entry = map.entry(url);
                entry.path = item.getString("path");
                entry.state = CacheState.valueOf(item.getString("state"));
                entry.downloaded = item.getBoolean("downloaded");
                entry.progress = item.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Damaged audio cache file " + fileName, e);
        }
        return map;
    }
}
