/*
 * Drives a radio playlist screen. It shows a Playlist in a RecyclerView, sends play, pause, stop,
 * previous and next requests to AudioService as started-service intents, and copies playback state
 * back into the toolbar controls. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers; onStop unbinds and unregisters them. The playlist is built
 * straight from resource arrays, or, when it is expandable, it comes from
 * Radio250282_PlaylistManager through LOAD, EXPAND and SAVE intents whose results arrive as
 * broadcasts. Background tasks fill a track-info dialog, and a CacheSyncTask reconciles the cache
 * service's per-URL records with the playlist each time the cache service connects.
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
 * Acts as the row-click and row-context-menu listener for PlaylistAdapter, and as the
 * View.OnClickListener for the control buttons and indicators wired in onCreate.
 */
public class Radio250282 extends MivorioActivity
	implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean debugEnabled = true;
	/**
	 * Static, so every instance shares it; isParentReachable is its only user.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Last swatch colour from onToolbarSwatchReady, used as the background of the music controls
	 * layout.
	 */
	private int toolbarColor;
	/**
	 * Text last passed to setTrackTitle. It is saved in the instance state and compared with the
	 * no_track string to decide whether a stopped player should clear the title.
	 */
	private String statusText;
	/**
	 * Taken from the binder in audioConnection and cleared in onDestroy. Nearly every method
	 * null-checks it because clicks, menus and broadcasts can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Raised when cacheConnection connects and lowered in onStop and on disconnect.
	 */
	private boolean cacheServiceBound;
	/**
	 * Filled by cacheConnection. While it is null, cache actions fall back to starting
	 * AudioCacheService with DOWNLOAD or DELETE intents instead of calling the service directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created each time the cache service connects and cancelled in onStop, so a finished screen
	 * does not rebind rows.
	 */
	private Radio250282.CacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO and refilled by onPrepareDialog every time
	 * that dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description ScrollView. onSaveInstanceState captures it and a posted
	 * scrollTo in onPrepareDialog applies it again.
	 */
	int trackInfoScrollY;
	/**
	 * These strings hold the track-info dialog content. showTrackInfo fills them, they survive
	 * recreation through the saved-state bundle, and onPrepareDialog hides each section whose
	 * string is null or empty. showTrackInfo sets artist, album and year to empty strings, so
	 * those three sections stay hidden after it runs.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. The context menu sets it before showing
	 * DIALOG_GETTING_TRACK_INFO, onPrepareDialog reads it, and it is saved in the instance state;
	 * onCreate treats a restored value as a pending info request.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running info fetch. The progress dialog's cancel listener and onDestroy cancel it, and
	 * showTrackInfo clears it when the result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the URL of the last live stream for which showTrackInfo received no metadata. Through
	 * differsFromLastBadHtml, onPrepareDialog skips a new stream fetch for that same URL and shows
	 * empty info straight away.
	 */
	volatile String lastBadHtml;

	/**
	 * Registered in onStart and unregistered in onStop for the two SetRingtoneService result
	 * actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if ("com.mivorio.dev605259.app891864.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}

	}

	/**
	 * Turns AudioService broadcasts into UI updates. It is registered in onStart and removed in
	 * onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Broadcasts are ignored while the service plays another playlist or is not bound, so
			// the controls reflect only playback of the list this screen shows.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED".equals(action))
			{
				// The state extra is the name of an AudioService.PlaybackState constant. valueOf
				// throws NullPointerException when the extra is missing and
				// IllegalArgumentException for an unknown name.
				String state = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.STATE");
				intent.getIntExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// A new track is starting: show its title from the service, show pause, end
					// any paused blink and reset the seek bar and elapsed time to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setElapsedTime("0:00");
						break;
					// A stopped player blanks the title unless the title already shows the
					// no_track string, so that placeholder stays visible.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// syncPlayerState refreshes the elapsed time and restarts the once-a-second
					// progressUpdater loop.
					case Playing:
						syncPlayerState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts blinking the elapsed time through
					// blinker until stopBlinking runs.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are rebound after any state change so the list's per-row playing display
				// follows the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED".equals(action))
			{
				// One value drives both the seek bar progress and the formatted elapsed time; a
				// missing extra gives 0.
				int position = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", 0);
				if (seekBar != null)
					seekBar.setProgress(position);
				setElapsedTime(TimeFormatter.format(position));
			} else if ("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no_track string. A non-empty text is blanked
				// while the service is stopped, unless the title currently shows no_track.
				if (text != null && text.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				} else
					text = getString(R.string.no_track);
				setTrackTitle(text);
			} else if ("com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED".equals(action))
			{
			} else if ("com.mivorio.dev605259.app891864.broadcast.ERROR".equals(action))
			{
				// An error message replaces the track title; a broadcast without a message leaves
				// the title unchanged.
				String message = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Plays the track that was clicked in the list.
	 * @param position position of item
	 */
	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored, such as -1, which RecyclerView uses as NO_POSITION.
		if (position < 0)
			return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for row pos. Each item id is the row index and the group id
	 * selects the action, and onContextItemSelected decodes both. Group 6 (track info) is added
	 * only when the item exists, groups 1 to 3 only when their flags are on, and the ringtone
	 * group also requires hasCellularPhone. The header shows the item title, or a generic title
	 * when the row has no item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos)
	{
		if (playlist != null && playlist.isValidIndex(pos))
		{
			AudioItem item = playlist.getItem(pos);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(Menu.NONE + 6, pos, Menu.NONE, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneEnabled && hasCellularPhone())
				menu.add(Menu.NONE + 1, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(Menu.NONE + 2, pos, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(Menu.NONE + 3, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(Menu.NONE + 4, pos, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Callback target of the info tasks. It clears the running task and pending item, then swaps
	 * the progress dialog for DIALOG_TRACK_INFO filled from item and info. The pending item is
	 * cleared before posting, so onSaveInstanceState stops saving a request that has already been
	 * answered.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		// Posting through mainHandler runs the dialog calls on the thread that constructed the
		// activity, whatever thread invokes the task callback.
		if (mainHandler != null)
			mainHandler.post((new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast;

					// Uses reference equality with the value ShoutcastInfo.empty() returns. Any
					// other non-null info object is formatted into the dialog.
					if (info != null && info != ShoutcastInfo.empty())
					{
						String newLine = System.getProperty("line.separator");
						// If the metadata has a song title, e.g. item "Station A" and song "Song
						// B", the title becomes "Station A", an empty line, then "Song B".
						// Otherwise it is the item title alone.
						trackInfoTitle = info.getSongTitle().length() > 0
								? item.title + newLine + newLine + info.getSongTitle() :
								item.title;
						// Builds five lines from format resources: online or offline according to
						// a non-zero status, current and unique listeners, peak listeners, max
						// listeners, and bitrate.
						shoutcast = getString(info.status != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) + newLine +
								getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners,
										info.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners,
										info.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, info.bitrate);
					} else
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					// A live stream that produced no metadata records its URL in lastBadHtml. The
					// next info request for that URL then goes straight to showTrackInfo with
					// empty info instead of fetching again.
					if (item.type.isLiveStream() && (info == null || info == ShoutcastInfo.empty()))
					{
						lastBadHtml = item.url;
					}
				}
			}));
	}

	/**
	 * Sets the shuffle mode on both the screen's playlist and the service's playlist object, which
	 * may be separate instances. It persists the mode under PLAYLIST_MODE, where getPlaylistMode
	 * reads it first, and shows a toast only for a non-empty message.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist servicePlaylist = audioService != null ?
				audioService.getPlaylist()
				: null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;
		SharedPreferences settings = getActivityPreferences();
		//noinspection ConstantConditions
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			//noinspection ConstantConditions
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the new mode is stored before this method
				// returns.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Second step of setting an item as ringtone, notification or alarm sound; it runs once
	 * WRITE_SETTINGS is available. It records requestCode and pos so the permission callbacks can
	 * resume. If storage write permission is missing it asks for it, showing the rationale dialog
	 * first when the platform asks for one. If permission is already granted it starts
	 * SetRingtoneService directly and clears the pending pair.
	 */
	private void setPlaylistItemAs(int requestCode, int pos)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = pos;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
												int which)
							{
								switch (which)
								{
									// Requesting with pendingRequestCode lets
									// onRequestPermissionsResult map the answer back to the
									// ringtone type.
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio250282.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									// Declining resets the pending pair to -1, the value
									// onActivityResult treats as nothing pending.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				case REQUEST_SET_RINGTONE:
					startSetRingtoneService(pos, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					startSetRingtoneService(pos, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					startSetRingtoneService(pos, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Returns false for a null URL, so a live stream without a URL shows empty info instead of
	 * starting a fetch.
	 */
	private boolean differsFromLastBadHtml(String fromUrl)
	{
		return fromUrl != null && !fromUrl.equals(lastBadHtml);
	}

	/**
	 * Builds the share text for an item. Example: title "Song", album "LP", no artist, year "1999"
	 * gives "Song (LP, 1999)". A web-link item then gets a space and its URL appended. Without a
	 * title the URL alone is used. A null item, or an item with neither title nor URL, leaves the
	 * inserted part empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear)
				{
					title += " (";
					if (haveAlbum)
					{
						title += album;
						if (haveArtist)
							title += ", " + artist;
						if (haveYear)
							title += ", " + year;
					} else if (haveArtist)
					{
						title += artist;
						if (haveYear)
							title += ", " + year;
					} else if (haveYear)
						title += year;
					title += ")";
				}
				boolean hasUrl = item.isWebLink();
				if (hasUrl)
				{
					if (title.length() > 0)
						title += " ";
					title += item.url;
				}
				nowPlaying = title;
			} else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
					nowPlaying = item.url;
			}
		}
		// The result is always wrapped in the listening_to format string, even when the inserted
		// part is empty.
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); on earlier versions WRITE_SETTINGS is
	 * granted at install, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >=
				Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * WRITE_SETTINGS cannot be granted through the runtime permission dialog. On consent this
	 * opens the system ACTION_MANAGE_WRITE_SETTINGS screen, and onActivityResult resumes with the
	 * saved pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int pos)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = pos;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,
										int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the settings screen on this app's own
								// entry.
								intent.setData(Uri.parse("package:com.mivorio.dev605259.app891864"));
								startActivityForResult(intent, REQUEST_SET_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Returns true when no TelephonyManager is available. Ringtone options are therefore offered
	 * unless the device reports PHONE_TYPE_NONE.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null ||
				telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Both buttons share one click handler, which tells them apart by its which argument. Back
	 * presses and outside touches go to canceler.
	 */
	private void showPermissionRationale(String rationale, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener canceler)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.setOnCancelListener(canceler)
				.create().show();
	}

	/**
	 * Reuses a single Toast, so a quick series of messages replaces the visible text instead of
	 * queueing one toast per call.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null)
			{
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Only the WRITE_SETTINGS round trip is handled here. Its outcome is read by checking
	 * canWriteSettings again, not from resultCode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_SET_WRITE_SETTINGS:
			{
				if (canWriteSettings())
				{
					// With the permission granted and a request pending, setPlaylistItemAs runs
					// again and now reaches the storage permission step.
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						setPlaylistItemAs(pendingRequestCode, pendingTrackIndex);
					}
				} else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps a RingtoneManager type to its display string. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three constants.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int rid;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				rid = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				rid = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				rid = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(rid);
	}

	/**
	 * Handles the items of the track context menu.
	 * @param item MenuItem for menu
	 * @return true if we handled it
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item ids are row indexes set in onCreateItemContextMenu; -1 is passed on to the
		// superclass.
		int pos = item.getItemId();
		if (pos == -1)
			return super.onContextItemSelected(item);

		PendingIntent cachePlayIntent;

		// The group id selects the action. Groups 1 to 3 share a flow that first obtains
		// WRITE_SETTINGS and then the storage permission before SetRingtoneService starts.
		switch (item.getGroupId())
		{
			case Menu.NONE + 1:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						setPlaylistItemAs(REQUEST_SET_RINGTONE, pos);
					else
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, pos);
					return true;
				}
				break;
			}
			case Menu.NONE + 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setPlaylistItemAs(REQUEST_SET_NOTIFICATION_SOUND, pos);
					else
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, pos);
					return true;
				}
				break;
			}
			case Menu.NONE + 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setPlaylistItemAs(REQUEST_SET_ALARM, pos);
					else
						requestWriteSettingsPermission(REQUEST_SET_ALARM, pos);
					return true;
				}
				break;
			}
			case Menu.NONE + 4:
			{
				// Shares the pressed item's text through ACTION_SEND as plain text. A missing
				// playlist or item shows a long error toast instead.
				if (shareEnabled)
				{
					Intent sharingIntent = null;
					int errorMessage = -1;
					if (playlist != null)
					{
						AudioItem pressedItem = playlist.getItem(pos);
						String nowPlaying;
						if (pressedItem != null)
						{
							nowPlaying = buildNowPlayingText(pressedItem);
							if (nowPlaying.length() == 0)
								nowPlaying = getString(R.string.listening_to,
										AppInfo.getLabel(this, accentColor));
							sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
						} else
							errorMessage = R.string.error_could_not_get_selected_item;
					} else
						errorMessage = R.string.error_no_playlist;
					if (errorMessage != -1)
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					else if (sharingIntent != null)
						startActivity(sharingIntent);
					return true;
				}
				break;
			}
			// Group 6 only stores the item and shows the progress dialog. onPrepareDialog for
			// DIALOG_GETTING_TRACK_INFO starts the actual fetch.
			case Menu.NONE + 6:
			{
				if (playlist != null)
				{
					final AudioItem item2 = playlist.getItem(pos);
					if (item2 != null)
					{
						item2.type.isLiveStream();
						pendingTrackInfoItem = item2;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			// Downloads a downloadable, non-live item into the cache, with autoplay. The
			// PendingIntent built here asks AudioService to play the item by track index. It
			// carries the playlist id, the manager prefix and the title, plus a nested
			// PendingIntent that reloads the playlist from Radio250282_playlist.json.
			case Menu.NONE + 11:
			{
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(pos);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator. The
						// platform therefore keeps them apart instead of matching them with an
						// earlier PendingIntent for an equal intent.
						int requestCode = IdGenerator.next();
						Playlist pl = playlist;
						String title = item2.title;

						Intent callbackIntent = new Intent("com.mivorio.dev605259.app891864.audio.action.PLAY", null,
								this,
								AudioService.class);
						callbackIntent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", pos);
						callbackIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
						if (pl != null)
							callbackIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_ID", pl.id);
						callbackIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_MANAGER_PREFIX",
								Radio250282_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							callbackIntent.putExtra("com.mivorio.dev605259.app891864.extra.TITLE", title);
						Intent loadIntent = Radio250282_PlaylistManager.createLoadIntent(this,
								"Radio250282_playlist.json");
						callbackIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						cachePlayIntent = PendingIntent.getService(this, requestCode, callbackIntent, 0);
						if (cachePlayIntent != null)
						{
							// With the service bound the download is requested directly. Otherwise
							// a DOWNLOAD intent carries the same URL, the autoplay flag and the
							// callback to a newly started service.
							if (audioCacheService != null)
								audioCacheService.download(item2.url, false, true, cachePlayIntent);
							else
							{
								Intent intent = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", item2.url);
								intent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY_INTENT", cachePlayIntent);
								startService(intent);
							}
						} else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			// Queues a download without autoplay, through the bound service or a DOWNLOAD intent.
			case Menu.NONE + 12:
			{
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(pos);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						if (audioCacheService != null)
							audioCacheService.enqueue(item2.url);
						else
						{
							Intent intent = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", item2.url);
							intent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			// Cancelling works only through the bound service; without it no intent is sent.
			case Menu.NONE + 13:
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem item2 = playlist.getItem(pos);
					if (item2 != null)
						audioCacheService.cancel(item2.url);
				}
				break;
			}
			// Both groups play the row just as a normal click does.
			case Menu.NONE + 14:
			case Menu.NONE + 15:
			{
				playTrack(pos);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing. Autoplay is switched off before the action intent is sent.
			case Menu.NONE + 16:
			{
				if (audioService != null && playlist != null)
				{
					// Pause the track if it's the current one of the playing playlist.
					boolean isThisPlaylist = playlist
							.isSameList(audioService.getPlaylist());
					if (isThisPlaylist && playlist.isCurrentIndex(pos))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case Menu.NONE + 17:
			{
				if (audioService != null && playlist != null)
				{
					// Stop the track if it's the current one of the playing playlist.
					boolean isThisPlaylist = playlist
							.isSameList(audioService.getPlaylist());
					if (isThisPlaylist && playlist.isCurrentIndex(pos))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// Releases the player if this row is the one playing, and resets the row's cache
			// progress to 0 whenever the cache service is bound, then rebinds the rows.
			case Menu.NONE + 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean doUpdate = false;
					boolean isThisPlaylist = playlist.
							isSameList(audioService.getPlaylist());
					if (isThisPlaylist && playlist.isCurrentIndex(pos))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.releasePlayer();
						doUpdate = true;
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getItemUrl(pos),
									0);
					} else if (audioCacheService != null)
					{
						doUpdate = true;
						audioCacheService.setProgress(playlist.getItemUrl(pos),
								0);
					}
					if (doUpdate)
					{
						RecyclerView.Adapter adapter;
						adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}
			// Deletes the item's cached copy, directly or through a DELETE intent to
			// AudioCacheService.
			case Menu.NONE + 19:
			{
				if (playlist != null)
				{
					AudioItem item2 = playlist.getItem(pos);
					if (item2 != null)
					{
						if (audioCacheService != null)
							audioCacheService.delete(item2.url);
						else
						{
							Intent intent = new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", item2.url);
							startService(intent);
						}
					}
				}
				break;
			}
			// Unknown groups go to the superclass. Every handled group ends in true, including
			// those whose flag was off.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * A value of -1 means the text colour comes from the primary colour of the toolbar_theme
	 * style; any other value is used as it is. accentTextColor is then read from the same style,
	 * with textColor passed to ThemeUtils.getTextColor. The play, pause and stop icons and the
	 * title and time views are then tinted.
	 */
	private void applyToolbarTheme(int newTextColor)
	{
		// If the value is -1 and the theme has no toolbar_theme style (id 0), textColor keeps its
		// previous value.
		if (newTextColor == -1)
		{
			final int TOOLBAR_STYLERESID = ThemeUtils.getStyleAttribute(this,
					R.attr.toolbar_theme);
			if (TOOLBAR_STYLERESID != 0)
				textColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.obtainStyle(this,
								TOOLBAR_STYLERESID));
		} else
			textColor = newTextColor;
		accentTextColor = textColor;
		final int TOOLBAR_STYLERESID = ThemeUtils.getStyleAttribute(this,
				R.attr.toolbar_theme);
		if (TOOLBAR_STYLERESID != 0)
			accentTextColor = ThemeUtils.getTextColor(
					ThemeUtils.obtainStyle(this,
							TOOLBAR_STYLERESID), textColor);
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Inflates the radio controls into the ViewStub, wires the buttons and the RecyclerView, and
	 * restores track-info and refresh state from the bundle. It then obtains the playlist: a LOAD
	 * request when it is expandable, a direct build from the resource arrays otherwise, or neither
	 * while the manager is already loading or expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		boolean showTrackInfo = false;

		setToolbarTitle(R.string.Radio250282_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// Passing -1 (View.NO_ID) leaves the inflated view with the id from its own layout.
			stub.setInflatedId(-1);
			View view = stub.inflate();
			if (view == null)
				stub.setVisibility(View.GONE);
		}
		// Each button is looked up only if it is not already cached, and then this activity
		// receives its clicks in onClick.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		// use a layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// accentColor starts at -1 and takes the default id from AppInfo here.
		if (accentColor == -1)
			accentColor = AppInfo.getDefaultId(this);

		// restore data
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TAG_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
			pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null)
				showTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCR);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y,
					0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);
			showRefreshProgress = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}
		Intent newIntent = getIntent();
		if (newIntent != null)
		{
			// The auto-play track is read only on a fresh start. After recreation it is -1, so a
			// rotation does not start playback again.
			autoPlayTrack = savedInstanceState == null ? newIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
			newIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayFirst = false;
		// While the manager is loading or expanding, the playlist arrives later through
		// PlaylistManagerReceiver instead.
		if (!Radio250282_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio250282_track_types,
					R.array.Radio250282_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age is one day (86,400,000 ms), or 0 when a track-info dialog is
				// shown or being fetched.
				loadPlaylist(!showingTrackInfo &&
						!showTrackInfo ?
						24 * 60 * 60 * 1000 :
						0);
			} else
			{
				// A non-expandable list is built in place from the files, titles, descriptions and
				// types arrays, with repeat off and the persisted shuffle mode.
				Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
				exp.name = "Radio250282/radio_playlist_891864_605259_250282";
				Playlist.PlaylistExpander tracks = exp.addTracks(this,
						R.array.Radio250282_track_files,
						R.array.Radio250282_track_titles,
						R.array.Radio250282_track_descriptions,
						R.array.Radio250282_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else
		{
			// On a fresh start the flags are still derived so the refresh item appears. The
			// chained assignment sets needRefreshAction and playlistExpandable to the same value.
			if (savedInstanceState == null)
				playlistExpandable =
						needRefreshAction =
								Playlist.isExpandable(this,
										R.array.Radio250282_track_types,
										R.array.Radio250282_track_files);
			// An expansion already running restarts the refresh spinner.
			if (Radio250282_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// While this screen is in front, the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Orientation
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// With -1 the colours are read from the theme until a swatch arrives through
		// onToolbarSwatchReady.
		applyToolbarTheme(-1);
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Writes every field that onCreate reads back. The scroll offset is read from the live
	 * ScrollView only while the info dialog is showing; otherwise the key is absent and onCreate
	 * falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null)
			outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
		outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TAG_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				trackInfoScrollY = sv.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCR, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, showRefreshProgress);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	private boolean configChanging;

	/**
	 * The platform calls this when it recreates the activity for a configuration change, and
	 * configChanging records that.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds both services and registers the three receivers; onStop releases the same set. The
	 * audio bind is skipped while serviceBound or serviceBindRequested is set, so a bind already
	 * started by playTrack is not repeated.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested)
		{
			// Start the audio service if necessary, and attach to it.
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev605259.app891864.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start, and its connection callback starts a new
		// CacheSyncTask.
		bindService(new Intent("com.mivorio.dev605259.app891864.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev605259.app891864.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev605259.app891864.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
		}
		// Updates the controls at once when audioService is still set from an earlier connection;
		// while it is null the call does nothing.
		syncPlayerState();
	}

	/**
	 * Cancels any running info fetch and drops the pending item and the service reference before
	 * the superclass tears down.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Copies the service's state into the controls when it plays this playlist. The title is set
	 * only if no title view is cached yet. The elapsed time comes from getPosition, with -1 shown
	 * as 0:00, the progressUpdater loop starts while playing, and the play and pause buttons are
	 * updated.
	 */
	private void syncPlayerState()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int duration =
						audioService.getPosition();
				setElapsedTime(duration != -1 ?
						TimeFormatter.format(duration) : "0:00");
				if (audioService.isPlaying() && timeText != null)
				{
					// Removing before posting leaves one pending progressUpdater, so repeated
					// syncs do not stack several once-a-second loops.
					timeText.removeCallbacks(progressUpdater);
					timeText.postDelayed(progressUpdater, 1000);
				}
			} else
				setElapsedTime("0:00");
			updatePlayPauseButtons(
					audioService.isPlaying());
		}
	}

	/**
	 * Exactly one of play and pause is visible when both exist. Pause shows only when isplaying is
	 * true and the service plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean isplaying)
	{
		boolean showPause = isplaying && isPlayingThisPlaylist();

		if (playButton == null)
			playButton =
					(ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Forces the time text visible, since blinker may stop while it is in its invisible phase.
	 */
	private void stopBlinking()
	{
		if (blinker != null && timeText != null)
		{
			blinker.stop();
			timeText.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setElapsedTime("0:00");
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters and stops the timers. trackTitleView and seekBar are
	 * dropped so they are looked up again after a restart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable &&
				!Radio250282_PlaylistManager.isSavingOrExpanding(this))
			savePlaylistService();
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested)
		{
			// serviceBindRequested is checked too, so a bind that has not connected yet is still
			// released.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// cacheConnection is unbound unconditionally, matching the unconditional bind in onStart.
		unbindService(cacheConnection);
		cacheServiceBound = false;
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		stopBlinking();
		if (timeText != null) {
			timeText.removeCallbacks(progressUpdater);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, under listIndex. It also stores the
	 * playlist's player state and current index in this activity's private preferences;
	 * refreshPlaylistView scrolls back to listIndex.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int pos = layoutManager.
					findFirstCompletelyVisibleItemPosition();
			if (pos == -1)
				pos = 0;
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			//noinspection ConstantConditions
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				//noinspection ConstantConditions
				if (editor != null)
				{
					final String prefKey = "listIndex";
					editor.putInt(prefKey, pos);
					if (playlist != null)
					{
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Removes the share and refresh items when their flags are off. refreshMenuItem is kept so
	 * startRefreshAnimation and stopRefreshAnimation can expand or collapse it. A refresh that
	 * began before the menu existed (showRefreshProgress) starts its spinner here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem shareitem = menu.findItem(R.id.share);
			if (shareitem != null)
			{
				shareitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareitem != null)
				{
					shareitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareitem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress)
				startRefreshAnimation();
		} else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Prepare the track info dialogs.
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			// For artist, album, year, the trackInfoShoutcast text and the description, the
			// heading, the divider line and the text are shown together when the string is
			// non-empty and hidden together otherwise.
			case DIALOG_TRACK_INFO:
				// Nothing is refilled unless showingTrackInfo is set; showTrackInfo sets it just
				// before showDialog.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView tv;
						tv = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (tv != null)
							tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
									trackInfoTitle :
									getString(R.string.track_has_no_title));
						View view;
						view = trackInfoView.findViewById(R.id.artist_heading);
						View viewLine = trackInfoView.findViewById(R.id.artist_line);
						tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (view != null)
								view.setVisibility(View.VISIBLE);
							if (viewLine != null)
								viewLine.setVisibility(View.VISIBLE);
							if (tv != null)
							{
								tv.setText(trackInfoArtist);
								tv.setVisibility(View.VISIBLE);
							}
						} else
						{
							if (view != null)
								view.setVisibility(View.GONE);
							if (viewLine != null)
								viewLine.setVisibility(View.GONE);
							if (tv != null)
								tv.setVisibility(View.GONE);
						}
						view = trackInfoView.findViewById(R.id.album_heading);
						viewLine = trackInfoView.findViewById(R.id.album_line);
						tv = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (view != null)
								view.setVisibility(View.VISIBLE);
							if (viewLine != null)
								viewLine.setVisibility(View.VISIBLE);
							if (tv != null)
							{
								tv.setText(trackInfoAlbum);
								tv.setVisibility(View.VISIBLE);
							}
						} else
						{
							if (view != null)
								view.setVisibility(View.GONE);
							if (viewLine != null)
								viewLine.setVisibility(View.GONE);
							if (tv != null)
								tv.setVisibility(View.GONE);
						}
						view = trackInfoView.findViewById(R.id.year_heading);
						viewLine = trackInfoView.findViewById(R.id.year_line);
						tv = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (view != null)
								view.setVisibility(View.VISIBLE);
							if (viewLine != null)
								viewLine.setVisibility(View.VISIBLE);
							if (tv != null)
							{
								tv.setText(trackInfoYear);
								tv.setVisibility(View.VISIBLE);
							}
						} else
						{
							if (view != null)
								view.setVisibility(View.GONE);
							if (viewLine != null)
								viewLine.setVisibility(View.GONE);
							if (tv != null)
								tv.setVisibility(View.GONE);
						}
						view = trackInfoView.findViewById(R.id.shoutcast_heading);
						viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
						tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (view != null)
								view.setVisibility(View.VISIBLE);
							if (viewLine != null)
								viewLine.setVisibility(View.VISIBLE);
							if (tv != null)
							{
								tv.setText(trackInfoShoutcast);
								tv.setVisibility(View.VISIBLE);
							}
						} else
						{
							if (view != null)
								view.setVisibility(View.GONE);
							if (viewLine != null)
								viewLine.setVisibility(View.GONE);
							if (tv != null)
								tv.setVisibility(View.GONE);
						}
						view = trackInfoView.findViewById(R.id.description_heading);
						viewLine = trackInfoView.findViewById(R.id.description_line);
						tv = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null &&
								trackInfoDescription.length() > 0)
						{
							if (view != null)
								view.setVisibility(View.VISIBLE);
							if (viewLine != null)
								viewLine.setVisibility(View.VISIBLE);
							if (tv != null)
							{
								tv.setText(trackInfoDescription);
								tv.setVisibility(View.VISIBLE);
								final ScrollView scrollView =
										(ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									// The scroll is posted so it runs after the dialog has been
									// laid out, when the ScrollView knows its content height.
									scrollView.post(new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else
						{
							if (view != null)
								view.setVisibility(View.GONE);
							if (viewLine != null)
								viewLine.setVisibility(View.GONE);
							if (tv != null)
								tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Starts the fetch that fills the info dialog. Live streams use StreamInfoTask unless
			// their URL matches lastBadHtml, asset items use AssetInfoTask on a file descriptor,
			// and other items use UrlInfoTask. Each task reports back through showTrackInfo.
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem item = pendingTrackInfoItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (differsFromLastBadHtml(item.url))
						{
							pendingTrackInfoItem = item;
							TrackInfoTask.Callback callbacks = new TrackInfoTask.Callback()
							{
								@Override
								public void onTrackInfoReady(ShoutcastInfo info)
								{
									showTrackInfo(item, info);
								}
							};
							StreamInfoTask metadataTask = new StreamInfoTask(callbacks);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{item.url});
						} else
							showTrackInfo(item, ShoutcastInfo.empty());
					} else
					{
						pendingTrackInfoItem = item;
						TrackInfoTask.Callback callbacks = new TrackInfoTask.Callback()
						{
							@Override
							public void onTrackInfoReady(ShoutcastInfo info)
							{
								showTrackInfo(item, info);
							}
						};
						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
							trackInfoTask = assetInfoTask;
							try
							{
								String fileName = item.url;
								String folder = playlist != null ? playlist.folder : null;
								// Assets of the playlist live in its folder
								String path = folder != null && !"".equals(folder) ?
										folder + "/" + fileName :
										fileName;
								// Example: folder "radio" and file "a.mp3" open "radio/a.mp3"; a
								// null or empty folder opens the file name alone.
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e)
							{
								// If the asset cannot be opened, the request is dropped and the
								// progress dialog removed without showing any info.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (mainHandler != null)
									mainHandler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
							}
						} else
						{
							UrlInfoTask urlInfoTask = new UrlInfoTask(callbacks);
							trackInfoTask = urlInfoTask;
							urlInfoTask.execute(new String[]{item.url});
						}
					}
				} else
				{
					// Without a pending item, for example after it was cleared, the progress
					// dialog is simply removed.
					if (mainHandler != null)
						mainHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
				}
				break;
			}
		}
	}

	/**
	 * False when the service or the playlist is missing; otherwise Playlist.isSameList decides.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null &&
				playlist != null &&
				playlist.isSameList(
						audioService.getPlaylist());
	}

	/**
	 * Sets the repeat mode through the service's setRepeatMode and on the screen's playlist,
	 * persists it under REPEAT_MODE and shows a toast only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences settings = getActivityPreferences();
		//noinspection ConstantConditions
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			//noinspection ConstantConditions
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * ok marks items fully handled here. The shuffle items set the mode but leave ok false, so
	 * they also reach super.onOptionsItemSelected. The method returns true when either this code
	 * or the superclass handled the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final Playlist.ShuffleMode shuffleRepeatMode;
		boolean ok;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				ok = true;
				if (ok)
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					ok = true;
				}
				break;
			case R.id.refresh:
				ok = true;
				// Saving the position first lets refreshPlaylistView return to it when the
				// expanded list arrives.
				savePlaybackState();
				startPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				shuffleRepeatMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleRepeatMode, null);
				ok = false;
				break;
			case R.id.shuffle_mode_off:
				shuffleRepeatMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleRepeatMode, null);
				ok = false;
				break;
			case R.id.repeat_mode_off:
				// The repeat items need a playlist; without one they pass to the superclass.
				ok = playlist != null;
				if (ok)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				break;
			case R.id.repeat_mode_all:
				ok = playlist != null;
				if (ok)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;
			case R.id.repeat_mode_single:
				ok = playlist != null;
				if (ok)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;
			case R.id.share:
			{
				// Prefers the service's now-playing text when it has a current track, then the
				// screen playlist's current item, then the app label. The no_track placeholder is
				// never shared as a title.
				String nowPlaying = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
						nowPlaying = getString(R.string.listening_to, trackName);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebLink())
					{
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += currentItem.url;
					}
				} else if (playlist != null)
				{
					if (playlist.getCurrentIndex() !=
							-1)
					{
						AudioItem pressedItem = playlist.getCurrentItem();
						nowPlaying = buildNowPlayingText(pressedItem);
					}
				}
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to,
							AppInfo.getLabel(this, accentColor));

				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sharingIntent);
				ok = true;
				break;
			}
			case R.id.stop:
				ok = true;
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			default:
				ok = false;
				break;
		}
		if (!ok)
		{
			if (super.onOptionsItemSelected(item))
				return true;
		} else
			return true;
		return false;
	}

	/**
	 * Handles the transport buttons and the shuffle and repeat indicators; clicks on a null view
	 * are ignored.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						// Play hands the screen's playlist to the service first so the track index
						// refers to it. Without a playlist, index 0 is sent.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex;
						if (playlist != null)
							trackIndex = playlist.getCurrentIndex();
						else
							trackIndex = 0;
						intent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
						startService(intent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// Prev and next go to the service while it plays this playlist. Otherwise they
				// only move the screen playlist's current index and rebind the rows.
				case R.id.prev:
				{
					if (isPlayingThisPlaylist())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null,
								this,
								audioService.getClass());
						startService(intent);
					} else
					{
						if (playlist != null)
						{
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							//noinspection ConstantConditions
							if (adapter != null)
								adapter.notifyDataSetChanged();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next:
				{
					if (isPlayingThisPlaylist())
					{
						final AudioService audioService = Radio250282.this.audioService;
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else
					{
						if (playlist != null)
						{
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							//noinspection ConstantConditions
							if (adapter != null)
								adapter.notifyDataSetChanged();
						} else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle:
				{
					// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the persisted
					// mode, and shows a toast for the new state.
					Playlist.ShuffleMode shuffleMode = getPlaylistMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					else
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					break;
				}
				case R.id.indicator_repeat:
				{
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at
					// each step. A missing playlist counts as OFF.
					Playlist.RepeatMode repeatMode = playlist != null ?
							playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode)
					{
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
	}

	/**
	 * Looks the view up once and caches it in timeText, which progressUpdater, blinker and
	 * stopBlinking also use.
	 */
	private void setElapsedTime(String elapsedTime)
	{
		if (timeText == null)
			timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null)
			timeText.setText(elapsedTime);
	}

	/**
	 * Marks pos as current. When the adapter has an item there and the service is set, it sends a
	 * PLAY intent for pos with autoplay off. Clearing trackTitleView lets the next sync set the
	 * title again. If the service is not bound yet, the same intent binds it, and audioConnection
	 * syncs on connect.
	 */
	private void playTrack(int pos)
	{
		if (playlist != null)
			playlist.setCurrentIndex(
					pos);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ?
				(AudioItem) adapter.getItem(pos) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(
					false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", pos);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
				syncPlayerState();
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String newTitle)
	{
		statusText = newTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(newTitle);
	}

	/**
	 * Lower-casing gives "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return ("Radio").toLowerCase() + "_event";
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
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.canReachParent(this, "material");
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * When storage write permission was granted, resumes the pending ringtone, notification or
	 * alarm request using pendingTrackIndex. A cancelled request gives empty result arrays and
	 * starts nothing. The pending pair is cleared afterwards for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_SET_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_SET_NOTIFICATION_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_SET_ALARM:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, resets the ad state and continues from the manager's status.
	 * EXPANDED starts a new expansion; SAVED reloads with a one-day maximum age (86,400,000 ms);
	 * any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Radio250282_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	/**
	 * Checks, in this order: external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and, for ringtones, the device has a phone radio. Each
	 * failure shows a long toast. On success SetRingtoneService receives the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType)
	{
		String diskState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(diskState))
		{
			boolean error = false;

			if (playlist != null)
			{
				AudioItem item;

				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				} else
				{
					item = null;
				}
				if (!error)
				{
					if (item != null)
					{
						if (item.type.isLiveStream())
						{
							Toast.makeText(this,
									getString(R.string.unable_to_set_live_stream,
											getRingtoneTypeName(ringtoneType)),
									Toast.LENGTH_LONG).show();
							error = true;
						} else if ((!hasCellularPhone() &&
								ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							error = true;
						}
					}
					if (!error)
					{
						if (item != null)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Handles results from the playlist manager. LOADED and EXPANDED install the manager's current
	 * playlist with repeat off and the persisted shuffle mode, and hand it to the service. LOADED
	 * also saves the list and syncs the controls. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: the service counts as playing this list
				// when it has no playlist or holds the same list as the old one.
				boolean isThisPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().
										isSameList(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio250282_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylistService();
					if (isThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlayerState();
					if (audioService != null && isPlayingThisPlaylist())
					{
						// A paused service starts the blink again, as a Paused broadcast would.
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				startPlaylistExpand();
			} else if ("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				Playlist loadedPlaylist;
				boolean isThisPlaylist = (audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().
										isSameList(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				loadedPlaylist = Radio250282_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					if (isThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			} else if ("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String s = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS");
				if (s != null)
				{
					// valueOf throws IllegalArgumentException for a status name that
					// PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status)
					{
						// ERROR_EXPANDING stops the spinner and then falls through to the shared
						// break.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the new playlist to the audio service, keeping the service's
	 * current track selected when the service plays the same playlist.
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.keepsCurrentTrack();
				// When the service's list differs in content but is the same list, the current
				// track is carried over. The service playlist's index is used if it still points
				// at the item the service is playing; otherwise that item is looked up in
				// newPlaylist, first as an item, then by URL. Lists that are not the same list
				// return without reaching the service.
				if (!servicePlaylist.contentEquals(playlist))
				{
					if (!servicePlaylist.isSameList(newPlaylist))
						return;
					int pos = servicePlaylist.getCurrentIndex();
					if (pos == -1 || !AudioItem.isSame(servicePlaylist.getItem(pos), audioService.getCurrentItem()))
					{
						AudioItem currentNative = audioService.getCurrentItem();
						if (currentNative != null)
						{
							pos = newPlaylist.indexOf(currentNative);
							if (pos == -1)
								pos = newPlaylist.indexOf(currentNative.url);
						} else
							pos = -1;
					}
					// The index is applied only if it is valid in the new list; -1 leaves
					// newPlaylist's index unchanged.
					if (newPlaylist.isValidIndex(pos))
					{
						newPlaylist.setCurrentIndex(pos);
					}
				}
				// The service's playback state is copied so savePlaybackState stores it with the
				// list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * refreshPlaylistView is a helper function to update the playlist
	 * display whenever the underlying playlist object changes.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once; later calls only give it the new playlist.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(
					new PlaylistAdapter(this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_radio250282));
		else
		{
			// This just updates the adapter to have the latest list of tracks.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			//noinspection ConstantConditions
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Restore index and position
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		//noinspection ConstantConditions
		if (settings != null)
		{
			// Scrolls back to the row savePlaybackState saved under listIndex, 0 when none was
			// saved.
			int pos = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.
						scrollToPosition(pos);
		}
		if (playlist != null && audioService != null)
		{
			// Auto-play, of a track from the intent or of the first track, starts only if the
			// service is stopped or is paused on another list, so a paused track of this list is
			// not replaced. autoPlayTrack is reset either way.
			if (autoPlayTrack >= 0)
			{
				boolean isThisPlaylist = playlist.isSameList(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
								!isThisPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (autoPlayFirst)
			{
				boolean isThisPlaylist = playlist.isSameList(
						audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() &&
								!isThisPlaylist))
					playTrack(0);
			} else
				return;
			autoPlayFirst = false;
		}
	}

	/**
	 * A swatch of -1 keeps the controls' background. The theme colour goes to applyToolbarTheme,
	 * where -1 again means read it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(
						toolbarColor);
		}
		applyToolbarTheme(themeColor);
	}

	/**
	 * Managed dialogs. The info dialog is created once and refilled by onPrepareDialog, and both
	 * its OK button and cancel clear showingTrackInfo. When a fetch is running, the progress
	 * dialog's cancel listener stops it and removes the dialog, so the next request creates a
	 * fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		LayoutInflater factory = null;
		Dialog dialog;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// This is the layout for the track info dialog.
				factory = LayoutInflater.from(this);
				trackInfoView =
						factory.inflate(
								R.layout.audio_track_info,
								null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
														int whichButton)
									{
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									public void onCancel(DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								}).create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the banner into the same container that onCreate used.
		AdManager.loadBanner(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio250282_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * Gives the manager a playlist built without added tracks but with name, owner, source and
	 * modes. It then asks the manager to expand the four resource arrays and save the result to
	 * Radio250282_playlist.json, and the PLAYLIST_EXPANDED broadcast delivers the list. The
	 * spinner starts at once.
	 */
	private void startPlaylistExpand()
	{
		Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio250282_PlaylistManager.class);
		Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
		exp.name = "Radio250282/radio_playlist_891864_605259_250282";
		exp.source = Playlist.PlaylistSource.AUTOMATIC;
		exp.shuffleMode = getPlaylistMode();
		exp.repeatMode = Playlist.RepeatMode.OFF;
		exp.ownerClassName = getClass().getName();
		Radio250282_PlaylistManager.setCurrentPlaylist(exp.build());
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio250282_track_files);
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio250282_track_titles);
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio250282_track_descriptions);
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio250282_track_types);
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME",
				"Radio250282_playlist.json");
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * When the menu item exists it is expanded now. Otherwise showRefreshProgress is set, and
	 * onCreateOptionsMenu starts the spinner once the menu is built.
	 */
	private void startRefreshAnimation()
	{
		boolean needShow = refreshMenuItem == null;

		// Make sure the refresh progress action bar item
		// appears
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		showRefreshProgress = needShow;
	}

	/**
	 * The value is sent as MAX_AGE_MILLISECS, so callers pass milliseconds, e.g. 86400000 for one
	 * day.
	 */
	private void loadPlaylist(long maxAgeSecondsBeforeRefresh)
	{
		Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.action.LOAD",
				null,
				this,
				Radio250282_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME",
				"Radio250282_playlist.json");
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeSecondsBeforeRefresh);
		startService(intent);
	}

	/**
	 * The playlist goes through the manager's static current playlist rather than the intent, so
	 * it is set before startService.
	 */
	private void savePlaylistService()
	{
		Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250282.PlaylistManager.action.SAVE",
				null,
				this,
				Radio250282_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME",
				"Radio250282_playlist.json");
		Radio250282_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Clearing showRefreshProgress keeps onCreateOptionsMenu from starting the spinner again.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showRefreshProgress = false;
	}

	/**
	 * Shuffle and repeat modes live in this named file, apart from the getPreferences file that
	 * holds the list position.
	 */
	private SharedPreferences getActivityPreferences()
	{
		return getSharedPreferences("com.mivorio.dev605259.app891864.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Priority: the saved PLAYLIST_MODE, then the screen's playlist, then the service, then
	 * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		String savedMode = getActivityPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * False without a bound cache service or a file name; otherwise checks whether the cache path
	 * the service derives from the name exists on disk.
	 */
	private static boolean isCacheFileExists(Radio250282 activity, String fileName)
	{
		return activity.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(activity.audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Runs in the background after the cache service connects. It reconciles each playlist URL's
	 * cache record with the files on disk and with what the audio service is playing, then rebinds
	 * the rows if anything may have changed. activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio250282 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean mightHaveChanged = false;

			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// onWifi decides whether downloaded records with an existing file are kept;
				// hasWifi decides whether QUEUED records are queued again.
				boolean onWifi = NetworkState.isStorageAvailable();
				boolean hasWifi = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					boolean isThisPlaylist = currentPlaylist
							.isSameList(activity.audioService
									.getPlaylist());
					// displayedIsPlaying and the later playback block both require isThisPlaylist,
					// so rows are treated as playing only when the service plays this list.
					AudioItem curItem = isThisPlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					for (int i = 0, n = currentPlaylist.size();
					     i < n && !isCancelled(); ++i)
					{
						// For each item in the playlist:
						AudioItem item = currentPlaylist.getItem(i);
						// - See if it's in the cache.
						if (item != null)
						{
							String url = item.url;
							boolean isCurrentItem = item.isSameAs(curItem);
							boolean displayedIsPlaying =
									isThisPlaylist &&
											isCurrentItem;
							// URLs the cache service does not track skip the reconciliation below.
							if (activity.audioCacheService.isTracked(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// - If it is cloud cached:
								if (cacheItem.downloaded)
								{
									// - - Unless on WIFI with an intact cache file,
									// remove the item from the managed cache.
									boolean noDelete = (onWifi && isCacheFileExists(activity, cacheItem.fileName));
									if (!noDelete)
									{
										activity.audioCacheService.setDownloaded(url, false);
										mightHaveChanged = true;
									}
								} else
								{
									// - else if it was downloaded:
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										// A DOWNLOADED record is marked downloaded when onWifi
										// holds and its file exists, and reset to NONE otherwise.
										// Either way the row may have changed.
										boolean noDelete = (onWifi &&
												isCacheFileExists(activity, cacheItem.fileName));
										if (noDelete)
											activity.audioCacheService.setDownloaded(url, true);
										else
										{
											activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
										}
										mightHaveChanged = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED records are queued again only when hasWifi is true and
								// the item is downloadable and not live.
								if (hasWifi && state == CacheItem.CacheState.QUEUED)
								{
									// - else if state is QUEUED:
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.enqueue(item.url);
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING)
								{
									// - else if state is PLAYING or STREAMING:
									if (!displayedIsPlaying)
									{
										// - - If the item is not currently
										// playing, set state to STOPPED.
										activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
										mightHaveChanged = true;
									}
								}
							}
							// The row the service is playing gets STREAMING, PLAYING or PAUSED
							// from the service. Any other service state leaves the record
							// untouched through continue.
							if (isThisPlaylist && isCurrentItem)
							{
								CacheItem.CacheState state;

								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										state = CacheItem.CacheState.STREAMING;
									else
										state = CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused())
								{
									state = CacheItem.CacheState.PAUSED;
								} else
								{
									continue;
								}
								activity.audioCacheService.setState(url, state);
								mightHaveChanged = true;
							}
						}
					}
				} else
				{
					// Without an audio service only the downloaded-file reconciliation runs, and
					// playback states stay as they are.
					for (int i = 0, n = currentPlaylist.size();
					     i < n && !isCancelled(); ++i)
					{
						// For each item in the playlist:
						AudioItem item = currentPlaylist.getItem(i);
						// - See if it's in the cache.
						if (item == null)
							continue;
						String url = item.url;
						if (!activity.audioCacheService.isTracked(url))
							continue;
						CacheItem cacheItem = activity.audioCacheService.getItem(url);
						// - If it is cloud cached:
						if (cacheItem.downloaded)
						{
							// - - Unless on WIFI with an intact cache file,
							// remove the item from the managed cache.
							boolean noDelete = (onWifi && isCacheFileExists(activity, cacheItem.fileName));
							if (noDelete)
								continue;
							activity.audioCacheService.setDownloaded(url, false);
						} else
						{
							// - else if it was downloaded:
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								continue;
							boolean noDelete = (onWifi &&
									isCacheFileExists(activity, cacheItem.fileName));
							if (noDelete)
								activity.audioCacheService.setDownloaded(url, true);
							else
							{
								activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
							}
						}
						mightHaveChanged = true;
					}
				}
			} else if (currentPlaylist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}
			return mightHaveChanged ?
					Boolean.TRUE : Boolean.FALSE;
		}

		/**
		 * Runs on the main thread. A task cancelled by onStop does not touch the views.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean mightHaveChanged = (Boolean) result;
			if (!isCancelled() && mightHaveChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Keys of the saved-instance bundle, written in onSaveInstanceState and read in onCreate.
	 */
	private static final String STATE_LAST_BAD7_HTML =
			"LastBad7Html";
	private static final String STATE_SHOWING_TAG_INFO =
			"ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO =
			"GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE =
			"TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM =
			"TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST =
			"TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR =
			"TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST =
			"TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCR =
			"TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y =
			"TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_READY =
			"StartProgressWhenActionReady";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE =
			"PlaylistIsExpandable";
	private static final String STATE_NEED_REFRESH_ACTION =
			"NeedRefreshAction";
	private static final String STATE_STATUS_TEXT =
			"StatusText";
	/**
	 * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request codes used both for the storage permission request and for the pending pair;
	 * setPlaylistItemAs and onRequestPermissionsResult switch on them.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM = 3;

	/**
	 * Intent extras read in onCreate; a missing EXTRA_AUTO_PLAY_TRACK gives -1, meaning no
	 * auto-play track.
	 */
	private final static String EXTRA_FROM_NOTIFICATION =
			"fromNotification";
	private final static String EXTRA_AUTO_PLAY_TRACK =
			"AutoPlayTrack";

	/**
	 * Request code for the ACTION_MANAGE_WRITE_SETTINGS round trip, distinct from the three
	 * ringtone codes.
	 */
	private static final int REQUEST_SET_WRITE_SETTINGS = 50;
	/**
	 * Request code and row kept across permission prompts; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * autoPlayFirst plays row 0 once both service and playlist are ready; a non-negative
	 * autoPlayTrack plays that row instead and takes precedence.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;

	/**
	 * On connect, adopts the service's playlist object when it is the same non-empty list, so
	 * screen and service share one index and one set of modes. If the service has no playlist or
	 * an empty one, it receives the screen's playlist instead. Any pending auto-play then runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className,
									   IBinder service)
		{
			// The binder is a ServiceBinder whose serviceRef yields the service; any other binder
			// type fails the cast.
			audioService = (AudioService) ((ServiceBinder) service).
					serviceRef.get();
			serviceBound = true;
			syncPlayerState();

			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState
						.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null &&
						servicePlaylist.size() != 0)
				{
					if (playlist.isSameList(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
					}
				} else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else
				{
					if (autoPlayFirst)
					{
						playTrack(0);
						autoPlayFirst = false;
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName className)
		{
			// Only serviceBound is cleared here; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection =
			new ServiceConnection()
			{
				// Calls mergeAndDelete with audio_cache.dat, switches the service to
				// Radio250282_cache.dat, then starts a CacheSyncTask for the current playlist.
				public void onServiceConnected(ComponentName className,
											   IBinder service)
				{
					audioCacheService =
							(AudioCacheService) ((ServiceBinder) service)
									.serviceRef.get();
					cacheServiceBound = true;
					audioCacheService.mergeAndDelete("audio_cache.dat");
					audioCacheService.setCurrentFile("Radio250282_cache.dat");
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.activity = Radio250282.this;
					cacheSyncTask.execute();
				}

				public void onServiceDisconnected(ComponentName className)
				{
					cacheServiceBound = false;
					cacheLoader = null;
				}
			};
	/**
	 * Null while the menu is not built or the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	private boolean showRefreshProgress;
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private Playlist playlist;

	private BackgroundTask cacheLoader;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	int accentColor = -1;
	private boolean serviceBound, serviceBindRequested;
	/**
	 * Flags that decide which context-menu and options entries are offered; the ringtone,
	 * notification and alarm entries start disabled.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean titleBlinkOn = false;
	/**
	 * Each tick flips the time text between visible and invisible, and titleBlinkOn records which
	 * comes next.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeText != null)
			{
				if (titleBlinkOn)
					timeText.setVisibility(View.VISIBLE);
				else
					timeText.setVisibility(View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	/**
	 * Updates the seek bar and elapsed time from getPosition, showing 0:00 for -1. While the
	 * service plays it reposts itself every 1000 ms, on seekBar when that exists and otherwise on
	 * timeText, and the loop ends once isPlaying is false.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					//noinspection ConstantConditions
					int duration = audioService.getPosition();
					if (duration != -1)
					{
						seekBar.setProgress(duration);
						setElapsedTime(TimeFormatter.format(duration));
					} else
					{
						seekBar.setProgress(duration);
						setElapsedTime("0:00");
					}
					//noinspection ConstantConditions
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else
				{
					//noinspection ConstantConditions
					int duration = audioService.getPosition();
					if (duration != -1)
						setElapsedTime(TimeFormatter.format(duration));
					else
						setElapsedTime("0:00");
					//noinspection ConstantConditions
					if (audioService.isPlaying())
						timeText.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Starting colours until applyToolbarTheme replaces them.
	 */
	private int textColor = 0xDFFFFFFF;
	private int accentTextColor = 0xDFFFFFFF;
	private Toast statusToast = null;
	/**
	 * Bound to the looper of the thread that constructs the activity. showTrackInfo and the
	 * asset-error path post their dialog changes through it.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;
}
