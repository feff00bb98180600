/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. Progress is reported as a status kept both in a field and in shared preferences, and
 * results go out as local broadcasts. LOAD, EXPAND and SAVE intents are handled in onHandleIntent,
 * while CANCEL is caught in onStartCommand on the main thread so it can flag the job already
 * running. The static currentPlaylist is shared state: LOAD and EXPAND replace it, EXPAND and SAVE
 * read it, and AudioService is told of each new playlist before the replacement.
 */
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

public class Audio470010_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance and is what EXPAND and SAVE operate on;
	 * setCurrentPlaylist lets other components seed it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy touch these objects on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker between steps of LOAD
	 * and EXPAND.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status written by setStatus; onDestroy and the broadcasts read
	 * this field, while getStatus reads the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio470010_PlaylistManager() {
		super("Audio470010_PlaylistManager");
	}

	/**
	 * A max age of 0 switches off the age check in loadPlaylist, so any stored playlist is
	 * accepted; a LOAD intent without this extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context ctx, String filenameToLoad) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audio470010_PlaylistManager.class);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", filenameToLoad);
		intent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}

	/**
	 * Reads the status setStatus persisted, returning UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("com.bramemex.rhomairamamp3.Audio470010.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.bramemex.rhomairamamp3.Audio470010.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio470010_PlaylistManager.currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a loading or saving store is marked
		// cancelled, by writing its state directly.
		if (this.status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isLoading() || store.isSaving()) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// cancel requested?
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction()) ) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service triggers onDestroy, which cancels the store and expander again
			// if they are still active.
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass, but onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filenameToLoad = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME");
				// Without the extra, the limit is 86,400,000 ms, i.e. 24 hours.
				long maxAgeMillisecs = intent.getLongExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); // 24 hours
				if (filenameToLoad != null && !"".equals(filenameToLoad)) {
					Playlist loadedPlaylist = loadPlaylist(filenameToLoad, maxAgeMillisecs);
					// A cancel can arrive through the flag, the loader or the expander, so all
					// three are checked before the result is published.
					if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							AudioService.onPlaylistLoaded(loadedPlaylist);
							currentPlaylist = loadedPlaylist;
							// broadcast it
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", filenameToLoad);
							broadcastIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", filenameToLoad);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filenameToLoad, null);
					}
				} else {
					// A null or empty filename is reported as a load error without touching the
					// store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameToLoad, null);
				}
			} else
			if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				Playlist playlistToBeExpanded = currentPlaylist;
				Playlist expandedPlaylist = null;
				setStatus(PlaylistStatus.EXPANDING);
				if (playlistToBeExpanded != null) {
					String currentPlaylistId = playlistToBeExpanded.id;

					// Each id must name a string array resource; missing extras default to 0.
					int tracklistXmlId = intent.getIntExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesXmlId = intent.getIntExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsXmlId = intent.getIntExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesXmlId = intent.getIntExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filenameToBeSaved = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME");
					// A null or empty filename disables saving.
					boolean saveAfterExpanding = (filenameToBeSaved == null || "".equals(filenameToBeSaved) ? false : intent.getBooleanExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// A cancel that arrived before expansion started skips the resource reads
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToBeExpanded.id);
						return;
					} else
					if (playlistToBeExpanded != null) {
						Resources res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlistToBeExpanded.id, playlistToBeExpanded.title);
							if (expander != null) {
								String urls[] = res.getStringArray(tracklistXmlId);
								String titles[] = res.getStringArray(titlesXmlId);
								String descriptions[] = res.getStringArray(descriptionsXmlId);
								String trackTypes[] = res.getStringArray(trackTypesXmlId);
								expander.description = playlistToBeExpanded.description;
								expander.author = playlistToBeExpanded.author;
								expander.category = playlistToBeExpanded.category;
								expander.artwork = playlistToBeExpanded.artwork;
								// The expander is seeded with the current playlist's metadata,
								// then filled from the four parallel resource arrays and built
								// into a new playlist.
								expandedPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked again after expand returns, since it may have been
					// requested while it ran.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The modes of the seed carry over. AudioService receives the expanded playlist
						// before currentPlaylist is replaced.
						expandedPlaylist.repeatMode = playlistToBeExpanded.repeatMode;
						expandedPlaylist.shuffleMode = playlistToBeExpanded.shuffleMode;
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							currentPlaylist = expandedPlaylist;
							// broadcast it
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the expanded broadcast, so savePlaylist moves the
						// status on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filenameToBeSaved);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else 
			if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or empty filename ends in
				// ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				String playlistToBeSavedFilename = intent.getStringExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME");
				Playlist playlistToBeSaved = currentPlaylist;
				savePlaylist(playlistToBeSaved, playlistToBeSavedFilename);
			} else
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	// returns playlist if loaded, null if not
	private Playlist loadPlaylist(String filenameToLoad, long maxAgeMillisecs) {
			Playlist loadedPlaylist = null;
			store = new Playlist.PlaylistLoader();
			if (store != null) {
				try {
					// The time is taken before loading, so age is measured from the start of the
					// load.
					long now = System.currentTimeMillis();
					store.load(this, filenameToLoad);
					// A cancelled or failed load returns null. A failed one sets ERROR_LOADING; a
					// cancelled one is reported by the caller as CANCELLED_LOADING.
					if (!store.isCancelled() && !store.hasFailed()) {
						long age = (now - store.timestamp);
						// apply the age limit if specified
						if (!(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))) {
							loadedPlaylist = store.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else if (!store.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} catch (FileNotFoundException e) {
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			return(loadedPlaylist);
	}

	private void savePlaylist(Playlist playlistToBeSaved, String filenameToBeSaved) {
		if (playlistToBeSaved != null && filenameToBeSaved != null && !"".equals(filenameToBeSaved)) {
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced with a saving loader so that onDestroy and CANCEL act on this
			// save.
			store = new Playlist.PlaylistLoader(playlistToBeSaved);
			if (store != null) {
				try {
					// Any IOException from the write leaves the status at ERROR_SAVING and sends
					// an error broadcast instead of PLAYLIST_SAVED.
					store.save(this, filenameToBeSaved);
					setStatus(PlaylistStatus.SAVED);
					// broadcast it
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", filenameToBeSaved);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filenameToBeSaved, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToBeSaved, null);
		}

	}

	/**
	 * Writes the status to the field and to shared preferences; commit is synchronous, so
	 * getStatus in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.bramemex.rhomairamamp3.Audio470010.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The broadcast carries the status field as it stands, so every caller sets the status before
	 * calling this; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.bramemex.rhomairamamp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
