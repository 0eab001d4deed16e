package com.mivorio.dev605259.app891864;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its cursor and modes. The id is the class name of the screen
 * that owns the list; the name is "Folder/list", and Folder is the asset folder of its bundled
 * tracks.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the cursor moves: a user's request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    private static final Random random = new Random();

    public final String id;
    public final String name;
    public final String folder;
    public final PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String artist;
    public String album;
    public String artworkUrl;
    public String genre;
    private final List<AudioItem> items;
    private int currentIndex = -1;

    private Playlist(String id, String name, PlaylistSource source, ShuffleMode shuffleMode,
            RepeatMode repeatMode, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = ((name != null) && (name.lastIndexOf('/') > 0)) ? name.substring(0, name.lastIndexOf('/')) : "";
        this.source = source;
        this.shuffleMode = shuffleMode;
        this.repeatMode = repeatMode;
        this.items = items;
    }

    /** True when the tracks are remote, so the list is expanded and saved by its manager. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        if (resources.getStringArray(filesRes).length == 0) {
            return false;
        }
        for (String type : resources.getStringArray(typesRes)) {
            if (AudioItem.TrackType.fromName(type) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** A list update keeps the current track where the new list still has it. */
    public static boolean keepsCurrentTrack() {
        return true;
    }

    /** The same logical list: the same owner and name, whatever its tracks. */
    public boolean isSameList(Playlist other) {
        return (other != null) && equal(id, other.id) && equal(name, other.name);
    }

    /**
     * True only for this very list instance (the screens ask whether the service already holds
     * their playlist object); a list with the same tracks is another list.
     */
    public boolean contentEquals(Object object) {
        return object == this;
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    private int randomOtherIndex() {
        if (items.size() < 2) {
            return 0;
        }
        int index = random.nextInt(items.size() - 1);
        return (index >= currentIndex) ? index + 1 : index;
    }

    /**
     * Moves the cursor on. A finished track repeats under ONE_TRACK; shuffle picks another track
     * at random; the end of the list wraps under ALL_TRACKS. Returns false, leaving the cursor,
     * at the end of the list or on an empty one.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = randomOtherIndex();
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves the cursor back: at random under shuffle, from the first track to the last under
     * ALL_TRACKS, and otherwise no further than the first track.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = randomOtherIndex();
        } else if (currentIndex > 0) {
            currentIndex--;
        } else {
            currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
        }
        return true;
    }

    /**
     * Builds a list: on a screen from its four resource arrays, in a playlist manager by expanding
     * the arrays' contents into a copy of a source list. cancel() stops an expansion between
     * tracks.
     */
    public static class PlaylistExpander {
        public String name;
        public String ownerClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String artist;
        public String album;
        public String artworkUrl;
        public String genre;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            this.ownerClassName = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds one track for each file; a missing title or description is empty. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                items.add(new AudioItem(files[i], (i < titles.length) ? titles[i] : "",
                        (i < descriptions.length) ? descriptions[i] : "", AudioItem.TrackType.fromName(types[i])));
            }
            running = false;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(ownerClassName, name, source, shuffleMode, repeatMode, new ArrayList<>(items));
            playlist.artist = artist;
            playlist.album = album;
            playlist.artworkUrl = artworkUrl;
            playlist.genre = genre;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }
    }

    /**
     * Saves a list to a file in the app's storage and loads it back. A missing file raises
     * FileNotFoundException, an unreadable one IOException; either leaves the state FAILED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** The loaded file's last-modified time, in milliseconds. */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private void finish() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.DONE;
            }
        }

        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                File file = context.getFileStreamPath(fileName);
                String text;
                try (InputStream in = context.openFileInput(fileName)) {
                    lastModified = file.lastModified();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; ((n = in.read(buffer)) != -1) && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                }
                if (!isCancelled()) {
                    playlist = fromJson(new JSONObject(text));
                }
                finish();
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Damaged playlist file " + fileName, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /** The list read by the last load, or the one given to save. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                finish();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("url", item.url).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("playerState", playlist.playerState.name())
                    .put("currentIndex", playlist.currentIndex).put("artist", playlist.artist)
                    .put("album", playlist.album).put("artworkUrl", playlist.artworkUrl)
                    .put("genre", playlist.genre).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                AudioItem item = new AudioItem(object.getString("url"), object.getString("title"),
                        object.getString("description"), AudioItem.TrackType.valueOf(object.getString("type")));
                item.artist = object.optString("artist", null);
                item.album = object.optString("album", null);
                item.year = object.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null),
                    PlaylistSource.valueOf(json.getString("source")), ShuffleMode.valueOf(json.getString("shuffleMode")),
                    RepeatMode.valueOf(json.getString("repeatMode")), items);
            playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.artist = json.optString("artist", null);
            playlist.album = json.optString("album", null);
            playlist.artworkUrl = json.optString("artworkUrl", null);
            playlist.genre = json.optString("genre", null);
            return playlist;
        }
    }
}
