/*
 * Runs a playlist screen: the track list is either built straight from resource arrays or obtained
 * through the load and expand actions of Radio250274_PlaylistManager, shown in a RecyclerView, and
 * played by sending intents to a bound AudioService. onStart binds AudioService and
 * AudioCacheService and registers local broadcast receivers that feed playback state, position,
 * title text and playlist results back into the views; onStop undoes all of it. A CacheSyncTask
 * brings per-track cache states in line with files and the player. Long-press menus set sounds,
 * share text and open a track-info dialog filled by background lookups. The playlist and both
 * service fields stay null until loading or binding finishes, so most paths check them first.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the play, pause and stop buttons, and its own
 * item-click and context-menu listener for the PlaylistAdapter that refreshList creates with this
 * instance.
 */
public class Radio250274
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Handles playlist-manager results while registered between onStart and onStop. LOADED and
     * EXPANDED replace the shown list, NOT_LOADED starts a rebuild from resources, and an ERROR
     * carrying ERROR_EXPANDING ends the refresh spinner.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            boolean flag = false;
            // The flag is computed before the playlist field is replaced, so it compares the
            // service's list with the list shown until now. If the service has no list, or plays
            // that old one, it is handed the new one below. Moving this test after the assignment
            // would compare the service against the new list instead.
            if("com.mivorio.dev605259.app891864.Radio250274.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
            {
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)))
                    flag = true;
                // Loaded lists get repeat OFF from getDefaultRepeatMode. The shuffle mode comes
                // from preferences, falling back to the old list's mode (the field is not yet
                // replaced), then the service's mode, then SEQUENTIAL.
                Playlist.RepeatMode repeatmode = getDefaultRepeatMode();
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                // The manager keeps the list in a static current playlist. When that is null,
                // nothing here changes and the screen keeps its old list.
                Playlist playlist1 = Radio250274_PlaylistManager.getCurrentPlaylist();
                if(playlist1 != null)
                {
                    playlist = playlist1;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // syncServicePlaylist may carry the service's current track index and player
                    // state over to the new list. It runs before the adapter refresh so the rows
                    // are drawn with that state.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // savePlaylist publishes this list as the manager's current one and sends the
                    // SAVE action, so the loaded list with its new modes is written back to the
                    // playlist file.
                    savePlaylist();
                    if(flag)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    // refreshPlaybackUi updates title, time and buttons only when the service
                    // plays this list. A service paused on this list also starts the blinking of
                    // the time text.
                    refreshPlaybackUi();
                    if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                    isAudioCacheEnabled();
                }
                return;
            }
            // When loading yields no playlist, the list is rebuilt from the resource arrays
            // through the EXPAND action, and that action also asks the manager to save the result.
            if("com.mivorio.dev605259.app891864.Radio250274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
            {
                expandPlaylist();
                return;
            }
            // EXPANDED mirrors LOADED but skips savePlaylist, because expandPlaylist already set
            // SAVE_AFTER_EXPANDING. It always ends the refresh spinner, even when the manager
            // returned no playlist.
            if("com.mivorio.dev605259.app891864.Radio250274.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
            {
                if(audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist)))
                    flag = true;
                Playlist.RepeatMode repeatmode1 = getDefaultRepeatMode();
                Playlist.ShuffleMode shufflemode1 = getPlaylistMode();
                Playlist playlist3 = Radio250274_PlaylistManager.getCurrentPlaylist();
                if(playlist3 != null)
                {
                    playlist = playlist3;
                    playlist.repeatMode = repeatmode1;
                    playlist.shuffleMode = shufflemode1;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if(flag)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAudioCacheEnabled();
                }
                hideRefreshProgress();
                return;
            }
            // The first test only excludes PLAYLIST_SAVED, so this body runs for the ERROR action
            // alone. PlaylistStatus.valueOf throws IllegalArgumentException when the status extra
            // names no constant of the enum.
            if(!"com.mivorio.dev605259.app891864.Radio250274.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)
                    && "com.mivorio.dev605259.app891864.Radio250274.PlaylistManager.broadcast.ERROR".equals(s))
            {
                String s1 = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS");
                if(s1 != null)
                {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(s1);
                    switch(playliststatus)
                    {
                    // Saving and loading errors change nothing on screen. Only an expanding error
                    // has to close the spinner that expandPlaylist opened.
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        return;

                    default:
                        return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if(!"com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET".equals(s))
                "com.mivorio.dev605259.app891864.SetRingtoneService.ERROR".equals(s);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            isAudioCacheEnabled();
        }
    }

    /**
     * Relays AudioService broadcasts to the controls. Every action is ignored unless the service
     * is bound and its playlist is the same list as the one shown, so playback started from
     * another list cannot change this screen's title or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if(!isPlayingPlaylist())
                return;
            if("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED".equals(s))
            {
                // The state travels as the enum constant's name. PlaybackState.valueOf throws when
                // the extra is missing or names no constant.
                String s3 = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.STATE");
                intent.getIntExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(s3))
                {
                // Preparing shows the service's now-playing text and resets the seek bar and time
                // to zero, so a new track never shows the previous track's position.
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    setPlayControlsVisible(true);
                    stopBlinking();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;

                // Stopped zeroes the progress and hides pause. The title is cleared unless it
                // already shows the no-track text, so that message survives a stop.
                case Stopped:
                    resetProgress();
                    setPlayControlsVisible(false);
                    stopBlinking();
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    refreshPlaybackUi();
                    setPlayControlsVisible(true);
                    stopBlinking();
                    break;

                // Paused brings the play button back and starts blinking the time text. The other
                // states call stopBlinking, which makes the text visible again.
                case Paused:
                    setPlayControlsVisible(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Every STATE_CHANGED action rebinds all rows. recyclerView needs no null check
                // because onCreate assigns it before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            // Position updates go to the seek bar once one has been found, and in the shown code
            // only resetProgress looks it up. Otherwise only the time text changes. A missing
            // extra reads as 0.
            if("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED".equals(s))
            {
                if(seekBar != null)
                {
                    int k1 = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(k1);
                    setTimeText(TimeFormatter.format(k1));
                    return;
                }
                isTimeDisplayEnabled();
                int j1 = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(j1));
                return;
            }
            // Empty or missing text becomes the no-track string. Example: with the service Stopped
            // and the title showing a track name, new text "Song" is blanked to "" instead, so a
            // stopped player shows no stale title.
            if("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
            {
                isNowPlayingTextEnabled();
                String s2 = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.NOW_PLAYING_TEXT");
                if(s2 != null && s2.length() != 0)
                {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        s2 = "";
                } else
                {
                    s2 = getString(R.string.no_track);
                }
                setTrackTitle(s2);
                return;
            }
            // Only the ERROR action reaches this body. Its message, when present, replaces the
            // track title.
            if(!"com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED".equals(s)
                    && "com.mivorio.dev605259.app891864.broadcast.ERROR".equals(s))
            {
                String s1 = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.ERROR_MESSAGE");
                if(s1 != null)
                    setTrackTitle(s1);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player state.
    final class CacheSyncTask extends AsyncTask
    {

        /**
         * Runs on a worker thread. The playlist is copied into a local once, but audioService and
         * audioCacheService are read on each use. The result tells onPostExecute whether any cache
         * state changed and a full rebind is needed.
         */
        @Override
        protected final Object doInBackground(Object aobj[])
        {
            Playlist currentPlaylist = playlist;
            boolean changed = false;
            if(currentPlaylist != null && audioCacheService != null)
            {
                // Storage availability and download permission are sampled once per run, so every
                // item in one pass is judged by the same two values.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if(audioService != null)
                {
                    // When the service plays another list, currentItem is AudioItem.empty().
                    // Because the last step also requires playingThisPlaylist, no item then takes
                    // the player's state.
                    boolean playingThisPlaylist = currentPlaylist.isSameList(audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // The loop stops early once cancel() is called, as onStop does, and leaves the
                    // remaining items unchanged.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = currentPlaylist.getItem(i);
                        if(item != null)
                        {
                            String uri = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if(audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // A tracked item flagged as downloaded loses that flag when
                                // storage is unavailable or its cached file no longer exists.
                                if(cacheItem.downloaded)
                                {
                                    if(!(storageAvailable && isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else
                                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // An item whose state reads DOWNLOADED while its flag is false
                                    // is repaired either way: the flag is set when the file
                                    // exists, otherwise the state drops to NONE.
                                    if(storageAvailable && isCachedFileAvailable(cacheItem.fileName))
                                        audioCacheService.setDownloaded(uri, true);
                                    else
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // Example: an item QUEUED while downloads are allowed is enqueued
                                // again, if it is downloadable and not a live stream. An item
                                // still PLAYING or STREAMING that is not the current item of the
                                // list the service plays is set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if(downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                        audioCacheService.enqueue(item.url);
                                } else
                                if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentItem))
                                {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item then takes the player's state: STREAMING
                            // or PLAYING while playing, PAUSED when paused. When the player is
                            // neither, the continue leaves the item's state and the changed flag
                            // as they were.
                            if(playingThisPlaylist && isCurrentItem)
                            {
                                CacheItem.CacheState playerState;
                                if(audioService.isPlaying())
                                {
                                    if(audioService.isStreaming())
                                        playerState = CacheItem.CacheState.STREAMING;
                                    else
                                        playerState = CacheItem.CacheState.PLAYING;
                                } else
                                {
                                    if(!audioService.isPaused())
                                        continue;
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setState(uri, playerState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without a bound player only the file checks run, and player-derived states
                    // such as PLAYING are left as stored.
                    int count = currentPlaylist.size();
                    changed = false;
                    for(int j = 0; j < count && !isCancelled(); j++)
                    {
                        AudioItem item = currentPlaylist.getItem(j);
                        if(item != null)
                        {
                            String uri = item.url;
                            if(audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if(cacheItem.downloaded)
                                {
                                    // continue skips the changed flag for an item whose file is
                                    // still present, so a consistent item does not cause a rebind.
                                    if(storageAvailable && isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    audioCacheService.setDownloaded(uri, false);
                                } else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(storageAvailable && isCachedFileAvailable(cacheItem.fileName))
                                        audioCacheService.setDownloaded(uri, true);
                                    else
                                        audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if(playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }
            // Boxed for onPostExecute. changed stays false when either the playlist or the cache
            // service was null.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // Runs on the main thread. All rows are rebound only when the task was not cancelled
            // and at least one state changed.
            Boolean changed = (Boolean)obj;
            if(!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * The menu item's id carries the track index and its group carries the action, as
     * onCreateItemContextMenu sets them; id -1 goes to the superclass. Group 6 opens track info,
     * groups 1 to 4 set sounds or share, and groups 11 to 19 download, play, pause, stop, reset,
     * cancel or delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        if(i == -1)
            return super.onContextItemSelected(menuitem);
        int groupId = menuitem.getGroupId();
        if(groupId != 6)
        {
            Intent intent = null;
// The label lets inner cases leave both switches at once and reach the final return true. A plain
// break in the inner switch goes instead to the analytics-name calls after it.
groups:
            switch(groupId)
            {
            // Groups 1, 2 and 3 are ringtone, notification and alarm. Each first needs permission
            // to write system settings; without it, the settings screen is requested and the
            // choice waits in the pending fields for onActivityResult.
            case 1:
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                    {
                        setSoundForType(1, i);
                        return true;
                    }
                    requestWriteSettingsSound(1, i);
                    return true;
                }
                break;

            case 2:
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                    {
                        setSoundForType(2, i);
                        return true;
                    }
                    requestWriteSettingsSound(2, i);
                    return true;
                }
                break;

            case 3:
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                    {
                        setSoundForType(3, i);
                        return true;
                    }
                    requestWriteSettingsSound(3, i);
                    return true;
                }
                break;

            // Shares the text built by buildTrackLabel. When the playlist or the item is missing,
            // a toast explains why and the intent stays null, so no chooser is started.
            case 4:
                if(shareEnabled)
                {
                    if(playlist != null)
                    {
                        AudioItem audioitem4 = playlist.getItem(i);
                        if(audioitem4 != null)
                        {
                            String s4 = buildTrackLabel(audioitem4);
                            String s5 = s4.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getLabel(this, themeColorRes)) : s4;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s5);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            default:
                switch(groupId)
                {
                // Download followed by playback: a PLAY intent for AudioService carries the track
                // index, playlist id, manager prefix and title, plus a PendingIntent that loads
                // the playlist file. It is wrapped in a PendingIntent and given to the cache
                // service as the autoplay intent.
                case 11:
                    if(playlist != null)
                    {
                        AudioItem audioitem3 = playlist.getItem(i);
                        if(audioitem3 != null && audioitem3.isDownloadable() && !audioitem3.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code from
                            // IdGenerator.next(). With flags 0, a PendingIntent that differs from
                            // an existing one only in its extras would match it and come back with
                            // the old extras, losing the new track index.
                            int k1 = IdGenerator.next();
                            Playlist playlist1 = playlist;
                            String s5 = audioitem3.title;
                            Intent intent3 = new Intent("com.mivorio.dev605259.app891864.audio.action.PLAY", null, this, AudioService.class);
                            intent3.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", i);
                            intent3.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
                            if(playlist1 != null)
                                intent3.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_ID", playlist1.id);
                            intent3.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_MANAGER_PREFIX", Radio250274_PlaylistManager.getActionPrefix());
                            if(s5 != null && !s5.isEmpty())
                                intent3.putExtra("com.mivorio.dev605259.app891864.extra.TITLE", s5);
                            Intent intent7 = Radio250274_PlaylistManager.createLoadIntent(this, "Radio250274_playlist.json");
                            intent3.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent7, 0));
                            PendingIntent pendingintent = PendingIntent.getService(this, k1, intent3, 0);
                            if(pendingintent != null)
                            {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise the same request goes out as a DOWNLOAD
                                // intent with AUTOPLAY true, which starts the service if it is not
                                // running.
                                if(audioCacheService != null)
                                {
                                    audioCacheService.download(audioitem3.url, false, true, pendingintent);
                                    break;
                                }
                                Intent intent4 = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent4.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", audioitem3.url);
                                intent4.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", true);
                                intent4.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY_INTENT", pendingintent);
                                startService(intent4);
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break groups;

                // Queues a download without autoplay, either through the bound service or through
                // a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if(playlist != null)
                    {
                        AudioItem audioitem5 = playlist.getItem(i);
                        if(audioitem5 != null && audioitem5.isDownloadable() && !audioitem5.type.isLiveStream())
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.enqueue(audioitem5.url);
                                return true;
                            }
                            Intent intent1 = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", audioitem5.url);
                            intent1.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", false);
                            startService(intent1);
                            return true;
                        }
                    }
                    break groups;

                // Cancelling a download needs the bound cache service. Without it, the case leaves
                // both switches and still reports the item as handled.
                case 13:
                    if(playlist != null && audioCacheService != null)
                    {
                        AudioItem audioitem2 = playlist.getItem(i);
                        if(audioitem2 != null)
                        {
                            audioCacheService.cancel(audioitem2.url);
                            return true;
                        }
                    }
                    break groups;

                // Groups 14 and 15 both play the chosen track. Their plain break reaches the
                // analytics-name calls below.
                case 14:
                case 15:
                    playTrack(i);
                    break;

                // Pause, and stop below, act only when the service plays this list and the chosen
                // row is its current track. Auto-play is switched off before the command intent is
                // sent to the service's own class.
                case 16:
                    if(audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent5 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent5);
                        return true;
                    }
                    break groups;

                case 17:
                    if(audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent6 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent6);
                        return true;
                    }
                    break groups;

                // Resets the item's saved progress to 0, releasing the player first when the row
                // is the current track. Rows are rebound only if a reset happened and an adapter
                // exists; otherwise the case ends at the final return true.
                case 18:
                    if(audioService != null && playlist != null)
                    {
                        boolean flag2 = false;
                        if(playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.releasePlayer();
                            if(audioCacheService != null)
                                audioCacheService.setProgress(playlist.getItemUrl(i), 0);
                            flag2 = true;
                        } else
                        if(audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUrl(i), 0);
                            flag2 = true;
                        }
                        if(flag2)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break groups;

                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19:
                    if(playlist != null)
                    {
                        AudioItem audioitem1 = playlist.getItem(i);
                        if(audioitem1 != null)
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.delete(audioitem1.url);
                                return true;
                            }
                            Intent intent8 = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent8.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", audioitem1.url);
                            startService(intent8);
                            return true;
                        }
                    }
                    break groups;

                // Any other group is left to the superclass, whose result is returned as is.
                default:
                    return super.onContextItemSelected(menuitem);
                }
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
        } else
        if(playlist != null)
        {
            // Group 6: the item is stored before showDialog(3), because onPrepareDialog for that
            // progress dialog reads pendingTrackItem and starts the lookup.
            AudioItem audioitem6 = playlist.getItem(i);
            if(audioitem6 != null)
            {
                audioitem6.type.isLiveStream();
                pendingTrackItem = audioitem6;
                showDialog(3);
            }
        }
        return true;
    }

    /**
     * Resolves a cached file name to its path through the cache service and checks that the file
     * exists. A null or empty name, or an unbound service, counts as absent.
     */
    private boolean isCachedFileAvailable(String s)
    {
        return audioCacheService != null && s != null && s.length() > 0 && new File(audioCacheService.getCachePath(s)).exists();
    }

    private static boolean debugEnabled;
    private static MivorioActivity.ActivityHelper navigationHelper;

    /**
     * navigationHelper is shared by every instance and is what isParentReachable asks.
     */
    static
    {
        debugEnabled = true;
        navigationHelper = new MivorioActivity.ActivityHelper();
    }

    private int toolbarSwatchColor;
    /**
     * Text last put into the title view. It is saved under StatusText, and the receivers compare
     * it with the no-track string before blanking the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows. They are filled by setTrackInfo or by the tag
     * callback in onPrepareDialog, and survive recreation through onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved under
     * GettingTrackInfo and read back in onCreate.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose status lookup last returned nothing. volatile makes a write from one thread
     * visible to the others.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list that the manager must build. It decides
     * between loading through the manager and building in place, and whether onStop saves the
     * list.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the list and the service are ready, and the
     * flag is then cleared.
     */
    private boolean playOnStart;
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshProgressShown records a spinner request made before the refresh menu item existed, so
     * that onCreateOptionsMenu can show it later. needRefreshAction decides whether the refresh
     * item stays in the menu.
     */
    private boolean refreshProgressShown;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private BackgroundTask audioCacheListener;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int themeColorRes;
    /**
     * A sound request held across permission prompts: the type (1, 2 or 3) and the track index,
     * both -1 when nothing is pending.
     */
    private int pendingRingtoneType;
    private int pendingItemIndex;
    private PlayerType playerType;
    private Toast toast;
    private int accentColor;
    private int adjustedColor;
    /**
     * serviceBound is true from onServiceConnected until unbinding. serviceBinding marks a
     * bindService call that has not been undone, so onStart does not bind twice and onStop unbinds
     * in either case.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Dialog
     * changes requested by lookup callbacks go through it.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed by whichever of
     * refreshList and onServiceConnected first finds both the list and the service.
     */
    private int autoPlayTrack;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkRunner;
    private Runnable progressRunner;

    /**
     * Field defaults use -1 for "none" in the index, request-type and color-resource fields. The
     * connections and runnables are built once here so that onStart, onStop and the views share
     * the same instances.
     */
    public Radio250274()
    {
        themeColorRes = -1;
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        accentColor = 0xdfffffff;
        adjustedColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
        // The binder exposes the service through its serviceRef field. The controls are refreshed
        // as soon as the service is known.
        playbackConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                serviceBound = true;
                isTimeDisplayEnabled();
                refreshPlaybackUi();
                if(audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinking();
                // If the service already holds a non-empty list that is the same list, the screen
                // adopts the service's object so both share one current index and player state. A
                // service with no list or an empty one is given this list instead.
                if(playlist != null && audioService != null)
                {
                    Playlist playlist1 = audioService.getPlaylist();
                    if(playlist1 != null && playlist1.size() != 0)
                    {
                        if(playlist.isSameList(playlist1))
                        {
                            playlist = playlist1;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(isAudioCacheEnabled());
                            isAudioCacheEnabled();
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.setPlaylist(playlist1);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAudioCacheEnabled());
                    }
                    isAudioCacheEnabled();
                    // A requested auto-play track takes precedence over playOnStart. Both are
                    // cleared, so the track starts only once even if refreshList runs later.
                    if(autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playOnStart = false;
                        return;
                    }
                    if(playOnStart)
                    {
                        playTrack(0);
                        playOnStart = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                serviceBound = false;
            }

        };
        // On connect, mergeAndDelete is called with the shared cache file name and setCurrentFile
        // selects this screen's file. A CacheSyncTask then reconciles the item states; onStop
        // cancels it.
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                cacheBound = true;
                audioCacheService.mergeAndDelete("audio_cache.dat");
                audioCacheService.setCurrentFile("Radio250274_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.execute();
                isAudioCacheEnabled();
            }

            // On disconnect, the bound flag and the listener field are cleared; audioCacheService
            // itself keeps its last value.
            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                cacheBound = false;
                audioCacheListener = null;
                isAudioCacheEnabled();
            }

        };
        // Each run flips the time text between VISIBLE (0) and INVISIBLE (4), which makes a paused
        // position blink. INVISIBLE keeps the layout in place where GONE would not.
        blinkRunner = new BlinkTimer(new Runnable() {

            @Override
            public final void run()
            {
                if(timeCurrentView != null)
                {
                    TextView textview = timeCurrentView;
                    int i;
                    if(blinkVisible)
                        i = 0;
                    else
                        i = 4;
                    textview.setVisibility(i);
                    blinkVisible = !blinkVisible;
                }
            }

        });
        // Reads the service's position and reposts itself every 1000 ms only while the service is
        // playing, so the loop ends by itself on pause or stop. Position -1 is shown as 0:00.
        progressRunner = new Runnable() {

            @Override
            public final void run()
            {
                if(audioService == null)
                    return;
                if(seekBar != null)
                {
                    int i = audioService.getPosition();
                    if(i != -1)
                    {
                        seekBar.setProgress(i);
                        setTimeText(TimeFormatter.format(i));
                    } else
                    {
                        seekBar.setProgress(i);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressRunner, 1000L);
                    return;
                }
                // Without a seek bar, setTimeText finds and caches timeCurrentView, which the
                // repost below then uses.
                isTimeDisplayEnabled();
                int j = audioService.getPosition();
                if(j != -1)
                    setTimeText(TimeFormatter.format(j));
                else
                    setTimeText("0:00");
                if(audioService.isPlaying())
                    timeCurrentView.postDelayed(progressRunner, 1000L);
            }

        };
    }

    /**
     * Builds the listening_to text for an item: the title, then artist, album and year in
     * parentheses, joined by commas and each only when non-empty. Example: title Song, artist A,
     * no album, year 1999 gives Song (A, 1999). Without a title the URL is used, and a null item
     * formats an empty string.
     */
    private String buildTrackLabel(AudioItem audioitem)
    {
        String s = "";
        if(audioitem != null)
        {
            String s3 = audioitem.title;
            if(s3 != null && s3.length() > 0)
            {
                String s4 = audioitem.artist;
                String s5 = audioitem.album;
                String s6 = audioitem.year;
                boolean flag = s4 != null && s4.length() > 0;
                boolean flag1 = s5 != null && s5.length() > 0;
                boolean flag2 = s6 != null && s6.length() > 0;
                if(flag || flag1 || flag2)
                {
                    String s7 = s3 + " (";
                    if(flag)
                    {
                        String s8 = s7 + s4;
                        s7 = flag1 ? s8 + ", " + s5 : s8;
                        if(flag2)
                            s7 = s7 + ", " + s6;
                    } else
                    if(!flag1)
                    {
                        if(flag2)
                            s7 = s7 + s6;
                    } else
                    {
                        s7 = s7 + s5;
                        if(flag2)
                            s7 = s7 + ", " + s6;
                    }
                    s3 = s7 + ")";
                }
                // A web link keeps its URL after the label, separated by one space unless the
                // label is empty.
                s = audioitem.isWebLink() ? (s3.length() > 0 ? s3 + " " : s3) + audioitem.url : s3;
            } else
            {
                String s1 = audioitem.url;
                if(s1 != null && s1.length() > 0)
                    s = audioitem.url;
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Second step of setting a sound. The pending fields are stored first so that the permission
     * callbacks can finish the request. Without storage permission it shows a rationale dialog or
     * requests the permission directly, using the type (1 to 3) as the request code that
     * onRequestPermissionsResult maps back.
     */
    private void setSoundForType(int i, int j)
    {
        pendingRingtoneType = i;
        pendingItemIndex = j;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int k)
                    {
                        // Button -2 is the negative button and -1 the positive one
                        // (DialogInterface constants). Only the positive button continues, reusing
                        // the stored type as the request code.
                        switch(k)
                        {
                        case -2:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            return;

                        case -1:
                            ActivityCompat.requestPermissions(Radio250274.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRingtoneType);
                            return;

                        default:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }

                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, i);
            return;
        }
        // The request type maps onto the ringtone type passed to the service.
        switch(i)
        {
        case 1:
            sendSetSoundService(j, 1);
            break;

        case 2:
            sendSetSoundService(j, 2);
            break;

        // Example: request type 3 (alarm) is sent as ringtone type 4, the value getSoundTypeName
        // reads as the alarm sound.
        case 3:
            sendSetSoundService(j, 4);
            break;

        default:
            break;
        }
        // The pending fields are cleared whether or not the type was recognised.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the manager service to load the playlist file, with l as the maximum age in
     * milliseconds. The result comes back as a manager broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long l)
    {
        Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250274.PlaylistManager.action.LOAD", null, this, Radio250274_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250274_playlist.json");
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Ends a live-stream lookup. It clears the task and the pending item, then, on the handler's
     * thread, replaces progress dialog 3 with info dialog 2 scrolled to the top.
     */
    private void showTrackInfo(final AudioItem audioitem, final ShoutcastInfo metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(audioitem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioitem.url);
                }

            });
    }

    /**
     * Writes the mode to the shown list, to the service's list when bound, and to preferences as
     * the enum name that getPlaylistMode reads later. The message, if any, is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s)
    {
        if(playlist != null)
            playlist.shuffleMode = shufflemode;
        Playlist playlist1;
        if(audioService != null)
            playlist1 = audioService.getPlaylist();
        else
            playlist1 = null;
        if(playlist1 != null)
            playlist1.shuffleMode = shufflemode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * The service gets the mode through its own setter rather than through a playlist object, and
     * the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(s != null && s.length() > 0)
            showToast(s);
    }

    /**
     * metadata is compared by identity with the ShoutcastInfo.empty() instance, so only a real
     * status result adds the stream block. Example: song title X gives the item title, two line
     * breaks and X as the title, plus five separated lines of status, listeners, peak, maximum and
     * bitrate.
     */
    private void setTrackInfo(AudioItem audioitem, ShoutcastInfo metadata)
    {
        String s;
        if(metadata != null && metadata != ShoutcastInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioitem.title + separator + separator + metadata.getSongTitle() : audioitem.title;
            s = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else
        {
            trackInfoTitle = audioitem.title;
            s = "";
        }
        // Artist, album and year are always blanked here, so dialog 2 hides those sections for
        // streams.
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.description;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers dismissal by the back button or by touching outside the dialog.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when flag is true and the service plays this list; in every
     * other case play is visible and pause gone. Both views are looked up once and cached.
     */
    private void setPlayControlsVisible(boolean flag)
    {
        boolean flag1 = flag && isPlayingPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(flag1)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(flag1)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isSeekBarEnabled()
    {
        return false;
    }

    /**
     * True for a non-null URL other than the one whose status lookup last failed, which keeps a
     * failed lookup from being repeated.
     */
    private boolean isNewBadHtml(String s)
    {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * First step when the app may not write system settings. The request is stored and, after
     * confirmation, the system MANAGE_WRITE_SETTINGS screen for this package opens with request
     * code 50, which onActivityResult checks.
     */
    private void requestWriteSettingsSound(int i, int j)
    {
        pendingRingtoneType = i;
        pendingItemIndex = j;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int i1)
            {
                switch(i1)
                {
                case -2:
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                    return;

                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev605259.app891864"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                    return;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }

        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track and state when it plays the same list.
    private void syncServicePlaylist(Playlist playlist1)
    {
        // Nothing happens until both a bound service and a list exist.
        if(audioService != null && playlist1 != null)
        {
            Playlist playlist2 = audioService.getPlaylist();
            if(playlist2 != null)
            {
                Playlist.keepsCurrentTrack();
                // The comparison uses the playlist field, which both callers set to playlist1
                // beforehand. When the contents differ but it is the same list, the service's
                // current index is kept if it still points at the service's current item;
                // otherwise that item is looked up in the new list, first as an item and then by
                // URL.
                if(!playlist2.contentEquals((Object)playlist))
                {
                    if(!playlist2.isSameList(playlist1))
                        return;
                    int j1 = playlist2.getCurrentIndex();
                    if(j1 == -1 || !AudioItem.isSame(playlist2.getItem(j1), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem1 = audioService.getCurrentItem();
                        if(audioitem1 != null)
                        {
                            j1 = playlist1.indexOf(audioitem1);
                            if(j1 == -1)
                                j1 = playlist1.indexOf(audioitem1.url);
                        } else
                        {
                            j1 = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if(playlist1.isValidIndex(j1))
                        playlist1.setCurrentIndex(j1);
                }
                // The service's player state is copied whenever the service had a list, so the
                // state that saveListState stores matches the player.
                playlist1.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist1);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one short Toast and only changes its text, so quick successive messages replace each
     * other instead of queuing.
     */
    private void showToast(String s)
    {
        if(s != null && s.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", 0);
            if(toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private static boolean isTimeDisplayEnabled()
    {
        return true;
    }

    /**
     * -1 means taking the primary color of the toolbar theme attribute; if the theme has none,
     * accentColor keeps its previous value. adjustedColor is derived from the toolbar theme's text
     * color, while play, pause, stop, title and time all receive accentColor.
     */
    private void applyControlColor(int i)
    {
        if(i == -1)
        {
            int themeRes = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
            if(themeRes != 0)
            {
                i = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, themeRes));
                accentColor = i;
            }
        } else
        {
            accentColor = i;
        }
        adjustedColor = accentColor;
        int toolbarTheme = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
            adjustedColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), accentColor);
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if(imageview != null)
            imageview.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView)findViewById(R.id.pause);
        if(imageview1 != null)
            imageview1.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(R.id.track_title);
        if(textview != null)
            textview.setTextColor(accentColor);
        TextView textview1 = (TextView)findViewById(R.id.time_current);
        if(textview1 != null)
            textview1.setTextColor(accentColor);
        ImageView imageview2 = (ImageView)findViewById(R.id.stop);
        if(imageview2 != null)
            imageview2.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * i is the track index and j the ringtone type 1, 2 or 4. The checks run in order: external
     * storage mounted, playlist present, index valid, not a live stream, and a phone radio for
     * ringtones. Each failure ends in a toast.
     */
    private void sendSetSoundService(int i, int j)
    {
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem audioitem;
                if(playlist.isValidIndex(i))
                    audioitem = playlist.getItem(i);
                else
                    audioitem = null;
                if(audioitem != null)
                {
                    if(audioitem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(j)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasTelephony() && j == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the item, the playlist's folder and the type.
                    // Its result actions are the ones SetRingtoneReceiver is registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_TYPE", j);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(j)), Toast.LENGTH_LONG).show();
    }

    /**
     * The time view is looked up lazily and cached; onStop does not clear this cache, while it
     * does clear the title view's.
     */
    private void setTimeText(String s)
    {
        if(timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if(timeCurrentView != null)
            timeCurrentView.setText(s);
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * Marks i as current. If the adapter has an item there and the service is bound, the list is
     * handed to the service and a PLAY intent with the index is sent. With an unbound service, or
     * no item at i, only the current index changes.
     */
    private void playTrack(int i)
    {
        if(playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if((adapter != null ? (AudioItem)adapter.getItem(i) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi look it up again, and because
            // the cache is null there, it also sets the new now-playing text.
            trackTitleView = null;
            // If the service is not yet bound, the same intent is used to bind it, and
            // onServiceConnected then refreshes the controls.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, 1);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * The text is also stored in statusText, which survives recreation and decides later whether
     * the title may be blanked.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    private static boolean isAudioCacheEnabled()
    {
        return false;
    }

    /**
     * Every loaded or built list starts with repeat OFF.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The types match those sent to SetRingtoneService: 1 ringtone, 2 notification, 4 alarm. Any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int i)
    {
        int i1;
        if(i != 4)
        {
            switch(i)
            {
            case 1:
                i1 = R.string.ringtone;
                break;

            case 2:
                i1 = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + i);
            }
        } else
        {
            i1 = R.string.alarm_sound;
        }
        return getString(i1);
    }

    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild. An empty list carrying this screen's name and modes is made the manager's
     * current playlist, then the EXPAND action passes the resource array ids for files, titles,
     * descriptions and types and asks for a save afterwards. The spinner stays until EXPANDED or
     * an expanding ERROR arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250274.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio250274_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio250274/radio_playlist_891864_605259_250274";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio250274_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID", R.array.Radio250274_track_files);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio250274_track_titles);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio250274_track_descriptions);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio250274_track_types);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250274_playlist.json");
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, and
     * otherwise swaps in the current list. It then scrolls to the listIndex position that
     * saveListState stored.
     */
    private void refreshList()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250274));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences sharedpreferences = getPreferences(0);
        if(sharedpreferences != null)
        {
            int i = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
        // Auto-play needs both the list and the service, and only starts a track when the service
        // is stopped or paused on another list. Example: autoPlayTrack 2 with the service paused
        // on this list plays nothing, yet autoPlayTrack is still reset to -1.
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean flag = playlist.isSameList(audioService.getPlaylist());
                // The test reads as stopped, or paused on another list, because && binds tighter
                // than ||.
                if(audioService.isStopped() || audioService.isPaused() && !flag)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                if(!playOnStart)
                    return;
                boolean flag1 = playlist.isSameList(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !flag1)
                    playTrack(0);
            }
            playOnStart = false;
        }
    }

    /**
     * These named preferences hold the shuffle and repeat modes, apart from the activity's own
     * getPreferences file, which holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev605259.app891864.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved name wins; without one, the shown list's mode is used, then the service's, then
     * SEQUENTIAL. A saved name that is no longer a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shufflemode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if(shufflemode == null)
        {
            if(playlist != null)
                return playlist.shuffleMode;
            if(audioService != null)
                return audioService.getShuffleMode();
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * list's player state and current index. It runs from onPause and before a manual refresh.
     */
    private void saveListState()
    {
        if(layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(i == -1)
                i = 0;
            SharedPreferences sharedpreferences = getPreferences(0);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", i);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same list as the one shown.
     * Receivers and UI refreshes are gated on it.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Stopping restores the time view to VISIBLE, since a blink may have left it invisible.
     */
    private void stopBlinking()
    {
        if(blinkRunner != null && timeCurrentView != null)
        {
            blinkRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE (0) gives false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    /**
     * If the menu item exists, its action view is expanded and no request is remembered. If not,
     * refreshProgressShown becomes true, so onCreateOptionsMenu shows the spinner once the menu is
     * built.
     */
    private void showRefreshProgress()
    {
        boolean flag;
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        } else
        {
            flag = true;
        }
        refreshProgressShown = flag;
    }

    /**
     * Finds the seek bar if needed, zeroes it and shows 0:00.
     */
    private void resetProgress()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshProgressShown = false;
    }

    /**
     * Does nothing unless the service plays this list. With a current track it shows the position,
     * sets the title only when the title view is not yet cached, and restarts the progress loop
     * while playing.
     */
    private void refreshPlaybackUi()
    {
        if(audioService != null && isPlayingPlaylist())
        {
            if(audioService.hasCurrentTrack())
            {
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int i = audioService.getPosition();
                setTimeText(i != -1 ? TimeFormatter.format(i) : "0:00");
                if(audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing the callback first keeps a single progressRunner chain alive;
                    // otherwise each call would add another once-a-second update.
                    timeCurrentView.removeCallbacks(progressRunner);
                    timeCurrentView.postDelayed(progressRunner, 1000L);
                }
            } else
            {
                setTimeText("0:00");
            }
            setPlayControlsVisible(audioService.isPlaying());
        }
    }

    /**
     * The manager saves its static current playlist, so the field is published there before the
     * SAVE intent is sent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250274.PlaylistManager.action.SAVE", null, this, Radio250274_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250274_playlist.json");
        Radio250274_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if(blinkRunner != null)
            blinkRunner.start();
    }

    /**
     * Negative indexes are ignored; any other index is played through playTrack.
     */
    @Override
    public final void onItemClick(int i)
    {
        if(i < 0)
            return;
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the track index as its item id and the action as its group, which
     * onContextItemSelected decodes. Track info needs a non-null item, and the ringtone entry also
     * needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i)
    {
        if(playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if(audioitem != null)
            {
                menu.setHeaderTitle(audioitem.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasTelephony())
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio250274_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and both
     * pending values are set, the stored request moves on to the storage-permission step;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int i, int i1, Intent intent)
    {
        if(i == 50)
        {
            if(canWriteSettings())
            {
                if(pendingRingtoneType != -1 && pendingItemIndex != -1)
                    setSoundForType(pendingRingtoneType, pendingItemIndex);
            } else
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(i, i1, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the playback controls by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int id = view.getId();
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the list's current index, or 0 without a playlist, with PLAYER_TYPE 3 as
                // in the intent onStart binds with.
                intent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if(id == R.id.pause)
        {
            if(audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.stop)
        {
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else
        if(id == R.id.prev)
        {
            // When the service plays this list, previous and next go to the service. Otherwise
            // only the list's own cursor moves and the rows are rebound.
            if(isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if(id == R.id.next)
        {
            if(isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if(playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
        if(id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode getPlaylistMode
            // reports.
            if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist it starts
            // from OFF and so sets ONE_TRACK.
            Playlist.RepeatMode repeatmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatmode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                return;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                return;

            default:
                return;
            }
        }
    }

    /**
     * Sets up the controls and the list, restores saved state, then decides how the playlist is
     * obtained.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio250274_activity_title);
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            // setInflatedId(-1) passes View.NO_ID, so the inflated layout keeps its own root id.
            viewstub.setLayoutResource(R.layout.radio_controls);
            viewstub.setInflatedId(-1);
            if(viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize(true) tells RecyclerView that changes to the adapter's contents do not
        // change the view's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(themeColorRes == -1)
            themeColorRes = AppInfo.getDefaultId(this);
        boolean restoringTrackInfo;
        // The keys read here match onSaveInstanceState. An open info dialog or a pending lookup
        // counts as restoring track info.
        if(bundle != null)
        {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            refreshProgressShown = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if(intent != null)
        {
            // AutoPlayTrack is read only on a fresh start, so a recreated screen does not start
            // the track again.
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        playOnStart = false;
        // While the manager is already loading or expanding, its broadcast will deliver the list,
        // so nothing new is started. On a fresh start the expandable flags are still computed for
        // the menu, and a running expansion gets its spinner.
        if(!Radio250274_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio250274_track_types, R.array.Radio250274_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // A cached playlist is accepted for a day unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else
            {
                // A non-expandable list is built directly from the four resource arrays, with
                // shuffle from getPlaylistMode and repeat OFF.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio250274/radio_playlist_891864_605259_250274";
                Playlist.PlaylistExpander builder1 = builder.addTracks(this, R.array.Radio250274_track_files, R.array.Radio250274_track_titles, R.array.Radio250274_track_descriptions, R.array.Radio250274_track_types);
                builder1.source = Playlist.PlaylistSource.AUTOMATIC;
                builder1.shuffleMode = getPlaylistMode();
                builder1.repeatMode = Playlist.RepeatMode.OFF;
                builder1.ownerClassName = getClass().getName();
                playlist = builder1.build();
                refreshList();
            }
        } else
        {
            if(bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio250274_track_types, R.array.Radio250274_track_files);
            if(Radio250274_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // lastRotation stores the display rotation at creation time.
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
        // -1 makes the controls take the toolbar theme's primary color.
        applyControlColor(-1);
    }

    /**
     * Dialog 2 is the track-info view, built once and filled in onPrepareDialog. Dialog 3 is an
     * indeterminate progress dialog shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        switch(i)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int j)
                {
                    // showingTrackInfo is cleared on OK or cancel, so onSaveInstanceState stops
                    // recording the dialog.
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }).create();

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling the progress dialog stops the running lookup and removes the
                    // dialog, so the next showDialog(3) creates and prepares a new one.
                    if(trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }

            });
            return progressdialog;

        default:
            return super.onCreateDialog(i);
        }
    }

    /**
     * Keeps share as an always-visible action (2 is SHOW_AS_ACTION_ALWAYS) when enabled, and keeps
     * refresh only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareMenuEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(2);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is captured so showRefreshProgress can expand it, and a spinner
        // requested before the menu existed is shown now.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshProgressShown)
                showRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Unhandled items, including both shuffle items, are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Refresh stores the scroll position first, then rebuilds the list from the resource
        // arrays.
        case R.id.refresh:
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // The repeat items need a playlist; without one they count as unhandled.
        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        // With a current track, the share text uses the service's now-playing text unless it is
        // the no-track string, plus the URL for web links; otherwise the list's current item goes
        // through buildTrackLabel. An empty text falls back to listening_to with the app label.
        case R.id.share:
            String s = "";
            if(audioService != null && audioService.hasCurrentTrack())
            {
                String s1 = audioService.getNowPlayingText();
                if(s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track)))
                    s = getString(R.string.listening_to, s1);
                AudioItem audioitem = audioService.getCurrentItem();
                if(audioitem != null && audioitem.isWebLink())
                {
                    if(s.length() > 0)
                        s = s + " ";
                    s = s + audioitem.url;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                s = buildTrackLabel(playlist.getCurrentItem());
            }
            String s2 = s.length() == 0 ? getString(R.string.listening_to, AppInfo.getLabel(this, themeColorRes)) : s;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", s2);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        // Stop is sent only when the service is bound, but is reported as handled either way.
        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if(!handled)
        {
            if(super.onOptionsItemSelected(menuitem))
                return true;
            return false;
        }
        return true;
    }

    /**
     * Each time the screen goes to the background, the list position and player state are stored.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListState();
        retainedForConfigChange = false;
    }

    /**
     * Runs whenever a managed dialog is shown: dialog 2 is filled from the trackInfo fields, and
     * dialog 3 starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if(i == 2)
        {
            // Each section's heading, divider line and text are shown only when its field is
            // non-empty. The title falls back to track_has_no_title.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textview != null)
                    textview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View view1 = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview3 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(view1 != null)
                        view1.setVisibility(View.VISIBLE);
                    if(view2 != null)
                        view2.setVisibility(View.VISIBLE);
                    if(textview3 != null)
                    {
                        textview3.setText(trackInfoArtist);
                        textview3.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view1 != null)
                        view1.setVisibility(View.GONE);
                    if(view2 != null)
                        view2.setVisibility(View.GONE);
                    if(textview3 != null)
                        textview3.setVisibility(View.GONE);
                }
                View view4 = trackInfoView.findViewById(R.id.album_heading);
                View view5 = trackInfoView.findViewById(R.id.album_line);
                TextView textview6 = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(view4 != null)
                        view4.setVisibility(View.VISIBLE);
                    if(view5 != null)
                        view5.setVisibility(View.VISIBLE);
                    if(textview6 != null)
                    {
                        textview6.setText(trackInfoAlbum);
                        textview6.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view4 != null)
                        view4.setVisibility(View.GONE);
                    if(view5 != null)
                        view5.setVisibility(View.GONE);
                    if(textview6 != null)
                        textview6.setVisibility(View.GONE);
                }
                View view7 = trackInfoView.findViewById(R.id.year_heading);
                View view8 = trackInfoView.findViewById(R.id.year_line);
                TextView textview9 = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(view7 != null)
                        view7.setVisibility(View.VISIBLE);
                    if(view8 != null)
                        view8.setVisibility(View.VISIBLE);
                    if(textview9 != null)
                    {
                        textview9.setText(trackInfoYear);
                        textview9.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view7 != null)
                        view7.setVisibility(View.GONE);
                    if(view8 != null)
                        view8.setVisibility(View.GONE);
                    if(textview9 != null)
                        textview9.setVisibility(View.GONE);
                }
                View view10 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View view11 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textview12 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(view10 != null)
                        view10.setVisibility(View.VISIBLE);
                    if(view11 != null)
                        view11.setVisibility(View.VISIBLE);
                    if(textview12 != null)
                    {
                        textview12.setText(trackInfoShoutcast);
                        textview12.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(view10 != null)
                        view10.setVisibility(View.GONE);
                    if(view11 != null)
                        view11.setVisibility(View.GONE);
                    if(textview12 != null)
                        textview12.setVisibility(View.GONE);
                }
                View view13 = trackInfoView.findViewById(R.id.description_heading);
                View view14 = trackInfoView.findViewById(R.id.description_line);
                TextView textview15 = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(view13 != null)
                        view13.setVisibility(View.VISIBLE);
                    if(view14 != null)
                        view14.setVisibility(View.VISIBLE);
                    if(textview15 != null)
                    {
                        textview15.setText(trackInfoDescription);
                        textview15.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the pending layout pass, when
                        // the text has its height, and restores trackInfoScrollY.
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollview != null)
                            scrollview.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        return;
                    }
                } else
                {
                    if(view13 != null)
                        view13.setVisibility(View.GONE);
                    if(view14 != null)
                        view14.setVisibility(View.GONE);
                    if(textview15 != null)
                        textview15.setVisibility(View.GONE);
                }
                return;
            }
        } else
        if(i == 3)
        {
            // Live streams get a stream status query; other items have their tags read from the
            // asset or from the URL.
            final AudioItem audioitem = pendingTrackItem;
            if(audioitem != null)
            {
                if(audioitem.type.isLiveStream())
                {
                    // A stream whose status lookup failed last time gets the empty info at once
                    // instead of another query.
                    if(isNewBadHtml(audioitem.url))
                    {
                        pendingTrackItem = audioitem;
                        StreamInfoTask shoutcastinfotask = new StreamInfoTask(new TrackInfoTask.Callback() {

                            @Override
                            public void onTrackInfoReady(ShoutcastInfo metadata)
                            {
                                if(metadata == null)
                                {
                                    // Remember the failing status page so it is not queried again.
                                    lastBadHtml = audioitem.url;
                                    metadata = ShoutcastInfo.empty();
                                }
                                showTrackInfo(audioitem, metadata);
                            }

                        });
                        trackInfoTask = shoutcastinfotask;
                        shoutcastinfotask.execute(new String[] {
                            audioitem.url
                        });
                        return;
                    }
                    showTrackInfo(audioitem, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = audioitem;
                // The tag callback clears the task, then on the handler's thread replaces the
                // progress dialog with dialog 2. A blank tag title falls back to the item's own
                // title.
                TrackInfoTask.Callback taglistener = new TrackInfoTask.Callback() {

                    @Override
                    public void onTrackInfoLoaded(final String title, final String artist, final String album, final String year)
                    {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioitem.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioitem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }

                            });
                    }

                };
                // Assets are opened relative to the playlist folder when one is set. Example:
                // folder music and URL a.mp3 open music/a.mp3.
                if(audioitem.isAsset())
                {
                    AssetInfoTask assettagtask = new AssetInfoTask(taglistener);
                    trackInfoTask = assettagtask;
                    try
                    {
                        String s = audioitem.url;
                        String s1 = playlist != null ? playlist.folder : null;
                        String s2 = s1 != null && !"".equals(s1) ? s1 + "/" + s : s;
                        assettagtask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(s2)
                        });
                        return;
                    }
                    catch(IOException ioexception)
                    {
                        // If the asset cannot be opened, dialog 2 still appears, showing only the
                        // item's title and description.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if(handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                    setTrackInfo(audioitem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }

                            });
                        return;
                    }
                }
                // Any item that is not an asset is read from its URL.
                UrlInfoTask urltagtask = new UrlInfoTask(taglistener);
                trackInfoTask = urltagtask;
                urltagtask.execute(new String[] {
                    audioitem.url
                });
                return;
            }
            // Without a pending item, the progress dialog is removed through the handler right
            // away.
            if(handler != null)
                handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }

                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundForType and map to ringtone types 1, 2 and 4. An
     * empty result array, as for an interrupted request, or a denial sends nothing. The pending
     * fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int i, String as[], int ai[])
    {
        switch(i)
        {
        case 1:
            if(ai.length > 0 && ai[0] == 0)
                sendSetSoundService(pendingItemIndex, 1);
            break;

        case 2:
            if(ai.length > 0 && ai[0] == 0)
                sendSetSoundService(pendingItemIndex, 2);
            break;

        case 3:
            if(ai.length > 0 && ai[0] == 0)
                sendSetSoundService(pendingItemIndex, 4);
            break;

        default:
            super.onRequestPermissionsResult(i, as, ai);
            break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * When a stopped screen comes back, an expandable list is refreshed: EXPANDED status triggers
     * another expand, and SAVED a load that accepts a file up to 86400000 ms (24 × 60 × 60 × 1000,
     * one day) old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus playliststatus = Radio250274_PlaylistManager.getStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup item, the last failed stream URL, the dialog contents, the spinner
     * and menu flags and the title text, under the keys that onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows. Otherwise no
        // position is stored and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each only once thanks to the
     * binding flags and null checks, then refreshes the controls. Flag 1 is BIND_AUTO_CREATE,
     * which creates the service if needed.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev605259.app891864.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, 1);
        }
        // The cache service is bound on every start and unbound on every stop, which keeps the two
        // calls paired.
        bindService(new Intent("com.mivorio.dev605259.app891864.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, 1);
        // The receivers are registered with LocalBroadcastManager, so only broadcasts sent through
        // it inside this app reach them.
        if(audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev605259.app891864.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.mivorio.dev605259.app891864.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentfilter1);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev605259.app891864.Radio250274.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.mivorio.dev605259.app891864.Radio250274.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.mivorio.dev605259.app891864.Radio250274.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.mivorio.dev605259.app891864.Radio250274.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.mivorio.dev605259.app891864.Radio250274.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentfilter2);
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is busy, cancels the cache
     * sync, unbinds both services, unregisters the receivers and nulls them so the next onStart
     * registers new ones, stops the blink and the progress loop, and drops cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Radio250274_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A completed or pending bind is undone here.
        if(serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        stopBlinking();
        if(timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressRunner);
        // Clearing these cached views makes later title and progress updates look them up again in
        // the current layout.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * i is the background color for the controls bar, with -1 meaning none. j goes to
     * applyControlColor, where -1 means the theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if(i != -1)
        {
            toolbarSwatchColor = i;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarSwatchColor);
        }
        applyControlColor(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies this screen's layout through the base class's setContentView hook.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
