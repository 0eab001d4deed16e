/*
 * Plays one track at a time from a Playlist with a MediaPlayer, driven by start intents whose
 * action picks play, pause, stop, previous, next, or a conditional pause or resume. A PLAY request
 * for a list the service does not hold sends that list's load PendingIntent and waits. The
 * manager's onPlaylistLoaded then passes the list to setPlaylist, which plays the awaited track.
 * Each new track releases the old player, sets up a new one and prepares it asynchronously;
 * onPrepared starts it and onCompletion advances. State, track, text, position and errors go out
 * through the broadcast helpers, and the static hooks reach the running instance through the
 * main-thread handler.
 */
package com.mivorio.dev605259.app891864;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist handed to it, one track at a time, with MediaPlayer: bundled assets through
 * their file descriptor, remote files and live streams by url. It is started for each action and
 * bound by the screens; every change goes out as a local broadcast.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev605259.app891864.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** Sent with the paused item each time playback pauses. */
    static final String BROADCAST_PAUSED = PREFIX + "broadcast.PAUSED";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The static hooks are called on the managers' worker threads; they post here so that instance
     * and the fields they touch are read on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The running service, for the playlist managers' hooks; set on the main thread. */
    private static AudioService instance;

    /**
     * Set from each PLAY request and sent with every state broadcast; a request without the extra
     * keeps the last value.
     */
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean autoPlay;
    /** The id of a list asked of its manager by a PLAY request; it is played when it arrives. */
    private String pendingPlaylistId;
    /**
     * Track index within the awaited list, or -1 while nothing is awaited.
     */
    private int pendingTrackIndex = -1;
    private BroadcastReceiver managerReceiver;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O on, so older versions post the
        // notification without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        stopWaiting();
        releaseMediaPlayer();
        // A newer instance may already have replaced this one in the static field, so the field is
        // cleared only while it still points here.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so the call then only returns START_NOT_STICKY.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            onPlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // Plays the previous track only when the list reports that it moved; otherwise nothing
            // changes.
            if ((playlist != null) && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            advance(Playlist.AdvanceReason.MANUAL);
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            // A playing track is paused and a paused one left alone; in any other state, stopped
            // or preparing, the service asks to stop.
            if (isPlaying()) {
                pause();
            } else if (!isPaused()) {
                stopSelf();
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // Resumes only when the item sent has the same url as the current one, so a request
            // about another track does nothing.
            if (isPaused() && AudioItem.isSame(item, currentItem)) {
                resume();
            }
        }
        // If the process is killed, the service is not recreated until another start request
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the list held. When the request names a list this service no longer
     * holds, its manager is asked to load it, and the track plays when it arrives.
     */
    private void onPlayRequest(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Loading is needed only when the request names a list and a way to load it, and the held
        // list is missing or has another id. For example, holding list A and asked for B at track
        // 3, B is requested and 3 waits in pendingTrackIndex.
        if ((playlistId != null) && (loadIntent != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            // The old track stops, and any earlier wait with its receiver is dropped, before the
            // new wait is set up; only the latest request is awaited.
            releaseMediaPlayer();
            stopWaiting();
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            String title = intent.getStringExtra(EXTRA_TITLE);
            setNowPlayingText((title != null) ? title : "");
            setState(PlaybackState.Preparing);
            String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            if (managerPrefix != null) {
                // Either failure broadcast from the named manager ends the wait; without a prefix,
                // only a cancelled load intent can fail it.
                managerReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent broadcast) {
                        failLoading();
                    }
                };
                IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.ERROR");
                filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastManager.registerReceiver(managerReceiver, filter);
            }
            try {
                // On success, the manager's list comes back through onPlaylistLoaded, which plays
                // the pending track.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                failLoading();
            }
            return;
        }
        // Resumes only a paused track whose index and url both match; in every other case,
        // including the same track while stopped, the track starts from the beginning.
        if ((playlist != null) && isPaused() && playlist.isCurrentIndex(index)
                && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            resume();
        } else {
            play(index);
        }
    }

    /** The list a PLAY request waits for cannot be had: the request ends in an error. */
    private void failLoading() {
        // The wait is dropped first, so the receiver is unregistered and a list arriving later is
        // not played.
        stopWaiting();
        stop();
        sendError(getString(R.string.error_loading_playlist));
    }

    private void stopWaiting() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /** A playlist manager loaded a list (called on its worker thread). */
    public static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Ignores any list no PLAY request is waiting for; by the time this runs, the wait
                // may have ended or moved to another id.
                if ((service != null) && (loaded != null) && loaded.id.equals(service.pendingPlaylistId)) {
                    service.setPlaylist(loaded);
                }
            }
        });
    }

    /**
     * A playlist manager rebuilt the list that source names (called on its worker thread). A
     * copy of that list held while nothing plays is let go, so the rebuilt list takes its place.
     * A list the service is given after the rebuild, before this runs, is kept.
     */
    public static void onPlaylistExpanded(final Playlist source) {
        // Read on the calling thread at call time, so the check after posting can tell whether the
        // service was given another list in between.
        final Playlist held = (instance != null) ? instance.playlist : null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // All conditions must hold: the service still holds that same object, it is the
                // list the rebuild names, and nothing is playing, paused or preparing.
                if ((service != null) && (source != null) && (service.playlist == held) && source.isSameList(held) && service.isStopped()) {
                    service.playlist = null;
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes a list to play from. The list a PLAY request waits for starts at the requested track;
     * with auto play, any list starts at its current track.
     */
    public void setPlaylist(Playlist newList) {
        // The field is replaced even by null; after that, PREVIOUS does nothing and NEXT stops
        // playback.
        playlist = newList;
        if (newList == null) {
            return;
        }
        if ((pendingPlaylistId != null) && pendingPlaylistId.equals(newList.id)) {
            // Copied before stopWaiting, which resets pendingTrackIndex to -1.
            int index = pendingTrackIndex;
            stopWaiting();
            play(index);
        } else if (autoPlay && newList.isValidIndex(newList.getCurrentIndex()) && !isPlaying()) {
            play(newList.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no list held, SEQUENTIAL is reported.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a track from the network, not a bundled one, is loaded. */
    public boolean isStreaming() {
        return (currentItem != null) && !currentItem.isAsset() && !isStopped();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /** The position in milliseconds, or -1 when no track is playing or paused. */
    public int getPosition() {
        // While preparing or stopped, or with no player, the answer is -1, so the player is asked
        // only once it has started.
        return ((player != null) && (isPlaying() || isPaused())) ? player.getCurrentPosition() : -1;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    private void play(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        // With no list, or no item at the index, playback stops and an error is sent instead.
        if (item == null) {
            stop();
            sendError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Releasing first also makes the old player's late callbacks fail the mediaPlayer ==
        // player checks.
        releaseMediaPlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        setNowPlayingText(item.title);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        // A list is always held at this point, which buildNotification needs for the class to
        // open.
        startForeground(NOTIFICATION_ID, buildNotification());
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Joins the list's folder and the url: folder "music" with url "a.mp3" opens
                // "music/a.mp3", and a null or empty folder uses the url alone.
                String path = ((playlist.folder != null) && !playlist.folder.isEmpty()) ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.url);
            }
            // Prepares asynchronously; onPrepared starts playback, and failures arrive at onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, a bad url or an illegal player state ends here, with the track's
            // title in the error.
            stop();
            sendError(getString(R.string.error_playing_track, item.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Callbacks from a player that was already replaced or released are ignored.
        if (mediaPlayer == player) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            advance(Playlist.AdvanceReason.COMPLETED);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        stop();
        sendError(getString(R.string.error_playing_track, (currentItem != null) ? currentItem.title : ""));
        return true;
    }

    /** Goes to the next track as the list's modes say, and stops at the end of the list. */
    private void advance(Playlist.AdvanceReason reason) {
        if ((playlist != null) && playlist.next(reason)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void pause() {
        // Only a playing track pauses; a request while preparing is dropped.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
            Intent paused = new Intent(BROADCAST_PAUSED);
            paused.putExtra(EXTRA_AUDIO_ITEM, currentItem);
            broadcast(paused);
        }
    }

    private void resume() {
        // Callers reach this only in the Paused state, when a player is held.
        player.start();
        setState(PlaybackState.Playing);
        Intent position = new Intent(BROADCAST_POSITION_CHANGED);
        position.putExtra(EXTRA_SEEK_POSITION, player.getCurrentPosition());
        broadcast(position);
    }

    private void stop() {
        // The player is released, Stopped is broadcast, and the notification is removed, in that
        // order, before the service asks to stop.
        releaseMediaPlayer();
        setState(PlaybackState.Stopped);
        stopForeground(true);
        // A bound service lives on until its last client unbinds.
        stopSelf();
    }

    /** Stops playback and lets go of the player; the current track stays, to start again from 0. */
    public void releasePlayer() {
        // currentItem is not cleared, so hasCurrentTrack stays true.
        stop();
    }

    private void releaseMediaPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The held list is given the same state on each change.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The ongoing notification; a tap reopens the screen that owns the list. */
    private android.app.Notification buildNotification() {
        // The list id is used as the class name of the activity to open, so it must name an
        // activity of this app.
        Intent open = new Intent().setClassName(this, playlist.id);
        open.putExtra("fromNotification", true);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is added only on Android M and later, where the flag exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
                .setOngoing(true)
                .build();
    }
}
