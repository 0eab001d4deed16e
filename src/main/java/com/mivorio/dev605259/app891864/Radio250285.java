/*
 * Screen that lists a fixed set of radio tracks and streams and plays them through a bound
 * AudioService, using AudioCacheService for downloads and Radio250285_PlaylistManager to load,
 * expand and save the playlist as JSON. onCreate either builds the playlist straight from resource
 * arrays or asks the manager for it. The manager answers with a local broadcast that installs the
 * playlist, syncs it into the audio service and binds it to the RecyclerView adapter. onStart
 * binds both services and registers the local receivers, and onStop saves, unbinds and unregisters
 * them, so audioService stays null until the first connection arrives. Player broadcasts then
 * drive the play/pause buttons, title, elapsed time and a blinking timer while paused. Context
 * menu and dialog paths fetch track info on background tasks, and they chain write-settings and
 * storage permission prompts before a track is handed to SetRingtoneService.
 */
package com.mivorio.dev605259.app891864;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implementation of audio stream player.
 */
public class Radio250285 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Group ids for the per-track context menu. onCreateItemContextMenu passes the group as the
     * first argument to menu.add and the row position as the item id. onContextItemSelected
     * therefore switches on the group to choose the action and reads the item id back as the track
     * index.
     */
    static private final int CONTEXT_MENU_RINGTONE = 1;
    static private final int CONTEXT_MENU_NOTIFICATION = 2;
    static private final int CONTEXT_MENU_ALARM = 3;
    static private final int CONTEXT_MENU_SHARE = 4;
    static private final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Further group ids handled by the same switch in onContextItemSelected. Here too the item id
     * of the chosen MenuItem is taken as the playlist index of the track to act on.
     */
    static private final int CONTEXT_COMMAND_DOWNLOAD_AND_PLAY = 11;
    static private final int CONTEXT_COMMAND_DOWNLOAD = 12;
    static private final int CONTEXT_COMMAND_CANCEL_DOWNLOAD = 13;
    static private final int CONTEXT_COMMAND_PLAY = 14;
    static private final int CONTEXT_COMMAND_PLAY_ON_TAP = 15;
    static private final int CONTEXT_COMMAND_PAUSE = 16;
    static private final int CONTEXT_COMMAND_STOP = 17;
    static private final int CONTEXT_COMMAND_FLUSH_CACHE = 18;
    static private final int CONTEXT_COMMAND_DELETE_DOWNLOADED = 19;

    /**
     * These values are used in three ways: as the btype selector in saveTrackAs, as the request
     * code passed to ActivityCompat.requestPermissions, and as the switch key in
     * onRequestPermissionsResult, which maps each back to a RingtoneManager sound type. They must
     * stay distinct from each other.
     */
    static private final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    static private final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    static private final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * Request code for the system write-settings screen. It only has to differ from any other
     * startActivityForResult code that reaches onActivityResult, because it is matched there
     * before saveTrackAs is resumed.
     */
    static private final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Dialog types
    static private final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for onCreateDialog and onPrepareDialog. The literal removeDialog(3) calls
     * elsewhere refer to this same progress-dialog id, and showDialog(2) refers to
     * DIALOG_TRACK_INFO.
     */
    static private final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 means no label resource chosen yet. onCreate replaces it with AppInfo.getDefaultId, and
     * share text falls back to that label when nothing else is available.
     */
    int appNameRes = -1;

    private View trackInfoView;
    /**
     * Which sound action (one of the REQUEST_PERMISSIONS_* codes) and which track index are
     * waiting on a permission dialog or the settings screen. -1 in either means nothing is
     * pending, and every accept, deny or cancel path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private int toolbarColor;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean playlistExpandable;

    /**
     * Overwritten in onStart from PodcastPreferences, so the initial STREAM value only lasts until
     * the first start.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    static private boolean enabled = true;

    private Toast toast = null;
    /**
     * Content of the track info dialog. onPrepareDialog reads these fields and onSaveInstanceState
     * stores them, so a dialog that was open survives recreation with the same text and scroll
     * offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Track whose info is being looked up. It is non-null while the progress dialog is meant to be
     * up and is parcelled on save, so onCreate can tell that a lookup was interrupted.
     */
    AudioItem pendingTrackItem;
    /**
     * Background lookup started from onPrepareDialog. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by each result callback.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * URL of the last live stream whose stream-info lookup produced no data. isNewBadHtml compares
     * against it so the same stream is not queried again, and it is saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    /**
     * Last text put in the title view, kept separately so it can be saved and restored and
     * compared with the no_track placeholder.
     */
    private String statusText;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Fallback colours used until applyThemeColors runs at the end of onCreate and again whenever
     * a toolbar swatch arrives.
     */
    private int foregroundColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * True only for an expandable playlist. It decides whether onCreateOptionsMenu keeps the
     * refresh item.
     */
    private boolean refreshNeeded;
    /**
     * serviceStartRequested is set when bindService is issued and serviceBound when the connection
     * arrives. Checking both stops onStart from binding twice while a connection is in flight, and
     * lets onStop unbind whenever a bind was issued.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean cacheServiceBound;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, track 0 is started once the service connection or setupAdapter finds both the
     * playlist and the service ready. It is cleared after that attempt.
     */
    private boolean startPlaybackPending;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    private BackgroundTask cacheListener;
    protected RecyclerView audioList;
    protected LinearLayoutManager listLayoutManager;
    private boolean blinkVisible = false;
    private boolean retainedForConfigChange;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Runnables
     * posted from background lookup callbacks therefore touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh item's action view should be expanded once the menu exists,
     * because stopRefreshProgress can run before onCreateOptionsMenu has stored refreshMenuItem.
     */
    private boolean refreshProgressActive;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, by either the service connection or setupAdapter, and reset to -1 so playback
     * starts a single time.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for an item as "title (artist, album, year)", dropping empty parts and
     * their commas, and appends the URL for web links. Without a title it uses the bare URL. For
     * example, title "Song" with no artist, album "A" and year "1999" gives "Song (A, 1999)". The
     * result is always wrapped in the listening_to format string, even when the base is empty or
     * the item is null.
     */
    private String getNowPlayingText(AudioItem item) {
        String base = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is opened only if at least one of artist, album or year
                // is present, so a title alone stays unadorned.
                String itemInfo = title;
                if (hasArtist || hasAlbum || hasYear) {
                    itemInfo = itemInfo + " (";
                    if (hasArtist) {
                        itemInfo = itemInfo + artist;
                        if (hasAlbum) {
                            itemInfo = itemInfo + ", " + album;
                        }
                        if (hasYear) {
                            itemInfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemInfo = itemInfo + album;
                        if (hasYear) {
                            itemInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        itemInfo += year;
                    }
                    itemInfo += ")";
                }
                // Web links also carry their URL, separated by a space, so the shared text can be
                // followed.
                if (item.isWebLink()) {
                    if (itemInfo.length() > 0) {
                        itemInfo += " ";
                    }
                    itemInfo += item.url;
                }
                base = itemInfo;
            } else {
                // Untitled items fall back to the URL. When the URL is empty too, the base stays
                // "".
                String url = item.url;
                if (url != null && url.length() > 0) {
                    base = item.url;
                }
            }
        }
        return getString(R.string.listening_to, base);
    }

    /**
     * Connection to AudioService. The binder exposes the service through serviceRef, so
     * audioService may still be null after get(), which the later checks allow for. The playback
     * UI is refreshed first, then the playlists are reconciled, and last any pending autoplay is
     * started.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder sb = (ServiceBinder) service;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // If the service is already paused on this playlist, the elapsed-time view resumes
            // blinking as it would after a Paused broadcast.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    blinker.start();
                }
            }
            // Reconciliation runs only when both sides exist. A service list with different tracks
            // is left untouched, so isCurrentPlaylistPlaying stays false and prev/next only move
            // the local index.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no tracks gets this playlist without autoplay, so binding alone
                // never starts sound.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameList(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) audioList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An autoplay index from the intent takes priority over the generic start request.
                // Both flags are cleared so that a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
        }

        // Only the bound flag is cleared. audioService keeps its last reference until onDestroy
        // nulls it.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. Once bound, the old shared cache data file is merged and
     * deleted before this screen's own file is made current, and only then does CacheSyncTask
     * reconcile cache records against the playlist and the files on disk.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder sb = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) sb.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Radio250285_cache.dat");
            // A new task is made for each connection because an AsyncTask runs only once. onStop
            // cancels it through the cacheSyncTask field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio250285.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };
    /**
     * Toggles the elapsed-time view between visible and invisible on each tick. It is started
     * while paused, and stopped on playing, preparing, stopped and in onStop, each of which also
     * forces the view back to visible.
     */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position and shows it on the seek bar (when one is held) and as formatted
     * time. It re-posts itself 1000 ms later only while the service reports playing, so the chain
     * ends by itself on pause or stop. A position of -1 means none and is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Schedule the next update
                    if (audioService.isPlaying()) {
                        // Posted on the view that exists in this branch, so onStop's
                        // removeCallbacks on that same view cancels it.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // Schedule the next update
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * Called on return from the system write-settings screen. If writing is now allowed, the
     * remembered sound request continues through saveTrackAs, which may still ask for storage
     * permission. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both fields are checked because a cancel in another dialog can reset them while
                // the settings screen is open.
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    saveTrackAs(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands the playlist to the service and starts it
     * with the current index (0 without a playlist). Pause and stop only send the matching action.
     * Prev and next go to the service when it holds this playlist, and otherwise just move the
     * local cursor. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Commands are delivered as startService intents whose action comes from the
                    // service and whose component is the service's own class. The bound reference
                    // only supplies the action names and the playlist.
                    Intent i = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    i.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                // isCurrentPlaylistPlaying is true only when audioService is set, so the service
                // is non-null inside this branch.
                if (isCurrentPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(i);
                } else if (playlist != null) { // Not playing or playlist is different
                    playlist.previous();
                    RecyclerView.Adapter adapter = audioList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(i);
                } else if (playlist != null) { // Not playing or playlist is different
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = audioList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist counts as OFF, so the first tap asks for ONE_TRACK.
                // setRepeatMode then still updates the service and the preferences.
                Playlist.RepeatMode repeatMode = playlist != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Sets track as ringtone, notification or alarm once WRITE_EXTERNAL_STORAGE is granted.
     * Without it, the request is remembered and either a rationale dialog or the system prompt is
     * shown, and the work continues in onRequestPermissionsResult under btype as the request code.
     * With the permission, btype picks the RingtoneManager type directly. The pending fields are
     * cleared after a direct run, including for an unknown btype, which does nothing.
     */
    private void saveTrackAs(int btype, int track) {
        pendingPermissionType = btype;
        pendingPermissionTrack = track;
        // The check runs each time because the user can revoke storage access between requests.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener lsnr = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
                            // The request code is read from pendingPermissionType at click time,
                            // which equals btype unless another request replaced it meanwhile.
                            case -1:
                                ActivityCompat.requestPermissions(Radio250285.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case -2:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(msg, lsnr, cancelListener);
            } else {
                // No rationale needed: ask straight away, with btype as the request code so the
                // result handler knows which sound type to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        btype);
            }
            return;
        }
        // Permission already held: run the selected action now.
        switch (btype) {
            case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM:
                setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, accepting a copy no older
     * than maxAge milliseconds. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * to PlaylistManagerReceiver, and NOT_LOADED triggers a fresh expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250285.PlaylistManager.action.LOAD", null,
                this, Radio250285_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250285_playlist.json");
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Result path for live-stream lookups. The task and pending item are cleared at once so cancel
     * paths see nothing in flight. UI work is posted to the main-thread handler: the progress
     * dialog is removed, dialog fields are filled from ShoutcastInfo when there is any, and the
     * info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String info = "";
                // Both null and the value returned by ShoutcastInfo.empty() count as no stream
                // data. Then only the item title is shown and the shoutcast section stays empty,
                // so onPrepareDialog hides it.
                if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                    String separator = System.getProperty("line.separator");
                    trackInfoTitle = item.title;
                    // The stream's current song goes under the item title after two line
                    // separators, which leaves a blank line between them.
                    if (shoutcastInfo.getSongTitle().length() > 0) {
                        trackInfoTitle += separator + separator + shoutcastInfo.getSongTitle();
                    }
                    // A non-zero status is shown as online. The listener counts and the bitrate
                    // follow, one per line, each formatted by its own string resource.
                    info = getString(shoutcastInfo.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            separator +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                    shoutcastInfo.uniqueListeners) + separator
                            + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                            separator
                            + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                            separator
                            + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = info;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // The fields above must be set before showDialog, because onPrepareDialog builds
                // the dialog content from them.
                showDialog(2);
                // A live stream with no data is remembered, so the next info request for that URL
                // skips the network lookup and shows the plain dialog at once.
                if (item.type.isLiveStream() && (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())) {
                    lastBadHtml = item.url;
                }
            }
        });
    }

    /**
     * Builds a yes/no dialog whose OK and Cancel buttons share one click listener, so callers
     * switch on the button constant. The separate cancel listener covers back-press and outside
     * taps.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener lsnr,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog dialog =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, lsnr)
                        .setNegativeButton(android.R.string.cancel, lsnr)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    /**
     * Pause shows only while the service is playing or loading this screen's own playlist, and
     * play shows otherwise, so exactly one of the two is visible. Buttons are looked up lazily in
     * case the controls were inflated after the fields were read.
     */
    private void updatePlayPauseButtons(boolean isPlayingOrLoading) {
        boolean showPause = isPlayingOrLoading && isCurrentPlaylistPlaying();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when the URL differs from the last stream that returned no info, and false for null.
     * For example, with lastBadHtml set to "a", the URL "b" is new and "a" is not.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Remembers the pending sound request and explains why write-settings access is needed. OK
     * opens the system screen for this package, and its result comes back to onActivityResult
     * under REQUEST_CODE_WRITE_SETTINGS. Cancel, back or outside taps drop the request.
     */
    private void requestSettingsWritePermission(int btype, int track) {
        pendingPermissionType = btype;
        pendingPermissionTrack = track;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener lsnr = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1:
                        // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens the per-app
                        // toggle.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev605259.app891864"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case -2:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(msg, lsnr, cancelListener);
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's list, which can be a
     * different instance, then stores the enum name under PLAYLIST_MODE, where getShuffleMode
     * reads it back. Toggle buttons pass a message to show, and menu items pass null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist serviceList = null;
        if (audioService != null) {
            // The service list is fetched separately because after a playlist load the service may
            // hold another instance, and both must agree on the mode.
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // The name is what Playlist.ShuffleMode.valueOf parses in getShuffleMode, so
                // renaming enum constants would break saved values.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service, the local playlist and the REPEAT_MODE
     * preference are all updated, and a toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * A single Toast is reused and its text replaced, so quick repeated taps update one toast
     * instead of queueing several.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Colours the transport controls and texts. navBarColor -1 means take the toolbar theme's
     * primary colour, and any other value is used as is. The accent is then derived from the
     * toolbar theme's text colour, with foregroundColor as its default. Icons are tinted with
     * SRC_IN so only their shapes take the colour.
     */
    private void applyThemeColors(int navBarColor) {
        if (navBarColor == -1) {
            int toolbarRes = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
            if (toolbarRes != 0) {
                Context toolbarContext = ThemeUtils.obtainStyle(this, toolbarRes);
                foregroundColor = ThemeUtils.getPrimaryColor(toolbarContext);
            }
        } else {
            foregroundColor = navBarColor;
        }
        // The accent starts equal to the foreground and changes only if a toolbar theme attribute
        // is found.
        accentColor = foregroundColor;
        int toolbarRes = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
        if (toolbarRes != 0) {
            Context ctx = ThemeUtils.obtainStyle(this, toolbarRes);
            accentColor = ThemeUtils.getTextColor(ctx, foregroundColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(foregroundColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(foregroundColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available, so only a device that reports
     * PHONE_TYPE_NONE is treated as having no phone. Ringtone actions are hidden or refused on
     * such devices.
     */
    private boolean hasPhoneService() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Before API 23 (M) the WRITE_SETTINGS manifest permission is enough, so this returns true
     * there. From M on, the user must grant it in system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks in order that external storage is mounted, the index is valid, the item is not a live
     * stream, and, for ringtones, that the device has phone service. Each failure shows its own
     * toast and stops. On success, SetRingtoneService receives the item, the playlist folder and
     * the RingtoneManager type. getSoundTypeName throws for any other type, so rtype must be one
     * of the three.
     */
    private void setTrackAsSound(int track, int rtype) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(rtype)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An invalid index is treated like a missing item, so stale menu positions end in the
            // "could not get selected item" toast.
            AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(rtype)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds are still allowed without phone service, and only
                // ringtones are refused.
                if (!hasPhoneService() && rtype == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_TYPE", rtype);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily because onStop does not keep it and the controls may be inflated
     * late.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    /**
     * Makes index current and asks the service to play it. The item comes from the adapter, so
     * nothing happens until an adapter exists and returns an item for that index, and nothing
     * happens while the service is unbound. The playlist is pushed to the service before the PLAY
     * intent, so the index refers to this list.
     */
    private void playTrackAt(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        // audioList is set in onCreate before any call here can happen.
        PlaylistAdapter adapter = (PlaylistAdapter) audioList.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                i.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", index);
                startService(i);
                // Clearing the cached title view makes refreshPlaybackUi set the title from the
                // service again, because it writes the title only when that reference is null.
                trackTitleView = null;
                // If the connection is not up yet, binding again lets onServiceConnected refresh
                // the UI. Otherwise the UI is refreshed at once.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The text is also kept in statusText, because it is saved on rotation and compared with the
     * no_track placeholder when playback stops.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Maps a RingtoneManager type to its display name. Anything else throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int res = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(res);
    }

    /**
     * Negative positions, such as a row that has no adapter position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        final int index = position;
        if (index < 0) return;
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid row. The item id of every entry is the row position,
     * which onContextItemSelected uses as the track index. Track info needs a real item, and
     * ringtone also needs phone service. Notification, alarm and share depend only on their flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int selectedPosition) {
        if (playlist != null && playlist.isValidIndex(selectedPosition)) {
            final AudioItem item = playlist.getItem(selectedPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, selectedPosition, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(CONTEXT_MENU_RINGTONE, selectedPosition, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_NOTIFICATION, selectedPosition, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_ALARM, selectedPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, selectedPosition, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes context menu picks by group id, with the item id as the track index. An item id of -1
     * means no track, and that pick goes to the superclass. Every handled group returns true even
     * when a precondition fails, so unmatched picks never fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Only the progress dialog is shown here. onPrepareDialog for that id starts the actual
        // lookup with pendingTrackItem.
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    pendingTrackItem = selected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // Each sound action first checks write-settings access. Without it, the request goes
        // through the settings screen and comes back through onActivityResult into saveTrackAs.
        switch (groupId) {
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveTrackAs(REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                    } else {
                        requestSettingsWritePermission(REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE, itemId);
                    }
                }
                return true;
            case CONTEXT_MENU_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveTrackAs(REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    } else {
                        requestSettingsWritePermission(REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION, itemId);
                    }
                }
                return true;
            case CONTEXT_MENU_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveTrackAs(REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                    } else {
                        requestSettingsWritePermission(REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM, itemId);
                    }
                }
                return true;
            case CONTEXT_MENU_SHARE:
                if (shareAllowed) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            // Share text comes from getNowPlayingText, which wraps even an empty
                            // base in the listening_to string.
                            String text = getNowPlayingText(selected);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getLabel(this, appNameRes));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                return true;
            // Download followed by playback. A PLAY intent for AudioService carries the track
            // index, player type, playlist id, manager action prefix, title, and a PendingIntent
            // that reloads the JSON playlist. That intent is wrapped in a PendingIntent for the
            // cache service to fire when the download finishes. Downloads go through the bound
            // service when there is one, and through a DOWNLOAD intent otherwise.
            case CONTEXT_COMMAND_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent, because Android returns the
                        // existing PendingIntent when the request code and the filter-equal intent
                        // match, regardless of extras. Two downloads would otherwise share one
                        // autoplay target.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev605259.app891864.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio250285_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio250285_PlaylistManager.createLoadIntent(this,
                                "Radio250285_playlist.json");
                        playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // The bound-service call passes the autoplay target directly. The
                            // intent route carries the same information in extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", selected.url);
                                downloadIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Plain download with no autoplay. The bound service just enqueues the URL, and the
            // intent fallback says AUTOPLAY false. Live streams and non-downloadable items are
            // skipped.
            case CONTEXT_COMMAND_DOWNLOAD:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueue(selected.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", selected.url);
                        downloadIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            // Cancelling needs the bound cache service, and there is no intent fallback.
            case CONTEXT_COMMAND_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancel(selected.url);
                    }
                }
                return true;
            // Both play commands behave like a row tap.
            case CONTEXT_COMMAND_PLAY:
            case CONTEXT_COMMAND_PLAY_ON_TAP:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop apply only when the chosen row is the service's current track in this
            // same list, so the command does not act on unrelated playback.
            case CONTEXT_COMMAND_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case CONTEXT_COMMAND_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Resets the cached progress of a track to 0. If that track is the one the service is
            // on, its player is released first so the cached data is not held in use. Either way
            // the rows are redrawn when anything changed.
            case CONTEXT_COMMAND_FLUSH_CACHE:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = audioList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes a downloaded copy, through the bound service when available and with a
            // DELETE intent otherwise.
            case CONTEXT_COMMAND_DELETE_DOWNLOADED:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(selected.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", selected.url);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list and restores dialog and status
     * state. It then gets a playlist: loading or expanding through the manager for an expandable
     * list, or building it straight from resource arrays otherwise. Ads, the display rotation and
     * the theme colours are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio250285_activity_title);

        // The transport controls live in a ViewStub that is filled with radio_controls here, and
        // the buttons looked up right after come from that layout.
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps its own id instead of taking the
            // stub's.
            musicControlsStub.setInflatedId(-1);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // setHasFixedSize tells RecyclerView that adapter changes do not resize the list itself.
        audioList = (RecyclerView) findViewById(R.id.recycler);
        audioList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        audioList.setLayoutManager(listLayoutManager);
        if (appNameRes == -1) {
            appNameRes = AppInfo.getDefaultId(this);
        }
        // True if a track info dialog was open or its lookup was running before recreation. It is
        // used below to choose the playlist max age.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay extra is honoured only on a fresh start. After a rotation
            // savedInstanceState is non-null, so the same intent does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // Work starts only if the manager is idle. Otherwise a result broadcast for an earlier
        // request is still coming and will deliver the playlist.
        if (!Radio250285_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio250285_track_types, R.array.Radio250285_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Max age is 86400000 ms (one day) normally, but 0 when a track info dialog is
                // being restored. For example, after a rotation with the info dialog open,
                // showingTrackInfo is true, so loadPlaylist(0) is sent.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non expandable playlist - just create what we have
                Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
                b.name = "Radio250285/radio_playlist_891864_605259_250285";
                Playlist.PlaylistExpander expander = b.addTracks(this, R.array.Radio250285_track_files,
                        R.array.Radio250285_track_titles,
                        R.array.Radio250285_track_descriptions,
                        R.array.Radio250285_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                // The static playlist is ready at once, so the adapter is created here instead of
                // waiting for a broadcast.
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // On a fresh start the flags are computed now. After recreation they were restored
            // from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio250285_track_types, R.array.Radio250285_track_files);
                refreshNeeded = playlistExpandable;
            }
            // While expanding, the refresh item's action view is expanded, or
            // refreshProgressActive is set until the menu exists.
            if (Radio250285_PlaylistManager.isExpanding(this)) {
                stopRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Advertisement
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the foreground from the toolbar theme, because no
        // swatch is known yet.
        applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs. The info dialog keeps its inflated view in trackInfoView, where
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset. OK and cancel both
     * clear showingTrackInfo so it is not restored. The progress dialog's cancel aborts the
     * running lookup and removes itself, but only while a task exists.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with a null parent because AlertDialog supplies the container through
                // setView.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder a = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return a.create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. Share becomes an always-visible action with its own icon when
     * enabled, and is removed otherwise. The refresh item stays only for expandable playlists, and
     * any deferred progress request is applied now that refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeping the item reference lets stopRefreshProgress and startRefreshProgress expand or
        // collapse its action view later.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                stopRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Advertisement
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup so its callback does not post dialog work after destruction.
     * Clearing audioService makes later null checks skip service calls.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position and re-expands the playlist. Share
     * prefers the service's now-playing text, ignoring the no_track placeholder, then the local
     * current item, then the app label. Repeat items count as handled only with a playlist.
     * Shuffle items change the mode but still return false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        switch (item.getItemId()) {
            // The scroll position and player state are saved first, because the expand replaces
            // the playlist and setupAdapter restores that position.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.share:
                // Service text first, plus the URL for a web link. For example, with now-playing
                // "Jazz FM" and a web-link item at URL U, the text is the listening_to string for
                // "Jazz FM", a space, then U.
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text += getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else {
                    // Without a track in the service, the highlighted local track is described
                    // instead.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        text = getNowPlayingText(item1);
                    }
                }
                // Last fallback: the app's label.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppInfo.getLabel(this, appNameRes));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                break;
            // Menu repeat changes pass a null message, so no toast appears.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // handled stays false, so the superclass handler also runs after the mode change.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position and state each time the screen leaves the foreground, so
     * setupAdapter can restore the scroll position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedForConfigChange = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Fills a managed dialog before each show. The info dialog gets a title, or
     * track_has_no_title, and each of the artist, album, year, stream and description sections
     * with its heading and divider is hidden when empty. The progress dialog starts a lookup that
     * suits the item: stream info for live streams, file metadata for assets and URL metadata
     * otherwise. Every result path ends in showDialog(DIALOG_TRACK_INFO).
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Returns without filling when the dialog is being reshown after being dismissed, or
            // the view is not inflated yet.
            if (!showingTrackInfo || trackInfoView == null) return;
            TextView nameText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (nameText != null) {
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title);
                nameText.setText(title);
            }
            // Every section below follows the same rule: with content, heading, line and text are
            // made visible; without it, all three are GONE.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out.
                    // Scrolling before layout would be clamped to the old content height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The pending item is copied into a final local for the callbacks, which may run after
            // the field has been cleared.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams are queried only when the URL has not already failed. A known-bad
                // URL goes straight to the dialog with empty stream info.
                if (trackItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackItem.url)) {
                        pendingTrackItem = trackItem;
                        TrackInfoTask.Callback trackInfoCallback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfoReady(ShoutcastInfo trackInfo) {
                                showTrackInfo(trackItem, trackInfo);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(trackInfoCallback);
                        trackInfoTask = task;
                        task.execute(trackItem.url);
                        return;
                    }
                    showTrackInfo(trackItem, ShoutcastInfo.empty());
                    return;
                }
                // For files and URLs the lookup reports title, artist, album and year through
                // onTrackInfoLoaded.
                pendingTrackItem = trackItem;
                TrackInfoTask.Callback trackInfoCallback = new TrackInfoTask.Callback() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onTrackInfoLoaded(String title, String artist, String album, String year) {
                        // Cleared at once in the callback so a late cancel of the progress dialog
                        // does not try to cancel a finished task.
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            if (title != null || artist != null || album != null || year != null) {
                                // A missing title falls back to the item's own title. The
                                // description always comes from the item, and the rest stays as
                                // the lookup returned it.
                                final String[] info = { (title != null) ? title : trackItem.title, artist, album, year, trackItem.description };
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        if (info != null) {
                                            trackInfoTitle = info[0];
                                            trackInfoArtist = info[1];
                                            trackInfoAlbum = info[2];
                                            trackInfoYear = info[3];
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = info[4];
                                        } else {
                                            trackInfoTitle = trackItem.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = trackItem.description;
                                        }
                                        trackInfoScrollY = 0;
                                        pendingTrackItem = null;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = trackItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoScrollY = 0;
                                        pendingTrackItem = null;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                };
                // Bundled assets are opened as file descriptors from the app's assets and read by
                // AssetInfoTask.
                if (trackItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
                    trackInfoTask = task;
                    try {
                        String url = trackItem.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder is put in front of the asset path. For
                        // example, folder "music" and URL "a.mp3" give "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }
                        task.execute(getAssets().openFd(url));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) handler.post(new Runnable() {
                            @SuppressWarnings("deprecation")
                            @Override
                            public void run() {
                                removeDialog(3);
                                trackInfoTitle = trackItem.title;
                                trackInfoShoutcast = "";
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = trackItem.description;
                                trackInfoScrollY = 0;
                                pendingTrackItem = null;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
                // Any other non-live item is treated as a URL and read by UrlInfoTask.
                UrlInfoTask task = new UrlInfoTask(trackInfoCallback);
                trackInfoTask = task;
                task.execute(trackItem.url);
            } else {
                // No pending item, for example after the lookup has already finished: only the
                // leftover progress dialog is removed.
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Finishes a storage permission request started by saveTrackAs. The request code selects the
     * sound type, and the track comes from pendingPermissionTrack. Only a grant in the first
     * result slot proceeds, so an empty result array, which a cancelled request returns, does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including codes passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed, depending on what the
     * manager last finished. EXPANDED triggers a new expand, and SAVED reloads the JSON accepting
     * a copy up to one day old. The ad state is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio250285_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is about to be recreated for a configuration change. onPause clears
     * the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back under the same keys: the pending lookup item, the last bad
     * stream URL, the dialog flag and fields, the refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only when present. onCreate then sees null and does not treat a lookup
        // as pending.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows, and otherwise
        // keeps its last value in the field.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service unless a bind is already pending, always
     * binds the cache service, and registers the three local receivers if they are not registered.
     * The UI is then refreshed from whatever service is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Preferences may have changed while the screen was stopped, so they are read on every
        // start.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Guarded so repeated starts before a connection do not stack bindings. Both flags are
        // reset in onStop after unbinding.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev605259.app891864.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound unconditionally because onStop unbinds it unconditionally, so each start must bind
        // once.
        bindService(new Intent("com.mivorio.dev605259.app891864.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Receivers are created only when null, and onStop nulls them after unregistering, so each
        // start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev605259.app891864.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev605259.app891864.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev605259.app891864.Radio250285.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev605259.app891864.Radio250285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev605259.app891864.Radio250285.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev605259.app891864.Radio250285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev605259.app891864.Radio250285.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // With a service kept from a previous connection the title, time and buttons update at
        // once. Otherwise onServiceConnected does it later.
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist, cancels the cache sync, unbinds both
     * services, unregisters the receivers, stops blinking and progress polling, and drops cached
     * views so the next start finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding, so a second save does not
        // overlap one in progress.
        if (playlistExpandable && !Radio250285_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancellation interrupts the background loop, which checks isCancelled between items, and
        // makes onPostExecute skip the adapter refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService throws IllegalArgumentException for a connection that was never bound, so
        // it is called only when a bind was issued.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The time view is forced visible so it does not come back hidden from a blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        // With no cached title view, refreshPlaybackUi sets the title from the service on the next
        // start.
        trackTitleView = null;
        seekBar = null;
        startRefreshProgress();
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * refreshProgressActive so onCreateOptionsMenu can apply it later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true;
        }
    }

    /**
     * Collapses the refresh item's action view if there is one, and clears any deferred request.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Syncs the controls with the service, but only while it holds this playlist. With a current
     * track it shows the position, or "0:00" for -1, and restarts the one-second progress poll if
     * playing. Without one it shows "0:00". The play/pause buttons follow the service's playing
     * flag.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                // The title is only set when no title view is cached, so broadcasts that already
                // set the title are not overwritten by each refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setCurrentTimeText(pos != -1 ?
                        TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying()) {
                    // Removing before posting keeps a single poll chain, even when this runs
                    // several times in a row.
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * A named preferences file, shared by every activity that opens the same name. The list
     * position, by contrast, uses getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev605259.app891864.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Called once the toolbar colours are known. A swatch of -1 means none, and the controls
     * background is left alone. The theme colours are reapplied either way, with navBarColor
     * choosing the foreground.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int navBarColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(navBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The screen's layout, which contains the controls stub, the list and the ad container.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * One helper shared by all instances. isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250285_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays. The manager is first given a
     * fresh, empty base playlist with this screen's name, source, modes and owner. The EXPAND
     * intent then names the arrays and the JSON file and asks for a save afterwards. The result
     * comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250285.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio250285_PlaylistManager.class);
        // The base playlist has to be registered before the service starts, because the manager
        // builds the expanded list on top of it.
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
        b.name = "Radio250285/radio_playlist_891864_605259_250285";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = Playlist.RepeatMode.OFF;
        b.ownerClassName = getClass().getName();
        Radio250285_PlaylistManager.setCurrentPlaylist(b.build());

        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio250285_track_files);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio250285_track_titles);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio250285_track_descriptions);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio250285_track_types);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250285_playlist.json");
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows the refresh progress for the duration of the expand. PLAYLIST_EXPANDED and
        // ERROR_EXPANDING collapse it again.
        stopRefreshProgress();
    }

    /**
     * Creates the list adapter or repoints it at the current playlist, then scrolls to the saved
     * position. It then handles deferred autoplay: the intent's track index, or track 0 when a
     * start is pending. Either plays only if the service is stopped, or paused on a different
     * list.
     */
    private void setupAdapter() {
        if (audioList == null) {
            return;
        }
        if (audioList.getAdapter() == null) {
            audioList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio250285));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) audioList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Uses the per-activity position saved by savePlaybackState, so the list reopens where the
        // user left it.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(listIndex);
            }
        }

        // Both playlist and service are needed to decide whether to start playback. Without them
        // the flags wait for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean sameTracks = playlist.isSameList(audioService.getPlaylist());
                // For example, service stopped: play. Paused on another list: play. Paused on this
                // same list, or playing anything: leave it. A relaunch therefore does not override
                // a session of this playlist that is paused or running.
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!startPlaybackPending) {
                    return;
                }
                final boolean sameTracks = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                    playTrackAt(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * A shuffle mode saved in the preferences wins. Without one, the local playlist's mode is
     * used, then the service's, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a stored name that no longer matches an enum
        // constant.
        Playlist.ShuffleMode result = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Stores the first fully visible row, the player state name and the current index in the
     * per-activity preferences. It needs the layout manager, and writes the playlist fields only
     * when a playlist exists.
     */
    private void savePlaybackState() {
        if (listLayoutManager != null) {
            // -1 means no row is fully visible, for example on an empty list. It is stored as 0 so
            // the restore still scrolls to a valid start.
            int firstItem = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) firstItem = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list with the same tracks, whatever its play state. Many paths
     * use it to decide whether commands and broadcasts concern this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSameList(servicePlaylist);
        }
        return result;
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the path the
     * service maps it to.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * the service's current playback for each playlist item. It reads activity fields from a
     * worker thread. It returns whether any record changed, so onPostExecute redraws the list only
     * when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set right after construction by the cache connection, before execute.
         */
        Radio250285 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... paramArrayOfVoid) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist == null || activity.audioCacheService == null) {
                if (currentPlaylist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            } else {
                // Both values are read once per pass, so each item in this pass is judged by the
                // same settings.
                boolean wiFiOnly = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist =
                            currentPlaylist.isSameList(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        final boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem oldItem = activity.audioCacheService.getItem(url);
                            if (oldItem.downloaded) {
                                // A cached file counts as present only while
                                // NetworkState.isStorageAvailable() is true. Otherwise a keep-local item
                                // is always un-cached.
                                boolean fileExists = wiFiOnly && activity.cachedFileExists(oldItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (oldItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = wiFiOnly && activity.cachedFileExists(oldItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // Still holds the state from before any change above, so a DOWNLOADED
                            // item turned into NONE does not fall into the branches below.
                            CacheItem.CacheState effectiveState = oldItem.state;
                            // Queued items are handed to the cache service again when
                            // auto-download is allowed, which restarts work that was left queued.
                            // Live streams and non-downloadable items are skipped.
                            if (autoDownload && effectiveState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueue(item.url);
                                }
                            } else if ((effectiveState == CacheItem.CacheState.PLAYING ||
                                    effectiveState == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingCurrentPlaylist || !isCurrentItem)) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current item is downgraded to STOPPED, which clears
                                // stale markers after the player has moved on.
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item takes its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other service state leaves the
                        // record as it is.
                        if (isPlayingCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, and playback states are
                    // not touched.
                    int size = currentPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem oldItem = activity.audioCacheService.getItem(url);
                            if (oldItem.downloaded) {
                                if (wiFiOnly && activity.cachedFileExists(oldItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(url, false);
                            } else {
                                if (oldItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (wiFiOnly && activity.cachedFileExists(oldItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // A boxed result is needed because AsyncTask's result type is an object.
            return new Boolean(changed);
        }

        /**
         * The adapter is notified only when records changed and the task was not cancelled,
         * because onStop cancels it as the screen stops.
         */
        @Override
        protected void onPostExecute(Boolean mustSyncAdapter) {
            if (!isCancelled() && mustSyncAdapter && activity.audioList != null) {
                RecyclerView.Adapter adapter = activity.audioList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the audio service's local broadcasts and ignores them unless the service holds this
     * playlist. State changes update the buttons, the blink, the time and the title, then redraw
     * the rows. Position changes move the seek bar and the time. Text changes and errors update
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isSameItem = isCurrentPlaylistPlaying();
            if (!isSameItem) {
                return;
            }
            if ("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.STATE");
                intent.getIntExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so the service must always
                // send a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A pause shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinker.start();
                        break;
                    // The seek bar is looked up here because no other shown path assigns it, and
                    // it is reset to 0 with the time text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While preparing, the title is taken from the service and the pause button
                    // shows, so the user can abort loading.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                }
                // Rows are redrawn after every state change so the per-row playing indicators
                // follow.
                RecyclerView.Adapter adapter = audioList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED".equals(action)) {
                // The position from the extra defaults to 0 when it is missing, which shows
                // "0:00".
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track placeholder. While the service is stopped, a
                // new text is blanked unless the current title is the placeholder, which keeps the
                // STATE_CHANGED Stopped case consistent.
                String text = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev605259.app891864.broadcast.ERROR".equals(action)) {
                // Errors take the title line, and a missing message leaves the title unchanged.
                String msg = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }

    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's playlist
     * with repeat OFF and the saved shuffle mode, sync it into the service and rebuild the
     * adapter. LOADED also saves it, and EXPANDED collapses the refresh progress. NOT_LOADED falls
     * back to expanding, and ERROR_EXPANDING collapses the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev605259.app891864.Radio250285.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, against the old list. A service
                // without any playlist counts as a match, so it receives the new list.
                boolean sameTracks = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode targetRepeat = Playlist.RepeatMode.OFF;
                // Repeat is reset to OFF for every loaded playlist, and shuffle follows the saved
                // preference.
                Playlist.ShuffleMode targetShuffle = getShuffleMode();
                Playlist currentPlaylist = Radio250285_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = targetRepeat;
                    playlist.shuffleMode = targetShuffle;
                    // The service list is synced before setupAdapter, so deferred autoplay runs
                    // against the list the service now holds.
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    savePlaylist();
                    // sameTracks was computed from audioService != null, so the service is present
                    // here.
                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev605259.app891864.Radio250285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy (or one too old): rebuild from the resource arrays, which comes
                // back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev605259.app891864.Radio250285.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same matching rule as in the LOADED branch, again against the playlist held
                // before this broadcast.
                boolean sameTracks = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode targetRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode targetShuffle = getShuffleMode();
                Playlist currentPlaylist = Radio250285_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = targetRepeat;
                    playlist.shuffleMode = targetShuffle;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    if (sameTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Collapses the refresh progress even when the manager returned no playlist.
                startRefreshProgress();
            } else if ("com.mivorio.dev605259.app891864.Radio250285.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev605259.app891864.Radio250285.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status extra names no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expand failure collapses the refresh progress. ERROR_EXPANDING
                        // falls through to the shared break below.
                        case ERROR_EXPANDING:
                            startRefreshProgress();
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.keepsCurrentTrack();
                // contentEquals compares against the field, not the parameter, which is the same
                // object at both call sites.
                if (!serviceList.contentEquals((Object) playlist)) {
                    if (!serviceList.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item.
                    int index = serviceList.getCurrentIndex();
                    // Otherwise the current item is looked up in the new list, first as an item
                    // and then by URL. For example, if the service index is 4 but its current item
                    // sits at 1 in the new list, index becomes 1. Not finding it gives -1.
                    if (index == -1 ||
                            !AudioItem.isSame(serviceList.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The play state is copied whenever the service has a list, so savePlaybackState
                // records what the service is actually doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Publishes the playlist to the manager through setCurrentPlaylist, then starts a SAVE to the
     * JSON file. The manager reports back with PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250285.PlaylistManager.action.SAVE", null,
                this, Radio250285_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250285_playlist.json");
        // The playlist is set before startService, so the save operates on this list and not one
        // left from an earlier load.
        Radio250285_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev605259.app891864.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
