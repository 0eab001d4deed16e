/*
 * Presents a radio playlist as a scrolling list with a control bar, drives playback through a
 * bound audio service, and lets a bound cache service track downloads. onCreate either builds the
 * playlist straight from resource arrays or asks the playlist manager service to load it; onStart
 * binds both services and registers local broadcast receivers, and onStop undoes that. The
 * connections and receivers replace the shared playlist, audioService and cacheService fields and
 * redraw the list and controls, while button taps, list taps, context entries and options entries
 * become intents for the audio, cache, playlist manager or ringtone services. Setting a track as a
 * sound passes through a write-settings check and a storage permission request, carried between
 * callbacks by the pending request fields. The track info dialog is filled by a background task
 * and survives recreation through the saved instance state.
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

import java.io.File;
import java.io.IOException;

/**
 * Registered as the click listener for the play, pause and stop buttons, and passed three times to
 * PlaylistAdapter in refreshList, so row taps come back through onItemClick and row context menus
 * through onCreateItemContextMenu, each with the row position.
 */
public class Radio250292 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Names the preference file that holds the shuffle and repeat choices under PLAYLIST_MODE and
     * REPEAT_MODE; it is separate from the activity-private preferences returned by
     * getPreferences, which hold the list position and playback keys below.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev605259.app891864.AudioActivity";
    /**
     * Keys in the getPreferences store written by savePlaybackState; in this class only
     * LIST_INDEX_KEY is read back, by refreshList, to restore the scroll position.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAY_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";
    /**
     * Request code for the system write-settings screen opened by requestSettingsPermission;
     * onActivityResult matches on it before resuming a pending sound request.
     */
    private static final int REQUEST_CODE_SET_WRITE_SETTINGS_PERMISSION = 50;

    // Request codes used for the storage permission request
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Each code also serves as the request type kept in pendingRequestType and as the requestCode
     * for requestPermissions, so onRequestPermissionsResult switches on the same three values to
     * pick the sound type.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * -1 means not chosen yet; onCreate replaces it with AppInfo.getDefaultId, and both share
     * paths pass it to AppInfo.getLabel to get the app name used as fallback text.
     */
    int themeResId = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 leaves swatchColor and the control bar background as they were; the title
     * colour goes on to applyToolbarColors, where -1 in turn means take the colour from the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColour, int titleColour) {
        if (swatchColour != -1) {
            swatchColor = swatchColour;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(titleColour);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio250292_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lowercases the type label and appends a suffix, so the result is "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static boolean enabled = true;

    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached, passing the "material" argument.
     */
    private static MivorioActivity.ActivityHelper navHelper = new MivorioActivity.ActivityHelper();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Last toolbar swatch that was not -1, applied as the control bar background in
     * onToolbarSwatchReady.
     */
    private int swatchColor;

    /**
     * Created and started when the cache service connects, and cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Mirror of the text last passed to setTrackTitle, kept even when the title view is missing;
     * it is saved and restored with the instance state and compared against the no_track string by
     * the audio receiver to decide whether a stop or new text should blank the title.
     */
    private String statusText;
    /**
     * True while the track info dialog is meant to be open; set just before
     * showDialog(TRACK_INFO_DIALOG), cleared by the dialog's OK and cancel handlers, and saved so
     * onCreate can tell that the dialog was showing.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for the track info dialog in onCreateDialog; onPrepareDialog fills its fields
     * and onSaveInstanceState reads its scroll offset, and both skip it while it is null.
     */
    private View trackInfoView;

    /**
     * Remember which sound type and which playlist position a set-as-sound request is for while
     * the rationale dialog, the permission prompt or the settings screen is up; -1 means nothing
     * is pending, and each path that finishes or abandons a request sets both back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Starting colours; applyToolbarColors overwrites toolbarColor from the theme or the swatch
     * and derives textColor from it.
     */
    private int toolbarColor = 0xDFFFFFFF; // near-white
    private int textColor = 0xDFFFFFFF; // near-white

    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    /**
     * When true, the first track is played once both the playlist and the audio service are
     * available, either in refreshList or when the service connects; onCreate clears it.
     */
    private boolean autoPlayPending;

    /**
     * Whether the playlist comes from the playlist manager service rather than being built inline;
     * it decides loading versus inline building in onCreate, saving in onStop and reloading in
     * onRestart, and it is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set when the instance is retained across a configuration change and cleared again in every
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * The list the adapter shows; it can be replaced by the manager's loaded or expanded list, and
     * by the service's own copy when the service already holds the same list.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound turns true when the playback connection reports the service; bindRequested
     * turns true as soon as bindService is called, so onStart and playTrack don't bind twice while
     * a connection is still pending, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private BackgroundTask loaderTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained first in onCreate because onStart uses it to register the receivers and onStop to
     * unregister them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True while the refresh spinner should be running but could not start yet because the refresh
     * menu item did not exist; onCreateOptionsMenu starts it then, and the flag is saved so the
     * spinner comes back after recreation.
     */
    private boolean refreshSpinning;

    // Context menu and options menu entries enabled for this activity
    private boolean ringtoneAllowed = false;
    /**
     * Each flag both decides whether onCreateItemContextMenu adds the entry and is checked again
     * in onContextItemSelected before acting; as initialised here only the share flags are on, and
     * shareMenuVisible separately keeps or removes the share action in the options menu.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Stores the request in the pending fields first, because the permission result arrives later
     * in another callback. Without storage permission it either shows the rationale dialog, whose
     * OK button issues the request, or requests straight away, and the answer reaches
     * onRequestPermissionsResult. With permission already held it calls setAsSound at once and
     * clears the pending fields. A request type outside 1 to 3 sets no sound.
     */
    private void requestSoundPermission(int requestType, int i) {
        pendingRequestType = requestType;
        pendingTrackIndex = i;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationaleDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from the field set at the top
                                        // of the method, so onRequestPermissionsResult can map it
                                        // back to a sound type.
                                        ActivityCompat.requestPermissions(Radio250292.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }

                                    // Cancel and any other button end the request, so a later
                                    // permission result or settings return cannot act on a stale
                                    // position.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale is needed, so the request goes out directly; the pending fields
                // stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Permission is already granted, so the sound is set right away using the position
            // argument.
            switch (requestType) {
                case REQUEST_SET_RINGTONE: {
                    setAsSound(i, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SET_NOTIFICATION: {
                    setAsSound(i, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SET_ALARM: {
                    setAsSound(i, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * From API 23, writing system settings needs a separate user grant that
     * Settings.System.canWrite reports; on older versions the code treats it as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Starts from true, so a missing TelephonyManager blocks nothing; only a phone type of
     * PHONE_TYPE_NONE, as on a device without a phone radio, gives false. The result hides the
     * ringtone context entry and makes setAsSound refuse ringtones.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telManager != null) {
            int phoneType = telManager.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * Both buttons share one click listener that tells them apart by its which argument, and
     * cancelling the dialog goes to the separate cancel listener, so callers must reset their
     * pending state in both.
     */
    private void showRationaleDialog(String msg,
                                     DialogInterface.OnClickListener onClickListener,
                                     DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The text comes from the first source that yields something: the service's now-playing text
     * when it has a track (the placeholder excluded) plus the URL of a web-link track, otherwise
     * the local playlist's current item, otherwise the app name. For example, text "Song" on a
     * web-link track with URL u gives the listening_to text for "Song", then a space and u. The
     * text goes out in a plain-text ACTION_SEND intent.
     */
    private void buildShareIntent() {
        String nowPlaying = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String nowPlayingText = audioService.getNowPlayingText();
            // The no_track placeholder is skipped, so the shared text never announces a track that
            // isn't there.
            if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                    && !nowPlayingText.equals(getString(R.string.no_track))) {
                nowPlaying = getString(R.string.listening_to, nowPlayingText);
            }

            // For a remote track, include its URL
            AudioItem current = audioService.getCurrentItem();
            if ((current != null) && (current.isWebLink())) {
                if (nowPlaying.length() > 0) {
                    nowPlaying = nowPlaying + " ";
                }
                nowPlaying = nowPlaying + current.url;
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }

        // If no track is playing, just share the app name
        if (nowPlaying.length() == 0) {
            // Reached when neither the service nor the playlist produced any text.
            String appName = AppInfo.getLabel(this, themeResId);
            nowPlaying = getString(R.string.listening_to, appName);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(shareIntent);
    }

    /**
     * Builds "title (album, artist, year)" with only the non-empty parts inside the parentheses,
     * appends the URL for web links, falls back to the URL alone when the title is empty, and
     * always wraps the result in the listening_to format. For title "Song", album "A", an empty
     * artist and year "Y" it yields "Song (A, Y)"; a null item formats an empty string. The local
     * variable name holds the item's year field.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            // Start with the title
            String title = item.title;
            if (title != null && (title.length() > 0)) {
                // Three items we can work with now
                String album = item.album;
                String artist = item.artist;
                String name = item.year;

                boolean hasAlbum = album != null && (album.length() > 0);
                boolean hasArtist = artist != null && (artist.length() > 0);
                boolean hasName = name != null && (name.length() > 0);

                // Add album, artist, name.
                if (hasAlbum || hasArtist || hasName) {
                    // Each branch adds separators only between parts that are present; for
                    // example, artist "B" alone gives " (B)", and artist "B" with year "Y" gives "
                    // (B, Y)".
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasName) {
                            title += ", " + name;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasName) {
                            title += ", " + name;
                        }
                    } else {
                        title += name;
                    }
                    title += ")";
                }

                // Web links carry their URL even when a title exists; the length check only avoids
                // a leading space.
                if (item.isWebLink()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                nowPlaying = title;
            } else {
                // Without a title the URL is the whole text; if the URL is empty too, nowPlaying
                // stays empty and only the format text remains.
                String link = item.url;
                if (link != null && (link.length() > 0)) {
                    nowPlaying = item.url;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Routes control-bar taps by view id and ignores a null view. Play, pause and stop do nothing
     * until the audio service is bound, and next and previous act on the service only when it
     * already holds this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands the service this playlist before sending the play intent, so the service
            // resolves the track index against it; with no playlist the index sent is 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent i = new Intent(audioService.getPlayAction(),
                            null,
                            this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", index);
                    i.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
                    startService(i);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(),
                            null,
                            this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.prev) {
                // When the service is unbound or on another list, previous and next only move the
                // local playlist cursor and redraw the rows so the highlight follows;
                // isPlayingPlaylist being true also guarantees audioService is non-null here.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(),
                            null,
                            this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(),
                            null,
                            this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles from the mode getPlaylistMode returns, which prefers the saved
                // preference; the new mode is written back, and both the local and the service
                // lists take it.
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist
                // the current mode is taken as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeat) {
                    case OFF: {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The local broadcast manager comes first; then the control bar is inflated and wired, the
     * list set up, the saved dialog and title state restored, the auto-play request read and the
     * playlist built or requested. Colours are applied last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio250292_activity_title);

        // Inflate the music controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio controls layout; NO_ID keeps the id declared on the
        // inflated layout's root instead of overriding it.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedMusicControls = musicControlsStub.inflate();
            if (inflatedMusicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached, and this activity listens to each one
        // that exists.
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

        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that content changes don't alter its own dimensions.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (themeResId == -1) {
            themeResId = AppInfo.getDefaultId(this);
        }

        // Restore the track info dialog state and contents.
        boolean trackInfoPending;
        // On recreation, track info counts as pending if the dialog was showing or a fetch was
        // under way, which shows up as a parcelled track under GettingTrackInfo; this later makes
        // the playlist load pass a maximum age of 0 instead of 24 hours.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadPageUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title goes through setTrackTitle so the view and statusText agree.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner, refresh-entry and expandability flags come back from the bundle; on a
            // fresh start they keep their defaults or are computed below.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent launchIntent = this.getIntent();
        if (launchIntent != null) {
            // The AutoPlayTrack extra is honoured only on first creation; after recreation the
            // same launch intent is still attached, so -1 keeps the track from being started again
            // on every rotation.
            autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Create and populate the playlist, or find out whether it can be expanded.
        if (!Radio250292_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager service is not already loading or expanding, an expandable playlist
            // is requested from it with a maximum age, and any other playlist is built on the spot
            // from the track resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio250292_track_types, R.array.Radio250292_track_files);
            // 86400000 ms is 24 hours (24 × 60 × 60 × 1000), the same limit onRestart uses; the
            // result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
            // PlaylistManagerReceiver.
            if (playlistExpandable) {
                needsRefresh = true;

                // Don't let the saved playlist expire while track info is shown or being fetched.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The inline build gives the expander the track files, titles, descriptions and
                // types arrays, the preferred shuffle mode, repeat OFF and the owning class name;
                // refreshList then creates the adapter for it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio250292/radio_playlist_891864_605259_250292";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio250292_track_files,
                        R.array.Radio250292_track_titles, R.array.Radio250292_track_descriptions,
                        R.array.Radio250292_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // If we're not restoring, grab the old state before it's overwritten.
            if (savedInstanceState == null) {
                // A fresh start has no bundle to restore these flags from, so they are recomputed;
                // when restoring, the bundle values read above are kept.
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio250292_track_types,
                        R.array.Radio250292_track_files);
            }

            // If an expansion is running, the spinner is requested now; the refresh item is still
            // null at this point, so startRefreshSpinner only records the request for
            // onCreateOptionsMenu.
            if (Radio250292_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Make the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into contentAdLayout; onDelayedAdLoad repeats this.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means take the toolbar colour from the theme, since no swatch is known yet.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground, and
     * clears the flag set when the instance is retained.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Cancels any running track info fetch, allowing interruption, and drops the pending track and
     * the service reference before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same list
     * as judged by isSameList; it gates control routing, the pause button and every broadcast the
     * audio receiver handles.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null)
                && (playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * Play and pause are shown one at a time: pause only when isPlaying is true and the service
     * holds this playlist. For example, while the service plays another list, isPlaying true still
     * leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isLocalPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isLocalPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isLocalPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only while the service holds this playlist. The title is re-read only when titleView is
     * null, which playTrack and onStop arrange, and the time shows 0:00 when there is no track or
     * the position is -1. While playing, any queued position update is removed before a new one is
     * posted one second later, so a single update chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    // Update the title
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Also update the time display
                    int millis = audioService.getPosition();
                    if (millis != -1) {
                        setTimeText(TimeFormatter.format(millis));
                    } else {
                        setTimeText("0:00");
                    }

                    // Start the position updates as well, if needed.
                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            timeView.removeCallbacks(positionUpdater);
                            timeView.postDelayed(positionUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise nothing
     * is written and onCreate falls back to 0. Dialog contents, the last failing URL, the title
     * text and the refresh flags are saved so onCreate can rebuild the same state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadPageUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

    }

    /**
     * Marks that the instance is being retained across a configuration change before delegating.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Records the first completely visible row, or 0 when there is none, plus the playlist's
     * player state and current index when a playlist exists. commit writes synchronously, so the
     * values are stored before onPause returns; without a layout manager nothing is saved.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(PLAY_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the cached Toast gets the new text and is
     * shown again.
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
     * Opens the named preference file that holds the shuffle and repeat choices.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * Precedence is the saved preference, then the local playlist's mode, then the service's, then
     * SEQUENTIAL. Because the preference wins, a choice made once carries over into playlists that
     * are loaded or built later.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedShuffle = getAppPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffle = (savedShuffle != null) ? Playlist.ShuffleMode.valueOf(savedShuffle) : null;
        if (shuffle == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * Applies the mode to the local list and to the service's list, which may be the same object,
     * stores its name under PLAYLIST_MODE, and shows the message only if one is given; the options
     * menu passes null to stay silent.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffle, String sMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffle;
        }

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (sMessage != null && sMessage.length() > 0) {
            showToast(sMessage);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the local list gets it directly; the
     * name is stored under REPEAT_MODE and the message is shown when given.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeat, String sMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (sMessage != null && sMessage.length() > 0) {
            showToast(sMessage);
        }
    }

    /**
     * For -1 the colour is the primary colour of the toolbar theme style when the theme attribute
     * is set; otherwise toolbarColor keeps its previous value. textColor is then derived from that
     * style and toolbarColor. The play, pause and stop icons are tinted, and the title and time
     * texts coloured, with toolbarColor.
     */
    private void applyToolbarColors(int toolbarColour) {
        if (toolbarColour == -1) {
            int toolbar_theme = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                toolbarColour = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, toolbar_theme));
                toolbarColor = toolbarColour;
            }
        } else {
            toolbarColor = toolbarColour;
        }
        textColor = toolbarColor;

        int toolbar_theme = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            textColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbar_theme), toolbarColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView nowPlaying = (TextView) findViewById(R.id.track_title);
        if (nowPlaying != null) {
            nowPlaying.setTextColor(toolbarColor);
        }

        TextView playTime = (TextView) findViewById(R.id.time_current);
        if (playTime != null) {
            playTime.setTextColor(toolbarColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the position
     * is valid, that the track is not a live stream and, for ringtones only, that the device has
     * telephony; each failure shows its own toast. Otherwise the item, the playlist folder and the
     * sound type go to SetRingtoneService, which performs the change.
     */
    private void setAsSound(int i, int ringtoneType) {
        // Check that external storage is writeable.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(i)) {
                    item = playlist.getItem(i);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String cantSetMessage = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, cantSetMessage,
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean proceed = true;

                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            proceed = false;
                        }

                        if (proceed) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String cantSetMessage = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, cantSetMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for messages; any other value throws
     * IllegalArgumentException, and callers in this class pass only those three.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(nameId);
    }

    /**
     * Track position from the AutoPlayTrack launch extra, -1 when there is none; refreshList or
     * the service connection plays it and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * The fetch currently running for the track info dialog; cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared when a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * The track whose info is wanted; it is set before showDialog(GET_TRACK_INFO_DIALOG) so
     * onPrepareDialog knows what to fetch, and parcelled into the saved state so a fetch restarts
     * after recreation.
     */
    AudioItem pendingTrack;

    /**
     * URL of the last stream whose info request failed; a later request for the same URL skips the
     * network and shows the dialog without stream details. volatile makes a write from one thread
     * visible to reads on another.
     */
    volatile String lastBadPageUrl;

    /**
     * False for a null URL, so a stream without a URL never starts a fetch; for example, with
     * lastBadPageUrl null, any non-null URL differs.
     */
    private boolean differsFromLastBad(String sUrl) {
        boolean differs = false;
        if (sUrl != null) {
            differs = !sUrl.equals(lastBadPageUrl);
        }
        return differs;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * TRACK_INFO_DIALOG keeps its inflated view in trackInfoView so other methods can fill it and
     * read its scroll offset, and its OK button and cancel both clear showingTrackInfo.
     * GET_TRACK_INFO_DIALOG is an indeterminate progress dialog whose cancel stops the fetch and
     * removes the dialog, so the next showDialog builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });

                return builder.create();
            }

            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progress;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog, so the info dialog is refilled from the fields each time, and the
     * progress dialog starts its fetch here for the current pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Fields are filled only while showingTrackInfo is set; an empty title shows the
                // track_has_no_title text instead.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String titleString;
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleString = trackInfoTitle;
                        } else {
                            titleString = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(titleString);
                    }

                    // Each optional section has a heading, a divider line and a text view, shown
                    // together when its value is non-empty and hidden together otherwise; the same
                    // pattern follows for album, year, stream statistics and description.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the scrollview position

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll position is applied in a posted runnable so it runs after
                            // the new text has been laid out and the ScrollView has content to
                            // scroll within.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }

            case GET_TRACK_INFO_DIALOG: {
                // Copied into a final local so the callbacks below keep the track even after
                // pendingTrack is cleared.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    // Live streams use a stream info request unless the URL is the one that last
                    // failed, in which case the dialog shows at once with empty stream info. On
                    // error the URL is recorded as bad, so the next request for it is skipped.
                    if (track.type.isLiveStream()) {
                        if (differsFromLastBad(track.url)) {
                            pendingTrack = track;
                            TrackInfoTask.Callback streamListener = new TrackInfoTask.Callback() {
                                @Override
                                public void onTrackInfoReady(ShoutcastInfo info) {
                                    showTrackInfo(track, info);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    lastBadPageUrl = track.url;
                                    showTrackInfo(track, ShoutcastInfo.empty());
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{track.url});
                            // Returning keeps the progress dialog up until a callback replaces it.
                            return;
                        }
                        showTrackInfo(track, ShoutcastInfo.empty());
                        return;
                    }

                    // Other tracks have their tags read. The loaded callback clears the fetch
                    // state and then, on the handler, swaps the progress dialog for the info
                    // dialog, letting a non-empty loaded title replace the item title set by
                    // setTrackInfo.
                    pendingTrack = track;
                    TrackInfoTask.Callback trackListener = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String artist, final String album,
                                                final String year) {
                            infoTask = null;
                            pendingTrack = null;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                    setTrackInfo(track, null);
                                    if (title != null && title.length() > 0) {
                                        trackInfoTitle = title;
                                    }
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }

                        @Override
                        public void onError(String html, int code) {
                            showTrackInfo(track, null);
                        }
                    };

                    // Assets are opened from the playlist folder when it is set; for example,
                    // folder "radio" and URL "a.mp3" give "radio/a.mp3". If openFd throws, the
                    // info dialog is shown with the item's own fields only.
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackListener);
                        infoTask = assetTask;
                        try {
                            String filename = track.url;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO_DIALOG);
                                        setTrackInfo(track, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Any other track is read from its URL.
                    UrlInfoTask urlTask = new UrlInfoTask(trackListener);
                    infoTask = urlTask;
                    urlTask.execute(new String[]{track.url});
                    return;
                }

                // With no pending track there is nothing to fetch, so the progress dialog is just
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Created with the activity and therefore tied to the thread that constructs it; dialog
     * changes requested from fetch callbacks are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Managed dialog ids passed to showDialog and removeDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;
    /**
     * Contents of the track info dialog, written by setTrackInfo or the tag callback, read by
     * onPrepareDialog and kept across recreation in the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Clears the fetch state at once; then, on the handler, removes the progress dialog, fills the
     * fields, resets the scroll to the top and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo) {
        infoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    setTrackInfo(item, scInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Stream info that is non-null and not the instance returned by empty() (compared by
     * reference) puts the current song after the item title, separated by two line separators, and
     * builds the statistics text; otherwise the title alone is used and the statistics are empty.
     * Artist, album and year are always cleared, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo scInfo) {
        String statsText;

        // Setup data for a stream
        if ((scInfo != null) && (scInfo != ShoutcastInfo.empty())) {
            String lineSep = System.getProperty("line.separator");
            if (scInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSep + lineSep + scInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A status of 0 reads as offline and anything else as online; the lines that follow
            // give current and unique listeners, peak, maximum and bitrate, each on its own line.
            statsText = getString((scInfo.status != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)
                    + lineSep + getString(
                    R.string.metadata_current_listeners,
                    Integer.valueOf(scInfo.currentListeners), Integer.valueOf(scInfo.uniqueListeners)) + lineSep
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(scInfo.peakListeners))
                    + lineSep + getString(R.string.metadata_max_listeners, Integer.valueOf(scInfo.maxListeners))
                    + lineSep
                    + getString(R.string.metadata_bitrate, Integer.valueOf(scInfo.bitrate));

        } else {
            trackInfoTitle = item.title;
            statsText = "";
        }

        trackInfoShoutcast = statsText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The menu item id is the row position and the group id is the action, as set by
     * onCreateItemContextMenu. An id of -1 or an unknown group goes to the base class; every known
     * group counts as handled, even when a guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Cleared when the selected entry is not one of ours.
        boolean continuing = true;

        // The context menu entries are tagged with the item position.
        int position = item.getItemId();
        if (position != -1) {
            int mi = item.getGroupId();
            // Setting a sound first needs the write-settings grant, then the storage permission;
            // the settings path resumes the storage request from onActivityResult.
            if (mi == SET_AS_RINGTONE_MENU) {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_SET_RINGTONE, position);
                    } else {
                        requestSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
            } else if (mi == SET_AS_NOTIFICATION_SOUND_MENU) {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                    }
                }
            } else if (mi == SET_AS_ALARM_SOUND_MENU) {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(REQUEST_SET_ALARM, position);
                    } else {
                        requestSettingsPermission(REQUEST_SET_ALARM, position);
                    }
                }
            } else if (mi == TRACK_INFO_MENU) {
                // Setting pendingTrack before showDialog lets onPrepareDialog start the fetch for
                // this row.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrack = track;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
            } else if (mi == SHARE_EPISODE_MENU) {
                // Builds the same text as the options share, but for the chosen row.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shared = playlist.getItem(position);
                        if (shared != null) {
                            String sNowPlaying = buildNowPlayingText(shared);

                            // If there is no text, just share the app name
                            if (sNowPlaying.length() == 0) {
                                String appName = AppInfo.getLabel(this, themeResId);
                                sNowPlaying = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, sNowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            } else if (mi == DOWNLOAD_AND_PLAY_MENU) {
                // Only downloadable, non-live tracks qualify. A play intent for the audio service,
                // carrying the position, player type, playlist id, manager prefix, title and a
                // pending intent that reloads the saved playlist, is wrapped in a pending intent.
                // The cache service receives it with the download, directly when bound or through
                // a DOWNLOAD intent with the AUTOPLAY extras otherwise.
                if (playlist != null) {
                    AudioItem download = playlist.getItem(position);
                    if (download != null && download.isDownloadable() && !download.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep the two pending intents apart,
                        // since pending intents that differ only in their extras would otherwise
                        // match the same one.
                        int playId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = download.title;

                        // Autoplay intent goes through audio service
                        Intent playIntent = new Intent("com.mivorio.dev605259.app891864.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio250292_PlaylistManager.packagePrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio250292_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Wrap the play intent in a pending intent for the cache service to execute
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, playId,
                                playIntent, 0);

                        // A null pending intent is reported as failing to start the audio service.
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(download.url, false, true, autoPlayIntent);
                            } else {
                                Intent i = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", download.url);
                                i.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if (mi == DOWNLOAD_MENU) {
                // A plain download is queued on the bound cache service, or sent as a DOWNLOAD
                // intent with AUTOPLAY false when the service is not bound.
                if (playlist != null) {
                    AudioItem download = playlist.getItem(position);
                    if (download != null && download.isDownloadable() && !download.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueue(download.url);
                        } else {
                            Intent i = new Intent(
                                    "com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", download.url);
                            i.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
            } else if (mi == CANCEL_DOWNLOAD_MENU) {
                // Cancelling needs the bound cache service; without it the entry does nothing.
                if (playlist != null && cacheService != null) {
                    AudioItem download = playlist.getItem(position);
                    if (download != null) {
                        cacheService.cancel(download.url);
                    }
                }
            } else if (mi == PLAY_NOW_MENU || mi == PLAY_MENU) {
                // Both play entries behave the same.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
            } else if (mi == PAUSE_MENU) {
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds; auto-play is turned off before the action is sent.
                if (audioService != null &&
                        playlist != null && playlist.isSameList(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
            } else if (mi == STOP_MENU) {
                if (audioService != null &&
                        playlist != null && playlist.isSameList(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }
            } else if (mi == DELETE_MENU) {
                // Delete resets the row's cached progress to 0; if the row is the service's
                // current track from this list, the player is released first so it no longer uses
                // the file. Without a bound cache service only the current track's player is
                // released, and the rows are redrawn only when something was done.
                if (audioService != null && playlist != null) {
                    boolean deleted = false;
                    if (playlist.isSameList(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        // Release the player before deleting the track it is using
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.releasePlayer();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUrl(position), 0);
                        }
                        deleted = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUrl(position), 0);
                        deleted = true;
                    }

                    // Update the list when the file is deleted.
                    if (deleted) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (mi == HARD_DELETE_MENU) {
                // Hard delete removes the cached file through the bound service or, when it is
                // unbound, through a DELETE intent.
                if (playlist != null) {
                    AudioItem delete = playlist.getItem(position);
                    if (delete != null) {
                        if (cacheService != null) {
                            cacheService.delete(delete.url);
                        } else {
                            Intent i = new Intent(
                                    "com.mivorio.dev605259.app891864.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", delete.url);
                            startService(i);
                        }
                    }
                }
            } else {
                continuing = false;
            }
        } else {
            continuing = false;
        }

        return continuing ? true : super.onContextItemSelected(item);
    }

    /**
     * Context menu group ids, matched in onContextItemSelected.
     */
    private static final int SET_AS_RINGTONE_MENU = 1;
    private static final int SET_AS_NOTIFICATION_SOUND_MENU = 2;
    private static final int SET_AS_ALARM_SOUND_MENU = 3;
    private static final int SHARE_EPISODE_MENU = 4;
    private static final int TRACK_INFO_MENU = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU = 11;
    private static final int DOWNLOAD_MENU = 12;
    private static final int CANCEL_DOWNLOAD_MENU = 13;
    private static final int PLAY_NOW_MENU = 14;
    private static final int PLAY_MENU = 15;
    private static final int PAUSE_MENU = 16;
    private static final int STOP_MENU = 17;
    private static final int DELETE_MENU = 18;
    private static final int HARD_DELETE_MENU = 19;

    /**
     * The position comes from pendingTrackIndex because the result callback carries only the
     * request code; an empty or denied result sets nothing. The pending fields are cleared
     * afterwards for every request code, including those passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If the request is denied, an empty array is created.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION: {
                // If the request is denied, an empty array is created.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM: {
                // If the request is denied, an empty array is created.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending request, explains why settings access is needed and, on OK, opens the
     * system screen for managing this package's write-settings grant; the outcome comes back
     * through onActivityResult under REQUEST_CODE_SET_WRITE_SETTINGS_PERMISSION.
     */
    private void requestSettingsPermission(int requestType, int i) {
        pendingRequestType = requestType;
        pendingTrackIndex = i;
        showRationaleDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev605259.app891864"));
                                startActivityForResult(intent, REQUEST_CODE_SET_WRITE_SETTINGS_PERMISSION);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The settings screen reports no grant in its result, so the grant is checked again with
     * canWriteSettings. When it is granted and both pending values are set, the storage request
     * resumes with them; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SET_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    requestSoundPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Entries are added only for a valid position, each with the position as its item id so
     * onContextItemSelected can find the row. Track info needs a non-null item, and the ringtone
     * entry also requires telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Show appropriate options.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(SET_AS_RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(SET_AS_NOTIFICATION_SOUND_MENU, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(SET_AS_ALARM_SOUND_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(SHARE_EPISODE_MENU, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Entries not handled here go to the base class. The shuffle entries apply their mode and
     * still pass the item on, the repeat entries go to the base class when there is no playlist,
     * and going to the current track only shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Refresh saves the list position, then asks the manager to rebuild the playlist and
            // starts the spinner.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                break;
            }

            case R.id.share: {
                buildShareIntent();
                break;
            }

            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The share entry is pinned to the action bar or removed, depending on shareMenuVisible. The
     * refresh entry is kept only while needsRefresh is set; its MenuItem is stored for the
     * spinner, and a spinner requested before the menu existed starts now. Without refresh,
     * refreshItem is cleared so the spinner calls do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Set appropriate options.
        if (shareMenuVisible) {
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

        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With a refresh item the spinner starts at once and the deferred flag is cleared; without one
     * the flag is set so onCreateOptionsMenu starts it later.
     */
    private void startRefreshSpinner() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            // Start once the menu item exists
            startWhenReady = true;
        }
        refreshSpinning = startWhenReady;
    }

    /**
     * Collapses the refresh item's action view when it exists and cancels any deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Shows the current position and reschedules itself one second later while playing, so the
     * chain ends by itself once playback stops. It posts on the seek bar when there is one and on
     * the time view otherwise; a position of -1 shows 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int millis = audioService.getPosition();
                    if (millis != -1) {
                        seekBar.setProgress(millis);
                        setTimeText(TimeFormatter.format(millis));
                    } else {
                        seekBar.setProgress(millis);
                        setTimeText("0:00");
                    }

                    // Only do recursive posts if we're playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else { // Button only
                    int millis = audioService.getPosition();
                    if (millis != -1) {
                        setTimeText(TimeFormatter.format(millis));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    private int lastRotation = -1;

    /**
     * Updates the controls from audio service broadcasts and ignores all of them unless the
     * service holds this playlist. State changes set the buttons, blinking, title and time and
     * then redraw the rows; position changes update the seek bar and time; now-playing and error
     * broadcasts set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only update if we're playing the playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.STATE");
                intent.getIntExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button, stops blinking and resets the time, with
                    // the title taken from the service.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    // Stopped clears the position and blanks the title, unless the title already
                    // is the no_track placeholder.
                    case Stopped: {
                        resetPosition();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused shows the play button and makes the elapsed time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED".equals(action)) {
                // Use it if seekbar present
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else { // Otherwise just update the text
                    int position = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingString = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; while the service is stopped and
                // the title is not the placeholder, new text is blanked instead. For example,
                // stopped with title "Song" and new text "Other" leaves an empty title.
                if ((nowPlayingString == null) || (nowPlayingString.length() == 0)) {
                    nowPlayingString = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingString = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingString);

            } else if ("com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev605259.app891864.broadcast.ERROR".equals(action)) {
                // Error messages replace the title.
                String message = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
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
            if (!"com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev605259.app891864.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED both install the manager's playlist
     * with repeat OFF and the preferred shuffle, sync it with the service and redraw the list;
     * LOADED also saves it, while EXPANDED relies on the SAVE_AFTER_EXPANDING extra sent by
     * expandPlaylist and stops the spinner. NOT_LOADED starts an expansion, and ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev605259.app891864.Radio250292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean changeTrack = false;
                // Decided against the old playlist before it is replaced: the service adopts the
                // new list only if it has no list or holds the same one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist))) {
                    changeTrack = true;
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio250292_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Runs before refreshList, so the adapter shows the list with the service's
                    // current index and player state.
                    syncPlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    // Ensure the new playlist is in the service
                    if (changeTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused service on this list gets its blinking back after the redraw.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev605259.app891864.Radio250292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the playlist.
                expandPlaylist();
            } else if ("com.mivorio.dev605259.app891864.Radio250292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean changeTrack = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist))) {
                    changeTrack = true;
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist newPlaylist = Radio250292_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);

                    refreshList();

                    // Ensure the new playlist is in the service
                    if (changeTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.mivorio.dev605259.app891864.Radio250292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev605259.app891864.Radio250292.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }

                        case ERROR_LOADING: // Fall through
                        case ERROR_SAVING: {
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the
    // cached files and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose fields the task reads and writes; it must be set before execute, as
         * the cache connection does.
         */
        Radio250292 activity;

        /**
         * Walks each playlist item tracked by the cache. A downloaded flag whose file is gone, or
         * any downloaded flag while storage is unavailable, is cleared; a DOWNLOADED state without
         * the flag becomes downloaded if the file exists and NONE otherwise. With the audio
         * service bound, QUEUED items are queued again when downloads are allowed, stale PLAYING
         * or STREAMING states become STOPPED, and the current item takes the service's state. The
         * cancel flag is checked before each item.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updatesMade = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean trustFiles = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaylist = currentPlaylist.isSameList(activity.audioService.getPlaylist());
                    // When the service is on another list, currentItem comes from
                    // AudioItem.empty(), and isCurrent is only ever used together with isPlaylist,
                    // so no item counts as current.
                    AudioItem currentItem = isPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cache = activity.cacheService.getItem(url);
                                if (cache.downloaded) {
                                    // For example, with storage unavailable (trustFiles false)
                                    // every downloaded flag is cleared, whether or not the file is
                                    // there.
                                    if (!(trustFiles && activity.isCacheFilePresent(cache.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        updatesMade = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (trustFiles && activity.isCacheFilePresent(cache.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updatesMade = true;
                                }
                                CacheItem.CacheState state = cache.state;

                                // QUEUED items are queued again only if downloadable and not live;
                                // PLAYING or STREAMING items that are not the service's current
                                // track of this list are marked STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueue(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isPlaylist || !isCurrent)) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    updatesMade = true;
                                }
                            }

                            // The current track of this list takes the service's live state,
                            // streaming, playing or paused; a stopped service leaves that track's
                            // state alone.
                            if (isPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updatesMade = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    updatesMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags and file presence are
                    // reconciled; continue skips items that are already consistent, so they leave
                    // updatesMade unchanged.
                    int size = currentPlaylist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cache = activity.cacheService.getItem(url);
                                if (cache.downloaded) {
                                    if (trustFiles && activity.isCacheFilePresent(cache.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (trustFiles && activity.isCacheFilePresent(cache.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updatesMade = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The Boolean tells onPostExecute whether any state or flag changed; downloads queued
            // again do not count on their own.
            return new Boolean(updatesMade);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when the task finished without being
         * cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatesMade = (Boolean) result;
            if (!isCancelled() && updatesMade && (activity.trackList != null)) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when the cache service is missing or the file name is null or empty; otherwise it
     * reports whether a file exists at the path the cache service gives for that name.
     */
    private boolean isCacheFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * File the playlist manager uses for loading, saving and expanding, and for the reload intent
     * in download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio250292_playlist.json";

    /**
     * Moves the local cursor first. If the adapter returns an item and the service is bound, it
     * hands this playlist to the service, turns auto-play off and sends a play intent with the
     * position; clearing titleView makes the next updatePlaybackUi read the title again. If the
     * service is not bound yet, it binds with the same intent and the connection refreshes the UI.
     */
    private void playTrack(int position) {
        // Sync the playlist up.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem loadItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (loadItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Reset the title so it is looked up again
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME if the file is no older than timeout
     * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter starts an expansion.
     */
    private void loadPlaylist(long timeout) {
        Intent i = new Intent(
                "com.mivorio.dev605259.app891864.Radio250292.PlaylistManager.action.LOAD",
                null,
                this, Radio250292_PlaylistManager.class);
        i.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
        startService(i);
    }

    /**
     * Hands the manager, through its static setter, a playlist carrying the name, source,
     * preferred shuffle, repeat OFF and owner, then sends the resource array ids and file name
     * with SAVE_AFTER_EXPANDING set. The spinner runs until EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent i = new Intent(
                "com.mivorio.dev605259.app891864.Radio250292.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Radio250292_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio250292/radio_playlist_891864_605259_250292";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio250292_PlaylistManager.setPlaylist(expander.build());

        i.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250292_track_files);
        i.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250292_track_titles);
        i.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250292_track_descriptions);
        i.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250292_track_types);
        i.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        startRefreshSpinner();
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent i = new Intent(
                "com.mivorio.dev605259.app891864.Radio250292.PlaylistManager.action.SAVE",
                null,
                this, Radio250292_PlaylistManager.class);
        i.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Radio250292_PlaylistManager.setPlaylist(playlist);
        startService(i);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private SeekBar seekBar;

    private TextView titleView;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each tick flips the time view between visible and invisible by toggling blinkVisible;
     * stopBlinking stops the timer and sets the view visible, so stopping never leaves the time
     * hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (timeView != null) {
                        final int visible = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                        timeView.setVisibility(visible);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    private boolean blinkVisible = false;

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up on demand because onStop clears it and a button-only layout may
     * have none.
     */
    private void resetPosition() {
        // seekBar might not be created if button only
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * statusText is updated even when no title view exists, so the saved state still carries the
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Looks up the time view once and caches it; when the view is missing, the text is dropped.
     */
    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * Binds the audio service only when no binding is active or pending, but binds the cache
     * service on every start, matching the unconditional unbind in onStop. Receivers are
     * registered only when not already present, and the UI is refreshed with whatever service is
     * already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamingMode = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service if necessary
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev605259.app891864.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev605259.app891864.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev605259.app891864.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev605259.app891864.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev605259.app891864.Radio250292.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev605259.app891864.Radio250292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev605259.app891864.Radio250292.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev605259.app891864.Radio250292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev605259.app891864.Radio250292.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, stops blinking, unbinds both services, unregisters the
     * receivers and stops position updates.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio250292_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        stopBlinking();

        // Unbind from the playback service.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;

        // Unregister broadcast receivers.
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

        if (timeView != null) {
            timeView.removeCallbacks(positionUpdater);
        }
        // Views are looked up again after a restart.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * For an expandable playlist, reads the manager's last status: EXPANDED triggers a new
     * expansion and SAVED a load of the saved file, while any other status leaves the current
     * list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio250292_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist instead of expanding it again.
                loadPlaylist(24 * 60 * 60 * 1000); // 24 hrs
            }
        }
    }

    /**
     * Makes a freshly loaded list agree with the service; callers assign the loaded list to
     * playlist first, so the content check compares the service's list with it. A service list
     * that differs in content and is a different list ends the method without a handover.
     * Otherwise the service's current index is checked against its current item and, on a
     * mismatch, that item is looked up in the loaded list by item and then by URL. The player
     * state is copied and the loaded list handed to the service.
     */
    private void syncPlaylist(Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.keepsCurrentTrack();
                if (!serviceList.contentEquals(playlist)) {
                    if (!serviceList.isSameList(loadedList)) {
                        return;
                    }
                    int serviceTrack = serviceList.getCurrentIndex();
                    // For example, if the service's index is 3 but its current item sits at 5 in
                    // the loaded list, indexOf finds 5 and the loaded list's cursor moves there;
                    // if neither lookup finds it, -1 is not a valid index and the cursor stays
                    // where it was.
                    if (serviceTrack == -1
                            || !AudioItem.isSame(serviceList.getItem(serviceTrack), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            serviceTrack = loadedList.indexOf(currentTrack);
                            if (serviceTrack == -1) {
                                serviceTrack = loadedList.indexOf(currentTrack.url);
                            }
                        } else {
                            serviceTrack = -1;
                        }
                    }

                    if (loadedList.isValidIndex(serviceTrack)) {
                        loadedList.setCurrentIndex(serviceTrack);
                    }
                }

                // Always sync the player state so the right button images are shown
                loadedList.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedList);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then scrolls to the saved
     * row. A pending auto-play starts only when the service is stopped or paused on another list,
     * and autoPlayTrack is cleared either way; without the service the request waits for the
     * connection. For example, with autoPlayTrack 2 and the service paused on this list, nothing
     * plays and the request is dropped.
     */
    private void refreshList() {
        if (trackList == null) {
            return;
        }

        boolean hasAdapter = (trackList.getAdapter() != null);
        if (!hasAdapter) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio250292));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start a pending auto-play unless the service is busy with this playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlaylist)) {
                    playTrack(0);
                }
            } else {
                // nothing pending
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Null when the menu has no refresh entry, which makes the spinner calls do nothing.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh entry is shown; set for expandable playlists and kept in the saved
     * state.
     */
    private boolean needsRefresh;

    /**
     * On connect it refreshes the UI, restores blinking for a paused service on this list and
     * reconciles the playlists: a non-empty service list that is the same list replaces the local
     * one, a service without a non-empty list receives the local one, and a different list is left
     * alone. A pending auto-play track, or the first track when autoPlayPending is set, is then
     * played.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // If we're paused, turn on blink
            if ((audioService != null) && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    // Adopt the service's copy of the same playlist.
                    if (playlist.isSameList(serviceList)) {
                        // From here on the activity and the service share one Playlist object, so
                        // the service's index changes show in the rows.
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Configures the cache files, then starts a new CacheSyncTask only after cacheService is set,
     * because the task reads it from the activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Configure the audio cache
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCurrentFile("Radio250292_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio250292.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loaderTask = null;
        }
    };
}
