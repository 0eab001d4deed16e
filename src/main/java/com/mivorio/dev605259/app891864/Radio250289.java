/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and track downloads through a bound AudioCacheService. Both
 * services are bound in onStart and unbound in onStop, and three local broadcast receivers
 * registered at the same times bring back playback state, ringtone results and playlist-manager
 * results. The playlist is either built at once from resource arrays or loaded and expanded by
 * Radio250289_PlaylistManager, which hands the result back through its static shared playlist plus
 * a broadcast. Context-menu actions on rows go to the cache service, the audio service, or a
 * permission flow that ends in SetRingtoneService. Track details appear in managed dialogs filled
 * by background info tasks.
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
 * Listens to its own control buttons and, through PlaylistAdapter, to row clicks and row
 * context-menu creation.
 */
public class Radio250289
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static and so shared by every instance of this activity; only isParentReachable uses it.
	 */
	private static MivorioActivity.ActivityHelper themeHelper =
			new MivorioActivity.ActivityHelper();
	private static boolean enabled = true;

	/**
	 * Looked up in onCreate and then used without null checks by many handlers that call
	 * getAdapter, so they rely on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * A color of -1 means no swatch, so the last toolbarSwatchColor and the controls background
	 * are left as they are; textColor goes to applyToolbarTheme, where -1 means take the color
	 * from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarSwatchColor = color;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * Builds the share line for one item, for example title "Song", artist "A", no album and year
	 * "1999" gives "Song (A, 1999)". The result is always passed through the listening_to format
	 * string, even when it is empty.
	 */
	private String listeningText(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
				// Details are added only when at least one of artist, album or year is present,
				// always in that order and separated by commas.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					title = details + ")";
				}
				// Title is non-empty on this path, so a space always separates it from the url of
				// a web link.
				if (item.isWebLink()) {
					result = ((title.length() > 0) ? title + " " : title) + item.url;
				} else {
					result = title;
				}
			} else if ((item.url != null) && (item.url.length() > 0)) {
				result = item.url;
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Group ids of the row context menu; onCreateItemContextMenu sets the item id of each entry to
	 * the track index, so onContextItemSelected gets both the action and the row from one
	 * MenuItem.
	 */
	private static final int RINGTONE_MENU_GROUP = 1;
	private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
	private static final int ALARM_SOUND_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int TRACK_INFO_MENU_GROUP = 6;
	private static final int CACHE_PLAY_MENU_GROUP = 11;
	private static final int CACHE_QUEUE_MENU_GROUP = 12;
	private static final int CACHE_CANCEL_MENU_GROUP = 13;
	private static final int CACHE_PAUSE_MENU_GROUP = 14;
	private static final int CACHE_STOP_MENU_GROUP = 15;
	private static final int PLAYER_PAUSE_MENU_GROUP = 16;
	private static final int PLAYER_STOP_MENU_GROUP = 17;
	private static final int CACHE_FORCE_STREAMING_MENU_GROUP = 18;
	private static final int CACHE_DELETE_MENU_GROUP = 19;
	/**
	 * The storage-permission request codes reuse the group ids 1 to 3, so
	 * onRequestPermissionsResult can map a result straight back to a sound type.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST_CODE =
			RINGTONE_MENU_GROUP;
	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE =
			NOTIFICATION_SOUND_MENU_GROUP;
	private static final int ALARM_PERMISSION_REQUEST_CODE =
			ALARM_SOUND_MENU_GROUP;
	/**
	 * Kept apart from the group ids so onActivityResult can tell the system write-settings screen
	 * apart from other results.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
	/**
	 * Ids for showDialog; onCreateDialog builds each dialog once and onPrepareDialog refills it
	 * every time it is shown.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Set by audioConnection and cleared only in onDestroy, so after onStop it still holds the
	 * last reference.
	 */
	private AudioService audioService;
	boolean showingTrackInfo;
	/**
	 * Together these stop onStart from binding a second time while a bind is pending; onStop
	 * unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Null until cacheConnection completes, so cache actions fall back to starting
	 * AudioCacheService with an explicit intent.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private BackgroundTask cacheObserver;

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the text in the track title view; it is saved with the instance state and compared
	 * against the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * True when the resource arrays say the playlist must be expanded by the manager service; only
	 * then is it loaded from and saved to the JSON file.
	 */
	private boolean playlistExpandable;
	/**
	 * needRefresh decides whether the refresh menu item is kept; progressWhenReady records a
	 * request to show refresh progress made before that item existed.
	 */
	private boolean needRefresh;
	private boolean progressWhenReady;
	private Playlist playlist;
	/**
	 * autoPlayTrack comes from the launching intent, -1 meaning none; whichever of updateAdapter
	 * or audioConnection first has both a playlist and the service consumes it.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private int displayRotation = -1;

	private int toolbarSwatchColor;

	/**
	 * Inflated by onCreateDialog and read by onPrepareDialog and onSaveInstanceState; the
	 * trackInfo strings below hold what the dialog shows and survive recreation through the saved
	 * state.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Url of the last live stream whose lookup returned no information; isNewHtml compares against
	 * it so the same stream is not looked up again.
	 */
	volatile String lastBadHtml;

	private CacheSyncTask cacheSyncTask;

	private MenuItem refreshItem;

	private boolean retainingInstance;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * 0xffffffff marks the value as not yet set; onCreate then replaces it with
	 * AppInfo.getDefaultId.
	 */
	int themeColor = 0xffffffff;
	/**
	 * Both start at alpha 0xdf white and are overwritten by applyToolbarTheme.
	 */
	private int baseColor = 0xdfffffff;
	private int tintedColor = 0xdfffffff;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	/**
	 * Feature switches for the context menu: as initialised, the ringtone, notification and alarm
	 * entries are off and sharing is on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	/**
	 * Hold the menu group and track index while a permission dialog, permission request or the
	 * system settings screen is outstanding; -1 in both means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;

	/**
	 * The share item, when shown, is pinned to the action bar with its own icon; otherwise it is
	 * removed from the inflated menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			final MenuItem item = menu.findItem(R.id.share);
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
		// refreshItem is kept so updateRefreshAction and hideRefreshProgress can expand or
		// collapse it later; null means the menu is not built yet or the item was removed. A
		// progress request made before the menu existed is started here.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items that set handled return true; every other item, including the two shuffle items, is
	 * then passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
			// Always answers with the no_current_track toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Off maps to SEQUENTIAL and on to SHUFFLE; handled stays false here, so the base
			// class also receives the item.
			case R.id.shuffle_mode_off:
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode =
						((itemId == R.id.shuffle_mode_off) ?
								Playlist.ShuffleMode.SEQUENTIAL :
								Playlist.ShuffleMode.SHUFFLE);
				setPlaylistMode(shuffleMode, null);
				break;
			}
			// The repeat items count as handled only when a playlist exists; otherwise they reach
			// the base class.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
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
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			// Prefers the service's now-playing text, unless it is the no_track placeholder, plus
			// the url of a web link; without a current service track it uses this activity's
			// current playlist item; with nothing at all it names the app.
			case R.id.share: {
				String text = "";
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String track = audioService.getNowPlayingText();
					if ((track != null) && (track.length() > 0) &&
							!track.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, track);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if ((item2 != null) && (item2.isWebLink())) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item2.url;
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						AudioItem item2 = playlist.getCurrentItem();
						text = listeningText(item2);
					}
				}
				if (text.length() == 0) {
					String appName = AppInfo.getLabel(this, themeColor);
					text = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			// Sends the service's stop action as a start command to the same service class.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			// Saves the list position before asking the manager to expand the playlist again.
			case R.id.refresh: {
				savePreferences();
				refreshPlaylist();
				String eventName = getEventName();
				String name = getActivityTitleForAnalytics();
				handled = true;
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The item id carries the track index and the group carries the action. A -1 id and unknown
	 * groups go to the base class; groups whose checks fail break out and still return true at the
	 * end.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int itemIndex = item.getItemId();
		if (itemIndex != -1) {
			int menuGroup = item.getGroupId();
			switch (menuGroup) {
				// When system settings can be written, the storage permission step follows;
				// otherwise the user is first sent to the write-settings screen and
				// onActivityResult resumes the same action.
				case RINGTONE_MENU_GROUP: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							applySoundWithPermission(RINGTONE_MENU_GROUP, itemIndex);
						} else {
							requestSettingsPermission(RINGTONE_MENU_GROUP, itemIndex);
						}
						return true;
					}
					break;
				}
				case NOTIFICATION_SOUND_MENU_GROUP: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							applySoundWithPermission(NOTIFICATION_SOUND_MENU_GROUP, itemIndex);
						} else {
							requestSettingsPermission(NOTIFICATION_SOUND_MENU_GROUP, itemIndex);
						}
						return true;
					}
					break;
				}
				case ALARM_SOUND_MENU_GROUP: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							applySoundWithPermission(ALARM_SOUND_MENU_GROUP, itemIndex);
						} else {
							requestSettingsPermission(ALARM_SOUND_MENU_GROUP, itemIndex);
						}
						return true;
					}
					break;
				}
				// Shares the selected row, not the track that is playing.
				case SHARE_MENU_GROUP: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(itemIndex);
							if (item2 != null) {
								String text = listeningText(item2);
								if (text.length() == 0) {
									String appName = AppInfo.getLabel(this, themeColor);
									text = getString(R.string.listening_to, appName);
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				}
				// Only downloadable items that are not live streams can be downloaded and then
				// played. The PLAY intent for AudioService carries the track index, player type 3,
				// the playlist id, the manager's action prefix, the title when known, and a
				// PendingIntent that reloads the playlist JSON; wrapped in its own PendingIntent,
				// it lets the cache start playback once the download completes.
				case CACHE_PLAY_MENU_GROUP: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemIndex);
						if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
							String url = item2.url;

							// Each PendingIntent gets a fresh IdGenerator request code;
							// PendingIntent matching ignores extras, so with flags 0 a repeated
							// code could hand back an earlier intent with its old extras.
							int tempIntentId = IdGenerator.next();
							Playlist playlist2 = playlist;
							String title = item2.title;
							Intent internalIntent =
									new Intent("com.mivorio.dev605259.app891864.audio.action.PLAY", null, this, AudioService.class);
							internalIntent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", itemIndex);
							internalIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
							if (playlist2 != null) {
								internalIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_ID", playlist2.id);
							}
							internalIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_MANAGER_PREFIX",
									Radio250289_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty()) {
								internalIntent.putExtra("com.mivorio.dev605259.app891864.extra.TITLE", title);
							}
							Intent loadIntent = Radio250289_PlaylistManager.createLoadIntent(this, "Radio250289_playlist.json");
							internalIntent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, tempIntentId, internalIntent, 0);
							// Without a PendingIntent the toast is shown and the item still counts
							// as consumed.
							if (pendingIntent != null) {
								// A bound cache service takes the download directly; otherwise the
								// same request, with autoplay on, is sent as a DOWNLOAD intent.
								if (cacheService != null) {
									cacheService.download(url, false, true, pendingIntent);
								} else {
									Intent downloadIntent =
											new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", url);
									downloadIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
							String eventName = getEventName();
							String activityName = getActivityTitleForAnalytics();
							return true;
						}
					}
					break;
				}
				// Same path as play, but the download is only queued and nothing starts playing
				// afterwards.
				case CACHE_QUEUE_MENU_GROUP: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemIndex);
						if ((item2 != null) && item2.isDownloadable() && !item2.type.isLiveStream()) {
							String url = item2.url;
							if (cacheService != null) {
								cacheService.enqueue(url);
							} else {
								Intent downloadIntent =
										new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", url);
								downloadIntent.putExtra("com.mivorio.dev605259.app891864.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							return true;
						}
					}
					break;
				}
				// Cancelling works only while the cache service is bound; otherwise the method
				// falls through and returns true.
				case CACHE_CANCEL_MENU_GROUP: {
					if ((playlist != null) && (cacheService != null)) {
						AudioItem item2 = playlist.getItem(itemIndex);
						if (item2 != null) {
							String url = item2.url;
							cacheService.cancel(url);
							return true;
						}
					}
					break;
				}
				// Both of these groups play the track at the selected index.
				case CACHE_PAUSE_MENU_GROUP:
				case CACHE_STOP_MENU_GROUP: {
					playTrack(itemIndex);
					String eventName = getEventName();
					String activityName = getActivityTitleForAnalytics();
					return true;
				}
				// Pauses only when the service is playing this same list and the row is its
				// current track; the item is consumed either way.
				case PLAYER_PAUSE_MENU_GROUP: {
					if ((audioService != null) &&
							(playlist != null) && playlist.isSameList(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent =
								new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					return true;
				}
				case PLAYER_STOP_MENU_GROUP: {
					if ((audioService != null) &&
							(playlist != null) && playlist.isSameList(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent =
								new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					return true;
				}
				// For the track the service is playing, the player is released first; in both
				// branches the cache progress of the url is reset to 0 and the list is redrawn.
				case CACHE_FORCE_STREAMING_MENU_GROUP: {
					boolean needsRefresh = false;
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSameList(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(itemIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.releasePlayer();
							if (cacheService != null) {
								String source = playlist.getItemUrl(itemIndex);
								cacheService.setProgress(source, 0);
							}
							needsRefresh = true;
						} else if (cacheService != null) {
							String source = playlist.getItemUrl(itemIndex);
							cacheService.setProgress(source, 0);
							needsRefresh = true;
						}
						if (needsRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				// A bound cache service deletes directly; otherwise a DELETE intent carries the
				// url to the service.
				case CACHE_DELETE_MENU_GROUP: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemIndex);
						if (item2 != null) {
							String url = item2.url;
							if (cacheService != null) {
								cacheService.delete(url);
							} else {
								Intent deleteIntent =
										new Intent("com.mivorio.dev605259.app891864.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev605259.app891864.extra.FROM_URI", url);
								startService(deleteIntent);
							}
							return true;
						}
					}
					break;
				}
				// Stores the item and opens the progress dialog; onPrepareDialog for that dialog
				// starts the lookup.
				case TRACK_INFO_MENU_GROUP: {
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(itemIndex);
						if (item2 != null) {
							item2.type.isLiveStream();
							trackInfoItem = item2;
							showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					return true;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Negative positions, such as a row that is no longer in the adapter, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			String eventName = getEventName();
			String activityName = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's item id is the track index, so onContextItemSelected can find the row again.
	 * The track info entry needs a non-null item, and the ringtone entry also needs a device with
	 * telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_MENU_GROUP, trackIndex, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(RINGTONE_MENU_GROUP, trackIndex, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(NOTIFICATION_SOUND_MENU_GROUP, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ALARM_SOUND_MENU_GROUP, trackIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(SHARE_MENU_GROUP, trackIndex, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Delegates to the static helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.canReachParent(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio250289_activity_title);
	}

	/**
	 * Called by the base class to install the audio_main layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters here: the controls stub is inflated before the buttons are looked up, and the
	 * RecyclerView and its layout manager are set before the playlist code may call updateAdapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio250289_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of -1 lets the inflated controls keep the id from their own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already held, and the listener is attached only
		// when the layout has it.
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == 0xffffffff) {
			themeColor = AppInfo.getDefaultId(this);
		}

		// restoreTrackInfo becomes true when the dialog was showing or a lookup was running, which
		// changes the max age of the playlist load below.
		boolean restoreTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoreTrackInfo = showingTrackInfo;
			// These keys must match the ones written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				restoreTrackInfo = true;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			// The fromNotification flag is read but does not change anything here.
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is idle, an expandable playlist is loaded through the service and a
		// plain one is built at once from the resource arrays. When the manager is already busy,
		// for example after a rotation, the activity waits for its broadcast and recomputes
		// expandability only on a fresh start, because saved state holds it otherwise.
		if (!Radio250289_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio250289_track_types,
					R.array.Radio250289_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 1000 * 60 * 60 * 24 is 86,400,000 ms, one day; a dialog being restored gives a
				// max age of 0 instead.
				long maxAge = ((showingTrackInfo || restoreTrackInfo) ?
						0 : 1000 * 60 * 60 * 24);
				loadPlaylist(maxAge);
			} else {
				// The playlist is built here with repeat OFF and the saved or default shuffle
				// mode, and owned by this class name.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio250289/radio_playlist_891864_605259_250289";
				expander = expander.addTracks(this, R.array.Radio250289_track_files,
						R.array.Radio250289_track_titles,
						R.array.Radio250289_track_descriptions,
						R.array.Radio250289_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				updateAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio250289_track_types,
						R.array.Radio250289_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio250289_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}

		// Makes the volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 takes the control colors from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * The scroll offset is read from the live dialog view only while the track info dialog is
	 * showing; otherwise the last stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Handled in onCreate()
	}

	/**
	 * Cancelling the info task here keeps its result from reaching an activity that is going away.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * After the write-settings screen, a granted permission resumes the pending sound action and a
	 * refusal clears it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingItemIndex != -1)) {
					applySoundWithPermission(pendingRequestType, pendingItemIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Binds the audio service unless a bind is already held or pending, always binds the cache
	 * service, and registers each local receiver only when none is held, so a repeated onStart
	 * does not register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent =
					new Intent("com.mivorio.dev605259.app891864.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.mivorio.dev605259.app891864.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, Context.BIND_AUTO_CREATE);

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
			IntentFilter filter = new IntentFilter("com.mivorio.dev605259.app891864.Radio250289.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev605259.app891864.Radio250289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev605259.app891864.Radio250289.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev605259.app891864.Radio250289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev605259.app891864.Radio250289.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Uses whatever audioService reference is held; audioConnection refreshes the UI again
		// once the bind completes.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then undoes
	 * what onStart set up: the sync task, both bindings and the three receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio250289_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Called without a check because onStart always binds the cache service.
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

		// Stops the blinking and leaves the time visible, then stops the one-second progress
		// updates.
		if ((blinker != null) && (currentTimeView != null)) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}

		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Clearing the title view makes refreshPlaybackUi write the title again on the next start,
		// since it does so only when this reference is null.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Saves the list position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePreferences();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * For an expandable playlist, status EXPANDED asks for a new expansion and SAVED reloads the
	 * file with a one-day max age; other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status =
					Radio250289_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}

	/**
	 * Runs on every showDialog, so the track info dialog always reflects the current trackInfo
	 * fields and the progress dialog starts a new lookup each time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or missing title falls back to the track_has_no_title string.
						String title =
								(((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) ?
										getString(R.string.track_has_no_title) : trackInfoTitle);
						textView.setText(title);
					}
					// Each optional section (artist, album, year, shoutcast, description) shows or
					// hides its heading, divider line and text together, depending on whether its
					// string is non-empty.
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Posted so the saved offset is applied after the dialog's views have
							// been laid out.
							final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
			// Live streams use StreamInfoTask unless the url matches lastBadHtml, in which case
			// empty info is shown at once; asset files use AssetInfoTask and other files use
			// UrlInfoTask.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.url)) {
						trackInfoItem = item;
						// The stream result goes through showTrackInfo, which does its UI work on
						// the handler.
						TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
							public void onTrackInfoReady(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{item.url});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoTask.Callback listener =
							new TrackInfoTask.Callback() {
								public void onTrackInfoLoaded(String title,
								                     String artist, String album, String year) {
									// A cancelled task delivers no result. Cancelling the
									// progress dialog and onDestroy both cancel the task.
									// A remote file shows its url.
									String url = item.isAsset() ? null : item.url;
									trackInfoTitle =
											((title != null) && (title.length() > 0) ? title : item.title);
									trackInfoArtist = ((artist != null) ? artist : "");
									trackInfoAlbum = ((album != null) ? album : "");
									trackInfoYear = ((year != null) ? year : "");
									trackInfoShoutcast = ((url != null) ? url : "");
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									trackInfoItem = null;
									infoTask = null;
									showingTrackInfo = true;
									removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
									showDialog(TRACK_INFO_DIALOG_ID);
								}
							};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							AssetFileDescriptor fd;
							String url = item.url;
							// Asset paths are relative to the playlist folder, for example folder
							// "music" and url "a.mp3" open "music/a.mp3". An empty or null folder
							// leaves the url as it is, as does a playlist that is not loaded yet.
							String folderName = ((playlist != null) ? playlist.folder : null);
							if ((folderName != null) && !"".equals(folderName)) {
								url = folderName + "/" + url;
							}
							fd = getAssets().openFd(url);
							task.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
									}
								});
							}
						}
					} else {
						UrlInfoTask task = new UrlInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{item.url});
					}
				}
			} else {
				// With no item to look up, the progress dialog is removed in a runnable that runs
				// after this method returns.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					});
				}
			}
		}
	}

	/**
	 * A null url returns false, so it is handled like a stream already known to give nothing.
	 */
	private boolean isNewHtml(String url) {
		return ((url != null) && !url.equals(lastBadHtml));
	}

	/**
	 * Task and item are cleared at once; the dialog work is posted to the handler, which belongs
	 * to the main thread because it is created with the activity. A live stream with null or empty
	 * info is remembered in lastBadHtml.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					if (item.type.isLiveStream() && (info == null || info == ShoutcastInfo.empty())) {
						lastBadHtml = item.url;
					}
				}
			});
		}
	}

	/**
	 * With info, the title becomes the item title, two line separators and the song title, and the
	 * shoutcast text lists online status, current and unique listeners, peak, maximum and bitrate,
	 * one per line. Without info, the shoutcast text is empty and its section is hidden.
	 */
	private void setStreamTrackInfo(AudioItem item, ShoutcastInfo info) {
		String message;
		// Compared by reference with the ShoutcastInfo.empty() value.
		if ((info != null) && (info != ShoutcastInfo.empty())) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = ((info.getSongTitle().length() > 0) ?
					item.title + separator + separator + info.getSongTitle() : item.title);
			message =
					(info.status != 0 ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline)) + separator +
							getString(R.string.metadata_current_listeners,
									info.currentListeners, info.uniqueListeners) + separator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
							getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
							getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			message = "";
		}
		trackInfoShoutcast = message;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Created during construction of the activity, so posted runnables run on the main thread.
	 */
	private final Handler handler = new Handler();

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcast = intent.getAction();
			if (!"com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_SET".equals(broadcast)) {
				"com.mivorio.dev605259.app891864.SetRingtoneService.ERROR".equals(broadcast);
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
	 * PlaylistManagerReceiver; NOT_LOADED leads to refreshPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250289.PlaylistManager.action.LOAD", null,
				this, Radio250289_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250289_playlist.json");
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Seeds the manager's shared playlist with an empty playlist carrying the name, modes and
	 * owner, then passes the resource array ids to expand into it and asks for the result to be
	 * saved. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
	 */
	protected void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250289.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio250289_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio250289/radio_playlist_891864_605259_250289";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio250289_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio250289_track_files);
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio250289_track_titles);
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio250289_track_descriptions);
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio250289_track_types);
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250289_playlist.json");
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps the playlist into it, then
	 * scrolls to the row saved by savePreferences. Nothing is played while the service is not
	 * bound; audioConnection handles autoplay in that case.
	 */
	void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio250289));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = 0;
			index = prefs.getInt("listIndex", index);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if ((playlist != null) && (audioService != null)) {
			boolean samePlaylist;
			// An explicit track from the intent plays only when the service is stopped, or paused
			// on another list; it is cleared even when nothing was played.
			if (autoPlayTrack >= 0) {
				samePlaylist = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending autoplay the method returns here and leaves the pending flag
				// unchanged.
				if (!autoPlayPending) {
					return;
				}
				samePlaylist = playlist.isSameList(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A separate store from the activity's getPreferences; it holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev605259.app891864.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * The saved mode wins, then the loaded playlist's mode, then the service's, then SEQUENTIAL.
	 * valueOf throws for a saved name that is not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Without the storage permission, either a rationale dialog whose OK requests it, or a direct
	 * request, is used with the menu group as request code, and onRequestPermissionsResult
	 * finishes the job. With the permission, the group maps to the RingtoneManager type, the sound
	 * is set at once and the pending values are cleared.
	 */
	private void applySoundWithPermission(int requestType, int index) {
		pendingRequestType = requestType;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestType = -1;
										pendingItemIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
										ActivityCompat.requestPermissions(Radio250289.this, permissions,
												pendingRequestType);
										break;
									default:
										pendingRequestType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								pendingRequestType = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissions, requestType);
			}
			return;
		}
		switch (requestType) {
			case RINGTONE_MENU_GROUP: {
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case NOTIFICATION_SOUND_MENU_GROUP: {
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case ALARM_SOUND_MENU_GROUP: {
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * OK opens the system screen that lets this package write settings, and the outcome returns to
	 * onActivityResult with code 50; any other button or a cancel clears the pending action.
	 */
	private void requestSettingsPermission(int requestType, int index) {
		pendingRequestType = requestType;
		pendingItemIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev605259.app891864"));
								startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
								break;
							}
							default:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons; the button constant passed to onClick tells them apart.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * From API 23 writing system settings needs a user grant; before that it is always allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * One Toast is reused, so a new message replaces the one showing; null or empty messages are
	 * ignored.
	 */
	void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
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
	 * Stores the first fully visible row, or 0 when none is fully visible, and with a playlist
	 * also its player state and current index; commit writes at once.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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
	}

	/**
	 * The playlist is handed over through the manager's static shared slot before the SAVE intent
	 * starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev605259.app891864.Radio250289.PlaylistManager.action.SAVE", null, this,
				Radio250289_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", "Radio250289_playlist.json");
		Radio250289_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Applies the mode to both the service and the local playlist and stores its name.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The service's playlist object may differ from the local one, so both are updated before the
	 * mode name is stored.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * With -1 the primary color of the toolbar_theme style is used when that style exists,
	 * otherwise the current baseColor stays. The play, pause and stop icons are tinted with
	 * SRC_IN, and the title and time texts use the same color.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainStyle(this, toolbarTheme));
				baseColor = color;
			}
		} else {
			baseColor = color;
		}
		tintedColor = baseColor;
		int theme;
		theme = ThemeUtils.getStyleAttribute(this, R.attr.toolbar_theme);
		if (theme != 0) {
			tintedColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, theme), baseColor);
		}
		ImageView buttonImage;
		buttonImage = (ImageView) findViewById(R.id.play);
		if (buttonImage != null) {
			buttonImage.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}
		buttonImage = (ImageView) findViewById(R.id.pause);
		if (buttonImage != null) {
			buttonImage.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText;
		trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(baseColor);
		}
		TextView timeView;
		timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(baseColor);
		}
		buttonImage = (ImageView) findViewById(R.id.stop);
		if (buttonImage != null) {
			buttonImage.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Next and previous go to the service only while it is playing this list; otherwise they just
	 * move the local playlist's cursor and redraw the rows. Play hands the playlist to the service
	 * and starts its current index, or 0 without a playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.next) {
				if (isPlaybackActive()) {
					if (audioService != null) {
						Intent intent =
								new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.prev) {
				if (isPlaybackActive()) {
					if (audioService != null) {
						Intent intent =
								new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent =
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 3);
					startService(intent);
					String eventName = getEventName();
					String activityName = getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent =
							new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setPlaylistMode(shuffleMode,
							getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setPlaylistMode(shuffleMode,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
				// there is no playlist.
				Playlist.RepeatMode repeatMode = ((playlist != null) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF);
				switch (repeatMode) {
					case OFF: {
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode,
								getString(R.string.repeat_is_off));
						break;
					}
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
		}
	}

	/**
	 * Set during a configuration change and cleared again by the next onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The track info view is kept in trackInfoView so onPrepareDialog can fill it; its OK button
	 * and cancel both clear showingTrackInfo. Cancelling the progress dialog cancels the running
	 * task and discards the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID: {
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			}
			case GETTING_TRACK_INFO_DIALOG_ID: {
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog)
						.setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								if (infoTask != null) {
									infoTask.cancel(true);
									infoTask = null;
									trackInfoItem = null;
									removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
								}
							}
						});
				return dialog;
			}
			default: {
				return (super.onCreateDialog(id));
			}
		}
	}

	/**
	 * Refuses when external storage is not mounted, the index is invalid, the item is a live
	 * stream, or a ringtone is asked for on a device without telephony. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the sound type, and reports back
	 * by broadcast.
	 */
	private void setAsSound(int index, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Playlist list = playlist;
			if (list != null) {
				AudioItem item = null;
				if (list.isValidIndex(index)) {
					item = list.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneDevice() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.AUDIO_FOLDER", list.folder);
						intent.putExtra("com.mivorio.dev605259.app891864.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the ringtone, notification and alarm types have names; any other type throws.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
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
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE does not.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Request codes 1 to 3 are the menu groups set in applySoundWithPermission; a grant sets the
	 * sound for pendingItemIndex. The pending values are cleared afterwards on every path,
	 * including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_REQUEST_CODE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_PERMISSION_REQUEST_CODE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_PERMISSION_REQUEST_CODE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Always yields "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Broadcasts are ignored unless the service is playing this same list, so another list's
	 * playback leaves these controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcast = intent.getAction();
			if (!isPlaybackActive()) {
				return;
			}
			if ("com.mivorio.dev605259.app891864.broadcast.STATE_CHANGED".equals(broadcast)) {
				String stateText = intent.getStringExtra("com.mivorio.dev605259.app891864.extra.STATE");
				intent.getIntExtra("com.mivorio.dev605259.app891864.extra.PLAYER_TYPE", 0);
				// valueOf throws when the state extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// Stopped resets the seek bar and time and blanks the title unless it is
					// already the no_track text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							String mesg = "";
							setTrackTitle(mesg);
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused makes the time blink; the other states stop the blink and leave the
					// time visible.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					default: {
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev605259.app891864.broadcast.POSITION_CHANGED".equals(broadcast)) {
				if (seekBar != null) {
					int position = 0;
					position = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", position);
					seekBar.setProgress(position);
					String currentTime = null;
					currentTime = TimeFormatter.format(position);
					setTimeText(currentTime);
				} else {
					int position = 0;
					position = intent.getIntExtra("com.mivorio.dev605259.app891864.extra.SEEK_POSITION", position);
					String currentTime = null;
					currentTime = TimeFormatter.format(position);
					setTimeText(currentTime);
				}
			} else if ("com.mivorio.dev605259.app891864.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcast)) {
				// An empty text shows no_track; while the service is stopped and the title is not
				// already no_track, the title is blanked instead.
				String mesg =
						intent.getStringExtra("com.mivorio.dev605259.app891864.extra.NOW_PLAYING_TEXT");
				if ((mesg == null) || (mesg.length() == 0)) {
					mesg = getString(R.string.no_track);
				} else if ((audioService != null) &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						(statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					mesg = "";
				}
				setTrackTitle(mesg);
			} else if ("com.mivorio.dev605259.app891864.broadcast.TRACK_CHANGED".equals(broadcast)) {
			} else if ("com.mivorio.dev605259.app891864.broadcast.ERROR".equals(broadcast)) {
				String mesg =
						intent.getStringExtra("com.mivorio.dev605259.app891864.extra.ERROR_MESSAGE");
				if (mesg != null) {
					setTrackTitle(mesg);
				}
			}
		}
	}

	/**
	 * When the service already holds the same list, its playlist object is adopted so both share
	 * one current index; when it holds none or an empty one, it receives this activity's playlist.
	 * A pending autoplay then runs, an explicit track first.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null) {
				if (isPlaybackActive()) {
					if (audioService.getState() ==
							AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist localPlaylist = audioService.getPlaylist();
				if ((localPlaylist != null) && (localPlaylist.size() != 0)) {
					if (playlist.isSameList(localPlaylist)) {
						playlist = localPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(localPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0) {
					int position = autoPlayTrack;
					playTrack(position);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					int position = 0;
					playTrack(position);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Calls mergeAndDelete with the shared cache file and selects this activity's cache file
	 * before CacheSyncTask reconciles cache entries with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.mergeAndDelete("audio_cache.dat");
			cacheService.setCurrentFile("Radio250289_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio250289.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Moves the playlist cursor first, then needs both an adapter item and the service before
	 * sending PLAY with the index. An unbound service is bound again; otherwise the UI is
	 * refreshed, and clearing trackTitleView makes it write the title again.
	 */
	private void playTrack(int index) {
		int position = index;
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent =
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev605259.app891864.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Records the text in statusText and finds the title view lazily.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Does nothing unless the service is playing this same list. A position of -1 shows "0:00";
	 * while playing, any scheduled update is removed before a new one is posted so only one
	 * one-second loop runs.
	 */
	private void refreshPlaybackUi() {
		if ((audioService != null) && isPlaybackActive()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Expands the refresh item's action view to show progress, or defers that until
	 * onCreateOptionsMenu builds the item.
	 */
	private void updateRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			// the refresh item is not created yet; start the progress once it is
			progressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Each tick flips the time text between visible and invisible; it starts on pause, and every
	 * stop also restores visibility.
	 */
	private BlinkTimer blinker =
			new BlinkTimer(new Runnable() {
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
						blinkOn = !blinkOn;
					}
				}
			});

	private boolean blinkOn = false;

	private boolean isPlaybackActive() {
		boolean match = ((audioService != null) &&
				(playlist != null) && playlist.isSameList(audioService.getPlaylist()));
		return match;
	}

	/**
	 * Requires a bound cache service and a non-empty path whose cache file exists on disk.
	 */
	private boolean isCacheFileAvailable(String path) {
		return (cacheService != null) && (path != null) && (path.length() > 0) &&
				(new File(cacheService.getCachePath(path))).exists();
	}

	/**
	 * When the service's playlist is the same list as the loaded one but differs in content from
	 * the activity's, its current track is carried over: by index while the item there is still
	 * the service's current item, otherwise by searching the loaded list for the item and then for
	 * its url. For example, a track at index 3 in the old list and 5 in the new list ends at 5.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.keepsCurrentTrack();
				if (!servicePlaylist.contentEquals((Object) playlist)) {
					if (!servicePlaylist.isSameList(loadedPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loadedPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = loadedPlaylist.indexOf(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			// The service receives the loaded playlist even when it held none, but not when it
			// holds a different list.
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service is playing, on the seek bar when present
	 * and otherwise on the time view; -1 shows "0:00".
	 */
	private Runnable progressUpdater =
			new Runnable() {
				public void run() {
					if (audioService != null) {
						if (seekBar != null) {
							int position = audioService.getPosition();
							if (position != -1) {
								seekBar.setProgress(position);
								setTimeText(TimeFormatter.format(position));
							} else {
								seekBar.setProgress(position);
								setTimeText("0:00");
							}
							if (audioService.isPlaying()) {
								seekBar.postDelayed(progressUpdater, 1000);
							}
						} else {
							int position = audioService.getPosition();
							if (position != -1) {
								setTimeText(TimeFormatter.format(position));
							} else {
								setTimeText("0:00");
							}
							if (audioService.isPlaying()) {
								currentTimeView.postDelayed(progressUpdater, 1000);
							}
						}
					}
				}
			};

	/**
	 * Pause is shown only while playing this same list; otherwise play is shown.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingItem = playing && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingItem) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingItem) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs off the main thread, reading the activity's fields, and stops its loops once cancelled.
	 * It returns whether any cache entry changed, and onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio250289 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... objects) {
			Playlist currentPlaylist = activity.playlist;
			boolean update = false;
			if ((currentPlaylist != null) && (activity.cacheService != null)) {
				boolean cacheAllowed = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean samePlaylist = currentPlaylist.isSameList(activity.audioService.getPlaylist());
					// For another list, AudioItem.empty() is compared instead of the service's
					// current item.
					AudioItem current = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = currentPlaylist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean sameItem = item.isSameAs(current);
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A downloaded flag whose file is gone is cleared; a DOWNLOADED
								// state without the flag becomes downloaded when the file exists
								// and NONE otherwise.
								if (cacheItem.downloaded) {
									boolean fileOkay = cacheAllowed && activity.isCacheFileAvailable(cacheItem.fileName);
									if (!fileOkay) {
										activity.cacheService.setDownloaded(url, false);
										update = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileOkay = cacheAllowed && activity.isCacheFileAvailable(cacheItem.fileName);
									if (fileOkay) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									update = true;
								}
								CacheItem.CacheState state2 = cacheItem.state;
								// Queued items are queued again only when downloads are allowed
								// and the item can be downloaded; PLAYING or STREAMING entries
								// that are not the service's current track become STOPPED.
								if (downloadAllowed && (state2 == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.enqueue(item.url);
									}
								} else if ((state2 == CacheItem.CacheState.PLAYING) || (state2 == CacheItem.CacheState.STREAMING)) {
									if (!samePlaylist || !sameItem) {
										activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
										update = true;
									}
								}
							}
							// The service's current track takes STREAMING, PLAYING or PAUSED; when
							// stopped it keeps its state through continue.
							if (samePlaylist && sameItem) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									state = (activity.audioService.isStreaming() ?
											CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								} else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.cacheService.setState(url, state);
								update = true;
							}
						}
					}
				} else {
					// Without the service only the file checks run.
					int count = currentPlaylist.size();
					for (int i = 0; (i < count) && !isCancelled(); ++i) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean fileOkay = cacheAllowed && activity.isCacheFileAvailable(cacheItem.fileName);
									if (!fileOkay) {
										activity.cacheService.setDownloaded(url, false);
										update = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileOkay = cacheAllowed && activity.isCacheFileAvailable(cacheItem.fileName);
									if (fileOkay) {
										activity.cacheService.setDownloaded(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									update = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(update);
		}

		@Override
		protected void onPostExecute(Object update) {
			Boolean result = (Boolean) update;
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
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
	 * LOADED and EXPANDED both adopt the shared playlist with repeat OFF and the saved shuffle
	 * mode, sync it with the service and update the adapter; only LOADED saves it back and
	 * refreshes playback, since expansion was asked to save. NOT_LOADED asks for an expansion, and
	 * only an ERROR_EXPANDING status hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcast = intent.getAction();
			if ("com.mivorio.dev605259.app891864.Radio250289.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcast)) {
				// Evaluated before the playlist is replaced, since it compares the service's list
				// with the old one; when true the service is non-null.
				boolean playlistNotSet =
						((audioService != null) &&
								((audioService.getPlaylist() == null) ||
										audioService.getPlaylist().isSameList(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode =
						getPlaylistMode();
				Playlist loadedPlaylist =
						Radio250289_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					savePlaylist();
					if (playlistNotSet) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null) {
						if (isPlaybackActive()) {
							if (audioService.getState() ==
									AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev605259.app891864.Radio250289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
				refreshPlaylist();
			} else if ("com.mivorio.dev605259.app891864.Radio250289.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcast)) {
				boolean playlistNotSet =
						((audioService != null) &&
								((audioService.getPlaylist() == null) ||
										audioService.getPlaylist().isSameList(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode =
						getPlaylistMode();
				Playlist loadedPlaylist =
						Radio250289_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					if (playlistNotSet) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev605259.app891864.Radio250289.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcast)) {
			} else if ("com.mivorio.dev605259.app891864.Radio250289.PlaylistManager.broadcast.ERROR".equals(broadcast)) {
				String status = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}
}
