package com.bramemex.rhomairamamp3;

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
 * Intents are handled one at a time on a single worker thread, while onStartCommand and onDestroy
 * run on the main thread. That is why the fields shared between them are volatile.
 */
public class Audio470733_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a service instance. EXPAND and SAVE read whatever the last successful
	 * load or expand stored here.
	 */
	private static Playlist currentPlaylist;
    
	private LocalBroadcastManager broadcastManager;  //For sending local broadcast messages
	
	private volatile Playlist.PlaylistLoader loader;  //Handler for loading/saving
	private volatile Playlist.PlaylistExpander expander;  //Handler for expanding the playlist
	
    private volatile boolean cancelled;  //Whether the service has been cancelled
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  //PlaylistStatus of this service
    
	public Audio470733_PlaylistManager() {
	    
	    super("Audio470733_PlaylistManager");
	    
    }
	
	/**
     * Create an Intent that triggers playlist load processing
     * 
     * @param audio Context used to create the Intent
     * @param filename Name of the file containing the playlist to load
     * 
     * @return The Intent that triggers the playlist loading
     */
    static Intent createLoadIntent(Context audio, String filename) {
    	Intent intent = new Intent(getActionPrefix() + "action.LOAD",null,audio,Audio470733_PlaylistManager.class);
    	intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME",filename);
    	// A max age of 0 turns off the age check in loadPlaylist, so playlists loaded through this
    	// intent never go stale. Without the extra, onHandleIntent would default to one day.
    	intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS",0L);
    	return intent;
    }
    
	
	/**
     * Load the playlist
     * 
     * @param filename Local name of the file containing the playlist
     * @param maxAgeInMilliseconds Maximum age of the playlist to load, in milliseconds
     * 
     * @return Playlist loaded (null if not loaded)
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
    	
    	//Playlist object to be returned
    	Playlist playlist = null;
    	
    	//Create a Loader
    	loader = new Playlist.PlaylistLoader();
    	if(loader != null) {
    		
    		try {
    			
				//Use current time to determine if a playlist is too old
				long currentTime = System.currentTimeMillis();
				
				//Load the playlist from selected file
				loader.load(this,filename);
				
				//If the Loader was stopped or failed, skip the rest of this method
		    	if(loader.isCancelled() || loader.hasFailed()) {
		    		
		    		// Returns null. A failed loader sets ERROR_LOADING; the isCancelled check in
		    		// onHandleIntent then reports a cancelled loader as a cancellation.
		    		if(!loader.isCancelled()) {
		    			updateStatus(PlaylistStatus.ERROR_LOADING);
		    		}
		    		return playlist;
		    		
		    	}
				
				//Calculation playlist age
    			long playlistAge = currentTime - loader.timestamp;
				
				//If the maximum age is greater than 0 and the playlist has expired, skip the rest of
    			//this method
				if((maxAgeInMilliseconds > 0L) && ((playlistAge < 0L) || (playlistAge > maxAgeInMilliseconds))) {
				
		            // A negative age, from a file time in the future, also counts as stale.
		            // Example: with a max age of 86,400,000 and a file modified 90,000,000 ms ago,
		            // the age exceeds the max and the result is STALE with null.
		            updateStatus(PlaylistStatus.STALE);
					return playlist;
					
				}
				
				//Create a playlist from the loaded tracks
				playlist = loader.getPlaylist(this);
		        
		        //Update PlaylistStatus
		        updateStatus(PlaylistStatus.FRESH);
				
				// onHandleIntent hands the playlist to AudioService only if the load was not
				// cancelled.
				return playlist;
				
			} catch (FileNotFoundException e) {
				
				// This catch must stay before IOException. FileNotFoundException is a subclass, so
				// the reverse order does not compile.
				updateStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				
		        e.printStackTrace();
		        
		        updateStatus(PlaylistStatus.ERROR_LOADING);
				
			}
    		
    	}
    	
    	// Reached only after an exception, so the result is null.
    	return playlist;
        
    }
    
    /**
     * Read the PlaylistStatus from persistent storage
     * 
     * @param contextWrapper Context used to read the SharedPreferences
     * 
     * @return The PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	
    	//Default status
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	//Read from application SharedPreferences
    	SharedPreferences preferences = contextWrapper.getSharedPreferences(
    			Audio470733_PlaylistManager.getActionPrefix().substring(0,
    					Audio470733_PlaylistManager.getActionPrefix().length() - 1),
    			Context.MODE_PRIVATE);
    	// The preferences file name is the action prefix without its trailing dot, and it must
    	// match the name used in updateStatus. The stored value is the last one committed, so it
    	// can outlast the service.
    	if((preferences != null) && preferences.contains("STATUS")) {
    		
    		String name = preferences.getString("STATUS",PlaylistStatus.UNKNOWN.name());
    		// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
    		// constant.
    		status = PlaylistStatus.valueOf(name);
    		
    	}
    	
    	return status;
    	
    }
    
    /**
     * Ends with a dot, so "action.LOAD" and "broadcast.ERROR" can be appended directly.
     */
    public static String getActionPrefix() {
    	
    	return "com.bramemex.rhomairamamp3.Audio470733.PlaylistManager.";
    	
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
    	
    	Audio470733_PlaylistManager.currentPlaylist = currentPlaylist;
    	return;
    	
    }
    
    /**
     * Save the playlist
     * 
     * @param playlist The playlist to save
     * @param filename Local name of the file containing the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	// A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING
    	// with an error broadcast.
    	if((playlist != null) && (filename != null) && !"".equals(filename)) {
    		
            //Update status
            updateStatus(PlaylistStatus.SAVING);
        	
            //Create a Loader
        	loader = new Playlist.PlaylistLoader(playlist);
        	if(loader == null) {
        		
        		return;
        		
        	}
        		
        	try {
        			
        		//Save the playlist to the selected file
    			loader.save(this,filename);
    				
    			//Update status
    	        updateStatus(PlaylistStatus.SAVED);
    				
    			//Notify listeners that the playlist has been saved
    		    Intent broadcast = new Intent();
    		    if(broadcast != null) {
    		        	
        		    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        		    broadcast.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME",filename);
        		    broadcastManager.sendBroadcast(broadcast);
        		        
    		    }
					
    		    return;
    		        
			} catch (IOException e) {
					
			    e.printStackTrace();
			        
			}
    		
    	}
    	
    	// Reached on invalid arguments or when save throws IOException. Success returns earlier.
    	updateStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename,(String) null);
		
		return;
		
    }
    
    /**
     * Update the PlaylistStatus in persistent storage
     * 
     * @param status PlaylistStatus
     */
    private void updateStatus(PlaylistStatus status) {
    	
    	// The field is set first because broadcastError sends this field, not the stored value.
    	// Call updateStatus before broadcastError.
    	this.status = status;
    	
    	//Write status to application SharedPreferences
    	SharedPreferences preferences = this.getSharedPreferences(
    			Audio470733_PlaylistManager.getActionPrefix().substring(0,
    					Audio470733_PlaylistManager.getActionPrefix().length() - 1),
    			Context.MODE_PRIVATE);
    	if(preferences != null) {
    		
    		SharedPreferences.Editor editor = preferences.edit();
    		if(editor != null) {
    			
    			editor.putString("STATUS",status.name());
        		// commit writes synchronously, so readStatus sees the new value as soon as this
        		// returns.
        		editor.commit();
        		
    		}
    		
    	}
    	
    }
    
    /**
     * Broadcast an error
     * 
     * @param filename Name of the playlist file, if any
     * @param playlistId Id of the playlist, if any
     */
    private void broadcastError(String filename, String playlistId) {
    	
        Intent broadcast = new Intent();
        if(broadcast != null) {
        	
	        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
	    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    	broadcast.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS",status.name());
	    	if(filename != null) {
	    		
	    		broadcast.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME",filename);
	    		
	    	}
	    	if(playlistId != null) {
	    		
	    		broadcast.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.PLAYLIST_ID",playlistId);
	    		
	    	}
	        broadcastManager.sendBroadcast(broadcast);
	        
        }
        
    	return;
    	
    }
    
    static Playlist getCurrentPlaylist() {
    	
    	return currentPlaylist;
    	
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    	
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    	
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    	
    }
    
    @Override
    public void onCreate() {
    	
		super.onCreate();
		
		//Create LocalBroadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		return;
    }    
    
    @Override
    public void onDestroy() {
        
        //Cancel loader if it is active and we're not in the process of saving a playlist
        if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            
        	// Skipped while SAVING, so a save already under way is not cut off when the service is
        	// destroyed.
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	
        }
        
        //Cancel expander if it is active or pending
        if((expander != null) && (expander.isPending() || expander.isRunning())) {
            
        	expander.cancel();
        	
        }
        
    	super.onDestroy();
    	
    	return;
    }
    
    @Override
	protected void onHandleIntent(Intent intent) {
	    
		// A null intent is ignored.
		if(intent != null) {
			
			String filename = null;
			boolean saveAfterExpanding = false;
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It is used only when the intent has no
			// MAX_AGE extra.
			long defaultMaxAge = 24 * 60 * 60 * 1000L;
			int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
			
			//Get the action
			final String action = intent.getAction();
			
			//Extracting parameters based on the action
			if((getActionPrefix() + "action.LOAD").equals(action)) {
				
				//Update status
	            updateStatus(PlaylistStatus.LOADING);
				
				//Playlist to be displayed
				Playlist playlist = null;
				
				//Extract the information needed to load the playlist
				filename = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
						defaultMaxAge);
				// An empty or missing filename fails before any loader is created.
				if((filename == null) || "".equals(filename)) {
					
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,(String) null);
					return;
					
				}
					
				//Load the playlist
				playlist = loadPlaylist(filename,maxAge);
				
				//Check if the task has been cancelled
				if(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) &&
						(expander.isCancelled()))) {
					
					// A cancelled loader counts as cancelled, as does an expander
					// cancelled earlier on this instance.
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,(String) null);
					
				} else if(playlist != null) {

					//Send broadcast that the playlist has been loaded
			        Intent broadcast = new Intent();
			        if(broadcast != null) {
			        	
				        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    	AudioService.onPlaylistLoaded(playlist);
				    	// The static playlist is replaced only when a load succeeds.
				    	setCurrentPlaylist(playlist);
				    	broadcast.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME",filename);
				    	broadcast.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.PLAYLIST_ID",
				    			playlist.id);
				        broadcastManager.sendBroadcast(broadcast);
		
			        }
					
				} else {

			        //Send broadcast that the playlist was not loaded
			        Intent broadcast = new Intent();
			        if(broadcast != null) {
			        	
				        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    	// Carries the reason the load failed, for example STALE, NOT_FOUND or
				    	// ERROR_LOADING.
				    	broadcast.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS",status.name());
				    	broadcast.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME",filename);
				        broadcastManager.sendBroadcast(broadcast);
		
			        }
			        
				}
				
			} else if((getActionPrefix() + "action.EXPAND").equals(action)) {
				
				//Update status
	            updateStatus(PlaylistStatus.EXPANDING);
		        
				//Playlist to be displayed
				Playlist currentPlaylist = null;
				
				//Expanded playlist
				Playlist playlist = null;
				
				//Extract the information needed to load the playlist
				currentPlaylist = getCurrentPlaylist();
				// EXPAND works only on a playlist already held from an earlier load or expand.
				if(currentPlaylist == null) {
					
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null,(String) null);
					return;
					
				}
				String playlistId = currentPlaylist.id;
				filesResId = intent.getIntExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID",0);
				titlesResId = intent.getIntExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID",0);
				descriptionsResId = intent.getIntExtra(
						"com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
				trackTypesResId = intent.getIntExtra(
						"com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
				filename = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME");
				// A null or empty filename turns off saving.
				saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(
						"com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);
				
				if(cancelled) {
					
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null,currentPlaylist.id);
					return;
					
				} else if(currentPlaylist != null) {
										
					//Expand the playlist
					Resources resources = this.getResources();
					if(resources != null) {
						
						expander = new Playlist.PlaylistExpander(currentPlaylist.id,
								currentPlaylist.title);
						if(expander != null) {
							
							// getStringArray throws Resources.NotFoundException for an unknown id,
							// so all four resource id extras are required. Their default of 0
							// fails here.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							//Copy the playlist details to the expander
							Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.category = currentPlaylist.category;
							playlistExpander.artwork = currentPlaylist.artwork;
							
							playlist = playlistExpander
							    .expand(files,titles,descriptions,trackTypes)
							    .build();
							
						}
						
					}
					
				}
					
				//Check if the task has been cancelled
				if(cancelled || ((expander != null) && expander.isCancelled())) {
					
					// Cancellation is checked after expand returns, so a cancelled expansion is
					// neither stored nor saved.
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null,playlistId);
					return;
					
				}
				
				if(playlist != null) {
					
					//Update status
		            updateStatus(PlaylistStatus.EXPANDED);
			        
			        //Keep the modes of the seed, and notify AudioService that expanding was finished
			        playlist.repeatMode = currentPlaylist.repeatMode;
			        playlist.shuffleMode = currentPlaylist.shuffleMode;
			        AudioService.onPlaylistExpanded(playlist);

					//Send broadcast that the playlist has been expanded
			        Intent broadcast = new Intent();
			        if(broadcast != null) {
			        	
				        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    	// The static playlist is replaced only after AudioService has been given
				    	// the expanded playlist.
				    	setCurrentPlaylist(playlist);
				    	broadcast.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.PLAYLIST_ID",
				    			playlist.id);
				        broadcastManager.sendBroadcast(broadcast);
				        
			        }
					
			        // Saving runs after the expanded broadcast and moves the status on to SAVING,
			        // then SAVED or ERROR_SAVING.
			        if(saveAfterExpanding) {
			        	
			        	savePlaylist(playlist,filename);
			        	
			        }
					
				} else {
					
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null,playlistId);
					
				}
				
			} else if((getActionPrefix() + "action.SAVE").equals(action)) {
				
				//Update status
	            updateStatus(PlaylistStatus.SAVING);
				
				//Extract the information needed to save the playlist
				filename = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME");
				
				//Save the playlist
				savePlaylist(getCurrentPlaylist(),filename);
				
			} else if((getActionPrefix() + "action.CANCEL").equals(action)) {
			    
				//Cancellation is handled in onStartCommand()
				
			}
			
		}
		
    	return;
    	
	}
	
    /**
     * CANCEL is acted on here, on the main thread, because onHandleIntent would only see it after
     * every intent queued before it had finished.
     */
    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        
        //Process action from Intent
        if((intent != null) && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
        	
        	//Set flag to indicate task has been cancelled
        	cancelled = true;
        	
        	//Cancel the loader if it is active
        	if(loader != null) {
        		
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		
        	}
        	
        	//Cancel the expander if it is active
        	if(expander != null) {
        		
        		expander.cancel();
        		
        	}
        	
        	//Stop the task, since it was cancelled
        	stopSelf();
        	
        }
    	
    	// The super call still queues the CANCEL intent, and onHandleIntent ignores it.
    	return super.onStartCommand(intent,flags,startId);
    	
    }

}
