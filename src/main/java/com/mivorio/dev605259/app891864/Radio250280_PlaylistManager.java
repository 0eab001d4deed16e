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

/**
 * An {@link IntentService} subclass for loading and external playlist in the background.
 */
public class Radio250280_PlaylistManager extends IntentService {
	
    /**
     * Static, so the playlist outlives each service instance and is shared by every caller of
     * getCurrentPlaylist and setCurrentPlaylist. Only a successful LOAD or EXPAND, or
     * setCurrentPlaylist, replaces it.
     */
    private static Playlist 			  currentPlaylist = null;
	private volatile Playlist.PlaylistLoader  loader = null;
	private volatile Playlist.PlaylistExpander	expander = null;
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so it must stay volatile for the worker to see a cancel.
	 */
	private volatile boolean				  cancelled = false;
	
	private volatile PlaylistStatus 		  status = PlaylistStatus.UNKNOWN;
	
    private LocalBroadcastManager 			  broadcaster;

	
    public Radio250280_PlaylistManager() {
        super("Radio250280_PlaylistManager");
    }

    // Returns an Intent for loading the playlist from asset with filename
    static Intent createLoadIntent(Context srcContext, String filename) {
        Intent intent = new Intent(getActionPrefix()  + "action.LOAD", null, srcContext, Radio250280_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", filename);
    	// A max age of 0 turns off the staleness check, so an asset loaded through this intent is
    	// never STALE. Without the extra, onHandleIntent defaults to 24 hours.
    	intent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
    	
    	return intent;
    }

    // Loads a playlist from the specified filename.
    // If maxAgeMillisecs is greater than 0, then only load the playlist if the file's age < maxAgeMillisecs.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader != null) {
    		boolean fileCheckOk = false;
    		try {
    			// Taken before open so that, after the timestamp is subtracted, it holds the file
    			// age in ms. For example, now 1,000,000 and timestamp 400,000 gives an age of
    			// 600,000. A negative age means the timestamp is in the future.
    			long assetDate = System.currentTimeMillis();
				loader.load(this, filename);
				fileCheckOk = !loader.isCancelled() && !loader.isFailed();
				assetDate -= loader.lastModified;

    			// If we got a valid file and the maximum age of the file has been exceeded or
    			// the date of the file is somehow in the future, then consider the file stale. 
    			if (fileCheckOk && 
    				maxAgeMillisecs > 0 && 
    				(assetDate < 0 || assetDate > maxAgeMillisecs)) {
    				// No playlist is loaded, so null is returned and onHandleIntent broadcasts
    				// PLAYLIST_NOT_LOADED with status STALE.
    				setStatus(PlaylistStatus.STALE);
    			} else if (fileCheckOk) {    				
	    			playlist = loader.getPlaylist(this);
	    			
	    			setStatus(PlaylistStatus.FRESH);
	    			
	    			// AudioService is told here, before onHandleIntent checks for a cancel, so it
	    			// hears of playlists that are then discarded.
	    			AudioService.onPlaylistLoaded(playlist);
    	    	}
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return playlist;
    }

    // Returns the status of the PlaylistManager
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        // The preference file is named by the action prefix, so changing the prefix loses the
        // stored status.
        SharedPreferences prefs = context.getSharedPreferences(Radio250280_PlaylistManager.getActionPrefix(), 
								                   Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {						     			     			
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(name);			
        }
        
        
        return status;
    }

    // Returns the common action prefix for the PlaylistManager. Used to namespace internal messages with the
    // Intent.
    public static String getActionPrefix() {
    	return "com.mivorio.dev605259.app891864.Radio250280.PlaylistManager.";
    }

    // Set the currently playlist without needing to load it from file.
    static void setCurrentPlaylist(Playlist playlist) {
    	Radio250280_PlaylistManager.currentPlaylist = playlist;
    }

    // Saves the specified playlist to an internal file using filename as the filename
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, or a null or empty filename, falls through to ERROR_SAVING below.
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		loader = new Playlist.PlaylistLoader(playlist);
    		
			if (loader == null) {
				return;
			}
			try { 
				loader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
		    	Intent messageIntent = new Intent();
				messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				messageIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", filename);							
				
				broadcaster.sendBroadcast(messageIntent);
				// Returning here keeps a successful save from reaching the error broadcast.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	} 

    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }

    // Sets the status variable and saves it to the shared preferences
    // for consumption by the other parts of the application.
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	
        SharedPreferences prefs = getSharedPreferences(Radio250280_PlaylistManager.getActionPrefix(), 
				   					               Context.MODE_PRIVATE);

        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	
        	if (editor != null) {				
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so getStatus readers see the new status before any
				// broadcast that follows.
				editor.commit();	
        	}
        }
    }
    
    // Broadcasts an error message about playlist appropriate for that status of the PlaylistManager
    private void broadcastError(String filename, String playlistId) {
    	Intent messageIntent = new Intent();
		messageIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// This reads the status field, so callers set the status before broadcasting.
		messageIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			messageIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			messageIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.PLAYLIST_ID", playlistId);		
		
		broadcaster.sendBroadcast(messageIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Returns true if the PlaylistManager is in process of expanding
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	
    	return (status == PlaylistStatus.EXPANDING);
    }

    // Returns true if the PlaylistManager is in process of loading
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	
    	// EXPANDING counts as loading.
    	return (status == PlaylistStatus.LOADING ||
    			status == PlaylistStatus.EXPANDING);
    }

    // Returns true if the PlaylistManager is in process of saving.
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	
    	// EXPANDING also counts as saving.
    	return (status == PlaylistStatus.SAVING ||
    			status == PlaylistStatus.EXPANDING);
    }

    // Initializes the broadcaster reference.
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Get the broadcaster instance.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    // Responsible for cleaning up any resources being held by the service.
    @Override
    public void onDestroy() {
    	// Don't cancel an SAVING status!
    	if (status != PlaylistStatus.SAVING && 
    		loader != null && 
    		(loader.isPending() || loader.isRunning())) {
    		// A save in progress is left running. Only a pending or running load is marked
    		// cancelled.
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;    		
    	}
    	
    	if (expander != null) {
    		if (expander.isPending() || 
    			expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService runs this on one worker thread, one intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
     
            	// Set the current status.
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME");
            	// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms and applies only when the
            	// extra is absent.
            	long maxAge = intent.getLongExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);              
	            
	            Playlist playlist = null;
	            
	            if (filename == null || "".equals(filename)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	broadcastError(filename, null);
	            	return;
	            } else {
	            	playlist = loadPlaylist(filename, maxAge);
	            }
	            
	            // Don't display loaded playlists if the user has cancelled.
	            if (cancelled ||  
	        		((loader != null && loader.isCancelled()) ||
	        		 (expander != null && expander.isCancelled()))) {
	            	
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	broadcastError(filename, null);
	            	return;
	            }
	            
        		// If a valid playlist exists, then broadcast a message back to the
        		// main activity and set the current playlist
            	if (playlist != null) {
	            	if (playlist != null) {					
						Intent messageIntent = new Intent();
						messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist;
						
						messageIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", filename);
						messageIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
						broadcaster.sendBroadcast(messageIntent);
	            	}
            	} else {
            		Intent messageIntent = new Intent();
					messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Includes the playlist filename in the error message in case it is needed
					// for out-of-process applications.
					messageIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.STATUS", status.name());
					messageIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME", filename);
					
					broadcaster.sendBroadcast(messageIntent);
            	}
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
       
            	// Set the progress state.
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist src = null;
            	Playlist playlist = null;
            	String playlistId = null;
            	
	            // EXPAND needs a current playlist from a LOAD or setCurrentPlaylist. Without one,
	            // the error broadcast carries no filename or id.
	            if ((src = currentPlaylist) != null) {
	            			            	
	            		// Keep the source playlist id for error messages
	            		playlistId = src.id;
		            	// Each of the four ids must name a string array resource. getStringArray
		            	// throws Resources.NotFoundException for 0 or an unknown id.
		            	int drawableListResId = intent.getIntExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILES_RES_ID", 0);
		            	int titleListResId = intent.getIntExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TITLES_RES_ID", 0);
		            	int descriptionListResId = intent.getIntExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            	int typeListResId = intent.getIntExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            	String filename = intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME");
		            	// An empty filename turns saving off. A null filename with the flag set
		            	// still calls savePlaylist, which then reports ERROR_SAVING.
		            	boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		            	
		            	if (!cancelled) {		            					            		
		            		if (src != null) {		            			
		            			Resources resources = getResources();			            			
			            		
				            	if (resources != null) {				            		
				            		expander = new Playlist.PlaylistExpander(src.id, src.name);
				            		
				            		if (expander != null) {
								    	String[] fileArray = resources.getStringArray(drawableListResId);
								    	String[] titleArray = resources.getStringArray(titleListResId);
								    	String[] descriptionArray = resources.getStringArray(descriptionListResId);
								    	String[] typeArray = resources.getStringArray(typeListResId);
								    	
								    	expander.artist = src.artist;
								    	expander.album = src.album;
								    	expander.artworkUrl = src.artworkUrl;
								    	
								    	// Copy the track mapping
								    	expander.genre = src.genre;
								    	
						            	playlist = expander.expand(fileArray, titleArray, descriptionArray, typeArray).build();
				            		}
				            	}
		            		}		            		
		            	} else {
		            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            		broadcastError(null, src.id);
		            		return;
		            	}
		            	
	                	// Don't display loader playlists if the user has cancelled.    				            	
	        			if (expander != null && expander.isCancelled()) {
	        				
	        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        				broadcastError(null, playlistId);
	                   		return;
	        			}	            	
		            	
		            				        			
	        			// If a valid playlist exists, then broadcast a message back to the
	        			// main activity.
		            	if (playlist != null) {
		            		
		            		setStatus(PlaylistStatus.EXPANDED);
		            		
		            		// AudioService receives the source playlist. currentPlaylist is
		            		// replaced by the expanded one just below.
		            		AudioService.onPlaylistExpanded(src);
		            		
			            	if (playlist != null) {
				            	Intent messageIntent = new Intent();
								messageIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = playlist;
								
								messageIntent.putExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								
								broadcaster.sendBroadcast(messageIntent);
			            	}
		            	} else {
		            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            		broadcastError(null, playlistId);
		            		return;
		            	}
		            	
		            	// Save the playlist if required.
	            		if (saveAfterExpanding) {
	            			// savePlaylist replaces EXPANDED with SAVING and then SAVED or
	            			// ERROR_SAVING.
	            			savePlaylist(playlist, filename);
	            		}
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
	            }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	
            	// Setting SAVING before the call keeps onDestroy from cancelling the loader during
            	// the save.
            	setStatus(PlaylistStatus.SAVING);
            	
            	// Save the playlist.
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev605259.app891864.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// Handled in onStartCommand.
            }
        }
    }
    
    // Sets the cancelled flag to true if the CANCEL action is detected.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
        if (intent != null) {
            final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while another intent is still being handled.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {            	
            	cancelled = true;
            	
            	if (loader != null) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	
            	if (expander != null) {
            		expander.cancel();
            	}
            	
            	// Stop the service and avoid any further processing
            	stopSelf();
            }
        }
		// The CANCEL intent is queued as well and reaches the empty CANCEL branch of
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
