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
import android.content.res.AssetManager;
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

import com.mivorio.dev605259.app891864.AudioService.PlaybackState;
import com.mivorio.dev605259.app891864.CacheItem.CacheState;
import com.mivorio.dev605259.app891864.Playlist.AdvanceReason;
import com.mivorio.dev605259.app891864.Playlist.PlaylistSource;
import com.mivorio.dev605259.app891864.Playlist.RepeatMode;
import com.mivorio.dev605259.app891864.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Implements the click listener for the control buttons, plus the row-click and row-context-menu
 * callbacks that PlaylistAdapter invokes. refreshTrackList passes this instance to the adapter for
 * those callbacks.
 */
public class Radio250279 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is its only
     * use here.
     */
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null until a Stopped broadcast looks it up by id. progressUpdater and the
     * POSITION_CHANGED branch check for null and then update only the time text.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setTimeText. It is also the view the blink timer toggles and the view
     * progressUpdater reposts itself on when there is no seek bar.
     */
    private TextView currentTimeView;
    /**
     * Inflated by onCreateDialog for dialog 2 and read later by onPrepareDialog and
     * onSaveInstanceState; it is null until that dialog has been created once.
     */
    private View trackInfoView;
    // Track info.
    String trackTitle;
    /**
     * These strings are what dialog 2 displays. onSaveInstanceState writes them to the bundle and
     * onCreate reads them back, so the dialog's content survives the activity being recreated.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the track-info scroll view. It is captured on save only while the
     * dialog is showing, and reset to 0 whenever showTrackInfo prepares new content.
     */
    int trackInfoScrollY;
    /**
     * True from the moment showTrackInfo calls showDialog(2) until the user presses OK or cancels.
     * onPrepareDialog fills the dialog only while it is true, and onCreate restores it from the
     * bundle.
     */
    boolean showingTrackInfo;
    /**
     * Item whose information is being fetched. onContextItemSelected sets it before showDialog(3),
     * and showTrackInfo or the cancel and error paths clear it. If it is non-null on save, it is
     * stored as a parcelable so the fetch can restart after recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * The fetch currently in flight. It is cancelled by the progress dialog's cancel listener and
     * by onDestroy, and set to null once showTrackInfo receives a result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info fetch reported an error. isNewBadHtml compares
     * against it so the same failing stream is not fetched again. Because the field is volatile, a
     * write from another thread is visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Obtained in onCreate; all three receivers are registered on it in onStart and unregistered
     * from it in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set when cacheConnection connects. Context-menu actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private BackgroundTask cacheListener;
    /**
     * Last text passed to setTrackTitle, kept even when the title view could not be found. It is
     * saved in the bundle and compared with the no_track string when the player stops.
     */
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getDefaultId. The share actions
     * use it to get the label shown when a track has no description.
     */
    int defaultTitleRes = -1;

    // Flag to indicate if we need to refresh the action bar
    private boolean refreshNeeded;
    /**
     * Set when the refresh progress should be shown before the refresh menu item exists.
     * onCreateOptionsMenu replays it once the item is found, and hideRefreshAction clears it.
     */
    private boolean progressPending;
    /**
     * Whether the resource arrays describe a playlist the manager service must expand. It controls
     * loading in onCreate, reloading in onRestart and saving in onStop, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    // Pending permission request.
    private int pendingPermRequest = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track position it applies to.
     * They are kept across the rationale dialog, the settings screen and the permission callback.
     * Every exit path resets both to -1, and onActivityResult continues only when both differ from
     * -1.
     */
    private int pendingPermType = -1;
    // Main playlist.
    private Playlist playlist;
    // Stuff related to a playlist save / refresh.
    private MenuItem refreshMenuItem;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Started when the cache service connects and cancelled in onStop; its doInBackground checks
     * isCancelled between playlist items.
     */
    private CacheSyncTask cacheTask;
    private boolean cacheBound;
    /**
     * Created lazily by showToast and then reused for every later message.
     */
    private Toast toast = null;
    private int toolbarColor;
    private int themeColor = -1 & ~(1 << 29);
    private int accentColor = -1 & ~(1 << 29);

    // Data used to interact with our service.
    private boolean playerBound = false;
    /**
     * Set when bindService is issued for the player, before the connection callback arrives. It
     * keeps onStart and playTrack from binding twice, and onStop unbinds if either this flag or
     * playerBound is set.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * These flags gate both which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareItem = true;

    /**
     * Flipped on every blink tick, so the time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Started when the player pauses on this playlist and stopped on Playing, Preparing, Stopped
     * and in onStop; each stop site forces the time view visible again so it cannot stay hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the no-argument constructor while the activity is being built, so it posts to
     * the main thread's looper. It is used to run dialog changes requested from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the displayed position once and reschedules itself every 1000 ms while the service
     * reports playing. Once playback stops it is not reposted, so the chain ends by itself. It is
     * posted on the seek bar when one exists and on the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    int currentPos = audioService.getPosition();
                    // The service reports -1 when it has no position, and that is shown as 0:00.
                    if (currentPos != -1) {
                        setTimeText(TimeFormatter.format(currentPos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
                else {
                    int currentPos = audioService.getPosition();
                    seekBar.setProgress(currentPos);
                    if (currentPos != -1) {
                        setTimeText(TimeFormatter.format(currentPos));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Index taken from the launching intent's AutoPlayTrack extra on a fresh start only. It is
     * consumed once, by onServiceConnected or refreshTrackList, whichever finds both a playlist
     * and a service.
     */
    private int autoPlayIndex = -1; //track to autoplay or -1
    private boolean pendingAutoPlay;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotationIndex = -1;

    /**
     * Builds the share text "title (artist, album, year)", including only the parts that are
     * non-empty, and appends the URL for web links. When there is no title, the URL alone is used.
     * The result is wrapped in the listening_to format string. Example: title "Song", no artist,
     * album "A", year "1999" gives "Song (A, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String trackDesc = "";
        if (item != null) {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album and year is
                // present; a title with none of them stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    }
                    else {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                // Web links get their URL after a space. Because this branch is inside the
                // has-title case, the length check always sees a non-empty title here.
                if (item.isWebLink()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.url;
                }
                trackDesc = itemTitle;
            }
            else {
                // Without a title, the URL stands in. If the URL is also missing, trackDesc stays
                // empty and only the format string's own text remains.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    trackDesc = item.url;
                }
            }
        }
        return getString(R.string.listening_to, trackDesc);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is already granted,
     * setRingtone runs at once with the type mapped from the request code. Otherwise the
     * permission is requested, either directly or after a rationale dialog, and the answer arrives
     * in onRequestPermissionsResult under the same code. The second argument is the track
     * position, not a ringtone type.
     */
    private void requestStoragePermission(int request, int type) {
        pendingPermRequest = request;
        pendingPermType = type;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener, so it switches on which button was
                        // pressed. Only OK goes on to request the permission, reusing the stored
                        // request code so onRequestPermissionsResult can map it back.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio250279.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        request);
            }
        }
        else {
            // Codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm types;
            // any other code does nothing but still clears the pending state below.
            switch (request) {
                case 1:
                    setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here so a later permission callback or activity result cannot replay this
            // request.
            pendingPermRequest = -1;
            pendingPermType = -1;
        }
    }

    /**
     * Mirrors the code mapping in requestStoragePermission and uses the stored pendingPermType as
     * the track position. An empty grantResults array, which is what a cancelled request gives,
     * does nothing. Pending state is cleared afterwards for every code, including ones passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    /**
     * Asks the playlist-manager service to load the saved playlist file, passing a maximum age in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * which PlaylistManagerReceiver handles. onCreate passes one day, or 0 when restoring
     * track-info state.
     */
    private void loadPlaylist(long maxAgMs) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev605259.app891864.Radio250279.PlaylistManager.action.LOAD",
                null,
                this,
                Radio250279_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME",
                "Radio250279_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgMs);
        startService(loadIntent);
    }

    /**
     * Applies the mode both to this activity's playlist and to the service's playlist, which may
     * be separate objects. It then persists the mode name under PLAYLIST_MODE, where
     * getShuffleMode gives it priority on later reads. A null or empty message suppresses the
     * toast.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this already
                // sees the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and to the local playlist and stores it under REPEAT_MODE.
     * Playlists arriving through PlaylistManagerReceiver are reset to OFF, so the mode set here
     * lasts only until the next load or expand.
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
            SharedPreferences.Editor editor = prefs.edit();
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
     * Called from the fetch callbacks. It clears the task fields at once, then posts the UI work
     * to the handler, which closes the progress dialog (3), builds the title and stream-status
     * text, and opens the info dialog (2). Artist, album and year set earlier by onTrackInfoLoaded
     * are kept for non-live items.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String infoText;
                    // info is compared by reference with ShoutcastInfo.empty(), so only a result
                    // that is a different object fills the status section.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank line
                        // and then the song, joined with the platform line separator.
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else {
                            trackTitle = item.title;
                        }
                        // Status is shown as online for any non-zero value. Each status line is
                        // followed by a separator, so the listener, peak, maximum and bitrate
                        // figures appear one per line.
                        infoText = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackTitle = item.title;
                        infoText = "";
                    }
                    trackShoutcast = infoText;
                    // Live streams clear artist, album and year, so values left over from an
                    // earlier non-live lookup do not appear in this stream's dialog.
                    if (item.type.isLiveStream()) {
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                    }
                    trackDescription = item.description;
                    // New info always opens scrolled to the top; only a restored dialog uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    final String url = item.url;
                    boolean isNewerBadHtml = isNewBadHtml(url);
                }
            });
        }
    }

    /**
     * OK and Cancel share one listener, which must distinguish them by the which argument. The
     * cancel listener covers back-press and outside taps, which press neither button.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener buttonListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows only when the service is playing and its playlist is this one; in
     * every other case the play button shows. Buttons are looked up lazily and skipped if the
     * layout lacks them.
     */
    private void updatePlaybackButtons(boolean isPlaying) {
        boolean togglePlayPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (togglePlayPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (togglePlayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Returns true for a non-null URL that differs from the last failing one. A null URL gives
     * false, so onPrepareDialog shows empty info instead of starting a fetch.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Negative positions are ignored; any other row click starts that track at once.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id encodes the action and the item id carries the row position;
     * onContextItemSelected decodes both. The info entry (group 6) is added only when the item
     * exists, and the ringtone entry also requires telephony as judged by hasCellular.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The time view is looked up on first use and cached until onStop clears the cached views.
     */
    private void setTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package with
     * request code 50. onActivityResult handles the return and, if writing is now allowed,
     * continues to the storage-permission step with the same pending request.
     */
    private void requestWriteSettingsPermission(int request, int type) {
        pendingPermRequest = request;
        pendingPermType = type;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is pointed at one application through a package:
                        // URI.
                        intent.setData(Uri.parse("package:com.mivorio.dev605259.app891864"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * One Toast is created lazily and reused, with its text replaced on each call. Null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A customColor of -1 means no custom color, so the primary color of the toolbar_theme style
     * is used, if that attribute is defined. Otherwise the custom color is used. The resulting
     * theme color tints the play, pause and stop icons with SRC_IN and colors the title and time
     * text. If the attribute is missing and no custom color is given, themeColor keeps its
     * previous value.
     */
    private void applyToolbarTheme(int customColor) {
        if (customColor == -1) {
            int toolbarThemeAttr = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, toolbarThemeAttr));
            }
        }
        else {
            themeColor = customColor;
        }
        accentColor = themeColor;

        // accentColor starts as the theme color and is replaced by the style's text color when the
        // attribute resolves.
        int swatchTheme = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
        if (swatchTheme != 0) {
            accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, swatchTheme), themeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null) {
            textview.setTextColor(themeColor);
        }
        textview = (TextView) findViewById(R.id.time_current);
        if (textview != null) {
            textview.setTextColor(themeColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the item is not a live stream, and that a ringtone is not requested
     * on a device without telephony. Each failure shows a long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                        ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Only TYPE_RINGTONE is refused without telephony; notification and alarm
                        // sounds are still allowed.
                        if (!hasCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view is missing, because it is saved with the instance
     * state and used by the Stopped and now-playing checks.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Marks the track current in the local playlist, then reads it back through the list adapter,
     * so the adapter must be attached. The service gets this playlist and a play intent with the
     * index. Clearing trackTitleView makes refreshPlaybackUi look it up again and overwrite it
     * with the service's now-playing text.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            // When the service is not yet bound, binding is requested and the connection callback
            // refreshes the UI; otherwise the UI is refreshed immediately.
            if (!playerBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Keeps audioService and playerBound in step with the player service binding; every use of
     * audioService elsewhere depends on what this connection sets.
     */
    private ServiceConnection playerConnection
            = new ServiceConnection() {
        // The service comes from the binder's serviceRef, and get() may return null. The UI is
        // refreshed and blinking starts if the service is paused on this playlist. Then the
        // playlists are reconciled: a service with an empty list receives ours, and a service
        // holding the same list has its object adopted here and by the adapter, so both sides
        // change one instance.
        @Override
        public final void onServiceConnected(
                ComponentName name,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            playerBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                boolean isPlaying = isPlayingThisPlaylist();
                AudioService.PlaybackState playbackState = audioService.getState();
                if (isPlaying) {
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            Playlist newPlaylist = null;
            // Without a local playlist nothing is reconciled and autoplay waits; refreshTrackList
            // handles it once the playlist arrives.
            if (playlist == null || audioService == null) {
                return;
            }
            newPlaylist = audioService.getPlaylist();
            if (newPlaylist == null || newPlaylist.size() == 0) {
                // Service has no playlist, tell it to play our playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
            }
            else if (playlist.isSameList(newPlaylist)) {
                // Service has same playlist, but it's a different object.
                // Let's connect this object to service's playlist.
                playlist = newPlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(newPlaylist);
                }
            }
            // An explicit autoplay index wins over pendingAutoPlay, which starts track 0. Both are
            // cleared so reconnection does not replay them.
            if (autoPlayIndex >= 0) {
                playTrack(autoPlayIndex);
                autoPlayIndex = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay) {
                playTrack(0);
                pendingAutoPlay = false;
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public final void onServiceDisconnected(
                ComponentName name) {
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection
            = new ServiceConnection() {
        // Calls mergeAndDelete on the old shared cache file before setCurrentFile selects this
        // activity's cache file, then starts CacheSyncTask. The task's activity field is set
        // before execute because doInBackground reads it at once.
        @Override
        public final void onServiceConnected(
                ComponentName name,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Radio250279_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio250279.this;
            cacheTask.execute();
        }

        // Clears the bound flag and the listener reference; audioCacheService itself is left as it
        // was.
        @Override
        public final void onServiceDisconnected(
                ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Maps the three RingtoneManager types to their display strings. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int typeNameRes = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameRes);
    }

    /**
     * Always returns "radio_event".
     */
    private static String analyticsEventName() {
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Builds an empty playlist shell with this activity's name, automatic source, the saved
     * shuffle mode, repeat OFF and this class as owner. It stores the shell through
     * setLoadedPlaylist before sending EXPAND with the four resource-array ids. The result comes
     * back as PLAYLIST_EXPANDED, read through getLoadedPlaylist. SAVE_AFTER_EXPANDING asks the
     * manager to write the file afterwards.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev605259.app891864.Radio250279.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio250279_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio250279/radio_playlist_891864_605259_250279";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist prepared = expander.build();
        Radio250279_PlaylistManager.setLoadedPlaylist(prepared);
        expandIntent.putExtra(
                "com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio250279_track_files);
        expandIntent.putExtra(
                "com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio250279_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio250279_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio250279_track_types);
        expandIntent.putExtra(
                "com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME",
                "Radio250279_playlist.json");
        expandIntent.putExtra(
                "com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        // Shows refresh progress now, or defers it through progressPending if the menu is not
        // built yet.
        updateRefreshAction();
    }

    /**
     * Attaches an adapter on first call, passing this activity for the context and both listener
     * parameters; later calls only swap the playlist. It then scrolls to the row stored by
     * savePosition and handles any pending autoplay.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio250279));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int posn = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(posn);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        // Autoplay starts only when the service is stopped, or paused on a different list: &&
        // binds tighter than ||. For example, paused on this same list leaves the paused session
        // alone, and playing any list never restarts. The index is consumed either way.
        if (autoPlayIndex >= 0) {
            boolean isSame = playlist.isSameList(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
        }
        else if (pendingAutoPlay) {
            boolean isSame = playlist.isSameList(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                playTrack(0);
            }
        }
        // Cleared unconditionally so autoplay is attempted at most once per creation.
        pendingAutoPlay = false;
    }

    /**
     * The playback modes are stored in this file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev605259.app891864.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins; Enum.valueOf throws IllegalArgumentException if the stored name
     * is not a ShuffleMode. Without a saved value it falls back to the local playlist's mode, then
     * the service's mode, then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        ShuffleMode mode = (savedMode != null) ? ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible, such as an empty list)
     * saved as 0. Player state and current track are saved only when a playlist exists. These go
     * to the activity's own getPreferences file, not the getPrefs file that holds playback modes.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int posn = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (posn == -1) {
                posn = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", posn);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite the name, this compares lists and ignores playback state. It returns true whenever
     * the service holds the same list as ours, even stopped, and false if either side is missing.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            return playlist.isSameList(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Returns true when no TelephonyManager is available or its phone type is anything other than
     * PHONE_TYPE_NONE; only an explicit NONE counts as lacking telephony.
     */
    private boolean hasCellular() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present, its action view is expanded to show progress. Without it,
     * progressPending is set so onCreateOptionsMenu can expand it later.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and always drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Does nothing unless the service holds this playlist. The title is set only when no title
     * view is cached, which is why playTrack and onStop clear it. The progress chain is removed
     * before being reposted, so repeated calls never run two chains at once.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    setTimeText(TimeFormatter.format(currentPos));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through its static slot, then sends SAVE with the
     * same file name that loadPlaylist reads; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev605259.app891864.Radio250279.PlaylistManager.action.SAVE",
                null,
                this,
                Radio250279_PlaylistManager.class);
        saveIntent.putExtra(
                "com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME",
                "Radio250279_playlist.json");
        Radio250279_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    // Carries the service's current track and player state over to a newly loaded playlist.
    private void syncPlaylistState(Playlist newPlaylist) {
        // Both callers assign the field before calling, so playlist and newPlaylist are the same
        // object here. When the service's list differs in content but is the same list, the
        // current index is carried over. The service's own index is used if it still points at the
        // item being played; otherwise the item is searched for in the new list, first by item and
        // then by URL. An index that is not valid is not applied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.keepsCurrentTrack();
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied whenever the service had a playlist, whether or not the
                // index was remapped.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always ends up holding newPlaylist, unless the early return above found
            // a different list.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev605259.app891864.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player UI from service broadcasts. Every broadcast is ignored unless the
     * service's playlist is this one, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.STATE");
                int playerTypeOrd = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf maps the state name sent in the extra; a name that is not
                // a PlaybackState throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Playing: {
                        // Playing refreshes the whole UI, which also restarts the progress chain,
                        // shows pause and stops the paused blinking.
                        refreshPlaybackUi();
                        updatePlaybackButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the new track's text and the pause button at once,
                            // and resets progress to zero before playback begins.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlaybackButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the time display.
                        updatePlaybackButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up here when the player stops, which is the only
                        // place this activity assigns it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlaybackButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when there is a status text and it is not the
                        // no_track placeholder.
                        if (statusText != null
                                    && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                }
                // The list is redrawn after every state change so each row reflects the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing; with no seek bar only the time
                // text changes.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. While stopped, non-empty text is shown
                // only if the current status is null or no_track; otherwise the title is blanked.
                // Example: stopped with status "Song X" and new text "Song Y" gives an empty
                // title.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == PlaybackState.Stopped) {
                        String desc = "";
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            desc = nowPlaying;
                        }
                        nowPlaying = desc;
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev605259.app891864.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the title text; a missing message leaves
                // it unchanged.
                String errMsg = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    };

    /**
     * Brings each playlist item's cache record in line with the files on disk and, when the player
     * service is known, with its current playback. It returns whether any record changed, so
     * onPostExecute redraws the list only when needed. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio250279 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // This local shadows the activity field of the same name; only the returned value
            // reaches onPostExecute.
            boolean refreshNeeded = false;

            Playlist playlist = activity.playlist;
            if (playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }
            else {
                boolean cacheAvailable = NetworkState.isStorageAvailable();
                boolean downloadAvailable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // which no playlist item is expected to match.
                    AudioItem currentItem = playing
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    // isCancelled is checked before each item, so onStop's cancel(true) ends the
                    // loop between items.
                    for (int i = 0, n = playlist.size();
                         i < n && !isCancelled();
                         ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                // When storage is unavailable, exists is false, so every entry
                                // flagged downloaded is marked not downloaded.
                                boolean exists = cacheAvailable
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    AudioCacheService audioCacheService = activity.audioCacheService;
                                    audioCacheService.setDownloaded(url, false);
                                    refreshNeeded = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED) {
                                // A record in DOWNLOADED state without the downloaded flag gets
                                // the flag if its file exists, or drops back to NONE if not;
                                // either way the list needs a redraw.
                                boolean exists = cacheAvailable
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (exists) {
                                    AudioCacheService audioCacheService = activity.audioCacheService;
                                    audioCacheService.setDownloaded(url, true);
                                }
                                else {
                                    AudioCacheService audioCacheService = activity.audioCacheService;
                                    audioCacheService.setState(url, CacheState.NONE);
                                }
                                refreshNeeded = true;
                            }
                            CacheState state = cacheItem.state;
                            // Queued items are enqueued again only when downloads are allowed, the
                            // item is downloadable and it is not a live stream.
                            if (downloadAvailable && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    AudioCacheService audioCacheService = activity.audioCacheService;
                                    audioCacheService.enqueue(item.url);
                                }
                            }
                            else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!playing || !isCurrent)) {
                                // A PLAYING or STREAMING record on any item other than the
                                // service's current one is reset to STOPPED.
                                AudioCacheService audioCacheService = activity.audioCacheService;
                                audioCacheService.setState(url, CacheState.STOPPED);
                                refreshNeeded = true;
                            }
                        }
                        // This runs whether or not the URL is tracked. The current item mirrors
                        // the service as STREAMING or PLAYING while playing, and as PAUSED while
                        // paused.
                        if (playing && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                AudioCacheService audioCacheService = activity.audioCacheService;
                                if (activity.audioService.isStreaming()) {
                                    audioCacheService.setState(url, CacheState.STREAMING);
                                }
                                else {
                                    audioCacheService.setState(url, CacheState.PLAYING);
                                }
                                refreshNeeded = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                AudioCacheService audioCacheService = activity.audioCacheService;
                                audioCacheService.setState(url, CacheState.PAUSED);
                                refreshNeeded = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the on-disk checks run. An item that is
                    // downloaded with its file present, or in neither downloaded case, is skipped
                    // and does not set refreshNeeded.
                    for (int i = 0, n = playlist.size();
                         i < n && !isCancelled();
                         ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.downloaded) {
                                boolean exists = cacheAvailable
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (!exists) {
                                    AudioCacheService audioCacheService = activity.audioCacheService;
                                    audioCacheService.setDownloaded(url, false);
                                }
                                else {
                                    continue;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean exists = cacheAvailable
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                if (exists) {
                                    AudioCacheService audioCacheService = activity.audioCacheService;
                                    audioCacheService.setDownloaded(url, true);
                                }
                                else {
                                    AudioCacheService audioCacheService = activity.audioCacheService;
                                    audioCacheService.setState(url, CacheState.NONE);
                                }
                            }
                            else {
                                continue;
                            }
                            // Reached only after one of the two on-disk corrections above, so only
                            // those corrections mark the list for a redraw.
                            refreshNeeded = true;
                        }
                    }
                }
            }
            return new Boolean(refreshNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The adapter is notified only when the task was not cancelled, something changed and the
         * list view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean refreshNeeded = (Boolean) result;
            if (!isCancelled() && refreshNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playlist-manager results. A loaded or expanded playlist is fetched through
     * getLoadedPlaylist, given repeat OFF and the saved shuffle mode, synced with the service and
     * shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev605259.app891864.Radio250279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the previous playlist. It is true when the service has no list or already had
                // ours.
                boolean playNow = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameList(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio250279_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);
                    refreshTrackList();
                    // A freshly loaded playlist is saved again at once with the modes just
                    // applied.
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Restarts blinking when the service is paused on the newly adopted playlist.
                    if (audioService != null) {
                        boolean isPlaying = isPlayingThisPlaylist();
                        if (isPlaying) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev605259.app891864.Radio250279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist is usable, it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev605259.app891864.Radio250279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, without the immediate save, since EXPAND was
                // sent with SAVE_AFTER_EXPANDING, and without the UI refresh.
                boolean playNow = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameList(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio250279_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistState(playlist);
                    refreshTrackList();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when no playlist came back.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev605259.app891864.Radio250279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev605259.app891864.Radio250279.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws IllegalArgumentException on an unknown name; only
                // an expansion error hides the progress indicator.
                String statusStr = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Uses the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250279_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is still pending,
     * the storage-permission step continues. If not, the request is dropped. The result is always
     * passed to the superclass as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermType != -1) {
                    requestStoragePermission(pendingPermRequest, pendingPermType);
                }
            }
            else {
                pendingPermRequest = -1;
                pendingPermType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Dispatches the control-bar buttons by view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and asks it to play the current index,
                // or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this list, it moves to the previous track. Otherwise only
                // the local current index moves and the list is redrawn. With no playlist, a toast
                // reports it.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same split as previous: the service advances when it holds this list, otherwise
                // the local playlist advances with a MANUAL reason.
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when there
                // is no playlist.
                RepeatMode repeat = playlist != null
                        ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id is the action, as set up in
     * onCreateItemContextMenu. An id of -1 or an unknown group goes to the superclass; every
     * handled group returns true even when it does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            boolean done = true;
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 (ringtone, notification, alarm) first ensure the write-settings
                // grant, then the storage permission, passing the row position along as the
                // pending type.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Shares describeTrack's text, falling back to the app label when it is empty.
                // Missing playlist or item shows a toast and no chooser opens.
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String desc = describeTrack(item);
                                if (desc.length() == 0) {
                                    desc = AppInfo.getLabel(this, defaultTitleRes);
                                    desc = getString(R.string.listening_to, desc);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, desc);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Records the item and opens progress dialog 3; onPrepareDialog then starts the
                // matching fetch for it.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            item.type.isLiveStream();
                            gettingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play for a downloadable, non-live item. A play PendingIntent
                // carries the index, playlist id, manager prefix, title, and a nested
                // PendingIntent to reload the playlist file. Each gets its own IdGenerator request
                // code so the two PendingIntents stay distinct. Without a bound cache service, the
                // request goes to AudioCacheService as a DOWNLOAD intent with autoplay.
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist downloadPlaylist = playlist;
                            String downloadTitle = item.title;
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev605259.app891864.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
                            if (downloadPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_ID",
                                        downloadPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio250279_PlaylistManager.getActionPrefix());
                            if (downloadTitle != null && !downloadTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TITLE", downloadTitle);
                            }
                            Intent loadIntent = Radio250279_PlaylistManager.createLoadIntent(this, "Radio250279_playlist.json");
                            playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (intent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.url, false, true, intent);
                                }
                                else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", item.url);
                                    downloadIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY_INTENT", intent);
                                    startService(downloadIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Queues a download without autoplay, either through the bound cache service or a
                // DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueue(item.url);
                            }
                            else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            audioCacheService.cancel(item.url);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(trackIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause (16) and stop (17) act only when the row is the service's current track on
                // this same list.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSameList(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSameList(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Resets stored progress to 0. For the service's current track on this list it
                // first releases the player; otherwise it needs the bound cache service. The list
                // is redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isCurrentTrack = playlist.isSameList(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUrl(trackIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound service or, failing that, a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(item.url);
                            }
                            else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev605259.app891864.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", item.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    done = false;
                    break;
            }
            return done ? true : super.onContextItemSelected(menuItem);
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the control bar, wires the buttons and list, restores saved dialog and status
     * state, then obtains the playlist. If the manager is idle, it either loads an expandable
     * playlist or builds a fixed one straight from the resource arrays. If the manager is busy, it
     * only restores the refresh indicator.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio250279_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout root.
            viewStub.setInflatedId(-1);
            View controlsView = viewStub.inflate();
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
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
        // Initialize the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Set the Layout Manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTitleRes == -1) {
            defaultTitleRes = AppInfo.getDefaultId(this);
        }
        boolean doExpand = false;
        boolean retaining = false;
        boolean soundRestoring = false;
        // Restores what onSaveInstanceState wrote; the keys must match there exactly.
        if (savedInstanceState != null) {
            doExpand = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = doExpand;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                retaining = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // After this block, soundRestoring is true when a pending track-info fetch was
            // restored and doExpand still holds whether the info dialog was showing.
            soundRestoring = retaining;
            retaining = doExpand;
            doExpand = retaining;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The intent's autoplay index is honoured only on a fresh start, so recreation does
            // not restart playback.
            autoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        if (!Radio250279_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio250279_track_types,
                    R.array.Radio250279_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. It drops to 0 when restoring
                // track-info state.
                long maxAgeMillis = 86400000L;
                if (doExpand || soundRestoring) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio250279/radio_playlist_891864_605259_250279";
                expander = expander.addTracks(this, R.array.Radio250279_track_files,
                        R.array.Radio250279_track_titles,
                        R.array.Radio250279_track_descriptions,
                        R.array.Radio250279_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        else {
            // On a fresh start while the manager is busy, expandability is recomputed so the
            // refresh item appears; a restart keeps the saved value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio250279_track_types,
                        R.array.Radio250279_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio250279_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotationIndex = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info in the inflated trackInfoView, and OK or cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog. Contents are filled in
     * onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes the dialog only when a task
                        // exists.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item is kept or removed by showShareItem. The refresh item stays only when
     * refreshNeeded is set, and any deferred progress request is replayed now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
            }
            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Cancels any running info fetch and drops the service reference so no later callback uses it.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A toolbar swatch of -1 leaves the control bar color unchanged. The title swatch passes to
     * applyToolbarTheme, where -1 selects the theme's own color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int titleSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleSwatch);
    }

    /**
     * Handled items return true. The shuffle items, and the repeat items when there is no
     * playlist, are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position before rebuilding the playlist from resources, so
            // refreshTrackList can restore it.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else {
                    done = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else {
                    done = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else {
                    done = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                done = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                done = false;
                break;
            // Prefers the service's now-playing text, unless it is the no_track placeholder,
            // adding the URL for web links. Without a current service track it describes the
            // playlist's current item. Empty text falls back to the app label.
            case R.id.share:
                String desc = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String str = audioService.getNowPlayingText();
                    if (str != null) {
                        if (str.length() > 0 && str.equals(getString(R.string.no_track)) == false) {
                            desc = getString(R.string.listening_to, str);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isWebLink()) {
                            if (desc.length() > 0) {
                                desc += " ";
                            }
                            desc += currentItem.url;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = describeTrack(playlist.getCurrentItem());
                }
                if (desc.length() == 0) {
                    desc = AppInfo.getLabel(this, defaultTitleRes);
                    desc = getString(R.string.listening_to, desc);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(share);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stop);
                }
                break;
            default:
                done = false;
                break;
        }
        return done ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists scroll position and playback state each time the activity leaves the
        // foreground.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills each section (heading, divider, text) or hides all three when its value is
            // empty. Nothing is filled unless the dialog is meant to be showing and its view
            // exists.
            case 2: {
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String titleString = (trackTitle != null && trackTitle.length() > 0)
                            ? trackTitle : getString(R.string.track_has_no_title);
                    view.setText(titleString);
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View dividerView = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackDescription);
                        view.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out; it is applied
                        // only when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Starts the fetch for gettingTrackItem. Live streams use StreamInfoTask unless the
            // same URL failed last time, in which case empty info is shown at once. Other items
            // use UrlInfoTask, or AssetInfoTask on an asset descriptor. With no item the progress
            // dialog is removed.
            case 3: {
                final AudioItem item = gettingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String url = item.url;
                        if (isNewBadHtml(url)) {
                            gettingTrackItem = item;
                            TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                                @Override
                                public final void onTrackInfoReady(
                                        ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public final void onError(
                                        String html, int code) {
                                    // Recording the failing URL makes the next request for the
                                    // same stream skip the network and show empty info.
                                    lastBadHtml = url;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{url});
                        }
                        else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        // Artist, album and year from the loaded metadata are stored before
                        // showTrackInfo, which keeps them for non-live items.
                        gettingTrackItem = item;
                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                            @Override
                            public final void onTrackInfoLoaded(
                                    String title, String artist, String album, String year) {
                                trackArtist = artist;
                                trackAlbum = album;
                                trackYear = year;
                                showTrackInfo(item, null);
                            }
                        };
                        String assetPrefix;
                        if (!item.isAsset()) {
                            UrlInfoTask urlTask = new UrlInfoTask(listener);
                            trackInfoTask = urlTask;
                            String url = item.url;
                            urlTask.execute(new String[]{url});
                        }
                        else {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String songName;
                                AssetManager assets;
                                AssetFileDescriptor afd;
                                songName = item.url;
                                // Asset names are prefixed with the playlist folder when one is
                                // set, giving a path of the form folder/name.
                                assetPrefix = playlist != null ? playlist.folder : null;
                                if (assetPrefix != null && !"".equals(assetPrefix)) {
                                    songName = assetPrefix + "/" + songName;
                                }
                                assets = getAssets();
                                afd = assets.openFd(songName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                // Opening the asset failed, so the fetch is abandoned and the
                                // progress dialog removed through the handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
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
     * For expandable playlists, the manager's last status decides what to do on returning. After
     * EXPANDED the playlist is expanded again; after SAVED it is reloaded with a one-day maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio250279_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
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
        // Marks that the instance is being retained across a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads. The scroll offset is taken from the live view only while the
     * info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless bound or already requested, and always binds the cache service,
     * which onStop always unbinds. It then registers the three receivers, each only if not already
     * held, and syncs the UI with any ongoing playback.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!playerBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent(
                    "com.mivorio.dev605259.app891864.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The start intent carries the same PLAYER_TYPE value that play requests in this
            // activity use.
            audioIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, playerConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev605259.app891864.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev605259.app891864.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev605259.app891864.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev605259.app891864.Radio250279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev605259.app891864.Radio250279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev605259.app891864.Radio250279.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev605259.app891864.Radio250279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev605259.app891864.Radio250279.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist when the manager is idle, cancels the cache task, unbinds both
     * services and unregisters the receivers. It then stops the blinking and progress chain with
     * the time left visible, and clears cached views so onStart looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio250279_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (playerBound || bindRequested) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // A null title view makes the next refreshPlaybackUi set the title from the service again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
