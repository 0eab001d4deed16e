/*
 * Runs playlist loading, expanding and saving on the service's single worker thread, driven by
 * action intents, and reports each outcome as a local broadcast. onHandleIntent picks a branch by
 * action. Loading reads a file through a Playlist.PlaylistLoader and checks the file's age.
 * Expanding builds a new playlist from four resource string arrays on top of the last loaded one.
 * Saving writes the shared playlist back to a file. Every state change goes through setStatus,
 * which persists it in private preferences so the static status queries can read it from another
 * component, and cancel intents are caught in onStartCommand so they can reach work already
 * running.
 */
package com.mivorio.dev605259.app891864;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio250283_PlaylistManager extends IntentService {

	/**
	 * Extras use this prefix while actions and broadcasts use DOMAIN_PREFIX, so senders and
	 * receivers must build each key from the matching one.
	 */
	private static final String							EXTRA_PREFIX						= "com.mivorio.dev605259.app891864"
																								+ ".PlaylistManager.";

	private static final String							DOMAIN_PREFIX						= "com.mivorio.dev605259.app891864"
																								+ ".Radio250283.PlaylistManager.";

	private static final String							ACTION_LOAD_PLAYLIST				= DOMAIN_PREFIX
																								+ "action.LOAD";
	private static final String							ACTION_CANCEL_LOAD					= DOMAIN_PREFIX
																								+ "action.CANCEL";

	private static final String							EXTRA_PLAYLIST_ID					= EXTRA_PREFIX
																								+ "extra.PLAYLIST_ID";
	private static final String							EXTRA_FILENAME						= EXTRA_PREFIX
																								+ "extra.FILENAME";

	private static final String							EXTRA_STATUS						= EXTRA_PREFIX
																								+ "extra.STATUS";

	/**
	 * Read as a long; a value of zero or less turns off the age check in loadPlaylist.
	 */
	private static final String							EXTRA_MAX_AGE_MILLISECS				= EXTRA_PREFIX
																								+ "extra.MAX_AGE_MILLISECS";

	private static final String							ACTION_EXPAND_PLAYLIST				= DOMAIN_PREFIX
																								+ "action.EXPAND";

	private static final String							EXTRA_FILES_RES_ID					= EXTRA_PREFIX
																								+ "extra.FILES_RES_ID";

	private static final String							EXTRA_TITLES_RES_ID					= EXTRA_PREFIX
																								+ "extra.TITLES_RES_ID";

	private static final String							EXTRA_DESCRIPTIONS_RES_ID			= EXTRA_PREFIX
																								+ "extra.DESCRIPTIONS_RES_ID";

	private static final String							EXTRA_TRACK_TYPES_RES_ID			= EXTRA_PREFIX
																								+ "extra.TRACK_TYPES_RES_ID";

	private static final String							EXTRA_SAVE_AFTER_EXPANDING			= EXTRA_PREFIX
																								+ "extra.SAVE_AFTER_EXPANDING";

	private static final String							ACTION_SAVE_PLAYLIST				= DOMAIN_PREFIX
																								+ "action.SAVE";

	private static final String							BROADCAST_PLAYLIST_LOADED			= DOMAIN_PREFIX
																								+ "broadcast.PLAYLIST_LOADED";
	private static final String							BROADCAST_PLAYLIST_NOT_LOADED		= DOMAIN_PREFIX
																								+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String							BROADCAST_PLAYLIST_SAVED			= DOMAIN_PREFIX
																								+ "broadcast.PLAYLIST_SAVED";

	private static final String							BROADCAST_ERROR						= DOMAIN_PREFIX
																								+ "broadcast.ERROR";
	private static final String							BROADCAST_PLAYLIST_EXPANDED			= DOMAIN_PREFIX
																								+ "broadcast.PLAYLIST_EXPANDED";

	private static final String							PREFERENCES_NAME					= "com.mivorio.dev605259.app891864"
																								+ ".Radio250283.PlaylistManager";
	private static final int							PREFERENCES_MODE					= Context.MODE_PRIVATE;

	private static final String							PREFERENCES_STATUS					= "STATUS";

	/**
	 * 24 hours, 86,400,000 ms, used only when a load intent carries no max-age extra.
	 */
	private static final long							DEFAULT_MAX_AGE_MILLISECS			= 1000L * 60 * 60 * 24;

	/**
	 * Static so it outlives each service instance; it is set after a successful load or expand and
	 * is read by the expand and save branches.
	 */
	private static Playlist								sharedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus						status								= PlaylistStatus.UNKNOWN;

	/**
	 * Set by a cancel intent; checked after loading and before expanding.
	 */
	private volatile boolean							cancelled;

	/**
	 * Replaced on each load and save so that a cancel can reach the loader that is currently
	 * working.
	 */
	private volatile Playlist.PlaylistLoader			playlistStore;

	private LocalBroadcastManager						broadcastManager;

	private volatile Playlist.PlaylistExpander			expander;

	/**
	 * Returns a playlist only when the load succeeds and the file is young enough. Otherwise it
	 * returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
	 * the loader reports cancelled or failed without an exception.
	 */
	private Playlist loadPlaylist(final String file, final long maxFileAgeMillis) {

		playlistStore = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (playlistStore != null) {
			try {
				// Taken before loading, so the age is measured from the start of the load.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, file);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					final long fileAge = now - playlistStore.lastModified;
					// With maxFileAgeMillis 86,400,000 and a file changed two hours ago, fileAge
					// is 7,200,000 and the playlist counts as fresh. A negative age, from a
					// modification time later than now, counts as stale.
					if (maxFileAgeMillis <= 0 || fileAge >= 0 && fileAge <= maxFileAgeMillis) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// The audio service is told only of fresh playlists.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN until setStatus has stored a value; after that, it returns the enum constant
	 * named by the stored string.
	 */
	static PlaylistStatus readStatus(final ContextWrapper loadRadioActivity) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = loadRadioActivity.getSharedPreferences(PREFERENCES_NAME, PREFERENCES_MODE);

		if (prefs != null && prefs.contains(PREFERENCES_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return Radio250283_PlaylistManager.DOMAIN_PREFIX;
	}

	final static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast; a
	 * successful write gives SAVED and a broadcast carrying the filename.
	 */
	private void savePlaylist(final Playlist loadedPlaylist, final String file) {
		if (loadedPlaylist == null || file == null || "".equals(file)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Kept in playlistStore so onDestroy can see the save; onDestroy leaves the loader
			// alone while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(loadedPlaylist);

			if (playlistStore != null) {
				try {
					playlistStore.save(this, file);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, file);
					broadcastManager.sendBroadcast(intent);
				} catch (final IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(file, null);
				}
			}
		}

	}

	/**
	 * Max age 0 means loads started this way accept the file whatever its age.
	 */
	static Intent createLoadIntent(final Context activity, final String file) {

		final Intent load = new Intent(ACTION_LOAD_PLAYLIST, null, activity, Radio250283_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, file);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	public Radio250283_PlaylistManager() {
		super("Radio250283_PlaylistManager");
	}

	/**
	 * The field is updated first for broadcasts from this instance, and commit writes the
	 * preference synchronously so a status query made right after sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, PREFERENCES_MODE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers set the status before calling; file and playlist
	 * ID are added only when non-null.
	 */
	private void broadcastError(final String file, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (file != null) {
			intent.putExtra(EXTRA_FILENAME, file);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	final static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These queries read the persisted status, so they report the last state written even when no
	 * service instance is running.
	 */
	static boolean isExpanding(final ContextWrapper loadRadioActivity) {
		final PlaylistStatus status = readStatus(loadRadioActivity);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper loadRadioActivity) {
		final PlaylistStatus status = readStatus(loadRadioActivity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper loadRadioActivity) {
		final PlaylistStatus status = readStatus(loadRadioActivity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast in the handlers goes through this manager, so it must be set before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel loading, expanding and saving...
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			// A save in progress is left to finish; only a loader that is running or pending is
			// marked cancelled.
			if (playlistStore.isRunning() || playlistStore.isPending()) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			// LOADING is stored before the filename is checked, so the status queries report
			// loading even for an intent that fails at once.
			if (ACTION_LOAD_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String file = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (file == null || "".equals(file)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				} else {

					final Playlist loadedPlaylist = loadPlaylist(file, maxAge);

					// A cancel may land at any point during loadPlaylist; any cancel signal turns
					// the result into CANCELLED_LOADING, even if a playlist was read.
					if (cancelled || playlistStore != null && playlistStore.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								final Intent intent2 = new Intent();
								intent2.setAction(BROADCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so that receivers can fetch it with
								// getSharedPlaylist.
								setSharedPlaylist(loadedPlaylist);
								intent2.putExtra(EXTRA_FILENAME, file);
								intent2.putExtra(EXTRA_PLAYLIST_ID,
										loadedPlaylist.id);
								broadcastManager.sendBroadcast(intent2);
							}
						} else {
							final Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
							// LOADING when the loader stopped without an exception.
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, file);
							broadcastManager.sendBroadcast(intent2);
						}
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the playlist from the last load or expand; with none, it
				// ends in ERROR_EXPANDING with no playlist ID.
				final Playlist loadedPlaylist = getSharedPlaylist();

				if (loadedPlaylist != null) {

					final String playlistId = loadedPlaylist.id;

					Playlist expandedPlaylist = null;

					final int res_idFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int res_idTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int res_idDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int res_idTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String file = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, and the later savePlaylist call then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(file)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked once before starting; a cancel that arrives during expansion is
					// caught through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else if (loadedPlaylist != null) {

						final Resources resources = getResources();

						if (resources != null) {

							// Stored in the field before expanding so that onStartCommand and
							// onDestroy can cancel it.
							expander = new Playlist.PlaylistExpander(
									loadedPlaylist.id, loadedPlaylist.name);

							if (expander != null) {

								final String[] files = resources.getStringArray(res_idFiles);
								final String[] titles = resources.getStringArray(res_idTitles);
								final String[] descriptions = resources.getStringArray(res_idDescriptions);
								final String[] trackTypes = resources.getStringArray(res_idTrackTypes);

								// The expander takes the loaded playlist's artist, album, artwork
								// and genre before the resource arrays are added.
								expander.artist = loadedPlaylist.artist;
								expander.album = loadedPlaylist.album;
								expander.artworkUrl = loadedPlaylist.artworkUrl;
								expander.genre = loadedPlaylist.genre;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Cancellation wins over a built result, so a playlist finished after a cancel
					// is neither shared nor saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Hand the playlist that was expanded over to the audio service
						AudioService.onPlaylistExpanded(loadedPlaylist);

						if (expandedPlaylist != null) {
							final Intent intent2 = new Intent();
							intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the shared playlist, so a later expand builds on the
							// expanded one and a save writes it.
							setSharedPlaylist(expandedPlaylist);
							intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intent2);
						}
						// Runs after the expanded broadcast, and savePlaylist sends its own saved
						// or error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, file);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the shared field holds; with nothing loaded, savePlaylist reports
				// ERROR_SAVING.
				final Playlist loadedPlaylist = getSharedPlaylist();

				final String file = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(loadedPlaylist, file);

			} else if (ACTION_CANCEL_LOAD.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}

	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {

		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// onHandleIntent is still busy with an earlier intent.
		if (intent != null && ACTION_CANCEL_LOAD.equals(intent.getAction())) {
			cancelled = true;

			// Cancel loading, expanding and saving...
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Stopping the service leads to onDestroy, which repeats the cancel checks.
			stopSelf();
		}

		// The cancel intent is still queued through the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
