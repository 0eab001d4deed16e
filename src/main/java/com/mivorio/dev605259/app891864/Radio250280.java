/*
 * Shows a radio playlist screen that lists tracks in a RecyclerView and controls playback by
 * sending intents to a bound AudioService, while a bound AudioCacheService tracks downloads.
 * onCreate either builds the playlist from resource arrays or asks the playlist manager service to
 * load it. onStart binds both services and registers three local receivers, and onStop saves,
 * unbinds and unregisters them again. Broadcasts from the audio service and the playlist manager
 * replace the shared playlist field, hand it to the service and refresh the title, time text,
 * play/pause buttons and rows. Context-menu groups route per-track actions such as info, ringtone,
 * share, download, delete, play, pause and stop, and ringtone actions pass through a chain of
 * permission checks first.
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
 * The activity is its own click listener for the play, pause and stop buttons. It also serves as
 * the PlaylistAdapter's item-click and context-menu listener, so row taps and long presses reach
 * onItemClick and onCreateItemContextMenu here.
 */
public class Radio250280 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable is the only place it is used.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * -1 means no value has been chosen yet. onCreate replaces it with AppInfo.getDefaultId, and
     * both share paths pass it to AppInfo.getLabel to build the fallback share text.
     */
    int themeColor = -1;
    private int toolbarColor;
    /**
     * The ringtone group (1 ringtone, 2 notification, 3 alarm) that is waiting for a permission
     * result; -1 means nothing is pending. The same number is used as the permission request code,
     * which lets onRequestPermissionsResult map the result back to a RingtoneManager type.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index that goes with pendingPermissionType. It is cleared to -1 whenever the user
     * declines, cancels or a result arrives, so a stale index is never reused for a later request.
     */
    private int pendingPermissionArg = -1;
    /**
     * Refreshed from PodcastPreferences in onStart. The intents built here carry the player type
     * value 3 on their own.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a quick run of shuffle or repeat changes replaces the
     * text of the toast already on screen instead of queueing new ones.
     */
    private Toast toast = null;
    /**
     * Colour used to tint the control bar. applyToolbarTheme overwrites it, starting with the call
     * at the end of onCreate.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * Set in onServiceConnected and set back to null in onDestroy. Every use checks it for null,
     * because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true once the player connection reports a connection. serviceStarting is
     * true from the moment bindService is issued. onStart binds only while both are false, and
     * onStop unbinds while either one is true.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These three flags start false. onCreateItemContextMenu adds the matching menu entries, and
     * onContextItemSelected acts on them, only while a flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Controls the per-track Share context-menu entry. showShareAction separately controls whether
     * the toolbar share action is kept.
     */
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-state blink. The blinker flips it on each tick, so the time text
     * alternates between visible and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity. Track-info callbacks post their dialog work
     * through it so that removeDialog and showDialog run on that thread.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheTask;
    private Playlist playlist;
    /**
     * Started when the service reports Paused for this playlist, and stopped on Playing,
     * Preparing, Stopped and in onStop. Each stop is followed by forcing the time view visible, so
     * it is never left hidden midway through a blink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // timeCurrentView is only looked up lazily by setTimeText, so a tick can come before
            // the view exists.
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }

        }
    });
    /**
     * Polls the service for its position once a second. It re-posts itself only while isPlaying is
     * true, so the loop ends on its own after pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // seekBar is only assigned by the Stopped branch of the receiver and is cleared in
                // onStop. Until then, this runnable takes the text-only path below.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position to report, so the time
                    // text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio250280.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // updateNowPlayingUi removes this runnable from timeCurrentView before posting
                    // it, which keeps a single polling loop running on that view.
                    timeCurrentView.postDelayed(Radio250280.this.progressRunnable, 1000L);
                }
            }
        }
    };
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra; -1 means none. It is used
     * once, by whichever of onServiceConnected or refreshPlaylistAdapter first has both a playlist
     * and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once the service and playlist are both ready. onCreate resets
     * it to false.
     */
    private boolean autoPlayPending;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The refresh menu item, kept only when refreshAction is true. Progress is shown by expanding
     * its action view and hidden by collapsing it.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAction;
    /**
     * Set when progress was requested before the menu existed. onCreateOptionsMenu then shows the
     * progress, and it is saved in the bundle as StartProgressWhenActionReady.
     */
    private boolean showProgress;
    /**
     * When true, the playlist is loaded, expanded and saved through the playlist manager service
     * and its broadcasts. When false, onCreate builds the playlist directly from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    /**
     * True while the track-info dialog (id 2) is open. It is saved in the bundle, so after
     * recreation onCreate can tell that a dialog was showing and avoid the 24-hour playlist age
     * limit.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * These strings are what onPrepareDialog writes into dialog 2. A null or empty value hides
     * that row's heading, divider and text. All of them are saved and restored through the bundle.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched while progress dialog 3 is showing. It is parcelled on
     * save, so a recreated dialog 3 can start the fetch again in onPrepareDialog.
     */
    AudioItem contextTrack;
    private BackgroundTask trackTask;
    /**
     * URL of the last live stream whose info lookup returned null. isNewHtml skips a new lookup
     * for that same URL. It is volatile so a write from any thread is visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * The running info lookup. It is cancelled when progress dialog 3 is cancelled and in
     * onDestroy, and cleared as soon as a result is handled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * On connect, this either hands the playlist to the service or adopts the service's copy, and
     * then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // Unwraps the service from the binder's serviceRef. The checks that follow allow for
            // the result being null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();

            // If the service is already paused on this list, for example when the screen is
            // reopened, blinking resumes so the paused state is visible at once.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no tracks gets this screen's list, with auto-play turned off so
                // handing it over does not start playback.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds the same list, this screen adopts the
                    // service's instance, so both share one current index and player state, and
                    // the adapter is rebound to it. A different list is left untouched in the
                    // service.
                    if (playlist.isSameList(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // Pending auto-play runs here because it needs both a playlist and a connected
                // service. Resetting the fields makes it happen only once.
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
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    /**
     * On connect, this points the cache service at this screen's own file and starts a
     * CacheSyncTask to reconcile the cache entries with the playlist rows.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // mergeAndDelete is applied to the shared cache file before setCurrentFile selects
            // this screen's file. The sync task started afterwards queries the service only after
            // both calls have been made.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Radio250280_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads this activity's fields through this reference from its background
            // thread.
            cacheTask.activity = Radio250280.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackTask = null;
        }
    };

    /**
     * Produces "radio_event": "Radio" lowercased gives "radio", and "_event" is appended.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250280_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The check is delegated to the shared helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is still pending,
     * the ringtone flow moves on to its storage-permission step. Otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1
                        && pendingPermissionArg != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionArg);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionArg = -1;
            }
        }

        // Every request code, including 50, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            if (v.getId() == R.id.play) {
                if (audioService != null) {
                    // Playing from this screen first gives the service this list, so the button
                    // switches playback to it. Example: a current index of 2 sends TRACK_INDEX 2,
                    // and a null playlist sends 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (v.getId() == R.id.pause) {
                // Pause and stop are sent as startService intents built from the service's own
                // action strings, and only while connected; otherwise the tap does nothing.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (v.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (v.getId() == R.id.prev) {
                // When the service is not playing this list, only the local selection moves back
                // and the rows redraw. Otherwise the service receives the previous action, so
                // playback follows.
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
            } else if (v.getId() == R.id.next) {
                if (!isPlayingThisPlaylist()) {
                    if (playlist != null) {
                        // Same split as the previous button: the local selection advances with the
                        // MANUAL reason, or the service's next action is sent.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
            } else if (v.getId() == R.id.indicator_shuffle) {

                // getPlaylistMode reads the saved preference first. SEQUENTIAL switches to
                // SHUFFLE, and any other mode switches to SEQUENTIAL; each change is persisted and
                // announced with a toast.
                Playlist.ShuffleMode upcoming = getPlaylistMode();

                if (upcoming == Playlist.ShuffleMode.SEQUENTIAL) {
                    upcoming = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(upcoming, getString(R.string.audio_shuffle_is_on));
                } else {
                    upcoming = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(upcoming, getString(R.string.audio_shuffle_is_off));
                }

            } else if (v.getId() == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist
                // the current mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode upcoming = (playlist != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (upcoming) {
                    case ALL_TRACKS:
                        upcoming = Playlist.RepeatMode.OFF;
                        setRepeatMode(upcoming, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        upcoming = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(upcoming,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        upcoming = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(upcoming,
                                getString(R.string.repeating_all_songs));
                        break;
                }

            }

        }
    }

    /**
     * The item id holds the playlist index and the group id holds the action; the groups are added
     * in onCreateItemContextMenu. A group that declines ends with break and still returns true at
     * the bottom, so only an unknown group or an id of -1 reaches the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent shareIntent;
        Intent playIntent;
        int type = item.getGroupId();
        switch (type) {
            // Remembers the item and opens progress dialog 3. onPrepareDialog then starts the
            // actual info lookup for contextTrack.
            case 6:
                // DISPLAY TRACK INFO
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.type.isLiveStream();
                        contextTrack = track;
                        showDialog(3);
                    }
                }
                return true;
            // Ringtone, notification and alarm each need the system write-settings right first.
            // With it, requestRingtonePermission continues to the storage permission; without it,
            // a dialog offers to open the settings screen.
            case 1:
                // RINGTONE
                if (ringtoneAllowed) {
                    // Request permission to write settings before setting
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;
            case 2:
                // NOTIFICATION
                if (notificationAllowed) {
                    // Request permission to write settings before setting
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            case 3:
                // ALARM
                if (alarmAllowed) {
                    // Request permission to write settings before setting
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            // Share text comes from buildNowPlayingText. If it comes back empty, the text falls
            // back to the listening_to string with the app label.
            case 4:
                // SHARE
                if (shareAllowed) {
                    shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String nowPlayingText = buildNowPlayingText(track);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppInfo.getLabel(Radio250280.this, themeColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // shareIntent stays null after either error toast, so nothing is started and
                    // the case ends with break.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Download and play applies only to downloadable items that are not live streams. The
            // PLAY intent is wrapped in a PendingIntent for the cache service to fire after the
            // download. It carries a nested LOAD PendingIntent, so the playlist file can be loaded
            // before the track index is used.
            case 11:
                // DOWNLOAD AND PLAY
                if (playlist != null) {

                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps this PendingIntent from
                        // matching, and being reused as, an earlier one with an equal intent.
                        int requestCode = IdGenerator.next();

                        // This local copy shadows the field for the rest of the block.
                        final Playlist playlist = this.playlist;
                        String trackTitle = track.title;

                        // Create the autoplay intent.
                        Intent intent = new Intent("com.mivorio.dev605259.app891864.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio250280_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev605259.app891864.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent =
                                Radio250280_PlaylistManager.createLoadIntent(this, "Radio250280_playlist.json");
                        PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_LOAD_INTENT", loadPending);

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoPlayIntent != null) {

                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent that carries the PendingIntent, which
                            // starts the cache service if it is not running.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.url, false, true, autoPlayIntent);

                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", track.url);
                                cacheIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                // Start the service
                                startService(cacheIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;

                        } else {
                            // A null PendingIntent only produces a toast, but the menu event still
                            // counts as handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Download only: the URL is queued on the bound service, or sent in a DOWNLOAD intent
            // with AUTOPLAY false. Live streams and items that are not downloadable fall through.
            case 12:
                // DOWNLOAD
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueue(track.url);
                            return true;
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", track.url);
                            cacheIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", false);
                            // Start the service
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;
            // Cancel needs a bound cache service; unlike download and delete, there is no
            // intent-based fallback.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancel(track.url);
                            return true;
                        }
                    }
                }
                break;
            // Both groups play the chosen index.
            case 14:
            case 15:
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Stop and pause act only when the service is playing this list and the chosen row is
            // its current index; any other row falls through to break.
            case 17:
                // STOP
                if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                    return true;
                }
                break;
            case 16:
                // PAUSE
                if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playIntent);
                    return true;
                }
                break;
            // Delete is handled by the bound cache service, or by a DELETE intent when not bound.
            case 19:
                // DELETE
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(track.url);
                            return true;
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", track.url);
                            // Start the service
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;
            // Resets the saved playback progress of the chosen item to 0. If it is the service's
            // current item on this list, the player is released first. The list redraws only when
            // something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(index), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(index), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Order matters here: the control bar is inflated and its buttons are wired before any
     * playlist is built, and refreshPlaylistAdapter needs recyclerView and layoutManager to exist
     * first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio250280_activity_title);

        // The control bar is a ViewStub that is replaced by radio_controls. NO_ID lets the
        // inflated view keep the id from its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);

            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already set, and this activity becomes their click
        // listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip measuring itself again when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getDefaultId(this);
        }

        // True when the saved state shows a track-info dialog or a pending lookup. The playlist
        // load below then passes a maximum age of 0 instead of a day.
        boolean retainingInstance = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            retainingInstance = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            contextTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (contextTrack != null) {
                retainingInstance = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the control-bar title from the saved status text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play is taken from the intent only on a fresh launch. On recreation it stays
            // -1, so rotating the screen does not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is not already loading, expandable lists are requested from it, and other
        // lists are built here from the resource arrays and bound straight away.
        if (!Radio250280_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio250280_track_types,
                    R.array.Radio250280_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day; this value is sent to the manager
                // as MAX_AGE_MILLISECS.
                long maxAgeMillis = 0;
                if (!showingTrackInfo && !retainingInstance) {
                    maxAgeMillis = (1000 * 60 * 60 * 24);
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // The inline build always uses repeat OFF and the saved shuffle mode, and records
                // this class as the owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio250280/radio_playlist_891864_605259_250280";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio250280_track_files,
                        R.array.Radio250280_track_titles, R.array.Radio250280_track_descriptions,
                        R.array.Radio250280_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // A load is already running, so only the flags are recomputed, and only on a fresh
            // start. Progress shows if the manager is expanding; the result arrives later through
            // the playlist receiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio250280_track_types,
                        R.array.Radio250280_track_files);
                refreshAction = playlistExpandable;
            }
            if (Radio250280_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the colour from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is pinned to the toolbar when showShareAction is set, otherwise removed.
     * The refresh item is kept and remembered only when refreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress that was asked for before the menu existed is applied now that the item
            // exists.
            if (showProgress) {
                showRefreshProgress();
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
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before the manager is asked to rebuild the playlist
                // from resources.
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:

                String nowPlayingText = "";
                // Sharing prefers the service's now-playing text, skipping the no_track
                // placeholder, and adds the URL for web links. Example: the title "Morning Show"
                // on a web link gives the listening_to text, a space, then the URL. Without a
                // current service track, the local current item is used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isWebLink()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += track.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getLabel(Radio250280.this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;

            // The shuffle items leave handled false, so the item is also offered to the
            // superclass, whose result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Stop counts as handled even when no service is connected.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Radio250280.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Anything this method did not handle goes to the superclass, and false is returned if
        // that declines too.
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
     * Dialog 2 is filled from the trackInfo fields. Dialog 3, the progress spinner, starts the
     * lookup for contextTrack here, so the lookup is restarted whenever a recreated dialog 3 is
     * prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, stream status and description follow one pattern:
                    // heading, divider and text are all VISIBLE when the value is non-empty, and
                    // all GONE otherwise.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog is laid out,
                                // restoring the position saved in onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });

                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                }
                break;
            case 3:
                final AudioItem track = this.contextTrack;
                if (track != null) {
                    // Live streams get a stream-status lookup, unless the URL is null or equals
                    // lastBadHtml. In those cases the dialog opens at once with
                    // ShoutcastInfo.empty().
                    if (track.type.isLiveStream()) {
                        if (isNewHtml(track.url)) {
                            this.contextTrack = track;
                            TrackInfoTask.Callback shoutcastCallback = new TrackInfoTask.Callback() {
                                @Override
                                public final void onTrackInfoReady(ShoutcastInfo info) {
                                    // A null result stores the URL, so the next request for the
                                    // same stream skips the lookup.
                                    if (info == null) {
                                        // remember the address so it is not asked again
                                        lastBadHtml = track.url;
                                    }
                                    showTrackInfo(track, info);
                                }
                            };

                            StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastCallback);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{track.url});
                            return;
                        }
                        showTrackInfo(track, ShoutcastInfo.empty());
                        return;
                    }

                    this.contextTrack = track;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public final void onTrackInfoLoaded(final String title, final String artist, final String album, final String year) {
                            trackInfoTask = null;
                            contextTrack = null;
                            Radio250280.this.removeDialog(3);
                            // A file without tags still opens the info dialog, filled only with
                            // the item's own title and description.
                            if (title != null || artist != null || album != null || year != null) {
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // A tag title wins when it is non-empty; otherwise the
                                            // item's own title is used.
                                            trackInfoTitle = (title != null && title.length() > 0) ? title : track.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = track.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            Radio250280.this.showDialog(2);
                                        }
                                    });
                                }
                            } else {
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            trackInfoTitle = track.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = track.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            Radio250280.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                        }
                    };

                    // Assets open through the asset manager, with the playlist folder as prefix
                    // when there is one. Example: folder "radio" and url "a.mp3" open
                    // "radio/a.mp3".
                    if (track.isAsset()) {
                        // Asset
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            AssetFileDescriptor fd;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            String assetName = track.url;
                            if (assetFolder == null || "".equals(assetFolder)) {
                                fd = this.getAssets().openFd(assetName);
                            } else {
                                fd = this.getAssets().openFd(assetFolder + "/" + assetName);
                            }
                            task.execute(new AssetFileDescriptor[]{fd});
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            contextTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // fall back to the item's own info
                                        removeDialog(3);
                                        trackInfoTitle = track.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = track.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Direct URL
                    UrlInfoTask urlTask = new UrlInfoTask(callback);
                    // Items that are not assets are looked up by their URL.
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[]{track.url});
                    return;
                }
                // No context track is left, for example after the lookup finished during
                // recreation, so the spinner is just dismissed.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // cancel
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:

                // The view is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState
                // can reach its rows and scroll view.
                trackInfoView = LayoutInflater.from(Radio250280.this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog
                        .Builder(Radio250280.this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // reopened after the next recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Radio250280.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the lookup and forgets the item, so
                        // onSaveInstanceState no longer restarts it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            contextTrack = null;
                            removeDialog(3);
                        }
                    }

                });
                dialog = progressDialog;
                break;
        }
        // Ids other than 2 and 3 are built by the superclass.
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled, so its callback does not post dialogs for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        contextTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and player state are saved on every pause, so refreshPlaylistAdapter
        // can restore the scroll position later.
        savePlaylistState();

        retainedInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request codes 1 to 3 are the ringtone groups that requestRingtonePermission passed as codes,
     * and each maps to a RingtoneManager type. The pending request is cleared after any result,
     * including a denial or an unrelated code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, the playlist is refreshed according to the manager's stored
        // status: EXPANDED builds it again from resources, and SAVED loads the file with a one-day
        // maximum age.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio250280_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lookup item is parcelled so onCreate restores it and dialog 3 can run the lookup
        // again.
        if (contextTrack != null) {
            outState.putParcelable("GettingTrackInfo", contextTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored trackInfoScrollY is not saved at all.
        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // The stored player type is read each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // The serviceStarting flag blocks a second bind while one is still pending.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent playIntent = new Intent("com.mivorio.dev605259.app891864.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent("com.mivorio.dev605259.app891864.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // it and sets the field back to null, so registrations stay paired.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev605259.app891864.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev605259.app891864.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev605259.app891864.Radio250280.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev605259.app891864.Radio250280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev605259.app891864.Radio250280.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev605259.app891864.Radio250280.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev605259.app891864.Radio250280.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls at once when the service is still connected from earlier.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written through the manager on every stop, unless a save is
        // already running.
        if (playlistExpandable && !Radio250280_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache sync task is cancelled; its loop checks isCancelled between rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds if a connection exists or is pending, then resets both flags so the next onStart
        // binds again.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Blinking stops with the time text forced visible, and the polling runnable is removed so
        // it does not run while the screen is stopped.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Clearing the cached title view makes updateNowPlayingUi set the title again on the next
        // start, and dropping seekBar returns polling to the text-only path.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears showProgress.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the control bar colour as it was; the text colour is still
        // passed on.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position goes to playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        // Every entry uses the playlist index as its item id and the action as its group id;
        // onContextItemSelected reads both back. An invalid index leaves the menu empty. The
        // ringtone entry also needs a device with a phone type.
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem track = playlist.getItem(itemId);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && canSetRingtone()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean isNewHtml(String html) {
        // False for null and for the URL whose last lookup returned null, so that stream is not
        // queried again.
        return (html != null && !html.equals(lastBadHtml));
    }

    private boolean isCachedFilePresent(String fileName) {
        // Needs a bound cache service and a non-empty name, then checks that the cached file
        // exists on disk. The sync task calls this from its background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Keeps the service's current track selected when the service gets the new playlist.
    private void syncPlaylistWithService(Playlist newList) {
        // Runs only with a connected service and a non-null new list; with no old list in the
        // service, the new one is simply handed over.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.keepsCurrentTrack();
                // When the service's list has the same contents as the current playlist field, the
                // index search is skipped and only the player state is copied.
                if (!oldList.contentEquals(playlist)) {
                    // A different list stays with the service, and the new list is not handed
                    // over.
                    if (!oldList.isSameList(newList)) {
                        return;
                    }
                    int oldPlayingTrackIndex = oldList.getCurrentIndex();
                    // The old index is kept if it still points at the service's current item.
                    // Otherwise the new list is searched for that item, then for its URL. Example:
                    // the playing item moved from row 4 to row 6, so indexOf finds 6.
                    if (oldPlayingTrackIndex == -1
                            || !AudioItem.isSame(oldList.getItem(oldPlayingTrackIndex), audioService.getCurrentItem())) {
                        AudioItem oldPlayingTrack = audioService.getCurrentItem();
                        if (oldPlayingTrack != null) {
                            oldPlayingTrackIndex = newList.indexOf(oldPlayingTrack);
                            if (oldPlayingTrackIndex == -1) {
                                oldPlayingTrackIndex = newList.indexOf(oldPlayingTrack.url);
                            }
                        } else {
                            oldPlayingTrackIndex = -1;
                        }
                    }
                    // The recovered index is applied only if it is valid in the new list.
                    if (newList.isValidIndex(oldPlayingTrackIndex)) {
                        newList.setCurrentIndex(oldPlayingTrackIndex);
                    }
                }
                // The service's player state is copied, so the new list shows playing or paused
                // correctly.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * The mode is applied to both the local list and the service's list, and stored by enum name
     * under PLAYLIST_MODE. The menu passes a null message, so only taps on the indicator show a
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getPlaylistMode reads the new value immediately
                // afterwards.
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Repeat goes through the service's own setter, then onto the local list, and is stored by
     * enum name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Second step of the ringtone flow. With storage permission already granted, the ringtone is
     * set at once. Otherwise a rationale dialog or the system prompt asks for it, using the
     * ringtone group as request code so onRequestPermissionsResult can finish the job.
     */
    private void requestRingtonePermission(int ringtoneType, int itemID) {
        pendingPermissionType = ringtoneType;
        pendingPermissionArg = itemID;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Radio250280.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // NO thanks
                                    default:
                                        // Move on
                                        pendingPermissionType = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Move on
                                pendingPermissionType = -1;
                                pendingPermissionArg = -1;
                            }
                        }
                );
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
            // value sets nothing.
            switch (ringtoneType) {
                case 1:
                    setRingtone(itemID, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemID, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemID, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionArg = -1;
        }

    }

    /**
     * The manager service loads the named JSON file and answers with a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250280.PlaylistManager.action.LOAD", null, this,
                Radio250280_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250280_playlist.json");
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo) {
        // Lookup state is cleared at once, so a save or destroy that follows does not restart or
        // cancel a finished lookup.
        trackInfoTask = null;
        contextTrack = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // Status lines are built only for a real result, not the empty instance.
                    // Example: item title "Station" with song "Song" gives "Station", a blank
                    // line, then "Song"; an empty song title leaves just "Station".
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                                ? track.title + newLine + newLine + shoutcastInfo.getSongTitle() : track.title;
                        // A status value other than 0 shows the online text; then come the
                        // listener, peak, maximum and bitrate lines, one per line.
                        shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.url);
                }
            });
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, using 0 when none is fully visible. It is
            // stored with the player state and current index in this activity's private
            // preferences.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }

            }
        }
    }

    /**
     * The local index is set first, then the item is taken from the adapter. Without an adapter,
     * an item or a connected service nothing is played. After sending PLAY, the title view is
     * dropped so the next UI update sets it again, and the service is bound again if it is not
     * bound.
     */
    private void playTrack(int playIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(playIndex) : null;
        if (track != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", playIndex);
                startService(playIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // The same preference file holds the shuffle and repeat modes used by setShuffleMode,
        // setRepeatMode and getPlaylistMode.
        return getSharedPreferences("com.mivorio.dev605259.app891864.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored name must match a ShuffleMode constant, because valueOf throws for unknown
        // names. With nothing stored, the mode falls back to the local list's mode, then the
        // service's mode, then SEQUENTIAL.
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playlistMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist is the same list as this screen's;
        // most UI updates depend on this.
        return (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * A template with name, source, modes and owner is handed to the manager through
     * setCurrentPlaylist. The EXPAND intent then carries the resource ids and a
     * save-after-expanding flag, and the manager answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250280.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio250280_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio250280/radio_playlist_891864_605259_250280";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio250280_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio250280_track_files);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio250280_track_titles);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio250280_track_descriptions);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio250280_track_types);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250280_playlist.json");
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter, and later calls only swap in the new playlist. The
        // saved scroll row is then restored.
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250280);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }


        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }


        // Pending auto-play runs only when the service is stopped, or paused on another list, so
        // an active session is not interrupted. Example: with autoPlayTrack 3 while the service
        // plays this list, nothing starts, but the request is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlayingThisPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void updateNowPlayingUi() {
        // Nothing changes unless the service is playing this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {

            if (audioService.hasCurrentTrack()) {
                // The title is taken from the service only when no title view is cached; playTrack
                // and onStop clear it to force this.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before posting keeps a single polling loop, however often this
                        // is called.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean show) {
        // Pause shows only when playback is reported and it is this playlist; otherwise play
        // shows. Buttons are looked up lazily.
        boolean playing = show && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylist() {
        Intent intent2 = new Intent("com.mivorio.dev605259.app891864.Radio250280.PlaylistManager.action.SAVE", null, this,
                Radio250280_PlaylistManager.class);
        intent2.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250280_playlist.json");
        // The playlist is handed over through the manager's static setter before the SAVE intent,
        // so the service finds it when the intent runs.
        Radio250280_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent2);

    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it survives in the bundle and is
        // restored in onCreate.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void applyToolbarTheme(int defaultColor) {
        // -1 means the colour is taken from the toolbar theme's primary colour. If the attribute
        // is missing, the previous toolbarThemeColor is kept.
        if (defaultColor == -1) {
            int themeId = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                defaultColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, themeId));
                toolbarThemeColor = defaultColor;
            }
        } else {
            toolbarThemeColor = defaultColor;
        }
        toolbarTextColor = toolbarThemeColor;
        // A text colour is derived from the same theme; the control bar icons and texts below are
        // tinted with toolbarThemeColor.
        int themeId = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeId),
                    toolbarThemeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * First step of the ringtone flow. OK opens the system write-settings screen for this package
     * with request code 50, and onActivityResult continues from there. Any other button or a
     * cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemID) {
        pendingPermissionType = ringtoneType;
        pendingPermissionArg = itemID;

        // Explain to the user why we need write settings permission for this feature!
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch the settings activity so the user can grant permission
                                Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permIntent.setData(Uri.parse("package:com.mivorio.dev605259.app891864"));
                                startActivityForResult(permIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // NO thanks
                            default:
                                // Move on
                                pendingPermissionType = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Move on
                        pendingPermissionType = -1;
                        pendingPermissionArg = -1;
                    }
                }
        );

    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M there is no separate write-settings right, so the answer is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean canSetRingtone() {
        boolean canSet = true;
        // False only when the device reports no phone type; without a TelephonyManager the answer
        // stays true.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                canSet = false;
            }
        }
        return canSet;
    }

    private String ringtoneTypeName(int type) {
        int nameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have a label; anything else throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    private void setRingtone(int playlistIndex, int ringtoneType) {

        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and a phone type for ringtones. Each failure shows a toast instead of starting
        // the service.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(playlistIndex)) {
                    track = playlist.getItem(playlistIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        String typeName = ringtoneTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the type, and
                    // reports back through the RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void showPermissionDialog(String requestText,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener
    ) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio250280.this);

        // One listener serves both buttons and tells them apart by the which argument; cancel has
        // its own listener.
        builder.setMessage(requestText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showProgress = false;
    }

    private void showRefreshProgress() {
        boolean success;
        // With the menu item present, progress shows now and no later retry is needed. Without it,
        // showProgress stays true so onCreateOptionsMenu shows the progress once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            success = false;
        } else {
            success = true;
        }
        showProgress = success;
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The toast is created with empty text on first use, then its text is replaced for
            // each message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Builds a share line. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)"; a web link adds a space and the URL. Without a title, the URL alone is used. The
     * result is always passed through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String trackTitle = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {

                String favArtist = track.artist;
                String favAlbum = track.album;
                String favYear = track.year;
                boolean haveArtist = favArtist != null && favArtist.length() > 0;
                boolean haveAlbum = favAlbum != null && favAlbum.length() > 0;
                boolean haveYear = favYear != null && favYear.length() > 0;
                boolean haveFavorites = haveArtist || haveAlbum || haveYear;
                if (haveFavorites) {
                    title += " (";
                    if (haveArtist) {
                        title += favArtist;
                        if (haveAlbum) {
                            title += ", " + favAlbum;
                            if (haveYear) {
                                title += ", " + favYear;
                            }
                        } else if (haveYear) {
                            title += ", " + favYear;
                        }
                    } else if (haveAlbum) {
                        title += favAlbum;
                        if (haveYear) {
                            title += ", " + favYear;
                        }
                    } else if (haveYear) {
                        title += favYear;
                    }

                    title += ")";
                }
                if (track.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.url;
                }
                trackTitle = title;
            } else {
                if (track.url != null && track.url.length() > 0) {
                    trackTitle = track.url;
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Runs on a background thread to reconcile each row's cache entry with the files on disk and
     * the service's playback. It returns whether anything changed, so onPostExecute can redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio250280 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both flags are read once per run from NetworkState and govern the whole loop.
                boolean wantWifiOnly = NetworkState.isStorageAvailable();
                boolean wantAutoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When another list is playing, the empty item stands in for the current
                    // track, so the isSameAs checks below compare against it.
                    boolean isPlayingThisPlaylist = currentPlaylist.isSameList(activity.audioService.getPlaylist());
                    AudioItem playingTrack = isPlayingThisPlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = currentPlaylist.size();
                    for (int j = 0; j < count && !isCancelled(); ++j) {
                        AudioItem track = currentPlaylist.getItem(j);
                        if (track != null) {
                            String trackUri = track.url;
                            boolean isCurrentTrack = track.isSameAs(playingTrack);
                            if (activity.audioCacheService.isTracked(trackUri)) {
                                CacheItem trackItem = activity.audioCacheService.getItem(trackUri);
                                // A downloaded flag is kept only when wantWifiOnly is true and the
                                // cached file exists; otherwise it is cleared.
                                if (trackItem.downloaded) {
                                    if (!(wantWifiOnly && activity.isCachedFilePresent(trackItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(trackUri, false);
                                        changed = true;
                                    }
                                } else if (trackItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wantWifiOnly && activity.isCachedFilePresent(trackItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState trackState = trackItem.state;
                                // Queued entries are queued again when automatic download is
                                // allowed, but only for downloadable items that are not live
                                // streams.
                                if (wantAutoDownload && trackState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.enqueue(track.url);
                                    }
                                } else if (trackState == CacheItem.CacheState.PLAYING ||
                                        trackState == CacheItem.CacheState.STREAMING) {

                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current item on this list is marked STOPPED.
                                    if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only the downloaded-file check runs; playback
                    // states are left alone.
                    int count = currentPlaylist.size();
                    for (int j = 0; j < count && !isCancelled(); ++j) {
                        AudioItem track = currentPlaylist.getItem(j);
                        if (track != null) {
                            String trackUri = track.url;
                            if (activity.audioCacheService.isTracked(trackUri)) {
                                CacheItem trackItem = activity.audioCacheService.getItem(trackUri);
                                if (trackItem.downloaded) {
                                    if (!(wantWifiOnly && activity.isCachedFilePresent(trackItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(trackUri, false);
                                        changed = true;
                                    }
                                } else if (trackItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wantWifiOnly && activity.isCachedFilePresent(trackItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled run or a run with no changes leaves the list as it is.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev605259.app891864.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 0);
                    // The state name must match a PlaybackState constant, because valueOf throws
                    // otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Playing refreshes the title, time and polling, shows pause and stops
                        // blinking.
                        case Playing:
                            updateNowPlayingUi();
                            updatePlayPauseButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing shows the new title and resets the seek bar and time to zero
                        // before playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // Paused shows the play button and starts blinking the time text.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // Stopped looks up the seek bar, resets position and time, and clears the
                        // title unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    // Rows redraw after every state change so their playing indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra reads as 0, which shows as the start position.
                        int position = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("com.mivorio.dev605259.app891864.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track string. While the service is stopped, other
                    // text is blanked unless the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev605259.app891864.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // A null error message leaves the title unchanged.
                        setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();
            if ("com.mivorio.dev605259.app891864.Radio250280.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(receivedAction)) {
                // Worked out before the swap: true when the service has no list or holds the same
                // list as the old playlist, so the new instance is handed to the service below.
                boolean wasPlayingAlready = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameList(playlist)) {
                        wasPlayingAlready = true;
                    }
                }
                // A loaded list always starts with repeat OFF and the saved shuffle mode.
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist playlistFromDisk = Radio250280_PlaylistManager.getCurrentPlaylist();
                if (playlistFromDisk != null) {
                    playlist = playlistFromDisk;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // syncPlaylistWithService keeps the service's current track selected in the
                    // new list before the adapter is rebound.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();

                    // The loaded list is written back through the manager straight away.
                    savePlaylist();
                    if (wasPlayingAlready) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // If the service is paused on this list, blinking restarts so the loaded list
                    // shows the paused state.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev605259.app891864.Radio250280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(receivedAction)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev605259.app891864.Radio250280.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(receivedAction)) {
                // Same as a load, except that no save is sent here, because the expand request
                // already asked the manager to save, and the refresh progress is hidden at the
                // end.
                boolean wasPlayingAlready = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameList(playlist)) {
                        wasPlayingAlready = true;
                    }
                }
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();
                Playlist playlistFromDisk = Radio250280_PlaylistManager.getCurrentPlaylist();
                if (playlistFromDisk != null) {
                    playlist = playlistFromDisk;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();

                    if (wasPlayingAlready) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev605259.app891864.Radio250280.PlaylistManager.broadcast.ERROR"
                    .equals(receivedAction)) {
                // The status name must match a PlaylistStatus constant, because valueOf throws
                // otherwise. Only an expansion error hides the refresh progress.
                String statusName =
                        intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);
                }
                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

}
