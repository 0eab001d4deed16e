/*
 * Shows a radio playlist, plays its tracks through a bound AudioService and keeps downloads and
 * cache flags in step through a bound AudioCacheService. The playlist is either built straight
 * from resource arrays or loaded, expanded and saved by the Radio250278_PlaylistManager service,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers three local receivers, and onStop unbinds and unregisters them, so the
 * service fields are usable only between those two calls and are null-checked almost everywhere.
 * Playback broadcasts reach AudioServiceReceiver, which updates the title, time, seek bar and
 * buttons only while the service holds this activity's playlist. Context menu entries start
 * permission flows for ringtone, notification and alarm sounds, sharing, track info dialogs filled
 * by background tasks, and cache actions.
 */
package com.mivorio.dev605259.app891864;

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
 * Listens to its own control buttons (onClick) and to the playlist adapter's row clicks and row
 * context menus, so one instance passes itself three times when the adapter is created in
 * refreshPlaylistView.
 */
public class Radio250278 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * One helper shared by every instance of the activity; isParentReachable asks it whether the
     * parent can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Background color of the controls strip, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved under "StatusText" and restored in onCreate; the receivers compare it with the
     * no_track string.
     */
    private String statusText;
    /**
     * Set when the audio service connects and cleared in onDestroy; nearly every method checks it
     * for null because it can be missing before binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Reference to the cache service, null until cacheServiceConnection connects; CacheSyncTask
     * does nothing useful without it, and the context menu falls back to starting the service with
     * intents.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created afresh on every cache service connection and cancelled in onStop.
     */
    private Radio250278.CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, reset to 0 for each new dialog and restored after
     * recreation.
     */
    int trackInfoScrollY;
    /**
     * Text fields of the track info dialog, filled by setTrackInfo, written into the bundle in
     * onSaveInstanceState and read back in onCreate; an empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is under way, and it is saved as
     * "GettingTrackInfo" so onCreate can treat the info as still pending.
     */
    AudioItem trackInfoItem;
    /**
     * Fetch running for dialog 3; cancelled when that dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewBadHtml; volatile so a write from another thread is seen by the UI
     * thread. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays say the playlist must be expanded; then the playlist goes
     * through the manager service for loading, expanding and saving, and the refresh action is
     * shown.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first track plays once both the service and the playlist are ready; each path
     * that uses it clears it afterwards.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the options menu existed;
     * onCreateOptionsMenu replays it and stopRefreshSpinner clears it.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh item stays in the options menu; set together with playlistIsExpandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button and cancel
     * listener.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; when the service already holds the same list, this field is
     * pointed at the service's object so both share one current index and state.
     */
    private Playlist playlist;
    private BackgroundTask backgroundTask;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet set; onCreate fills it with the default id used for the share fallback
     * label.
     */
    int appNameId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row index carried across the
     * permission dialog, the permission request and the system settings screen; -1 in both means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Replaced on every onStart with the stored player type.
     */
    private PlayerType playMode = PlayerType.STREAM;
    private Toast toast = null;
    private int controlsColor = -536870913;
    private int controlsAccentColor = -536870913;
    /**
     * Together these two flags stop onStart from binding the audio service twice and tell onStop
     * whether there is a binding to release.
     */
    private boolean audioServiceBound = false;
    private boolean bindingAudioService = false;
    /**
     * Each flag both adds its entry in onCreateItemContextMenu and is checked again when that
     * entry is selected.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Flipped by every blink tick; starting false means the first tick hides the time.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it, such as the
     * dialog work from showTrackInfoDialog, run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int screenRotation = -1;
    /**
     * Row index from the "AutoPlayTrack" extra, read only on a fresh start; -1 means none, and it
     * is reset to -1 after its one use.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder holds the service through serviceRef, so the result may be null; the code
            // below checks audioService before each use.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            audioServiceBound = true;
            // Updates the title, time and buttons at once if the service is already playing this
            // playlist, before the lists are reconciled.
            refreshPlaybackUi();
            // A service that is paused on this playlist makes the elapsed time blink again after
            // reconnecting.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                // See if there is an existing playlist in the service.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // For the same list the activity adopts the service's object and rebinds the
                    // adapter to it, so the current row and state shown come from the running
                    // player rather than from a fresh copy.
                    if (playlist.isSameList(servicePlaylist)) {
                        // Keep the playlist in the service.
                        playlist = servicePlaylist;
                        // Each path that hands this playlist to the service also sets playerType
                        // to 3 and turns auto play off.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The playlist in the service is null or empty, so load it with
                    // the current activity playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track requested through the intent wins over autoPlayFirstTrack; both flags
                // are cleared and the return skips the first-track step.
                if (autoPlayTrack >= 0) {
                    // Play the track passed to the activity via the Intent extras,
                    // only once.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                    return;
                }
                if (autoPlayFirstTrack) {
                    playTrack(0);  // Play the first track in the list.
                    autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * On connection, prepares the cache service's data file for this activity and starts a sync
     * pass over the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;
            // Order matters: the general "audio_cache.dat" file is merged first, then this
            // activity's own file is selected, and only then does the sync task read the cache
            // state.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Radio250278_cache.dat");
            // The activity reference must be set before execute, because doInBackground reads the
            // playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio250278.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            backgroundTask = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                // The view is shown when the flag is true and hidden when false, then the flag
                // flips, so successive ticks alternate visible and invisible.
                if (timeBlinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // Updates the playback position once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Each run reads the position and reposts itself after 1000 ms only while the service
            // reports playing, so the chain ends by itself when playback pauses or stops;
            // refreshPlaybackUi starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the time then reads "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated and the repost goes through
                // timeView instead of the seek bar.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "listening to" share text for one item; for example title "Song", artist "A", no
     * album and year "2001" give "Song (A, 2001)", and a web link item adds a space and its URL.
     */
    private String buildListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists only the non-empty fields among artist, album and
                // year, comma separated, in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the pending request first so that every later callback (dialog, permission result,
     * settings result) can act on the same row, then either runs the sound action at once or asks
     * for storage permission.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only after the user presses OK; the
            // negative button shares this listener and clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Radio250278.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingRequestCode);
                                } else {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            // The request code passed here is the sound code itself, so onRequestPermissionsResult
            // can tell ringtone (1), notification (2) and alarm (3) apart.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Permission already granted: the code is mapped to the RingtoneManager type and the
        // pending pair is cleared straight away.
        switch (requestCode) {
            case 1:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.action.LOAD", null,
                this, Radio250278_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250278_playlist.json");
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called with the fetched info for an item; clearing the task and item first means a state
     * save after this point no longer records a pending fetch.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog switch runs through the handler: the progress dialog 3 is removed, the
            // fields are filled, the scroll is reset to the top and dialog 2 is shown.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the activity playlist and on the service playlist, which may be a
     * different object, then stores its name under "PLAYLIST_MODE", the value getPlaylistMode
     * reads first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before any toast or
                // later read.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and the activity playlist and stores its name under
     * "REPEAT_MODE" in the same shared preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the dialog fields for an item; Shoutcast details are used only when info is non-null
     * and not the ShoutcastInfo.empty() object, compared by reference.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, a blank line and the song
            // title; otherwise just the item title.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Five lines, one each for online or offline status, current and unique listeners,
            // peak listeners, max listeners and bitrate, joined by the platform line separator.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are reset to empty here, so onPrepareDialog hides those sections
        // after a fresh fetch.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which must check "which"; the cancel listener covers back
     * presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button only while playing and while the service holds this activity's
     * playlist; otherwise the play button shows. Buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise asks the
     * service for the full path and checks the file exists.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URL counts as new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the pending pair, then on OK opens the system screen for this package's
     * write-settings permission with request code 50; onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev605259.app891864"));
                            startActivityForResult(intent, 50);
                        } else {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while carrying over the service's
     * current track when both lists are the same list with different content.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.keepsCurrentTrack();
                // Equal content skips the index work; different content on a different list
                // returns early and leaves the service's playlist untouched.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // The stored index is trusted only if its item still matches what the service
                    // is playing; otherwise the playing item is searched in the new list, first as
                    // an item and then by URL. Example: index 3 no longer matches, the playing
                    // item sits at 5 in the new list, so 5 becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queueing another.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Colors the play, pause and stop icons (SRC_IN tint) and the title and time text; -1 means
     * take the primary color of the toolbar_theme style, and if that attribute is absent
     * controlsColor keeps its previous value.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, themeResId));
                controlsColor = color;
            }
        } else {
            controlsColor = color;
        }
        controlsAccentColor = controlsColor;
        // The accent color starts as controlsColor and is replaced by the theme's text color, with
        // controlsColor passed as the second argument.
        int themeResId = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            controlsAccentColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeResId), controlsColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlsColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(controlsColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for ringtones a phone radio; each failed check shows a long toast and
     * stops. Otherwise SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setItemAsSound(int itemIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the time view on first use; without it the text is dropped.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Marks the row current in the activity playlist first, so the list handed to the service
     * already points at it, then starts playback only if the adapter has an item at that index and
     * the service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi look it up again and write
            // the new now-playing text, since it only sets the title when this field is null.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind;
            // onServiceConnected then refreshes the UI.
            if (!audioServiceBound) {
                bindingAudioService = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Stores the text before touching the view, so it survives in statusText even when the title
     * view does not exist.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Repeat mode given to every playlist that arrives from the manager service.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names; any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameResId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to rebuild the playlist from the track resource arrays and save it
     * afterwards; the named template with the stored shuffle mode and repeat OFF is handed over
     * through setCurrentPlaylist before the service is started.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio250278_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio250278/radio_playlist_891864_605259_250278";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio250278_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio250278_track_files);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio250278_track_titles);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio250278_track_descriptions);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio250278_track_types);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250278_playlist.json");
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner keeps running until the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops
        // it.
        startRefreshSpinner();
    }

    /**
     * Binds the playlist to the list (creating the adapter once, then swapping its playlist),
     * scrolls to the row saved by savePlaybackState, and performs any pending auto play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio250278));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSameList(audioService.getPlaylist());
                // Evaluated as isStopped() or (isPaused() and another list): a playing service, or
                // one paused on this same list, is never interrupted, yet the request is still
                // consumed.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean matches = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Named preferences file shared by every caller that uses this name, unlike getPreferences,
     * which is private to this activity and holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev605259.app891864.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in order: the stored name from setPlaylistMode, the activity
     * playlist, the service, and finally SEQUENTIAL; the stored value is mode.name(), the form
     * valueOf expects.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        // Without a saved mode, the current local activity playlist is used first.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible and -1 comes back) under
     * "listIndex", plus the player state and current index when a playlist exists; does nothing
     * before the layout manager is created.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True whenever the service holds the same list as this activity, whatever its playback state;
     * every UI update driven by the service is gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * Leaves the time visible after stopping, so a blink stopped on its hidden phase does not keep
     * it hidden.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && timeView != null) {
            timeBlinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // Used to keep the ringtone entry and action away from devices whose phone type is
        // PHONE_TYPE_NONE.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean ret;
        // Assume telephony when the manager is not available.
        if (tm == null) {
            ret = true;
        } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets the flag that
     * onCreateOptionsMenu replays.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Start the spinner once the menu item exists.
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * Finds the seek bar on first use and sets progress and time back to zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Clears the pending flag too, so a menu created later does not start the spinner again.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Refreshes title, time and buttons only while the service holds this playlist; without a
     * current track only the time is reset.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Removing queued callbacks before posting keeps a single one-second update chain
                // running instead of stacking a new one on each refresh.
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Passes this playlist to the manager through setCurrentPlaylist and asks it to write the JSON
     * file; the outcome arrives as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.action.SAVE", null,
                this, Radio250278_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250278_playlist.json");
        Radio250278_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    @Override
    public final void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }
        // Menu groups: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (allowRingtone && hasTelephony()) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (allowNotificationSound) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (allowAlarmSound) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (allowShare) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250278_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent activities come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission; the result code is not used
     * because canWriteSettings is checked again directly. When granted, the storage permission
     * step follows for the pending pair; otherwise the pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and plays its current index (0 without a playlist);
     * pause and stop only send service actions; previous and next either drive the service or only
     * move the selection.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);

                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();

            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is not on this playlist, previous and next only move the activity's
            // current row and redraw the list without playing anything.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the effective mode through getPlaylistMode, so a stored preference
            // decides which way it flips.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
            // current mode counts as OFF, so the next one is ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    // From OFF display ONE (repeat the current track).
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // From ONE display ALL (repeat the playlist).
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // From ALL, set to OFF.
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the row index given by onCreateItemContextMenu and the group id picks the
     * action; -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();

        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts the
        // actual fetch.
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemIndex);
                if (selected != null) {
                    selected.type.isLiveStream();
                    trackInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Sound entries first need the write-settings permission, then storage permission
            // through setSoundWithPermission, then the sound is set.
            case 1: {
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                return true;
            }
            case 2: {
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                return true;
            }
            case 3: {
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                return true;
            }
            // Shares the row's listening-to text as plain text, falling back to the app label when
            // the text is empty.
            case 4: {
                if (allowShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemIndex);
                        if (selected != null) {
                            String shareStr = buildListeningToText(selected);
                            // If building the string failed, fall back to the app name.
                            if (shareStr.length() == 0) {
                                shareStr = getString(R.string.listening_to, AppInfo.getLabel(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareStr);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Downloads a non-live, downloadable track and plays it afterwards through a
            // PendingIntent built from a PLAY intent; the intent also carries a nested
            // PendingIntent that reloads the playlist file.
            case 11: {
                // Download the track and play it.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemIndex);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        Playlist itemPlaylist = playlist;
                        String itemTitle = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev605259.app891864.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
                        if (itemPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio250278_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TITLE", itemTitle);
                        }
                        Intent loadIntent = Radio250278_PlaylistManager.createLoadIntent(this, "Radio250278_playlist.json");
                        playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts the service with the same auto-play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.url, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI",
                                        selected.url);
                                downloadIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            // Download without playback: enqueue on the bound service, or send DOWNLOAD with
            // AUTOPLAY false.
            case 12: {
                // Download the track.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemIndex);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueue(selected.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", selected.url);
                        downloadIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs a bound cache service; otherwise nothing happens.
            case 13: {
                // Stop caching.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(itemIndex);
                    if (selected != null) {
                        audioCacheService.cancel(selected.url);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the row is the current track of the list the service
            // holds.
            case 16: {
                // Pause the current track.
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 17: {
                // Stop the current track.
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            // If the row is playing now, the player is released first; in either case its cache
            // progress is reset to 0 when the cache service is bound, and the rows are redrawn
            // only after a change.
            case 18: {
                // Cancel the download, stopping the player first if it plays this track.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(itemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUrl(itemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file through the bound service, or with a DELETE intent when it
            // is not bound.
            case 19: {
                // Delete the cached file.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemIndex);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(selected.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "com.mivorio.dev605259.app891864.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", selected.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up controls, list and saved state, then either builds the playlist from resources or
     * asks the manager to load it, unless the manager is already loading or expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Save the local broadcast manager for later use.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio250278_activity_title);

        ViewStub currentTrackLayout = (ViewStub) findViewById(R.id.music_controls);
        if (currentTrackLayout != null) {
            // Set the type of layout.
            currentTrackLayout.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id instead of taking one from
            // the stub.
            currentTrackLayout.setInflatedId(-1);
            // Inflate the layout.
            if (currentTrackLayout.inflate() == null) {
                currentTrackLayout.setVisibility(View.GONE);
            }
        }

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

        // The layout must contain R.id.recycler: later methods such as playTrack call
        // recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getDefaultId(this);
        }

        boolean trackInfoPending;
        // These keys match the ones written in onSaveInstanceState and must stay in step with
        // them.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running when the activity was destroyed counts as pending track
            // info below.
            if (trackInfoItem != null) {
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
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Get the track to play if passed to our activity via the Intent extras.
        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh start reads the auto-play extra, so recreation after rotation does not
            // play the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file;
        // otherwise the playlist is built from the resource arrays right here and shown at once.
        if (!Radio250278_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio250278_track_types,
                    R.array.Radio250278_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, that is 24 hours, and 0 while track info is
                // showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio250278/radio_playlist_891864_605259_250278";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Radio250278_track_files,
                        R.array.Radio250278_track_titles,
                        R.array.Radio250278_track_descriptions,
                        R.array.Radio250278_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the expandable flags, which
            // recreation takes from the bundle; an expansion in progress gets the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio250278_track_types,
                        R.array.Radio250278_track_files);
            }
            if (Radio250278_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Control the hardware volume controls anytime the activity is running.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 makes the controls take the toolbar theme's primary color until a swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info, dialog 3 shows progress while the info is fetched. The platform
     * calls this only the first time an id is shown (or after removeDialog) and calls
     * onPrepareDialog on every show.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Keeps the share action always visible or removes it, and keeps the refresh item only when
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater toolbarMenuInflater = getMenuInflater();
        toolbarMenuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The menu item is stored before startRefreshSpinner runs, so the call expands it
            // instead of setting the pending flag again.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(toolbarMenuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track info fetch and drops the service reference so the null checks
     * elsewhere see no service.
     */
    @Override
    protected void onDestroy() {
        // Stop the async task to get the track info.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle choices leave handled false, so the superclass also gets the item; repeat choices
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            case R.id.share: {
                String shareStr = "";
                // The service's now-playing text is used unless it is the no_track string; a
                // current web link item adds its URL. Example: "Track A" and a link give
                // listening_to with "Track A" followed by a space and the URL.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareStr = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (shareStr.length() > 0) {
                            shareStr += " ";
                        }
                        shareStr += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareStr = buildListeningToText(playlist.getCurrentItem());
                }
                // If building the string failed, fall back to the app name.
                if (shareStr.length() == 0) {
                    shareStr = getString(R.string.listening_to, AppInfo.getLabel(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareStr);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // Saves the list position before expanding, so refreshPlaylistView can scroll back
                // to it when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the list position and player state are stored before the
        // activity can be killed.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the stored fields, or starts the info fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Artist, album, year, Shoutcast and description each have a heading, a divider
                // line and a text; all three show when the value is non-empty and are gone
                // otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or missing title is replaced by the track_has_no_title
                            // string.
                            titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View artistItem = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistItem != null) {
                                artistItem.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistItem != null) {
                                artistItem.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumItem = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumItem != null) {
                                albumItem.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumItem != null) {
                                albumItem.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearItem = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearItem != null) {
                                yearItem.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearItem != null) {
                                yearItem.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        final View shoutcastItem = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastItem != null) {
                                shoutcastItem.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastItem != null) {
                                shoutcastItem.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        final View descriptionItem = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionItem != null) {
                                descriptionItem.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (sv != null) {
                                    // The scroll is posted so it runs after the new text is laid
                                    // out; scrolling now would be limited by the old content
                                    // height.
                                    sv.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            sv.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionItem != null) {
                                descriptionItem.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }

            case 3: {
                // Live streams fetch stream metadata unless this URL equals lastBadHtml, in which
                // case the dialog shows at once with empty info; other items read their tags from
                // an app asset or from their URL.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Fetch the stream metadata unless this URI last returned bad HTML.
                        if (isNewBadHtml(item.url)) {
                            trackInfoItem = item;
                            StreamListener streamListener = new StreamListener(this, item);
                            StreamInfoTask streamVolleyRequest = new StreamInfoTask(streamListener);
                            trackInfoTask = streamVolleyRequest;
                            streamVolleyRequest.execute(new String[]{item.url});
                            return;
                        }
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                        return;
                    }
                    trackInfoItem = item;
                    // The same callback receives the result of either the asset task or the URL
                    // task.
                    Radio250278$16 callback = new Radio250278$16(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            // Asset paths are relative to the playlist folder, if any.
                            String fileUri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and URL "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileUri : fileUri;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFailedRunnable(this, item));
                            }
                            return;
                        }
                    }
                    UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                    trackInfoTask = urlInfoTask;
                    urlInfoTask.execute(new String[]{item.url});
                    return;
                }
                // No stored item means nothing to fetch; the handler reports that instead.
                if (handler != null) {
                    handler.post(new NoTrackItemRunnable(this));
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the storage requests from setSoundWithPermission; on a grant the pending
     * row is set as that sound, and a denial does nothing. The pending pair is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, an EXPANDED status expands again and a SAVED status loads with the
     * 24 hour maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio250278_PlaylistManager.getStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate; the scroll position is saved only while the
     * dialog is showing and its scroll view exists, so otherwise onCreate gets 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once, binds the cache service on every start, registers the three
     * local receivers and refreshes the playback UI.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayerType(this);

        // bindingAudioService is set before bindService so that a second onStart before the
        // connection arrives does not bind again.
        if (!audioServiceBound && !bindingAudioService) {
            bindingAudioService = true;

            Intent start = new Intent("com.mivorio.dev605259.app891864.audio.action.START", null,
                    this, AudioService.class);
            start.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);

            bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound without a guard on every start; onStop unbinds it without a guard too, so the two
        // calls stay paired.
        bindService(new Intent("com.mivorio.dev605259.app891864.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Create the service receiver if it doesn't already exist.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev605259.app891864.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter(
                            "com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the sync task, unbinds both services, unregisters the receivers and stops blinking, progress
     * updates and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Radio250278_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel the cache sync task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also while a bind is still in progress, so a connection arriving later is not
        // left bound.
        if (audioServiceBound || bindingAudioService) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingAudioService = false;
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

        stopTimeBlink();
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        // The cached views are dropped so they are looked up again, and refreshPlaybackUi rewrites
        // the title on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * -1 for the muted color means no background is applied; the text color goes to
     * applyToolbarColor, where -1 falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor,
                                        int textColor) {
        if (mutedColor != -1) {
            controlsBackgroundColor = mutedColor;
            LinearLayout controllerLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controllerLayout != null) {
                controllerLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles the manager's broadcasts: a loaded or expanded playlist replaces the activity's
     * list, a missing saved list triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field is replaced, so the comparison uses the old
                // list: the service is updated only when it has no list or holds this activity's
                // list, never when it plays another one.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the result over through its static current playlist; it gets
                // repeat OFF and the stored shuffle mode before being passed to the service and
                // the view.
                Playlist loadedPlaylist = Radio250278_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved list to load, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // An expanded list follows the same steps as a loaded one without the save, the UI
                // refresh and the blink, and the spinner stops afterwards.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio250278_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            if (!"com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev605259.app891864.Radio250278.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is the name of a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect, stopping the spinner.
                String status = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        default:
                            return;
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

    /**
     * Ignores every broadcast unless the service holds this activity's playlist, then updates the
     * title, time, seek bar and buttons from the service's state, position, now-playing text and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.STATE");
                intent.getIntExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and resets the position;
                    // Stopped resets it, shows play and blanks the title unless it is the no_track
                    // message; Playing restarts the progress updates; Paused starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                // Without a seek bar only the time text is updated.
                int position = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track message; non-empty text arriving while the
                // service is stopped and the title is not no_track is blanked, matching the
                // Stopped state handling.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev605259.app891864.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.ERROR_MESSAGE");
                // Service errors are shown in the title line.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and both
         * services through it from the background thread.
         */
        Radio250278 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean wasChanged = false;
            if (activityPlaylist != null && activity.audioCacheService != null) {
                // When storage is not available every file counts as missing, so downloaded items
                // are marked not downloaded.
                boolean allowLocal = NetworkState.isStorageAvailable();
                boolean allowQueued = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activityPlaylist.isSameList(activity.audioService.getPlaylist());
                    // With another list in the service, an empty item stands in for the current
                    // one, and isPlayingThisPlaylist also guards each use of isCurrentItem below.
                    AudioItem currentItem = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activityPlaylist.size();
                    wasChanged = false;
                    // The loop checks isCancelled on each row, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activityPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded flag without an existing file is cleared; a
                                // DOWNLOADED state without the flag gets the flag if the file
                                // exists, or goes back to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(allowLocal && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        wasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowLocal && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    wasChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are queued again when downloads are allowed; a
                                // PLAYING or STREAMING state on any item that is not being played
                                // now becomes STOPPED.
                                if (allowQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueue(item.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    wasChanged = true;
                                }
                            }
                            // The item being played gets STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused; in any other state it is left
                            // as it is. This applies even to items the cache service does not
                            // track.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                wasChanged = true;
                            }
                        }
                    }
                } else {
                    int count = activityPlaylist.size();
                    wasChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activityPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (allowLocal && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowLocal && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                wasChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The boxed flag tells onPostExecute whether any row changed.
            return new Boolean(wasChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean wasChanged = (Boolean) result;
            if (!isCancelled() && wasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
