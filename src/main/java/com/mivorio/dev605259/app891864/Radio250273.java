/*
 * An Android activity that lists a fixed set of radio tracks and streams and lets the user play,
 * pause, stop, share and inspect them. The playlist is either built at once from four resource
 * arrays or loaded, expanded and saved through the Radio250273_PlaylistManager service, whose
 * results come back as local broadcasts. Playback runs in a bound AudioService and file state in a
 * bound AudioCacheService, and the two report back through broadcast receivers and a background
 * CacheSyncTask. The fields playlist, audioService and audioCacheService are shared by the
 * receivers, the service connections and the click handlers. onStart binds the services and
 * registers the receivers, and onStop saves the list, cancels the sync task, unbinds and
 * unregisters, so every other handler must tolerate those references being null.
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev605259.app891864.AudioService.PlaybackState;
import com.mivorio.dev605259.app891864.CacheItem.CacheState;
import com.mivorio.dev605259.app891864.Playlist.AdvanceReason;
import com.mivorio.dev605259.app891864.Playlist.PlaylistExpander;
import com.mivorio.dev605259.app891864.Playlist.PlaylistSource;
import com.mivorio.dev605259.app891864.Playlist.RepeatMode;
import com.mivorio.dev605259.app891864.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the control-button click listener and the two PlaylistAdapter callbacks, so a single
 * instance is passed to the adapter as its row-click and context-menu listener as well as to each
 * transport button.
 */
public class Radio250273 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Group ids for the row context menu; the item id of each entry carries the playlist position.
     * The values 1, 2 and 3 are also reused as runtime-permission request codes, so
     * onRequestPermissionsResult can tell which sound type the user picked. The menu built in
     * onCreateItemContextMenu adds TRACK_INFO, SET_RINGTONE, SET_NOTIFICATION, SET_ALARM and
     * SHARE_TRACK; the remaining groups are handled by onContextItemSelected whenever a menu item
     * carries them.
     */
    private interface ContextMenuGroupId
    {
        final int SET_RINGTONE = 1;
        final int SET_NOTIFICATION = 2;
        final int SET_ALARM = 3;
        final int SHARE_TRACK = 4;
        final int TRACK_INFO = 6;
        final int DOWNLOAD_AUDIO = 11;
        final int DOWNLOAD_ONLY = 12;
        final int CANCEL_DOWNLOAD = 13;
        final int PLAY_TRACK = 14;
        final int PLAY_TRACK_EXTERNAL = 15;
        final int PAUSE_TRACK = 16;
        final int STOP_TRACK = 17;
        final int RESET_TRACK = 18;
        final int DELETE_DOWNLOAD = 19;
    }

    /**
     * Reacts to the playlist manager service. It is registered in onStart and unregistered in
     * onStop, so results that arrive while the activity is stopped are not seen here and are
     * picked up again by onRestart.
     */
    @SuppressWarnings("unused")
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced below: true when the service holds no list
                // yet or holds a list matching the old one. The new list then goes to the service
                // only when this screen already owns playback or nothing else does, so another
                // screen's playback is not taken over.
                boolean playPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameList(playlist));
                // Every loaded list starts with repeat off whatever REPEAT_MODE says in
                // preferences, while the shuffle mode comes from getPlaylistMode, which prefers
                // the saved PLAYLIST_MODE value.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Radio250273.this.getPlaylistMode();
                // The loaded list is handed over through a static in the manager class rather than
                // through the intent; when it is null the old list, adapter and service state stay
                // as they are.
                Playlist newList = Radio250273_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service is given the new list (keeping its current track
                    // where it can) before the adapter is rebound and before the list is written
                    // back, so the saved copy carries the recovered current index and player
                    // state.
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // If the service is already paused on this list, the blinking time display is
                    // restarted, because a fresh paused state broadcast will not arrive to do it.
                    if ((audioService != null)
                        && isPlayingThisPlaylist()
                        && (audioService.getState() == PlaybackState.Paused)
                        && (titleBlinker != null)) {
                        titleBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list was found, so the list is rebuilt from the resource arrays;
                // the result comes back later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, but without a save, since expandPlaylist asks
                // the manager to save after expanding, and without touching the playback UI. The
                // refresh spinner started by expandPlaylist is collapsed whether or not a list
                // arrived.
                boolean playPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSameList(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = Radio250273.this.getPlaylistMode();
                Playlist newList = Radio250273_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must hold a PlaylistStatus name; valueOf throws
                // IllegalArgumentException on any other text. Only an expansion error needs UI
                // work here, which is collapsing the refresh spinner.
                String statusValue = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the transport controls and the list rows. Every action
     * is ignored unless the service currently holds a list matching this activity's list, so
     * playback started from another screen leaves this one untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and be a PlaybackState name; Enum.valueOf throws
                // on null or an unknown name.
                PlaybackState playbackState = PlaybackState.valueOf(state);
                switch (playbackState) {
                    default:
                        break;
                    // A new track is loading: show its title, show the pause button, stop any
                    // pause blinking and force the time view visible, and reset seek bar and clock
                    // to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((titleBlinker != null) && (timeCurrentView != null)) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // refreshPlaybackUi restarts the once-a-second progress ticker, which stops
                    // rescheduling itself whenever the service is not playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((titleBlinker != null) && (timeCurrentView != null)) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // While paused the time display blinks; the timer flips the time view's
                    // visibility on each tick until a later state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // The seek bar reference is looked up here when missing. After stopping, the
                    // title is blanked unless it already reads the no-track text, so a stopped
                    // player shows an empty title rather than the last track.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((titleBlinker != null) && (timeCurrentView != null)) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // After any state change all rows are redrawn so per-row play, pause and download
                // markers match the service; recyclerView is set in onCreate and is expected to
                // exist by now.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED".equals(action)) {
                // The same POSITION_CHANGED value feeds both the seek bar progress and
                // TimeFormatter, so the two stay in one unit; without a seek bar only the clock
                // text moves.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. Otherwise, when the service
                // is stopped and the title does not already read no-track, the incoming text is
                // replaced by an empty string, keeping the blank title set by the Stopped case.
                if ((nowPlayingText == null)
                    || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                    && (audioService.getState() == PlaybackState.Stopped)
                    && (statusText != null)
                    && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev605259.app891864.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title slot; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two result actions of SetRingtoneService, which setRingtone
     * starts.
     */
    @SuppressWarnings("unused")
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev605259.app891864.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles the cache service's record of every playlist entry with what is on storage and
     * with what the audio service is doing, off the main thread. The activity field must be set
     * before execute, as cacheConnection does. doInBackground returns whether any record changed,
     * and onPostExecute then redraws the rows. The loop checks isCancelled on every item, so the
     * cancel issued in onStop ends it early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio250273 activity;

        @Override
        protected final Object doInBackground(Object[] values) {
            // The playlist reference is read once; if the activity swaps in a new list while the
            // task runs, this pass finishes on the old one.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null)
                && (activity.audioCacheService != null)) {
                // auto gates whether stored files count as present and prefs whether queued
                // downloads may be restarted; both come from NetworkState and are read once per
                // pass.
                boolean auto = NetworkState.isStorageAvailable();
                boolean prefs = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisList = currentPlaylist.isSameList(activity.audioService.getPlaylist());
                    // When the service is on another list, the current item is compared against
                    // AudioItem.empty(), so isSameAs is expected not to match any entry and no row
                    // is treated as the playing one.
                    AudioItem currentAudioItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String id = audioItem.url;
                            boolean currentItem = audioItem.isSameAs(currentAudioItem);
                            // Only entries the cache service already tracks get their download
                            // flag and state checked; the playing-state marking further down
                            // applies to every entry, tracked or not.
                            if (activity.audioCacheService.isTracked(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);
                                // An entry marked downloaded loses that mark when storage is
                                // unavailable, its file name is empty or the file under
                                // getCachePath no longer exists. Example: fileName "a.mp3" deleted
                                // from the cache folder leads to setDownloaded false and a redraw.
                                if (cacheItem.downloaded) {
                                    boolean update = false;
                                    if (!auto) {
                                        update = true;
                                    } else if ((activity.audioCacheService == null)
                                        || (cacheItem.fileName == null)
                                        || (cacheItem.fileName.length() <= 0)
                                        || !new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        update = true;
                                    }
                                    if (update) {
                                        activity.audioCacheService.setDownloaded(id, false);
                                        changed = true;
                                    }
                                } else {
                                    // An entry whose state says DOWNLOADED but whose flag is not
                                    // set is settled one way or the other: the flag is set when
                                    // the file exists on available storage, otherwise the state
                                    // falls back to NONE. Either way the row must be redrawn.
                                    CacheState state = cacheItem.state;
                                    if (state == CacheState.DOWNLOADED) {
                                        changed = true;
                                        if (auto
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                            activity.audioCacheService.setDownloaded(id, true);
                                        } else {
                                            activity.audioCacheService.setState(id, CacheState.NONE);
                                        }
                                    }
                                }
                                // Queued entries are handed back to the download queue when
                                // downloads are allowed, skipping live streams and items that are
                                // not downloadable. Entries left in PLAYING or STREAMING that are
                                // not the service's current item are set to STOPPED.
                                CacheState state = cacheItem.state;
                                if (prefs && (state == CacheState.QUEUED)) {
                                    if ((audioItem != null)
                                        && audioItem.isDownloadable()
                                        && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueue(audioItem.url);
                                    }
                                } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                                    if (!playingThisList || !currentItem) {
                                        activity.audioCacheService.setState(id, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The entry the service is on gets STREAMING, PLAYING or PAUSED from
                            // the service's live state; when the service is stopped no state is
                            // written here.
                            if (playingThisList && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(id, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(id, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(id, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the file check runs: nothing is re-queued
                    // and no playing state is written.
                    int count = currentPlaylist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String id = audioItem.url;
                            if (activity.audioCacheService.isTracked(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);
                                if (cacheItem.downloaded) {
                                    boolean update = false;
                                    if (!auto) {
                                        update = true;
                                    } else if ((activity.audioCacheService == null)
                                        || (cacheItem.fileName == null)
                                        || (cacheItem.fileName.length() <= 0)
                                        || !new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        update = true;
                                    }

                                    if (update) {
                                        activity.audioCacheService.setDownloaded(id, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (auto
                                        && (activity.audioCacheService != null)
                                        && (cacheItem.fileName != null)
                                        && (cacheItem.fileName.length() > 0)
                                        && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setDownloaded(id, true);
                                    } else {
                                        activity.audioCacheService.setState(id, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread. Rows are redrawn only when the pass was not cancelled and
         * reported a change, so an unchanged pass costs no redraw.
         */
        @Override
        protected final void onPostExecute(Object returnValue) {
            Boolean b = (Boolean) returnValue;
            if (!isCancelled() && b && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * -1 until onCreate stores AppInfo.getDefaultId; the value is later passed to AppInfo.getLabel
     * for the share fallback text.
     */
    int defaultColor = -1;

    /**
     * The action (a ContextMenuGroupId value) and the playlist position that wait on a permission
     * answer; -1 in both means nothing is pending. They survive the asynchronous permission and
     * settings screens and are reset after every outcome.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    private PlayerType streamType = PlayerType.STREAM;

    // Toast thing
    private Toast toast = null;
    /**
     * The list this screen shows. It may be a separate object from the service's list even when
     * isSameList says they match, so index changes are pushed to the service by handing it over
     * again.
     */
    private Playlist playlist;

    /**
     * Gate both the context menu entries and the matching cases in onContextItemSelected. Nothing
     * else in the class assigns them, so as initialised only track info and share are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    /**
     * Runs the storage permission step of setting a sound. Without WRITE_EXTERNAL_STORAGE it
     * either shows the rationale dialog or asks directly, then returns; setRingtone then runs from
     * onRequestPermissionsResult with the stored position. With the permission already held it
     * dispatches on requestId at once. requestId doubles as the permission request code.
     */
    private void requestRingtonePermission(int requestId, int id) {
        pendingPermissionRequest = requestId;
        pendingPermissionType = id;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the stored field rather than requestId; both hold the same
                                // value unless another request replaced it while the dialog was
                                // open.
                                ActivityCompat.requestPermissions(Radio250273.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };
                // Both buttons go to continueListener, which decides by the button code;
                // cancelListener covers back and outside taps.
                showPermissionDialog(getString(R.string.file_save_permission_request), continueListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            }
            return;
        }

        // A request id other than the three sound types does nothing, but the pending fields are
        // still cleared below.
        switch (requestId) {
            case ContextMenuGroupId.SET_RINGTONE:
                setRingtone(id, RingtoneManager.TYPE_RINGTONE);
                break;
            case ContextMenuGroupId.SET_NOTIFICATION:
                setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ContextMenuGroupId.SET_ALARM:
                setRingtone(id, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Text currently shown as the title, kept even when the view is missing so onSaveInstanceState
     * can restore it. Several branches compare it with the no-track string to decide whether to
     * blank the title.
     */
    private String statusText;

    /**
     * Starting colours for icons and text, both replaced by applyToolbarColors in onCreate and
     * again when the toolbar palette is ready.
     */
    private int iconColor = 0xDFFFFFFF;
    private int textColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Set and cleared by cacheConnection and in onStop.
     */
    private boolean cacheBound;
    /**
     * Set from the binder in audioConnection and kept after onServiceDisconnected; onDestroy
     * clears it. Many paths only null-check it, so a stale service object can still be called
     * between a disconnect and the next bind.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrack do not bind twice while a bind is pending; onStop clears both flags.
     */
    private boolean serviceBindRequested = false;

    /**
     * Non-null exactly while registered with broadcastManager; onStart checks for null to avoid
     * registering a second time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;

    /**
     * Looked up lazily and nulled in onStop so they are found again on the next start. The seek
     * bar is looked up only in the Stopped branch of AudioServiceReceiver; until then position
     * updates move only the clock text.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Looks the time view up on first use; a layout without it makes the call a no-op.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Plays the row at position. The local cursor is moved first, then the item is taken from the
     * adapter, so a missing adapter or an item it cannot return plays nothing. The list goes to
     * the service, a play intent carrying the index is started, and trackTitleView is cleared so
     * the next refresh rewrites the title. When not yet bound the service is also bound and the UI
     * refresh waits for onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                // Hands over this activity's list on every play, so the service switches to it
                // even if it was playing another list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached view makes refreshPlaybackUi set the title from
                // getNowPlayingText, since it only does so when this reference is null.
                trackTitleView = null;
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Receives the AudioService when binding completes and reconciles its list with this screen's:
     * an empty service list receives ours, a matching one replaces our object so its current index
     * wins, and any other list is left playing. Any pending auto-play from the launch intent runs
     * last, once both lists agree.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's ServiceBinder; the service object is taken from its
            // serviceRef, so a binder of another type would fail the cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Initialize main activity UI as needed
            refreshPlaybackUi();
            // Restarts the blinking clock if the service is paused on this list, since no paused
            // broadcast will arrive for a state that already holds.
            if ((audioService != null)
                    && isPlayingThisPlaylist()
                    && (audioService.getState() == PlaybackState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist newList = audioService.getPlaylist();
                // Service has nothing to play: give it our list without auto-play.
                if ((newList == null)
                        || (newList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameList(newList)) {
                    // Adopt the service's object so this screen and the service share one cursor,
                    // and rebind the adapter to it.
                    playlist = newList;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newList);
                    }
                }
                // A track requested by the launch intent takes priority over the pending flag;
                // both are cleared so the request runs once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until the next bind
            // or onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service arrives, its data is switched to this activity's own file and a fresh
     * sync pass is started; onStop cancels that pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // mergeAndDelete and setCurrentFile are called in this order before the sync task
            // starts, so the task reads the file this activity selects.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Radio250273_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio250273.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceHolder = null;
        }
    };

    private BackgroundTask serviceHolder;

    /**
     * A negative position, such as RecyclerView.NO_POSITION from a row being removed, is ignored.
     */
    @SuppressWarnings("unused")
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        String originator = Radio250273.this.getEventName();
        String context = Radio250273.this.getActivityTitleForAnalytics();
    }

    /**
     * Fills the row's context menu. Each entry gets the row position as its item id and an action
     * from ContextMenuGroupId as its group, which onContextItemSelected decodes. A missing list or
     * an invalid position leaves the menu empty; a missing item still gets a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, int position) {
        // Show the menu
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(ContextMenuGroupId.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs isWifiOrPhoneless, the same check setRingtone repeats
        // before starting the service.
        if (ringtoneEnabled && isWifiOrPhoneless()) {
            menu.add(ContextMenuGroupId.SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(ContextMenuGroupId.SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ContextMenuGroupId.SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(ContextMenuGroupId.SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Stores the first fully visible row, the list's player state and its current index in this
     * activity's private preferences. It runs from onPause and before a refresh, so
     * refreshPlaylistAdapter can scroll back to the same row after a rebuild.
     */
    private void savePreferences() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();

        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, such as
        // an empty list; 0 is stored instead so the restored scroll stays in range.
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", index);
                if (playlist != null) {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are on disk before the activity may
                // be killed after onPause.
                ed.commit();
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Binds the current list to the RecyclerView and restores the saved scroll row. The first call
     * creates the adapter with this activity as all three listeners; later calls only swap the
     * list. It then runs a pending auto-play, but only when the service is idle for this screen.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250273);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if ((playlist != null)
                && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSameList(audioService.getPlaylist());

                // Auto-play fires only when the service is stopped, or paused on some other list.
                // Example: autoPlayTrack 4 while the service plays another list means nothing
                // starts, yet the request is still cleared below so it never fires later.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                boolean playingThis = playlist.isSameList(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Cleared in onCreate and after each use; when true, track 0 is played once the list and
     * service are both ready.
     */
    private boolean autoPlayPending;

    /**
     * Row index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1 means
     * none.
     */
    private int autoPlayTrack = -1;
    /**
     * Callback target of the info tasks. It clears the task references, then on the main thread
     * closes the progress dialog, fills the track info fields and shows the info dialog. A live
     * stream that returned no stream info has its URL stored in lastBadHtml, and isNewHtml then
     * skips fetching it again.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);

                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item title "Jazz FM" and song title "Blue" give "Jazz FM", a
                        // blank line, then "Blue", using the platform line separator.
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Online or offline comes from a non-zero status; the remaining lines
                        // format the listener counts and bitrate through string resources, one per
                        // line.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +

                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSeparator +

                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator +

                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator +

                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Stream metadata has no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog because onPrepareDialog only fills the info view while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    if (item.type.isLiveStream() && (info == null || info == ShoutcastInfo.empty())) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls, which also
     * recreate the open dialog after a configuration change.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    // Information to remember about the track info dialog
    int trackInfoScrollY;
    /**
     * Content of the track info dialog, filled before it is shown, saved in onSaveInstanceState
     * and restored in onCreate so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched; it is saved as a parcelable so a recreated progress dialog
     * restarts the fetch in onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * Task currently fetching info; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * URL of the last live stream that returned no info; written inside a runnable on the main
     * thread and read by isNewHtml.
     */
    volatile String lastBadHtml;
    private static boolean enabled = true;

    private static ActivityHelper sharedHelper = new ActivityHelper();
    /**
     * A named preferences file, separate from the per-activity file used by getPreferences,
     * holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev605259.app891864.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Effective shuffle mode: the saved PLAYLIST_MODE wins, then the current list's mode, then the
     * service's, then SEQUENTIAL. A saved string that is not a ShuffleMode name makes valueOf
     * throw.
     */
    private ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        ShuffleMode playlistMode = (savedMode != null) ? ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Sets the mode on this list and on whatever list the service holds, even one isSameList does
     * not match, then persists it so getPlaylistMode returns it next time; the toast is shown only
     * for non-empty text.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Goes through the service's setter and also sets this list's field, which the repeat button
     * reads to choose the next mode. The stored REPEAT_MODE does not affect loaded or expanded
     * lists, which start with OFF.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // Hands a freshly loaded playlist to the audio service, keeping its current track where possible
    private void updateServicePlaylist(Playlist newList) {
        // Hands a loaded or expanded list to the audio service and tries to keep the service on
        // the track it is already playing. If the service already holds this
        // activity's playlist object, no index is recovered and newList is handed over as it is.
        // Otherwise, a service list that isSameList() does not match to newList is left alone and
        // nothing is handed over, so another activity's playback is never replaced.
        if ((audioService != null) && (newList != null)) {
            // With no service list there is nothing to keep, so the new list is handed over with
            // its own index and state.
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.keepsCurrentTrack();
                if (!oldList.contentEquals((Object) playlist)) {
                    if (!oldList.isSameList(newList)) {
                        return;
                    }
                    // The service's own list index is trusted only when its item is the track the
                    // service reports as current; otherwise the track is searched in the new list,
                    // first as an item and then by URL. Example: the service plays an item that
                    // sits at index 5 of the old list and index 3 of the new list, so the new
                    // list's index becomes 3.
                    int oldCurrentItem = oldList.getCurrentIndex();
                    if ((oldCurrentItem == -1)
                        || !AudioItem.isSame(oldList.getItem(oldCurrentItem), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            oldCurrentItem = newList.indexOf(currentAudioItem);
                            if (oldCurrentItem == -1) {
                                oldCurrentItem = newList.indexOf(currentAudioItem.url);
                            }
                        } else {
                            oldCurrentItem = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's own current
                    // index unchanged.
                    if (newList.isValidIndex(oldCurrentItem)) {
                        newList.setCurrentIndex(oldCurrentItem);
                    }
                }
                // The service's playback state is copied into the list so savePreferences stores
                // it with the current index.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * The list itself travels through the static setCurrentPlaylist while the intent carries only
     * the file name, so the static must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.action.SAVE", null, this, Radio250273_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250273_playlist.json");
        Radio250273_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON list, treating a file older than maxAge milliseconds
     * as unusable. The result returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.action.LOAD", null, this, Radio250273_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250273_playlist.json");
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share continueListener, which tells them apart by the button code; back and
     * outside taps go to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener continueListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, continueListener).setNegativeButton(android.R.string.cancel, continueListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds an empty list shell with its name, modes and owner class, publishes it through the
     * static, and sends the ids of the four track arrays for the manager to fill. It uses the
     * application context so the request does not hold the activity, asks for a save once
     * expanded, and starts the refresh spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio250273_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.name = "Radio250273/radio_playlist_891864_605259_250273";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio250273_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250273_track_files);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250273_track_titles);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250273_track_descriptions);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250273_track_types);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250273_playlist.json");
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Instance data stuff (needs custom support)
    private boolean retainingInstance;

    // Playlist
    private boolean playlistExpandable;

    /**
     * A colour of -1 means none was supplied: the icon colour is then read from the theme's
     * toolbar style, and kept as it was when the theme has no such style. The text colour is
     * derived from that style with the icon colour as fallback. The play, pause and stop icons and
     * the title and time texts are all tinted with the icon colour.
     */
    private void applyToolbarColors(int defaultIconColor) {
        if (defaultIconColor == -1) {
            int toolbarStyle = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                defaultIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, toolbarStyle));
                iconColor = defaultIconColor;
            }
        } else {
            iconColor = defaultIconColor;
        }
        textColor = iconColor;

        int toolbarStyle = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            textColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarStyle), iconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the pause button only while the service plays this screen's list and the play button
     * otherwise, so exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decided by the shared ActivityHelper for the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedHelper.canReachParent(this, "material");
    }

    /**
     * True when the service holds a list matching this one, whether or not it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * False for a null URL and for the last live stream URL that returned no info, so that stream
     * is not fetched again.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Handles the transport buttons with an if/else chain on view ids. Play hands this list to the
     * service and plays its current index, or index 0 with no list. Pause and stop are plain
     * intents to the service. Previous and next go to the service only when it is on this list;
     * otherwise just the local cursor moves and the rows are redrawn.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        final int play = R.id.play;

        //noinspection ResourceType
        if (id == play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        //noinspection ResourceType
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        //noinspection ResourceType
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        //noinspection ResourceType
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        //noinspection ResourceType
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        //noinspection ResourceType
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the effective mode from getPlaylistMode, so it flips from the saved
            // preference even when the list holds a different value.
            if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        //noinspection ResourceType
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting from this
            // list's mode; with no list the first tap sets ONE_TRACK.
            RepeatMode mode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;

            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Brings title, clock and buttons in line with the service, but only when the service is on
     * this list. The title is rewritten only when trackTitleView is null, as after playTrack or
     * onStop; otherwise titles set by broadcasts stay.
     */
    private void refreshPlaybackUi() {
        if ((audioService == null)
                || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // getPosition returns -1 when there is no position, which is shown as "0:00".
            int p = audioService.getPosition();

            setTimeText((p != -1) ? TimeFormatter.format(p) : "0:00");
            // Removing before reposting keeps a single ticker in flight when this method runs
            // several times while playing.
            if (audioService.isPlaying() && (timeCurrentView != null)) {
                timeCurrentView.removeCallbacks(progressRunnable);
                timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Stores the text first so it survives even when the view is not yet in the layout.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Polls the service position once a second, updating the seek bar when present and the clock
     * text either way. It reschedules itself only while the service reports playing, so pausing or
     * stopping ends the loop by itself.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        seekBar.setProgress(p);
                        setTimeText(TimeFormatter.format(p));
                    } else {
                        seekBar.setProgress(p);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int p = audioService.getPosition();
                    if (p != -1) {
                        setTimeText(TimeFormatter.format(p));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the time view's visibility. Every place that stops it also forces the view
     * visible, since the last tick may have left it hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Final step of setting a sound, after the permissions. It needs mounted external storage, a
     * list, a valid index, an item that is not a live stream, and for ringtones isWifiOrPhoneless.
     * It then passes item, folder and type to SetRingtoneService, whose result arrives through
     * SetRingtoneReceiver. Each failed check shows its own toast.
     */
    private void setRingtone(int index, int ringtoneManagerId) {
        String extStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneManagerId)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isWifiOrPhoneless() && (ringtoneManagerId == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_TYPE", ringtoneManagerId);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneManagerId)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * the info task callbacks touch dialogs and views there.
     */
    private final Handler handler = new Handler();
    /**
     * Builds share text wrapped in the listening_to string. Album, artist and year are added in
     * brackets in that order, comma-separated and skipping empty ones: title "Song" with artist
     * "Band" gives "Song (Band)", and album "Live" with artist "Band" gives "Song (Live, Band)".
     * Web links get the URL after a space. An item without a title uses its URL, and a null item
     * gives empty text inside the wrapper.
     */
    private String buildTrackText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    String fullTitle = trackTitle + " (";
                    if (hasAlbum) {
                        fullTitle += album;
                        if (hasArtist) {
                            fullTitle += ", " + artist;
                        }
                        if (hasYear) {
                            fullTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        fullTitle += artist;
                        if (hasYear) {
                            fullTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        fullTitle += year;
                    }
                    trackTitle = fullTitle + ")";
                }

                if (item.isWebLink()) {
                    trackText = ((trackTitle.length() > 0) ? trackTitle + " " : trackTitle) + item.url;
                } else {
                    trackText = trackTitle;
                }
            } else {
                trackTitle = item.url;
                if ((trackTitle != null) && (trackTitle.length() > 0)) {
                    trackText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    private int lastRotation = -1;
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int SET_WRITE_SETTINGS = 50;
    /**
     * Below Android M there is no runtime grant for system settings, so writing is assumed
     * possible.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending action, then offers to open the system write-settings screen for this
     * package; onActivityResult carries on with requestRingtonePermission once access is granted.
     * Declining or cancelling clears the pending state.
     */
    private void requestSettingsPermission(int requestId, int id) {
        pendingPermissionRequest = requestId;
        pendingPermissionType = id;
        DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev605259.app891864"));
                        startActivityForResult(intent, SET_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), continueListener, cancelListener);
    }

    /**
     * True when no TelephonyManager is available or the device reports any phone type other than
     * PHONE_TYPE_NONE.
     */
    private boolean isWifiOrPhoneless() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Reuses one Toast, so quick repeated toggles replace the text shown instead of queueing a
     * message per tap.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * needRefreshAction keeps the refresh menu item; progressShowing records a spinner that was
     * requested before the menu existed, which onCreateOptionsMenu then replays. Both survive
     * recreation through the saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean progressShowing;
    /**
     * Expands the refresh action view as a spinner when the menu exists; otherwise it only
     * remembers to do so later.
     */
    private void updateRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressShowing = false;
        } else {
            progressShowing = true;
        }
    }

    /**
     * Collapses the spinner and drops any deferred request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressShowing = false;
    }

    private boolean titleVisible = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Decodes an entry from the row context menu: the item id is the playlist position and the
     * group id the action. An id of -1 and unknown groups go to the superclass; every handled
     * group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int UNKNOWN = -1;
        // Get the menu item
        int index = item.getItemId();

        if (index == UNKNOWN) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            default:
                return super.onContextItemSelected(item);
            // Only records the item and opens the progress dialog; the fetch itself starts in
            // onPrepareDialog, so it can restart when the dialog is recreated.
            case ContextMenuGroupId.TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (trackItem.type.isLiveStream()) {
                            pendingItem = trackItem;
                            showDialog(DIALOG_PROGRESS);
                        } else {
                            pendingItem = trackItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                }
                break;
            // Setting a sound passes through up to two permission steps: write-settings access on
            // Android M and later first, then storage permission, and only then setRingtone.
            case ContextMenuGroupId.SET_RINGTONE:
                if (!ringtoneEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(ContextMenuGroupId.SET_RINGTONE, index);
                } else {
                    requestSettingsPermission(ContextMenuGroupId.SET_RINGTONE, index);
                }
                break;
            case ContextMenuGroupId.SET_NOTIFICATION:
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(ContextMenuGroupId.SET_NOTIFICATION, index);
                } else {
                    requestSettingsPermission(ContextMenuGroupId.SET_NOTIFICATION, index);
                }
                break;
            case ContextMenuGroupId.SET_ALARM:
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(ContextMenuGroupId.SET_ALARM, index);
                } else {
                    requestSettingsPermission(ContextMenuGroupId.SET_ALARM, index);
                }
                break;
            // Shares a plain-text line for the row, falling back to the app label when the built
            // text is empty.
            case ContextMenuGroupId.SHARE_TRACK:
                if (!shareEnabled) {
                    break;
                }
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        String trackText = buildTrackText(trackItem);
                        if (trackText.length() == 0) {
                            CharSequence appLabel = AppInfo.getLabel(this, defaultColor);

                            trackText = getString(R.string.listening_to, appLabel);
                        }
                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_TEXT, trackText);
                        startActivity(i);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Downloads the track and has the cache service fire a PendingIntent once done. That
            // intent plays this index in AudioService and carries the list id, the manager's
            // action prefix, the title and a nested PendingIntent that reloads the saved list.
            // Each PendingIntent gets its own IdGenerator request code, because PendingIntents
            // that differ only in extras are treated as one.
            case ContextMenuGroupId.DOWNLOAD_AUDIO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if ((trackItem != null)
                            && trackItem.isDownloadable()
                            && !trackItem.type.isLiveStream()) {

                        int id = IdGenerator.next();
                        Playlist pList = playlist;
                        String t = trackItem.title;
                        Intent intent = new Intent("com.mivorio.dev605259.app891864.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
                        if (pList != null) {
                            intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_ID", pList.id);
                        }
                        intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_MANAGER_PREFIX", Radio250273_PlaylistManager.getActionPrefix());
                        if ((t != null) && !t.isEmpty()) {
                            intent.putExtra("com.mivorio.dev605259.app891864.extra.TITLE", t);
                        }
                        Intent loadIntent = Radio250273_PlaylistManager.buildLoadIntent(this, "Radio250273_playlist.json");
                        intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, id, intent, 0);
                        if (pending != null) {
                            // Uses the bound cache service when present, otherwise the same
                            // request as an intent with autoplay set.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, true, pending);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", trackItem.url);
                                intent2.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", true);
                                intent2.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY_INTENT", pending);
                                startService(intent2);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Download without playing, for the same downloadable non-live items; the intent path
            // sets AUTOPLAY false.
            case ContextMenuGroupId.DOWNLOAD_ONLY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if ((trackItem != null)
                            && trackItem.isDownloadable()
                            && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueue(trackItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", trackItem.url);
                            intent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the request is dropped.
            case ContextMenuGroupId.CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        audioCacheService.cancel(trackItem.url);
                    }
                }
                break;
            case ContextMenuGroupId.PLAY_TRACK_EXTERNAL:
            case ContextMenuGroupId.PLAY_TRACK:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this list and the row is the list's
            // current index; any other row is ignored.
            case ContextMenuGroupId.PAUSE_TRACK:
                if ((audioService != null) && (playlist != null)) {
                    boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                    boolean exactPlaylist = samePlaylist && playlist.isCurrentIndex(index);
                    if (exactPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case ContextMenuGroupId.STOP_TRACK:
                if ((audioService != null) && (playlist != null)) {
                    boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                    boolean exactPlaylist = samePlaylist && playlist.isCurrentIndex(index);
                    if (exactPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets stored progress for the row. For the row the service is on, the player is
            // also released. Other rows are reset only when the cache service is bound. Rows are
            // redrawn only when something was reset.
            case ContextMenuGroupId.RESET_TRACK:
                boolean refresh = false;
                if ((audioService != null) && (playlist != null)) {
                    boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                    boolean exactPlaylist = samePlaylist && playlist.isCurrentIndex(index);

                    if (exactPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(index), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUrl(index), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // not bound.
            case ContextMenuGroupId.DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(trackItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", trackItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
        }

        return true;
    }

    /**
     * Builds the screen in this order: inflate the controls stub, wire the buttons, set up the
     * list view, restore saved state, read the launch extras, then choose the playlist source. If
     * the manager is not busy, an expandable list is loaded from its saved file, otherwise the
     * list is built at once from the resource arrays. If it is busy, the screen waits for its
     * broadcasts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio250273_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own XML, which
            // onToolbarSwatchReady looks up.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultId(this);
        }

        boolean fromNotification = false;
        boolean wasShowingTrackInfo = false;

        // Restores the info dialog content, the title and the menu flags. A pending info item
        // counts as a showing dialog, which later forces the saved list to be reloaded regardless
        // of age.
        if (savedInstanceState != null)
        {
            wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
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

            progressShowing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The launch track is taken only on a fresh start, so recreating the activity does not
            // start the same track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading, a second request is not sent; the running one
        // reports through the playlist receiver.
        boolean expanding = Radio250273_PlaylistManager.isLoading(this);

        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio250273_track_types,
                    R.array.Radio250273_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; with the info dialog showing or pending, 0 is passed
                // instead.
                long maxAge = (!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built synchronously here and shown at once, with no
                // manager round trip and no save on stop.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.name = "Radio250273/radio_playlist_891864_605259_250273";
                PlaylistExpander filled = expander.addTracks(this, R.array.Radio250273_track_files, R.array.Radio250273_track_titles, R.array.Radio250273_track_descriptions, R.array.Radio250273_track_types);
                filled.source = PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getPlaylistMode();
                filled.repeatMode = RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while loading, the flags are recomputed from the arrays; after
            // recreation the restored values are kept.
            if ((savedInstanceState == null)) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio250273_track_types,
                        R.array.Radio250273_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean expanding2 = Radio250273_PlaylistManager.isExpanding(this);

            if (expanding2) {
                updateRefreshItem();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);
        // Rotation at creation time, stored in lastRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. Cancelling the progress dialog cancels the running info task
     * and closes the dialog only when a task is running. The info dialog's view is kept in
     * trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
     * position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            }

            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setView(trackInfoView);

                // Both OK and cancel clear showingTrackInfo, so a recreated activity does not show
                // the dialog again.
                dialogBuilder = dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                dialogBuilder = dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                Dialog alert = dialogBuilder.create();
                return alert;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the toolbar or removed entirely. The refresh item is kept only
     * when the list can be refreshed, and a spinner request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressShowing) {
                updateRefreshItem();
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
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adView);
    }

    /**
     * Only the info task and references are dropped here; services and receivers are released in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Share prefers the service's now-playing text, appending the URL
     * for web links, then this list's current item, then the app label. Refresh saves the scroll
     * row and rebuilds the list. Cases that leave handled false fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String toastText = null;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                toastText = "";
                // toastText is set to "" above, so the length checks below never see null.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if ((trackText != null) &&
                            (trackText.length() > 0) &&
                            !trackText.equals(getString(R.string.no_track))) {
                        toastText = getString(R.string.listening_to, trackText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isWebLink()) {
                        if (toastText.length() > 0) {
                            toastText += " ";
                        }
                        toastText += audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    toastText = buildTrackText(playlist.getCurrentItem());
                }
                if (toastText.length() == 0) {
                    CharSequence appLabel = AppInfo.getLabel(this, defaultColor);

                    toastText = getString(R.string.listening_to, appLabel);
                }
                Intent i = new Intent(Intent.ACTION_SEND);

                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, toastText);
                startActivity(i);
                handled = true;
                break;
            case R.id.goto_current_track:
                toastText = getString(R.string.no_current_track);
                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // Saving first lets refreshPlaylistAdapter scroll back to the same row after the
                // rebuilt list arrives.
                savePreferences();
                expandPlaylist();
                String event = Radio250273.this.getEventName();
                String title = Radio250273.this.getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Preferences are written on every pause, which the system calls before the activity can be
     * killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Starts the work behind each managed dialog as it is shown. For the progress dialog, live
     * streams get a StreamInfoTask unless their URL last returned nothing, in which case the info
     * dialog opens directly with empty info. Asset tracks get an AssetInfoTask and other tracks a
     * UrlInfoTask, all reporting to showTrackInfo. With no pending item, the dialog is closed by a
     * posted runnable.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_PROGRESS: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A stream that last returned no info is not fetched again; the dialog
                        // opens straight away with empty info.
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                            {
                                @Override
                                public final void onTrackInfoReady(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(callback);

                            currentTask = task;
                            String url = item.url;
                            task.execute(new String[] { url });
                            break;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        break;
                    }
                    pendingItem = item;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback()
                    {
                        @Override
                        public final void onTrackInfoReady(ShoutcastInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (!item.isAsset()) {
                        UrlInfoTask task = new UrlInfoTask(callback);
                        currentTask = task;
                        String url = item.url;
                        task.execute(new String[] { url });
                    }
                    else
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;
                        try {
                            String trackUrl = item.url;
                            // Asset paths are relative to the list folder. Example: folder "music"
                            // and URL "a.mp3" open "music/a.mp3"; an empty folder uses the URL as
                            // it is.
                            String trackFolder = (playlist != null) ? playlist.folder : null;

                            if ((trackFolder != null) && !"".equals(trackFolder)) {
                                trackUrl = trackFolder + "/" + trackUrl;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(trackUrl);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ex) {
                            // When the asset cannot be opened, the task never runs, and the info
                            // dialog opens with the title, the description and an offline status.
                            ex.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS);

                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = getString(R.string.metadata_status_offline);
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            }
            break;
            case DIALOG_TRACK_INFO: {
                // Fills the info view only while the dialog is meant to show. Each section's
                // heading, divider and text appear only when its value is non-empty and are hidden
                // otherwise; a missing title shows the no-title text.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null)
                                && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null)
                            && (trackInfoArtist.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null)
                            && (trackInfoAlbum.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null)
                            && (trackInfoYear.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null)
                            && (trackInfoShoutcast.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null)
                            && (trackInfoDescription.length() > 0)) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog lays out its content,
                                // restoring the position saved in onSaveInstanceState.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    /**
     * Request codes 1 to 3 are the menu group ids passed in requestRingtonePermission. An empty
     * result array, as when the request is interrupted, counts as denied. The pending state is
     * cleared after every code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted;
        switch (requestCode)
        {
            case ContextMenuGroupId.SET_RINGTONE:
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ContextMenuGroupId.SET_NOTIFICATION:
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ContextMenuGroupId.SET_ALARM:
                granted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted)
                {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250273_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only expandable lists are refreshed on return: an EXPANDED status re-expands the list, a
     * SAVED status reloads it with a 24-hour age limit, and any other status leaves it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Radio250273_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    private boolean showingTrackInfo;
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets retainingInstance while the activity is being recreated for a configuration change;
     * onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog content, the pending info item, the title text and the menu flags. The
     * scroll position is read from the dialog's view only while it is showing; otherwise the last
     * stored value is dropped from the bundle and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressShowing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless bound or already pending, and binds the cache service on
     * every start to pair with the unbind in onStop. Each receiver is registered with the local
     * broadcast manager only when it is null, then the controls are refreshed from whatever
     * service reference is still held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is re-read on every start, so a change made in another screen
        // applies on return.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent audioIntent = new Intent("com.mivorio.dev605259.app891864.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev605259.app891864.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev605259.app891864.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev605259.app891864.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev605259.app891864.Radio250273.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Releases in the reverse order of onStart. An expandable list is saved unless the manager is
     * already saving, the sync pass is cancelled, both services are unbound and all three
     * receivers unregistered. Then the blinking is stopped with the clock left visible, the ticker
     * is removed, and the cached views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable)
        {
            boolean saving = Radio250273_PlaylistManager.isSaving(this);

            if (!saving)
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still pending, which stops the connection from arriving
        // after the activity has stopped.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if ((titleBlinker != null) && (timeCurrentView != null)) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A background of -1 keeps the current controls colour; the foreground goes to
     * applyToolbarColors, where -1 means the theme colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Back from the write-settings screen: with access granted the stored action continues with
     * the storage permission step; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == SET_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
