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
import android.graphics.Color;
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
 * Listens to its own control buttons through View.OnClickListener and to row taps and row context
 * menus through the two PlaylistAdapter listener interfaces, so every user action on the list or
 * controls arrives at a method of this activity.
 */
@SuppressWarnings({"unused", "WeakerAccess", "FieldNameHidesFieldInSuperclass", "FieldCanBeLocal", "CanBeFinal"})
public class Radio250288 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Static, so one helper instance is shared by every instance of this activity; the shown code
    // uses it only in isParentReachable.
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private static boolean defaultEnabled = true;
    // Created with no Looper argument, so it posts to the thread that constructs the activity, the
    // main thread; metadata task callbacks use it to move dialog changes onto that thread.
    private final Handler mainHandler = new Handler();
    // -1 means not resolved yet; onCreate fills it from AppInfo.getDefaultId and the share actions
    // pass it to AppInfo.getLabel when there is no track text to share.
    int appCode = -1;
    // Holds the action chosen in the context menu (1 ringtone, 2 notification, 3 alarm) while
    // permission dialogs and results are pending; the same value is used as the permission request
    // code, and -1 means nothing is pending.
    private int pendingPermissionType = -1;
    // Playlist index of the item the pending ringtone action applies to; reset to -1 together with
    // pendingPermissionType whenever a request finishes, fails or is cancelled.
    private int pendingPermissionItem = -1;
    private PlayerType streamType = PlayerType.STREAM;
    // One Toast is kept and reused by showToast so a new message replaces the visible text instead
    // of queuing another toast.
    private Toast toast = null;
    // Defaults used until applyColorScheme replaces them with a theme or toolbar color.
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    private int toolbarColor;
    // Set true only in onServiceConnected; serviceBinding covers the gap between bindService and
    // that callback, and onStop checks both so an in-flight bind is also unbound.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // These flags gate both which context-menu entries are added and whether the chosen entry is
    // acted on; with the values here the ringtone, notification and alarm entries are not offered
    // and share is.
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareItemVisible = true;
    // Visibility phase of the blinking time text; flipped on every blinker tick.
    private boolean blinking = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Refresh action from the options menu; null until onCreateOptionsMenu finds it or when the
    // menu drops it, in which case startRefreshing only records refreshPending.
    private MenuItem refreshItem;
    private boolean refreshPending;
    // Whether the options menu keeps the refresh action; true for playlists that the playlist
    // manager can expand.
    private boolean needRefreshAction;
    // The list shown by the adapter; it may be the same object the audio service holds (adopted in
    // onServiceConnected) or a separate one handed over with setPlaylist.
    private Playlist playlist;
    private BackgroundTask serviceBridge;
    private AudioService audioService;
    private AudioCacheService cacheService;
    // The three local-broadcast receivers are created and registered in onStart and unregistered
    // and nulled in onStop, so a null field means not registered.
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    // Found lazily when a Stopped state arrives and cleared in onStop; progress code checks it for
    // null and falls back to updating only the time text.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // Last text written to the title view; saved in instance state so the title survives
    // recreation, and compared with the no_track string to decide whether to blank it.
    private String statusText;
    // Track index requested through the AutoPlayTrack intent extra, or -1 for none; it is consumed
    // and reset by whichever runs first with both a playlist and a service, onServiceConnected or
    // refreshAdapter.
    private int autoPlayTrack = -1;
    // Request to start from index 0 when no specific track was given; onCreate sets it false, and
    // both consumers clear it after use.
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private boolean playlistExpandable;
    private View trackInfoView;
    // Each tick alternates the time view between INVISIBLE and VISIBLE, starting with INVISIBLE
    // because blinking starts false; code that stops the blinker sets the view back to VISIBLE so
    // it is not left hidden.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinking ? View.VISIBLE : View.INVISIBLE);
                blinking = !blinking;
            }
        }
    });
    // Polls the service position, shows it in the seek bar and time text, and re-posts itself one
    // second later only while the service reports playing, so the loop ends by itself once
    // playback stops or pauses. A position of -1 from the service is shown as 0:00.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A null service means nothing to show, and the Runnable is not re-posted, which also
            // ends the loop.
            if(audioService != null) {
                int currentPosition;
                if(seekBar != null) {
                    currentPosition = audioService.getPosition();
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    currentPosition = audioService.getPosition();
                    if(currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    // Contents of the track information dialog (id 2); these fields are written before
    // showDialog(2), read by onPrepareDialog, and saved and restored across recreation.
    int scrollY;
    String title;
    String album;
    String artist;
    String year;
    String shoutcast;
    String description;
    // True while dialog 2 is on screen; cleared by its OK button and cancel listener, and used on
    // recreation to decide whether the playlist load uses a max age of 0.
    boolean showingTrackInfo;
    // Item whose metadata is being fetched for dialog 3; saved as a Parcelable so a recreated
    // activity can start the fetch again.
    AudioItem pendingTrack;
    // The running metadata task, if any; cancelled from the progress dialog's cancel listener and
    // in onDestroy.
    TrackInfoTask metadataTask;
    // URL of the last live stream for which no Shoutcast information came back; isNewHtml compares
    // against it so the same stream is not queried again.
    volatile String lastBadHtml;
    private int initialRotation = -1;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask syncTask;
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when bindService succeeds; takes the service from the binder's reference,
        // reconciles playlists with it and then performs any pending autoplay.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the binder object
            ServiceBinder binder = (ServiceBinder)service;

            // The null checks below allow for the reference returning null.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // See if the service is playing from a previous session
            refreshPlaybackUi();
            if(audioService != null && isPlayingThisPlaylist()) {
                if(audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Three cases: the service holds the same non-empty list, so the activity adopts the
            // service's object and its current index and state; the service has no list, so it
            // receives this one; or the service holds a different non-empty list, which is left
            // playing untouched.
            if(playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if(svcPlaylist != null && svcPlaylist.size() != 0) {
                    if(playlist.isSameList(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Pending autoplay runs here when the playlist existed before the service
                // connected; refreshAdapter handles the reverse order, and because each path
                // clears the flags only one of them starts playback.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0); // play from the start of the list
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Starts CacheSyncTask only after the cache service is available, because the task reads
        // activity.cacheService and does nothing without it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the binder object
            ServiceBinder binder = (ServiceBinder)service;

            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // Both calls run on the service before the sync task starts, so the task sees the
            // cache records selected by setCurrentFile.
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCurrentFile("Radio250288_cache.dat");
            // A new task is created on each connection because an AsyncTask can be executed only
            // once; onStop cancels and drops it.
            syncTask = new CacheSyncTask();
            syncTask.activity = Radio250288.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            serviceBridge = null;
        }
    };

    // Builds the share text for an item. The title comes first, followed by whichever of album,
    // artist and year are non-empty in parentheses, separated by commas; for example title Song,
    // album A, no artist, year 1999 gives Song (A, 1999). Web links append a space and the URL.
    // With no title the URL alone is used, and with neither an empty name is passed to the
    // listening_to string.
    private String describeTrack(AudioItem item) {
        String trackName = "";

        if(item != null && item.title != null && item.title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            trackName = item.title;
            if(hasAlbum || hasArtist || hasYear) {
                trackName += " (";
                if(hasAlbum) {
                    trackName += album;
                    if(hasArtist) {
                        trackName += ", " + artist;
                        if(hasYear) {
                            trackName += ", " + year;
                        }
                    } else if(hasYear) {
                        trackName += ", " + year;
                    }
                } else if(hasArtist) {
                    trackName += artist;
                    if(hasYear) {
                        trackName += ", " + year;
                    }
                } else if(hasYear) {
                    trackName += year;
                }
                trackName += ")";
            }

            if(item.isWebLink()) {
                if(trackName.length() > 0) {
                    trackName += " ";
                }
                trackName += item.url;
            }
        } else if (item != null && item.url != null && item.url.length() > 0) {
            trackName = item.url;
        }
        String listeningTo = getString(R.string.listening_to, trackName);

        return listeningTo;
    }

    // First step of setting a ringtone once write-settings access is known to be granted. Without
    // storage permission it shows a rationale dialog or asks directly, using ringtoneType as the
    // request code so onRequestPermissionsResult can tell the kinds apart; with permission it maps
    // 1, 2 and 3 to RingtoneManager types and calls setAs immediately.
    private void checkAndSetAs(int ringtoneType, int listIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = listIndex;

        if(android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission with the pending type as request
                                // code; Cancel or any other button clears the pending request so a
                                // later result cannot act on a stale item.
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio250288.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        };
                // Dismissing the dialog with back or outside tap clears the pending request the
                // same way Cancel does.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // pendingPermissionItem was set to listIndex at the top, so it names the chosen row; a
            // type other than 1, 2 or 3 sets nothing but still clears the pending state.
            switch(ringtoneType) {
            case 1:
                setAs(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAs(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAs(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    // Asks the playlist manager service to read the saved playlist JSON file, with maxAge in
    // milliseconds passed as an extra; the outcome is expected as one of the broadcasts
    // PlaylistManagerReceiver handles, where PLAYLIST_NOT_LOADED leads to expandPlaylist.
    private void loadPlaylist(long maxAge) {
        final Intent loadIntent = new Intent("com.mivorio.dev605259.app891864.Radio250288.PlaylistManager.action.LOAD",
                null, this, Radio250288_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250288_playlist.json");
        loadIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    // Callback target for the metadata tasks; it clears the running task and pending item, then
    // posts to the main thread to close the progress dialog, fill the dialog fields and show
    // dialog 2.
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingTrack = null;
        if(mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcastText = "";
                    // The comparison with ShoutcastInfo.empty() is by reference. When info has a
                    // song title, the dialog title becomes the item title, two line separators,
                    // then the song title; for example Radio One plus Morning Show gives Radio
                    // One, a blank line, then Morning Show.
                    if(info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        title = item.title;
                        if(info.getSongTitle().length() > 0) {
                            title = item.title + nl + nl + info.getSongTitle();
                        }
                        // A non-zero status picks the online string; listeners, peak, maximum and
                        // bitrate each go on their own line.
                        shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                    }
                    shoutcast = shoutcastText;
                    artist = "";
                    album = "";
                    year = "";
                    description = item.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that produced no information is remembered, so the next
                    // request for the same URL skips the network fetch and shows the item's own
                    // fields.
                    if(item.type.isLiveStream() && (info == null || info == ShoutcastInfo.empty())) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    // Writes the mode to both the activity's playlist and the service's playlist, which can be
    // different objects, then stores its enum name under PLAYLIST_MODE where getPlaylistMode reads
    // it back; commit writes synchronously. The toast is shown only for a non-empty message.
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = null;
        if(audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if(svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPreferences3();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }

    }

    // Sets the mode through the service's setter and directly on the activity's playlist, then
    // stores the enum name under REPEAT_MODE; a null or empty message shows no toast.
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPreferences3();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }

    }

    // OK and Cancel share one listener, which tells them apart by the which argument; dismissing
    // without a button goes to cancelListener instead.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                             DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Shows pause and hides play only when active is true and the service is playing this
    // playlist; in every other case play is shown. The buttons are looked up lazily because onStop
    // does not keep them cached.
    private void updatePlaybackButtons(boolean active) {
        boolean forThisPlaylist = active && isPlayingThisPlaylist();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(forThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(forThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // False when the cache service is not bound or the name is null or empty; otherwise the name
    // is turned into a full path by the cache service and checked on disk.
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    // True for any non-null URL other than the last one that yielded no stream information; for
    // example, if lastBadHtml is stream A, asking for A gives false and for B gives true. A null
    // URL gives false.
    private boolean isNewHtml(String docText) {
        if(docText != null && !docText.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    // The parameters shadow the fields, hence the this-qualified assignments. OK opens the system
    // write-settings screen for this package with request code 50, and onActivityResult resumes
    // the chain from there; Cancel or dismissal clears the pending request.
    private void requestWriteSettings(int pendingPermissionType, int pendingPermissionItem) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionItem = pendingPermissionItem;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev605259.app891864"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio250288.this.pendingPermissionType = -1;
                        Radio250288.this.pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio250288.this.pendingPermissionType = -1;
                Radio250288.this.pendingPermissionItem = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    // Hands a freshly loaded playlist to the service without losing its place. If the service's
    // list differs in content but is the same list, the current index is taken from the service's
    // list, or, when that index is -1 or points at a different item than the service is playing,
    // the service's current item is located in the new list first by item and then by URL. The
    // service's player state is copied before the handover.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if(svcPlaylist != null) {
                Playlist.keepsCurrentTrack();
                if(!svcPlaylist.contentEquals((Object)playlist)) {
                    if(!svcPlaylist.isSameList(newPlaylist)) {
                        // A service list that is neither content-equal nor the same list belongs
                        // to some other playlist, so it is left in place and nothing is handed
                        // over.
                        return;
                    }
                    int currentTrack = svcPlaylist.getCurrentIndex();
                    if(currentTrack == -1 || !AudioItem.isSame(svcPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem svcCurrentItem = audioService.getCurrentItem();
                        if(svcCurrentItem != null) {
                            currentTrack = newPlaylist.indexOf(svcCurrentItem);
                            if(currentTrack == -1) {
                                currentTrack = newPlaylist.indexOf(svcCurrentItem.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or one past the end leaves the new list's current index as it
                    // was.
                    if(newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Null or empty messages are dropped; otherwise the shared Toast's text is replaced and shown.
    private void showToast(String message) {
        if(message == null || message.length() == 0) {
            return;
        }
        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if(toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    // White is treated as no usable color: the toolbar theme's primary color is used instead when
    // the theme attribute exists, otherwise textColor keeps its previous value. accentColor takes
    // the theme's text color with textColor as fallback. The chosen textColor then tints the play,
    // pause and stop icons and the title and time text.
    private void applyColorScheme(int primaryColor) {
        if(primaryColor == Color.WHITE) {
            int toolbarThemeId = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, toolbarThemeId));
                textColor = primaryColor;
            }
        } else {
            textColor = primaryColor;
        }
        accentColor = textColor;

        int toolbarThemeId = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarThemeId), textColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(textColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(textColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Checks in order that external storage is mounted, a playlist exists, the index gives an
    // item, the item is not a live stream, and, for ringtones, the device has phone capability;
    // each failure shows a long toast and stops. On success the item, playlist folder and type go
    // to SetRingtoneService.
    private void setAs(int listIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if(playlist != null) {
            if(playlist.isValidIndex(listIndex)) {
                item = playlist.getItem(listIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if(item != null) {
            if(item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(Radio250288.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            final Intent setIntent = new Intent(this, SetRingtoneService.class);
            setIntent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_ITEM", item);
            setIntent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            setIntent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(setIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    // Looks up the time view on first use or after it was never found; nothing is written while
    // the layout has no such view.
    @SuppressWarnings("UnnecessaryLocalVariable")
    private void setTimeText(String timeText) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    // Marks the position as current, reads the item from the adapter, hands the playlist to the
    // service and sends the play action with the track index. Nothing happens when the service is
    // not connected yet, so early taps are not queued.
    private void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio250288.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", position);
                startService(intent);

                // refreshPlaybackUi sets the title only when trackTitleView is null, so clearing
                // it here makes the next refresh write the new track's text.
                trackTitleView = null; // so this text is updated
                // When not bound yet, the same play intent is used for the binding so the
                // connection callback can finish setting up.
                if(!serviceBound) {
                    final Intent serviceIntent = intent;
                    serviceBinding = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    // Records the text in statusText before showing it so it can be saved and restored across
    // recreation.
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Accepts only the three RingtoneManager types; any other value throws
    // IllegalArgumentException, and the callers in this activity pass only those constants.
    private String ringtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch(ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250288_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // Returns radio_event; the callers discard the result.
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the material variant name.
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Builds an empty playlist description with this playlist's name, automatic source, saved
    // shuffle mode and repeat off, and gives it to the manager as its current playlist. The
    // manager is then asked to fill it from the four resource arrays and save it to the JSON file.
    // The refresh spinner starts here and is stopped by the PLAYLIST_EXPANDED broadcast or an
    // ERROR_EXPANDING status.
    private void expandPlaylist() {
        final Intent loadIntent = new Intent("com.mivorio.dev605259.app891864.Radio250288.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio250288_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio250288/radio_playlist_891864_605259_250288";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio250288_PlaylistManager.setCurrentPlaylist(newPlaylist);
        loadIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250288_track_files);
        loadIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250288_track_titles);
        loadIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250288_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250288_track_types);
        loadIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250288_playlist.json");
        loadIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        startRefreshing();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
    // row saved under listIndex by savePlaybackState. If the service is already connected it also
    // performs pending autoplay, which starts only when the service is stopped, or paused on a
    // different list, so an active session is not interrupted; the autoplay flags are cleared
    // whether or not playback started.
    private void refreshAdapter() {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio250288);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // This is the activity's own preferences file, separate from the shared file returned by
        // getPreferences3 that holds the shuffle and repeat modes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            final int savedIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
        boolean serviceMatches = false;
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                serviceMatches = playlist.isSameList(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !serviceMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending  = false;
            } else if (autoPlayPending) {
                serviceMatches = playlist.isSameList(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !serviceMatches)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Cancels the metadata task with interruption and drops the pending item and service reference
    // before the activity is destroyed.
    @Override
    protected void onDestroy() {
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; unlike getPreferences it is
    // not tied to this activity's class name.
    private SharedPreferences getPreferences3() {
        return getSharedPreferences("com.mivorio.dev605259.app891864.AudioActivity", Context.MODE_PRIVATE);
    }

    // A saved mode name wins; Enum.valueOf throws IllegalArgumentException for a name that is not
    // a ShuffleMode constant. Without a saved name the playlist's mode is used, then the
    // service's, and SEQUENTIAL when neither exists.
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPreferences3().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    // True only when the service is connected, a playlist exists and the service's list is the
    // same list.
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    // Negative positions, such as the -1 a RecyclerView reports for a row that is no longer bound,
    // are ignored.
    @Override
    public void onItemClick(int position) {
        if(position < 0) return;

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Sets up the controls and list, restores dialog and refresh state after recreation, then
    // chooses how to obtain the playlist: a load request to the manager for expandable lists, a
    // synchronous build from resource arrays otherwise, or, when the manager is already busy, only
    // the refresh flags and spinner.
    @Override
    public void onCreate(Bundle savedInstanceState) {

        boolean savedShowingInfo = false;
        boolean playlistBroadcastPending = false;

        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio250288_activity_title);
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if(musicControls != null) {
            // Specify the layout to inflate. This must be done before
            // making the view visible, or it will make two calls to
            // inflate.
            musicControls.setLayoutResource(R.layout.radio_controls);

            // Specify an id for the inflated layout.
            musicControls.setInflatedId(View.NO_ID);

            // Inflate the ViewStub
            View insertView = musicControls.inflate();

            // A failed inflate hides the stub so no empty space is left for the controls.
            if(insertView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Specify that each list item is a fixed size
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; a value already set is kept.
        if(appCode == -1) {
            appCode = AppInfo.getDefaultId(this);
        }
        // Restores the fields written by onSaveInstanceState; a saved pending track marks that its
        // metadata fetch must start again, which also makes the playlist load below use a max age
        // of 0.
        if(savedInstanceState != null) {
            savedShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrack != null) {
                playlistBroadcastPending = true;
            }
            title = savedInstanceState.getString("TrackInfoTitle");
            album = savedInstanceState.getString("TrackInfoAlbum");
            artist = savedInstanceState.getString("TrackInfoArtist");
            year = savedInstanceState.getString("TrackInfoYear");
            shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            description = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if(intent != null) {
            // Autoplay is taken from the intent only on a fresh launch; a recreated activity gets
            // -1 so rotating the screen does not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        boolean expanding = false;
        // When the manager is idle, expandable lists are requested from it and fixed lists are
        // built here and shown at once. The max age is 86400000 ms, which is 24 × 60 × 60 × 1000,
        // one day; it drops to 0 when a track info dialog or pending fetch is being restored.
        if(!Radio250288_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio250288_track_types, R.array.Radio250288_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if(savedShowingInfo || playlistBroadcastPending) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio250288/radio_playlist_891864_605259_250288";
                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Radio250288_track_files, R.array.Radio250288_track_titles,
                        R.array.Radio250288_track_descriptions, R.array.Radio250288_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh launch because a
            // recreated activity already restored them; an expansion in progress shows the
            // spinner.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio250288_track_types, R.array.Radio250288_track_files);
                needRefreshAction = playlistExpandable;
            }
            expanding = Radio250288_PlaylistManager.isExpanding(this);
            if(expanding) {
                startRefreshing();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            initialRotation = display.getRotation();
        }
        // Passing white makes applyColorScheme fall back to the toolbar theme's colors until
        // onToolbarSwatchReady supplies real ones.
        applyColorScheme(Color.WHITE);
    }

    // Dialog 2 shows track information from a freshly inflated layout whose reference is kept in
    // trackInfoView for onPrepareDialog and onSaveInstanceState; dialog 3 is the indeterminate
    // progress shown while metadata is fetched.
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one.
                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    // Pins the share action when shareItemVisible and removes it otherwise. The refresh action is
    // kept only when needRefreshAction; if a refresh was requested before the menu existed,
    // refreshPending starts its spinner now.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareItemVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem must be set before startRefreshing runs, otherwise it would only set
        // refreshPending again.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshPending) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same layout as onCreate when the ad load was deferred.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    // Puts the current playlist in the manager's static holder and asks the manager to save it to
    // the JSON file; the holder is set before the service is started.
    private void savePlaylist() {
        final Intent loadIntent = new Intent("com.mivorio.dev605259.app891864.Radio250288.PlaylistManager.action.SAVE",
                null, this, Radio250288_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250288_playlist.json");
        Radio250288_PlaylistManager.setCurrentPlaylist(playlist);
        startService(loadIntent);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Saves an expandable playlist unless a save is already running, cancels cache syncing,
    // releases both service bindings, unregisters the three receivers, stops blinking with the
    // time left visible and stops the progress polling. Cached title and seek bar views are
    // cleared so the next start looks them up again.
    @Override
    protected void onStop() {
        super.onStop();

        if(playlistExpandable && !Radio250288_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if(syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if(serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // onStart binds the cache service on every start, so it is unbound on every stop to keep
        // binds and unbinds paired.
        unbindService(cacheServiceConnection);
        cacheBound = false;

        if(audioReceiver != null) {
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

        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    // The scroll position of the track info text is read from the view only while dialog 2 is
    // showing; otherwise the last stored scrollY is not written and a restore falls back to 0.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
                if(trackInfoScrollView != null) {
                    scrollY = trackInfoScrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", scrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", title);
        outState.putString("TrackInfoAlbum", album);
        outState.putString("TrackInfoArtist", artist);
        outState.putString("TrackInfoYear", year);
        outState.putString("TrackInfoShoutcast", shoutcast);
        outState.putString("TrackInfoDescription", description);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    // Request codes 1, 2 and 3 are the pending ringtone types used in checkAndSetAs; an empty
    // result array means the request was interrupted, and any denial does nothing. The pending
    // request is cleared afterwards in every case, including codes passed to the superclass.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAs(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    // Before Android M there is no separate write-settings permission, so the result is true
    // there.
    private boolean canWriteSettings() {
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    // Request code 50 is the write-settings screen opened by requestWriteSettings; if access is
    // now granted and a request is still pending, the chain moves on to the storage-permission
    // step, otherwise the pending request is dropped.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case 50:
            if(canWriteSettings()) {
                if(pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    checkAndSetAs(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Devices reporting PHONE_TYPE_NONE, such as Wi-Fi-only tablets, count as having no phone
    // service; a missing TelephonyManager is treated as having one.
    private boolean hasPhoneService() {
        boolean result = false;
        TelephonyManager m = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(m == null || m.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    // The group id carries the action and the item id carries the playlist index, which
    // onContextItemSelected reads back. Track info is offered only when the item exists; ringtone
    // entries also require phone service.
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if(playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if(hasPhoneService()) {
                    menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // Items with id -1 go straight to the superclass. Every recognised group returns true, even
    // when a guard skips its work, while unknown groups fall back to the superclass.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();

        if(menuItemIndex != -1) {
            switch (item.getGroupId()) {
            case 1:
                // Each ringtone kind first checks write-settings access; without it the request
                // goes through requestWriteSettings and resumes in onActivityResult.
                if(ringtoneAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(1, menuItemIndex);
                    } else {
                        checkAndSetAs(1, menuItemIndex);
                    }
                }
                break;
            case 2:
                if(notificationAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(2, menuItemIndex);
                    } else {
                        checkAndSetAs(2, menuItemIndex);
                    }
                }
                break;
            case 3:
                if(alarmAllowed) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(3, menuItemIndex);
                    } else {
                        checkAndSetAs(3, menuItemIndex);
                    }
                }
                break;
            // Shares the item description as plain text with ACTION_SEND; missing playlist or item
            // shows an error toast and starts nothing.
            case 4:
                if(shareAllowed) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if(audioItem != null) {
                            String trackName = describeTrack(audioItem);
                            if(trackName.length() == 0) {
                                String appName = AppInfo.getLabel(this, appCode);
                                trackName = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND).setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and then play. The play intent carries the track index, player type 3,
            // playlist id, manager action prefix, title and a pending load intent so playback can
            // reload this playlist; IdGenerator.next gives each PendingIntent its own request code
            // so distinct requests with flags 0 do not return an earlier matching PendingIntent.
            case 11:
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(menuItemIndex);
                    if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;

                        Intent playIntent = new Intent("com.mivorio.dev605259.app891864.audio.action.PLAY", null,
                                Radio250288.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", menuItemIndex);
                        playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio250288_PlaylistManager.getActionPrefix());
                        String title = selectedItem.title;
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio250288_PlaylistManager.createLoadIntent(this,
                                "Radio250288_playlist.json");
                        playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        // With the cache service bound, the download is requested directly;
                        // otherwise a DOWNLOAD intent carrying the autoplay flag and the play
                        // PendingIntent starts the cache service.
                        if(playPendingIntent != null) {
                            if(cacheService != null) {
                                cacheService.download(selectedItem.url, false, true,
                                        playPendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", selectedItem.url);
                                serviceIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(serviceIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Queues a download without playback; live streams and items that are not downloadable
            // are ignored.
            case 12:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.enqueue(audioItem.url);
                            return true;
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", audioItem.url);
                            serviceIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                            return true;
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; there is no intent fallback
            // here.
            case 13:
                if(playlist != null && cacheService != null) {
                    AudioItem cachedAudioItem = playlist.getItem(menuItemIndex);
                    if(cachedAudioItem != null) {
                        cacheService.cancel(cachedAudioItem.url);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(menuItemIndex);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service is playing this list and the chosen row is
            // its current track, so the menu cannot pause a different playlist.
            case 16:
                if(audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            Radio250288.this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            case 17:
                if(audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null
                            , Radio250288.this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            // Resets the saved playback progress of the row to 0; for the current track of this
            // list the service's player is also released. The list is redrawn only when something
            // was changed.
            case 18:
                if(audioService != null && playlist != null) {
                    boolean changed = false;
                    if(playlist.isSameList(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if(cacheService != null) {
                            cacheService.setProgress(playlist.getItemUrl(menuItemIndex), 0);
                        }
                        changed = true;
                    } else if(cacheService != null) {
                        cacheService.setProgress(playlist.getItemUrl(menuItemIndex), 0);
                        changed = true;
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file, through the bound service or a DELETE intent to the cache
            // service.
            case 19:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if(audioItem != null) {
                        if(cacheService != null) {
                            cacheService.delete(audioItem.url);
                            return true;
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", audioItem.url);
                            startService(serviceIntent);
                            return true;
                        }
                    }
                }
                break;
            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts
            // the matching metadata task.
            case 6:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if(audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Shuffle choices do not set handled, so they are also passed to the superclass; the repeat
    // choices need a playlist. Refresh saves the scroll position before expanding the playlist
    // again.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.stop:
            if(audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        Radio250288.this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
            break;
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        // Prefers the service's now-playing text, ignoring the no_track placeholder and appending
        // the URL of a web link; without a current service track it describes the playlist's
        // current item, and with nothing at all it shares the app label.
        case R.id.share: {
            String listeningTo = "";
            if(audioService != null && audioService.hasCurrentTrack()) {

                String currentTitle = audioService.getNowPlayingText();
                if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, currentTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.isWebLink()) {
                    if(listeningTo.length() > 0) {
                        listeningTo = listeningTo + " ";
                    }
                    listeningTo = listeningTo + currentItem.url;
                }

            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                listeningTo = describeTrack(currentItem);
            }
            if(listeningTo.length() == 0) {
                String appName = AppInfo.getLabel(this, appCode);
                listeningTo = getString(R.string.listening_to, appName);
            }
            Intent intent = new Intent(android.content.Intent.ACTION_SEND).setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);

            startActivity(intent);
            handled = true;
            break;
        }
        }

        // Unhandled items go to the superclass, and its answer becomes the result.
        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    // For dialog 2 each section (artist, album, year, Shoutcast, description) shows its heading,
    // divider and text only when the field is non-empty, otherwise all three are hidden. For
    // dialog 3 it starts the metadata task for pendingTrack.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    titleText.setText(title != null && title.length() > 0 ? title
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(artist != null && artist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(album != null && album.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(album);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(year != null && year.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(year);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(shoutcast != null && shoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(shoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(description != null && description.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(description);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted because the ScrollView has no measured content yet
                        // while the dialog is being prepared; scrolling immediately would have no
                        // effect.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // restore the scroll position once the layout has been done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // Live streams are queried with StreamInfoTask unless the URL is the one that last
            // failed, which shows the item's own fields at once. Assets use AssetInfoTask and
            // anything else uses UrlInfoTask; every path reports through showTrackInfo.
            final AudioItem item = pendingTrack;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(isNewHtml(item.url)) {
                        pendingTrack = item;
                        TrackInfoTask.Callback streamListener = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfoReady(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(streamListener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingTrack = item;
                TrackInfoTask.Callback fileListener = new TrackInfoTask.Callback() {
                    @Override
                    public void onTrackInfoReady(ShoutcastInfo info) {
                        showTrackInfo(item, info);
                    }
                };
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    metadataTask = assetTask;
                    try {
                        String uri = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder joined with the item URL, for
                        // example folder radio and file a.mp3 give radio/a.mp3; a null or empty
                        // folder leaves the URL as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingTrack = null;
                        if(mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    title = item.title;
                                    shoutcast = "";
                                    artist = "";
                                    album = "";
                                    year = "";
                                    description = item.description;
                                    scrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask remoteTask = new UrlInfoTask(fileListener);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.url});
                return;
            }
            // Without a pending track, for example when a dialog is restored with nothing to
            // fetch, the progress dialog is removed by a posted call so the removal runs after the
            // current prepare-and-show.
            if(mainHandler != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    // Only expandable playlists react: an EXPANDED status expands again from resources, a SAVED
    // status reloads the file with a one-day max age, and other statuses leave the list as it is.
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Radio250288_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Binds the audio service with a START intent and player type 3 unless a binding exists or is
    // in progress, binds the cache service, registers the three receivers if missing, and
    // refreshes the controls, which does nothing until the service plays this playlist.
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so a second onStart or playTrack does not issue
        // another bind before onServiceConnected runs.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent serviceIntent = new Intent("com.mivorio.dev605259.app891864.audio.action.START", null,
                    Radio250288.this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev605259.app891864.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheServiceConnection, Context.BIND_AUTO_CREATE);

        if(audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev605259.app891864.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev605259.app891864.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev605259.app891864.Radio250288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev605259.app891864.Radio250288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev605259.app891864.Radio250288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev605259.app891864.Radio250288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev605259.app891864.Radio250288.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Records that the instance is being retained for a configuration change; onPause clears the
    // flag again.
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause so the list position survives even when the process is later
        // killed.
        savePlaybackState();
        retainingInstance = false;
    }

    // Stores the first fully visible row, or 0 when none is fully visible (-1 from the layout
    // manager), which refreshAdapter scrolls back to; with a playlist it also stores the player
    // state name and current track index.
    private void savePlaybackState() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1) {
                index = 0;
            }
            // Save the current position and play time to preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Play hands the activity's playlist to the service and starts at the playlist's current
    // index, or 0 without a playlist. Previous and next go through the service only when it is
    // playing this list; otherwise they move the local selection and redraw the rows.
    @Override
    public void onClick(View v) {
        if(v != null) {
            Intent serviceIntent;
            switch (v.getId()) {
                case R.id.play:
                    if(audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        serviceIntent = new Intent(audioService.getPlayAction(), null,
                                Radio250288.this, audioService.getClass());
                        int startPosition = 0;
                        if(playlist != null) {
                            startPosition = playlist.getCurrentIndex();
                        }
                        serviceIntent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", startPosition);
                        serviceIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
                        startService(serviceIntent);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if(audioService != null) {
                        serviceIntent = new Intent(audioService.getPauseAction(), null,
                                Radio250288.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if(audioService != null) {
                        serviceIntent = new Intent(audioService.getStopAction(), null,
                                Radio250288.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.prev:
                    if(isPlayingThisPlaylist()) {
                       serviceIntent = new Intent(audioService.getPreviousAction(), null,
                               Radio250288.this, audioService.getClass());
                       startService(serviceIntent);
                    } else if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if(isPlayingThisPlaylist()) {
                       serviceIntent = new Intent(audioService.getNextAction(), null,
                               Radio250288.this, audioService.getClass());
                       startService(serviceIntent);
                    } else if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles from the saved mode rather than from the playlist, so the choice agrees
                // with what getPlaylistMode reports.
                case R.id.indicator_shuffle:
                    if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step;
                // with no playlist the current mode counts as OFF.
                case R.id.indicator_repeat:
                    switch(playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev605259.app891864.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Applies the manager's results. For a loaded or expanded playlist, the new list gets repeat
    // off and the saved shuffle mode, is synced into the service and shown; a loaded list is saved
    // straight back and also refreshes the controls. A failed load falls back to expanding from
    // resources, and an expanding error stops the spinner.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev605259.app891864.Radio250288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceMatches = false;
                // Evaluated before playlist is replaced, so it compares the service with the
                // previous list: the service follows when it has no list or was playing the one
                // now being replaced.
                if(audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameList(playlist))) {
                    serviceMatches = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio250288_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if(serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if(audioService != null && isPlayingThisPlaylist()) {
                        if(audioService.getState() == AudioService.PlaybackState.Paused) {
                            if(blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev605259.app891864.Radio250288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.mivorio.dev605259.app891864.Radio250288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceMatches = false;
                if(audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameList(playlist))) {
                    serviceMatches = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio250288_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if(serviceMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshing();
            } else if("com.mivorio.dev605259.app891864.Radio250288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev605259.app891864.Radio250288.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for any other text.
                String statusName = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }

    // Updates the controls from AudioService broadcasts, but only while the service is playing
    // this playlist, so broadcasts about other lists or streams change nothing here.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                // Ignore broadcasts from streams and other playlists
                return;
            }
            if("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.STATE");
                intent.getIntExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 0);
                // The STATE extra must carry a PlaybackState name; Enum.valueOf throws
                // NullPointerException when it is missing and IllegalArgumentException when it is
                // unknown.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                switch(state) {
                    // Stopped resets the seek bar and time, shows play, stops blinking with the
                    // time visible, and blanks the title unless it already shows the no_track
                    // placeholder.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlaybackButtons(false);

                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);

                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // refreshPlaybackUi restarts the once-per-second progress polling, which the
                    // other states leave to end by itself.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlaybackButtons(true);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:
                        updatePlaybackButtons(false);

                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Redrawn after every state change so rows that show per-track state match the
                // service.
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same unit TimeFormatter.format takes and is shown even
                // when no seek bar has been found yet.
                int seekPosition = 0;
                if(seekBar != null) {
                    seekPosition = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track placeholder; when the service is stopped, any
                // other text is replaced by an empty title as long as the current title is not
                // already the placeholder.
                String text = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.NOW_PLAYING_TEXT");
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if("com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev605259.app891864.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Does nothing unless the service is playing this playlist. The title is written only when
    // trackTitleView is null, the time shows the service position or 0:00, and while playing the
    // polling Runnable is removed and re-posted so at most one copy is queued; the play/pause
    // buttons follow isPlaying.
    private void refreshPlaybackUi() {
        if(audioService != null && isPlayingThisPlaylist()) {
            if(audioService.hasCurrentTrack()) {
                if(trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if(audioService.isPlaying()) {
                    if(currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlaybackButtons(audioService.isPlaying());
        }
    }


    // Expands the refresh action view to show progress when the menu item exists; otherwise
    // refreshPending makes onCreateOptionsMenu start it later, and the flag is also saved across
    // recreation.
    private void startRefreshing() {
        boolean startPending = false;
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            // the refresh action isn't available yet; start once the menu is created
            startPending = true;
        }
        refreshPending = startPending;
    }

    // Collapses the refresh action view if present and clears any pending start, so a menu created
    // afterwards shows no spinner.
    private void stopRefreshing() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    @Override
    protected void onToolbarSwatchReady(int background, int content) {
        // A white background is ignored for the controls strip; the content color always reaches
        // applyColorScheme, where white falls back to the toolbar theme.
        if(background != Color.WHITE) {
            toolbarColor = background;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorScheme(content);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // The activity field must be set before execute because doInBackground reads the playlist,
    // services and views through it.
    final class CacheSyncTask extends AsyncTask {
        Radio250288 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && activity.cacheService != null) {
                boolean storageReadable = NetworkState.isStorageAvailable();
                boolean storageWritable = NetworkState.isDownloadAllowed();
                if(activity.audioService != null) {
                    boolean playingThisPlaylist = currentPlaylist.isSameList(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another list is playing so isSameAs can
                    // compare without a null check.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if(activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A record marked downloaded whose file is missing, or whose
                                // storage is not readable, is marked not downloaded; a record in
                                // DOWNLOADED state without the flag gets the flag when its file
                                // exists, and otherwise falls back to NONE.
                                if(cacheItem.downloaded) {
                                    if(!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are re-enqueued only when downloading is allowed
                                // and the item is a downloadable non-stream; PLAYING or STREAMING
                                // marks on any item other than the current one of this list become
                                // STOPPED.
                                if(storageWritable && state == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.enqueue(audioItem.url);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of this list gets STREAMING or PLAYING while the
                            // service plays, and PAUSED while paused; in any other service state
                            // it is skipped.
                            if(playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected audio service only the downloaded-flag checks run;
                    // playback states are left unchanged.
                    int count = currentPlaylist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if(audioItem != null) {
                            String uri = audioItem.url;
                            if(activity.cacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if(cacheItem.downloaded) {
                                    if(storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Nothing is redrawn after cancellation, when nothing changed, or when the list view
            // is gone.
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
