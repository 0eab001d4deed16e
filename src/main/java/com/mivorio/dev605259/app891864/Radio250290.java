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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the play, pause and stop buttons and for the
 * transport controls, and it is passed to PlaylistAdapter as both the row-click and
 * row-context-menu listener, so every user action on the list ends up in onItemClick,
 * onCreateItemContextMenu or onContextItemSelected below.
 */
public class Radio250290 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance of this activity; its only use here is isParentReachable, which
     * asks it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    private static boolean enabled = true;

    /**
     * Obtained in onCreate and used to register and unregister all receivers, so they only see
     * broadcasts sent inside this app process through the local manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Assigned when cacheConnection connects. Many context-menu actions fall back to sending an
     * intent to AudioCacheService when this is null, so the cache work still happens without a
     * binding.
     */
    private AudioCacheService audioCacheService;
    /**
     * Filled from the binder in playerConnection and cleared in onDestroy; almost every method
     * checks it for null before use because it is missing until the bind completes.
     */
    private AudioService audioService;

    /**
     * Each receiver field doubles as the "registered" flag: onStart creates and registers it only
     * when null, and onStop unregisters it and sets it back to null, so a second onStart never
     * registers twice.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * A new task is created and started each time the cache service connects; onStop cancels it so
     * it does not touch the list after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Starts at -1 and is filled from AppInfo.getDefaultId in onCreate; it selects the label used
     * in share text when nothing better describes the track.
     */
    int stationIndex = -1;

    /**
     * Mirrors the last text given to setTrackTitle even when the title view is missing, so the
     * text survives in the saved instance state and can be compared with the no_track placeholder.
     */
    private String statusText;

    private int swatchColor;

    private boolean cacheBound;

    /**
     * Remember which sound action and which row the user picked while a permission dialog or the
     * system settings screen is open; -1 in either means nothing is pending. The type holds the
     * request codes 1, 2 or 3, which later map to sound types 1, 2 and 4.
     */
    private int pendingSoundType = -1;
    private int pendingSoundIndex = -1;

    /**
     * Inflated once in onCreateDialog for dialog 2 and refilled in onPrepareDialog each time that
     * dialog is shown.
     */
    private View infoView;

    /**
     * Vertical scroll offset of the info dialog's scroll view; saved in onSaveInstanceState and
     * reapplied in onPrepareDialog so a rotated dialog returns to the same place.
     */
    int scrollY;

    /**
     * This field and the five below hold the text sections of the track info dialog. setTrackInfo
     * fills them, onPrepareDialog shows a section only when its text is non-empty, and they are
     * saved and restored across recreation.
     */
    String trackTitle;

    String trackAlbum;

    String trackArtist;

    String trackYear;

    String trackShoutcast;

    String trackDescription;

    /**
     * The item whose info is being fetched while progress dialog 3 is up; it is saved as a
     * parcelable so a recreated activity can resume the fetch, and it is cleared once info is
     * shown or the fetch is cancelled.
     */
    AudioItem pendingItem;

    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * Compared against an item url by isNewHtml to decide whether a live stream needs a fresh info
     * request; volatile makes a write from any thread visible to the UI thread. It is saved under
     * the key "LastBad7Html".
     */
    volatile String lastHtml;

    /**
     * True when the resource arrays need the playlist manager to expand them; onCreate, onRestart
     * and onStop only load, expand or save through the manager when it is set.
     */
    private boolean playlistExpandable;

    /**
     * When true, track 0 is played once both the service and the playlist are ready;
     * onServiceConnected and refreshList clear it after acting so it fires at most once.
     */
    private boolean playFirstTrack;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar's refresh item, or null before the menu is created or when refresh was removed
     * from it; showRefreshSpinner and hideRefreshSpinner act through it.
     */
    private MenuItem refreshItem;

    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner once the item is available; it is also saved across recreation.
     */
    private boolean refreshPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog is meant to be visible; both its OK button and its cancel
     * listener clear it, and onCreate uses it to avoid an age-limited playlist load.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list; it may be replaced by the service's own instance when both
     * describe the same list, so index and state changes then show up on both sides.
     */
    private Playlist playlist;

    private BackgroundTask backgroundTask;

    /**
     * The control views below are looked up lazily with findViewById and cached; titleView and
     * seekBar are set back to null in onStop, and titleView also in playTrack, so the next use
     * finds them again.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private SeekBar seekBar;

    private TextView timeView;

    private TextView titleView;

    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyToolbarColor and applied to the play, pause and stop icons and to the
     * title and time text.
     */
    private int controlColor = -536870913;

    /**
     * Derived in applyToolbarColor from the toolbar theme's text color for the current
     * controlColor.
     */
    private int controlTint = -536870913;

    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so bind and unbind stay paired even if the connection never completes.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * These flags decide which sound and share entries onCreateItemContextMenu adds and which
     * groups onContextItemSelected acts on; with the values here only the info and share entries
     * appear.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    /**
     * When true the share item is pinned to the toolbar with its own icon; otherwise it is removed
     * from the menu.
     */
    private boolean shareInMenu = true;

    /**
     * Flipped on every blink tick to alternate the time view between visible and invisible.
     */
    private boolean blinkOn = false;

    /**
     * Created when the activity is constructed on the main thread, so Runnables posted to it run
     * on the UI thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded at the end of onCreate.
     */
    private int displayRotation = -1;

    /**
     * Row to play once from the launching intent's "AutoPlayTrack" extra, or -1; it is read only
     * on a fresh start so a recreated activity does not replay it, and it is reset to -1 once
     * used.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs after bindService succeeds; the UI can only reflect the service from this point on.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through its serviceRef; if get() yields null,
            // audioService stays null and each check below skips its work.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            hasTimeDisplay();
            updateUi();

            // A paused playlist shows the blinking time after a rebind too, not only after a
            // Paused broadcast.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // Either adopts the service's playlist, when it is non-empty and the same list as
            // ours, or gives the service our playlist when it has none or an empty one; a
            // non-empty service playlist for a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    //The service's playlist is the same, in context, as the playlist associated
                    //with the activity, so we take that playlist.
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Player type 3 is the value this activity passes with every playlist it
                        // gives to the service, here and in the intents below.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();

                        // The adapter must show the adopted instance, or its rows would show the
                        // old object's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }

                isCachingEnabled();

                // A pending auto-play row takes precedence over playFirstTrack; both flags are
                // cleared here and the return skips playing track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                    return;
                }

                if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Radio250290_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio250290.this;
            cacheSyncTask.execute();

            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            backgroundTask = null;

            isCachingEnabled();
        }
    };

    //Toggles the elapsed time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Runs on each timer tick: it shows the view when blinkOn was set and hides it otherwise,
        // then flips the flag, so the time is visible every other tick. Nothing toggles while
        // timeView is null.
        @Override
        public final void run() {
            if (timeView != null) {
                if (blinkOn)
                    timeView.setVisibility(View.VISIBLE);
                else
                    timeView.setVisibility(View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        // Refreshes the progress display once and reschedules itself a second later only while the
        // service is playing, so the chain stops by itself on pause or stop; a position of -1
        // shows "0:00".
        @Override
        public final void run() {
            if (audioService == null)
                return;

            // With a seek bar present the callback is posted on the seek bar; without one it is
            // posted on the time view, which is where updateUi and onStop cancel it.
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);

                return;
            }

            hasTimeDisplay();

            int position = audioService.getPosition();
            if (position != -1)
                setTimeText(formatTime(position));
            else
                setTimeText("0:00");

            if (audioService.isPlaying())
                timeView.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * Builds the "listening to" text for an item. With a title, any artist, album and year follow
     * in parentheses; title "Song", artist "A", year "1999" gives "Song (A, 1999)", and title
     * "Song" with only year "1999" gives "Song (1999)". Web links add a space and the url. Without
     * a title the url alone is used, and a null item passes an empty string to the format string.
     */
    private String describe(AudioItem item) {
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

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    // Parts are joined with ", " only after a previous part: with no artist, album
                    // starts the list, and with neither, year stands alone.
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }

                    title = details + ")";
                }

                // The title is never empty in this branch, so web links always read as title,
                // space, url.
                text = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.url : title;

            } else {
                String url = item.url;
                if (url != null && url.length() > 0)
                    text = item.url;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request, then checks storage write permission. If it is already granted the sound
     * is set at once and the pending fields are cleared; otherwise a permission request is made,
     * after an explanation dialog if the system wants a rationale, and onRequestPermissionsResult
     * finishes the job using the stored row.
     */
    private void requestSound(int requestCode, int position) {
        pendingSoundType = requestCode;
        pendingSoundIndex = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK asks for the permission using the stored type as the request code, so
                        // onRequestPermissionsResult maps it back; Cancel or any other button
                        // drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio250290.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingSoundType);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingSoundIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingSoundIndex = -1;
                    }
                });
                return;
            }

            // No rationale is needed, so the system prompt is shown directly; the stored fields
            // stay set until the result arrives.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Request codes map to sound types: 1 to 1 (ringtone), 2 to 2 (notification) and 3 to 4
        // (alarm), the values getSoundTypeName accepts.
        switch (requestCode) {
            case 1:
                setSound(position, 1);
                break;
            case 2:
                setSound(position, 2);
                break;
            case 3:
                setSound(position, 4);
                break;
            default:
                break;
        }

        pendingSoundType = -1;
        pendingSoundIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxSaveAge as the
     * age limit extra. The answer arrives in PlaylistManagerReceiver: a loaded list is adopted,
     * and "not loaded" leads to expandPlaylist.
     */
    private void loadPlaylist(long maxSaveAge) {
        Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250290.PlaylistManager.action.LOAD", null,
                this, Radio250290_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250290_playlist.json");
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSaveAge);
        startService(intent);
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the main-thread handler: the
     * progress dialog 3 is removed and recreated fresh next time, the info fields are filled, the
     * scroll offset is reset to the top and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Sets the mode on our playlist and on the service's playlist, which may be the same object,
     * and stores the enum name under PLAYLIST_MODE where getShuffleMode reads it first. commit
     * writes synchronously. A null or empty message shows no toast, which is how the menu items
     * use it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service receives the mode through its setter and our playlist directly; the name is
     * stored under REPEAT_MODE. The broadcast handlers below reset repeat mode to
     * getRepeatModeDefault when they adopt a new playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Fills the dialog fields. The info object is compared by reference, so only the instance
     * returned by ShoutcastInfo.empty() counts as no info; real info adds its song title after a
     * blank line under the item title and builds a five-line block of status, listeners, peak,
     * maximum and bitrate. Artist, album and year are always cleared, so those sections stay
     * hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;

        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            trackTitle = info.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }

        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * The same click listener serves both buttons; it tells OK from Cancel by the button value it
     * receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button replaces the play button only when playing and the service's list is ours;
     * in every other case play is shown and pause hidden.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isSeekEnabled() {
        return false;
    }

    /**
     * False when the cache service is not bound or the path is empty; otherwise the cache service
     * maps the stored name to a full path and the file's existence decides.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * True when the url differs from the last stored one; a null url is never new. onPrepareDialog
     * uses it to start a stream info request only for a new url.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * On API 23 and later, changing system sounds needs a setting the user grants on a system
     * screen. OK opens that screen for this package with request code 50 and keeps the pending
     * type and row; onActivityResult checks the answer and resumes through requestSound. Cancel
     * clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingSoundType = requestCode;
        pendingSoundIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev605259.app891864"));
                        startActivityForResult(intent, 50);
                        return;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingSoundIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingSoundIndex = -1;
            }
        });
    }

    /**
     * Hands a new playlist to the service while keeping its current track. If the service list
     * differs in content from ours but is the same list as the new one, its current index is
     * reused when that index still holds the playing item; otherwise the item is looked up in the
     * new list, first as an item and then by url. A service list of some other list stops here
     * without handing anything over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.keepsCurrentTrack();

            if (!servicePlaylist.contentEquals(playlist)) {
                if (!servicePlaylist.isSameList(newPlaylist))
                    return;

                // Example: the service's index is -1 while it plays item X, and X sits at row 5 of
                // the new list, so row 5 becomes current; had index 3 of the service list held X,
                // row 3 of the new list would be used without a search.
                int index = servicePlaylist.getCurrentIndex();

                if (index == -1 ||
                        !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

                    //The current track is not at the current index, look for it in the new playlist.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOf(currentItem.url);
                    } else {
                        index = -1;
                    }
                }

                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            // The player state is copied in every case where the service already had a playlist,
            // including when the content was equal.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Empty or null messages are ignored; the single Toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    /**
     * A color of -1 means none was supplied, so the toolbar theme's primary color is used; if the
     * theme attribute is missing, controlColor keeps its previous value. The tint is then derived
     * from the theme's text color, but the views below are colored with controlColor itself.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, themeResId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }

        controlTint = controlColor;

        int themeResId = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            controlTint = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeResId), controlColor);

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(controlColor);

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(controlColor);

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Validates in order: external storage mounted, playlist present, row valid, item not a live
     * stream, and a phone-capable device for ringtones. Each failure shows a long toast and stops.
     * Otherwise SetRingtoneService is started with the item, its playlist folder and the sound
     * type, and it reports back by broadcast to SetRingtoneReceiver.
     */
    private void setSound(int position, int soundType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            // getSoundTypeName throws for anything other than 1, 2 or 4, so soundType must be one
            // of those values.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist.isValidIndex(position))
            item = playlist.getItem(position);
        else
            item = null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhoneDevice() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private void setTimeText(String text) {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(text);
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Marks the row current, then starts playback only when the adapter has an item at that row
     * and the service is known; the current index is changed even when nothing is played. The
     * intent carries the row so the service plays that exact track.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", position);
            startService(intent);

            // Forgetting the title view makes the next updateUi re-read the now-playing text,
            // since updateUi only writes the title when the view is not cached.
            titleView = null;

            // Binds if needed and returns, since onServiceConnected updates the UI once the
            // service arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            updateUi();
        }
    }

    /**
     * The text is recorded before the view lookup so it is saved even when the view does not exist
     * yet.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps the sound type values used by setSound, 1, 2 and 4, to display names; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;

        switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    private static String getEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Installs a fresh, named playlist with the saved shuffle mode and repeat OFF as the manager's
     * current playlist, then asks the manager to expand the resource arrays into it and save the
     * result to the JSON file. The spinner runs until PLAYLIST_EXPANDED, or an ERROR with
     * ERROR_EXPANDING status, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250290.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio250290_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio250290/radio_playlist_891864_605259_250290";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio250290_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio250290_track_files);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio250290_track_titles);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio250290_track_descriptions);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio250290_track_types);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250290_playlist.json");
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the row saved by savePosition. With a known service it may start one track: a pending
     * auto-play row, or track 0 when playFirstTrack is set.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio250290));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameList(audioService.getPlaylist());
                // The && binds tighter than ||, so the track plays when the service is stopped, or
                // when it is paused on a different list; a service paused on this same list is
                // left alone. The pending row is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            } else {
                if (!playFirstTrack)
                    return;

                boolean isSame = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                    playTrack(0);
            }

            playFirstTrack = false;
        }
    }

    /**
     * Private preferences file holding the saved shuffle and repeat mode names.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev605259.app891864.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins; without one, our playlist's mode is used, then the service's, and
     * SEQUENTIAL last. valueOf throws IllegalArgumentException if the stored string is not a
     * ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's player state and current index, in this activity's own preferences; refreshList
     * reads the row back under "listIndex".
     */
    private void savePosition() {
        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The gate for mirroring the service: true only when the service is known and its playlist is
     * the same list as ours.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * The time view is made visible after stopping the timer so a blink cannot leave it hidden;
     * nothing happens while the view is null.
     */
    private void stopBlinking() {
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so only later
     * versions need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * A missing telephony manager counts as a phone; only a device reporting PHONE_TYPE_NONE is
     * treated as unable to take a ringtone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the spinner.
     */
    private void showRefreshSpinner() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            //The menu item isn't ready yet; show the spinner once it is.
            pending = true;
        }
        refreshPending = pending;
    }

    /**
     * Looks up the seek bar if needed and puts it and the time text back to zero.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    /**
     * Always clears the pending flag, so a spinner requested earlier is not started when the menu
     * is later created.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        refreshPending = false;
    }

    /**
     * Does nothing unless the service is playing our list. Otherwise it shows the current time,
     * restarts the one-second progress chain while playing and sets the play and pause buttons;
     * removing the callback before posting keeps just one chain running.
     */
    private void updateUi() {
        if (audioService == null || !isPlayingPlaylist())
            return;

        if (audioService.hasCurrentTrack()) {
            if (titleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            if (audioService.isPlaying() && timeView != null) {
                timeView.removeCallbacks(progressUpdater);
                timeView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * The manager reads the playlist from its static slot, so it is set before the SAVE intent is
     * sent.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250290.PlaylistManager.action.SAVE", null,
                this, Radio250290_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250290_playlist.json");
        Radio250290_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * A negative position such as RecyclerView.NO_POSITION is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as its item id and the action as its group id, which is
     * how onContextItemSelected recovers both. Group 6 is track info, and groups 1 to 4 are
     * ringtone, notification sound, alarm sound and share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {

            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone is offered only on phone-capable devices, matching the check in setSound.
        if (ringtoneEnabled && isPhoneDevice())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250290_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" style name.
        return helper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingSoundIndex != -1)
                    requestSound(pendingSoundType, pendingSoundIndex);
            } else {
                pendingSoundType = -1;
                pendingSoundIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {

        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play) {

            if (audioService != null) {

                // The playlist is handed over before the play intent so the service plays from
                // this list; the current row, or 0 without a playlist, becomes the track index.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {

            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {

            if (isPlayingPlaylist()) {

                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);

            } else if (playlist != null) {

                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {

                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);

            } else if (playlist != null) {

                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE using the same precedence as getShuffleMode,
            // so the effective mode is what gets flipped.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE
                    , getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL
                    , getString(R.string.audio_shuffle_is_off));

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the default
            // OFF is the starting point, so the first press selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : getRepeatModeDefault()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK
                        , getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS
                        , getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF
                        , getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // Track info only records the item and shows progress dialog 3; onPrepareDialog for that
        // dialog starts the actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    audioItem.type.isLiveStream();

                    pendingItem = audioItem;

                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Each sound action checks the write-settings permission first and, once it is
                    // held, the storage permission inside requestSound.
                    if (canWriteSettings())
                        requestSound(1, position);
                    else
                        requestWriteSettings(1, position);

                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestSound(2, position);
                    else
                        requestWriteSettings(2, position);

                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestSound(3, position);
                    else
                        requestWriteSettings(3, position);

                    return true;
                }
                break;

            case 4:
                if (shareEnabled) {

                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // describe always runs its result through the listening_to string, so
                            // the fallback below applies only when that produces an empty string.
                            String message = describe(audioItem);

                            if (message.length() == 0)
                                message = getString(R.string.listening_to
                                    , AppInfo.getLabel(this, stationIndex));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                        } else {

                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                        }

                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Downloads the track and plays it when done: a play intent for the service is wrapped
            // in a PendingIntent and handed to the cache service, directly when bound or through a
            // DOWNLOAD intent otherwise. Live streams and items that are not downloadable are
            // skipped.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {

                        // Request codes come from IdGenerator so each PendingIntent is distinct;
                        // PendingIntents with equal intents and request codes would be treated as
                        // the same one.
                        int requestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String audioTitle = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev605259.app891864.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
                        if (pl != null)
                            playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_ID", pl.id);
                        playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio250290_PlaylistManager.getActionPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TITLE", audioTitle);

                        // The load request for the saved playlist travels inside the play intent
                        // as its own PendingIntent.
                        Intent loadIntent = Radio250290_PlaylistManager.createLoadIntent(this,
                                "Radio250290_playlist.json");
                        playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent onSuccessIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (onSuccessIntent != null) {

                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, onSuccessIntent);

                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY_INTENT",
                                        onSuccessIntent);

                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();

                        } else {

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                .show();
                        }
                    }
                }
                break;

            // Queues a download without auto-play, through the bound service or by a DOWNLOAD
            // intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {

                        if (audioCacheService != null) {
                            audioCacheService.enqueue(audioItem.url);
                            return true;
                        }

                        Intent cacheIntent = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", audioItem.url);
                        cacheIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", false);

                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one this case does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioCacheService.cancel(audioItem.url);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row the service is currently playing from our list,
            // and turn off auto-play first.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(pauseIntent);

                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);

                    return true;
                }
                break;

            // Resets a track's saved progress to 0; if it is the track now loaded in the service,
            // the player is released first. The list is redrawn only when something was reset and
            // the adapter exists.
            case 18:
                if (audioService != null && playlist != null) {

                    boolean flushed = false;

                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemUrl(position), 0);

                        flushed = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUrl(position), 0);

                        flushed = true;
                    }

                    if (flushed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached file, through the bound service or by a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.url);
                            return true;
                        }

                        Intent deleteIntent = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", audioItem.url);

                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio250290_activity_title);

        // The stub is replaced by the radio_controls layout; with NO_ID as the inflated id, the
        // inflated view keeps the id from that layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);

            View view = viewStub.inflate();
            if (view == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1)
            stationIndex = AppInfo.getDefaultId(this);

        boolean showTrackInfo;
        boolean gettingInfo;

        // Restores what onSaveInstanceState wrote; gettingInfo is true while the info dialog or an
        // info fetch was in progress.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = showTrackInfo || pendingItem != null;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");

            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also sets the text view when it exists.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            gettingInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh start reads the auto-play extra, so rotating the screen does not
            // restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // When the manager is idle, an expandable playlist is loaded from the saved file and
        // everything else is built here from the four resource arrays and shown at once.
        if (!Radio250290_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio250290_track_types, R.array.Radio250290_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                long maxSaveAge;
                // The load is limited to a day-old save unless the info dialog was showing or
                // being fetched, in which case 0 is passed as the age limit.
                if (!showingTrackInfo && !gettingInfo)
                    maxSaveAge = DateUtils.DAY_IN_MILLIS;
                else
                    maxSaveAge = 0;

                loadPlaylist(maxSaveAge);

            } else {

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio250290/radio_playlist_891864_605259_250290";

                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                    R.array.Radio250290_track_files,
                    R.array.Radio250290_track_titles,
                    R.array.Radio250290_track_descriptions,
                    R.array.Radio250290_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();

                this.playlist = resourceExpander.build();

                refreshList();
            }

        } else { //Playlist manager is loading or expanding...

            // The manager is already working, so its broadcast will deliver the playlist; only a
            // fresh start recomputes whether refresh is offered, since a recreated activity
            // restored those flags.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio250290_track_types, R.array.Radio250290_track_files);

                refreshNeeded = playlistExpandable;
            }

            if (Radio250290_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // The hardware volume keys then change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyToolbarColor take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:

                infoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setView(infoView)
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

            case 3: {

                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return pd;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                showRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument super call belongs to the base activity.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true /* mayInterruptIfRunning */);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, and refreshList restores it once
                // the expanded playlist arrives.
                savePosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Builds share text from the service's now-playing text, skipping the no_track
            // placeholder, and appends the url for web links; without a current service track it
            // describes our playlist's current row, and the station label is the last fallback.
            case R.id.share: {

                String header = "";

                if (audioService != null && audioService.hasCurrentTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {

                        header = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isWebLink()) {
                        if (header.length() > 0)
                            header += " ";

                        header += currentItem.url;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    header = describe(playlist.getCurrentItem());
                }

                if (header.length() == 0)
                    header = getString(R.string.listening_to
                        , AppInfo.getLabel(this, stationIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, header);

                startActivity(intent);

                handled = true;
                break;
            }

            // Both shuffle items leave handled false, so the base class still sees the item after
            // the mode is saved.
            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {

            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView tv;

        if (id == 2) {

            // Nothing is filled unless the info is meant to be showing and the view exists.
            if (!showingTrackInfo || infoView == null)
                return;

            tv = (TextView)infoView.findViewById(R.id.title_text);
            if (tv != null)
                tv.setText(trackTitle != null && trackTitle.length() > 0 ?
                    trackTitle : getString(R.string.track_has_no_title));

            View artistHeading = infoView.findViewById(R.id.artist_heading);
            View artistLine = infoView.findViewById(R.id.artist_line);
            tv = (TextView)infoView.findViewById(R.id.artist_text);

            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else { //(trackArtist == null || trackArtist.length() == 0)
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            View albumHeading = infoView.findViewById(R.id.album_heading);
            View albumLine = infoView.findViewById(R.id.album_line);
            tv = (TextView)infoView.findViewById(R.id.album_text);

            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else { //(trackAlbum == null || trackAlbum.length() == 0)
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            View yearHeading = infoView.findViewById(R.id.year_heading);
            View yearLine = infoView.findViewById(R.id.year_line);
            tv = (TextView)infoView.findViewById(R.id.year_text);

            if (trackYear != null && trackYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else { //(trackYear == null || trackYear.length() == 0)
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)infoView.findViewById(R.id.shoutcast_text);

            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else { //(trackShoutcast == null || trackShoutcast.length() == 0)
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

            View descriptionHeading = infoView.findViewById(R.id.description_heading);
            View descriptionLine = infoView.findViewById(R.id.description_line);
            tv = (TextView)infoView.findViewById(R.id.description_text);

            String description = trackDescription;

            if (description != null && description.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(description);
                    tv.setVisibility(View.VISIBLE);

                    final ScrollView scroll = (ScrollView)infoView.findViewById(R.id.scrollview);

                    if (scroll != null) {
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling earlier would be limited by the old content height.
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, scrollY);
                            }
                        });
                    }
                }
            } else { //(description == null || description.length() == 0)
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (tv != null)
                    tv.setVisibility(View.GONE);
            }

        } else if (id == 3) {

            // Without a pending item nothing can be fetched, so a task reporting the failure is
            // posted to the handler.
            AudioItem audioItem = pendingItem;
            if (audioItem == null) {
                if (handler != null)
                    handler.post(new UnableToTrackInfoTask(this));

                return;
            }

            // Live streams start a stream info request only for a url that isNewHtml reports as
            // new; otherwise the dialog is shown at once with empty info.
            if (audioItem.type.isLiveStream()) {
                if (isNewHtml(audioItem.url)) {
                    pendingItem = audioItem;

                    ResolveCallback listener = new ResolveCallback(this, audioItem);
                    StreamInfoTask task = new StreamInfoTask(listener);
                    infoTask = task;
                    task.execute(new String[]{audioItem.url});

                } else {

                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                }

                return;
            }

            pendingItem = audioItem;

            AssetInfoListener listener = new AssetInfoListener(this, audioItem);

            // Asset items are opened through the AssetManager, with the playlist folder prefixed
            // when set: folder "tracks" and url "a.mp3" open "tracks/a.mp3". If opening fails the
            // fetch state is cleared and the info is shown from the item alone.
            if (audioItem.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(listener);
                infoTask = task;

                try {

                    String assetName = audioItem.url;
                    String assetFolder = playlist != null ? playlist.folder : null;

                    if (assetFolder != null && !"".equals(assetFolder))
                        assetName = assetFolder + "/" + assetName;

                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});

                } catch (IOException e) {
                    e.printStackTrace();

                    infoTask = null;

                    pendingItem = null;

                    if (handler != null)
                        handler.post(new ShowTrackInfoTask(this, audioItem));
                }

                return;
            }

            // Any other item is looked up by url in the background.
            UrlInfoTask task = new UrlInfoTask(listener);
            infoTask = task;
            task.execute(new String[]{audioItem.url});
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSound(pendingSoundIndex, 1);
                }
                break;
            }

            case 2: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSound(pendingSoundIndex, 2);
                }
                break;
            }

            case 3: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setSound(pendingSoundIndex, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingSoundIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdManager.reset();

            PlaylistStatus status = Radio250290_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && infoView != null) {
            View scroll = infoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                scrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            // The START action with player type 3 goes to the service through the bind intent.
            Intent intent = new Intent("com.mivorio.dev605259.app891864.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // Bound on every start because onStop always unbinds it, keeping the calls paired.
        bindService(new Intent("com.mivorio.dev605259.app891864.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);

        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev605259.app891864.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev605259.app891864.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev605259.app891864.Radio250290.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev605259.app891864.Radio250290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev605259.app891864.Radio250290.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev605259.app891864.Radio250290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev605259.app891864.Radio250290.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio250290_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistState();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        stopBlinking();
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int controlsColor, int toolbarColor) {
        if (controlsColor != -1) {
            swatchColor = controlsColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(swatchColor);
        }

        applyToolbarColor(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev605259.app891864.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean wasSame = false;

            if ("com.mivorio.dev605259.app891864.Radio250290.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Checked before the playlist is replaced: the service counts as ours when it has
                // no playlist or the same list as the old one.
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSameList(playlist)))
                    wasSame = true;

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio250290_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Writes the adopted list back through the manager, now carrying the repeat
                    // and shuffle modes just applied.
                    savePlaylistState();

                    //If the service's playlist was the activity's playlist, keep that association.
                    if (wasSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isSeekEnabled();
                    hasTimeDisplay();
                    updateUi();

                    // Restores the blinking paused display when the service is paused on the
                    // adopted list.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();

                    isCachingEnabled();
                }
                return;
            }

            if ("com.mivorio.dev605259.app891864.Radio250290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev605259.app891864.Radio250290.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSameList(playlist)))
                    wasSame = true;

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Radio250290_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (wasSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCachingEnabled();
                }

                // The spinner started by expandPlaylist is hidden even when no playlist came back.
                hideRefreshSpinner();
                return;
            }

            if (!"com.mivorio.dev605259.app891864.Radio250290.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev605259.app891864.Radio250290.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra(
                        "com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
            isCachingEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED".equals(action)) {

                String stateChanged = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.STATE");
                intent.getIntExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 0);

                // The state extra is a PlaybackState name; valueOf turns it back into the enum.
                switch (AudioService.PlaybackState.valueOf(stateChanged)) {
                    case Preparing:
                        // Preparing shows the pause button and zero progress before playback
                        // begins, with the title taken from the service.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();

                        // A stopped track clears the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        isSeekEnabled();
                        hasTimeDisplay();
                        // updateUi restarts the one-second progress chain now that playback runs.
                        updateUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn so per-row playback state follows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }

            if ("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
                    // The position extra defaults to 0 when absent.
                    seekBar.setProgress(seekPosition);
                    setTimeText(formatTime(seekPosition));
                    return;
                }

                hasTimeDisplay();

                int seekPosition = intent.getIntExtra(
                        "com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(seekPosition));
                return;
            }

            if ("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                showsNowPlayingText();

                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev605259.app891864.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a stopped service blanks any
                // other new text unless the title already shows the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);

                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";

                setTrackTitle(nowPlayingText);
                return;
            }

            if (!"com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev605259.app891864.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev605259.app891864.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs off the main thread to reconcile the cache service's entries for each playlist row
         * with the files on disk and with what the player is doing, returning whether anything
         * changed. Both loops stop early once the task is cancelled.
         */
        Radio250290 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {

            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {

                // Downloaded flags are kept only when storage is usable and the file exists;
                // queued downloads are resumed only when downloading is allowed.
                boolean allowCaching = NetworkState.isStorageAvailable();
                boolean allowDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isActivity = playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as the current
                    // one; isCurrent is combined with isActivity wherever it is used.
                    AudioItem currentItem = isActivity ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.url;
                        boolean isCurrent = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem ci = activity.audioCacheService.getItem(url);

                            // A downloaded entry whose file is gone, or whose storage is
                            // unavailable, loses its flag; an entry in DOWNLOADED state without
                            // the flag gets the flag when the file exists and is reset to NONE
                            // otherwise. Example: a tracked, downloaded track whose file was
                            // deleted has its flag cleared and marks the list as changed.
                            if (ci.downloaded) {
                                if (!(allowCaching && activity.isCachedFileAvailable(ci.fileName))) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowCaching && activity.isCachedFileAvailable(ci.fileName))
                                    activity.audioCacheService.setDownloaded(url, true);
                                else
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);

                                changed = true;
                            }

                            CacheItem.CacheState state = ci.state;

                            if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    activity.audioCacheService.enqueue(audioItem.url);

                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isActivity || !isCurrent)) {

                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item of our list is marked STREAMING or PLAYING while
                        // playing and PAUSED while paused, so its row shows the live state.
                        if (isActivity && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);

                                changed = true;

                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);

                                changed = true;
                            }
                        }
                    }

                } else { //activity.audioService == null

                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.url;

                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem ci = activity.audioCacheService.getItem(url);

                            if (ci.downloaded) {
                                if (allowCaching && activity.isCachedFileAvailable(ci.fileName))
                                    continue;

                                activity.audioCacheService.setDownloaded(url, false);

                            } else {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (allowCaching && activity.isCachedFileAvailable(ci.fileName))
                                    activity.audioCacheService.setDownloaded(url, true);
                                else
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                            }

                            changed = true;
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result is boxed because the raw AsyncTask works with Object values.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object objRet) {
            Boolean changed = (Boolean)objRet;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
