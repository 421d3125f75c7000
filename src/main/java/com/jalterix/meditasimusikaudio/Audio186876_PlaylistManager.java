package com.jalterix.meditasimusikaudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves the shared playlist on its worker thread, one
 * intent at a time. Progress is kept in shared preferences under STATUS so activities can poll it.
 * Results go out as broadcasts.
 */
public class Audio186876_PlaylistManager extends IntentService {
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistFile storage;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * This is static, so it outlives the service instance. SAVE and EXPAND read it, and LOAD and
	 * EXPAND replace it.
	 */
	private static Playlist loadedPlaylist; // The currently loaded playlist.

	public Audio186876_PlaylistManager() {
		super("Audio186876_PlaylistManager");	
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns the most recently loaded playlist.
	 * 
	 *  @return the loaded playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}


	/**
	 * Returns the status of the most recently run playlist manager operation.
	 * 
	 *  @return The status of the most recently run operation.
	 */
	static PlaylistStatus getStatus(ContextWrapper theContext) {
		// Returns UNKNOWN until a status has been stored. A stored name that matches no constant
		// makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = theContext.getSharedPreferences("com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager",Context.MODE_PRIVATE);
		if((prefs!=null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}


	/**
	 * Saves a playlist to a file. 
	 * 
	 * @param thePlaylist The playlist to save
	 * @param theFilename The name of the file to save the playlist to. 
	 */
	private void savePlaylist(Playlist thePlaylist, String theFilename) {
		// A null playlist, or a null or empty filename, gives ERROR_SAVING without writing any
		// file.
		if( (thePlaylist==null) || (theFilename==null) || "".equals(theFilename) ) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(theFilename,null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistFile(thePlaylist);
			if(storage!=null) {
				try {
					// PLAYLIST_SAVED is broadcast only after save returns. An IOException reports
					// ERROR_SAVING instead.
					storage.save(this, theFilename);	
					updateStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", theFilename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(theFilename,null);				
				}
			}
		}
	}
	
	
	/**
	 * Loads a playlist from a file.
	 * 
	 * @param theFilename The name of the file to load.
	 * @param theMaxAgeMillis indicates how old the file may be for it to be considered a useful cache. If the cached
	 * file was updated longer ago than the MaxAgeMillis value, the file is considered stale and no playlist is 
	 * returned. (Pass in 0 to ignore this feature). 
	 * 
	 * @return the loaded playlist, or null if unsuccessful.
	 */
	private Playlist loadPlaylist(String theFilename, long theMaxAgeMillis) {
		Playlist result = null;
		storage = new Playlist.PlaylistFile();
		if(storage!=null) {
			try {
				// The time is taken before loading, so the load's own duration does not count
				// towards the age.
				long now = System.currentTimeMillis();
				storage.open(this,theFilename);
				// A cancelled load returns null and leaves the status unchanged, which is LOADING
				// when called from the LOAD action. A failed load sets ERROR_LOADING.
				if(storage.isCancelled()||storage.hasFailed()) {
					// no information loaded...
					if(storage.hasFailed()) updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					long age = now - storage.timestamp;
					// A max age of zero or less turns the check off. A negative age means a
					// timestamp in the future and counts as stale. Example: with a max age of
					// 86400000 and a file stamped 90000000 ms ago, the result is STALE.
					if( (theMaxAgeMillis>0) && ((age<0)||(age>theMaxAgeMillis)) ) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						result = storage.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);				
			}
		}
		return result;
	}


	/**
	 * Sets the loaded playlist to a provided playlist. 
	 * 
	 * @param thePlaylist The playlist to set as the loaded playlist.
	 */
	static void setLoadedPlaylist(Playlist thePlaylist) {
		loadedPlaylist = thePlaylist;
	}


	/**
	 * Updates the status. 
	 * 
	 * @param theNewStatus The new status, which is also saved in the shared preferences for the 
	 * playlist manager. 
	 */
	private void updateStatus(PlaylistStatus theNewStatus) {
		status = theNewStatus;
		SharedPreferences prefs = getSharedPreferences("com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager",Context.MODE_PRIVATE);
		if(prefs!=null) { 
			// commit writes synchronously, so getStatus sees the new value as soon as this
			// returns.
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if(prefsEdit!=null) {
				prefsEdit.putString("STATUS", theNewStatus.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message. 
	 * 
	 * @param theFilename the filename of the playlist currently being manipulated, if this has one, or null if not. 
	 * @param thePlaylistId the playlistId of the playlist being manipulated, if this has one, or null if not.
	 */
	private void broadcastError(String theFilename, String thePlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status, so callers set the error status before calling it.
		broadcastIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS", status.name());
		if(theFilename!=null) broadcastIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", theFilename);
		if(thePlaylistId!=null) broadcastIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.PLAYLIST_ID", thePlaylistId);
		sendBroadcast(broadcastIntent);		
	}


	/**
	 * Returns true if a playlist is being expanded right now.
	 * 
	 * @param theContext a context that can be used to get shared preference data. Typically, this is
	 * the calling activity. 
	 * 
	 * @return ture if a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper theContext) {
		return PlaylistStatus.EXPANDING==getStatus(theContext);
	}

	/**
	 * Returns true there is a playlist being loaded or expanded right now.
	 * 
	 * @param theContext a context that can be used to get shared preference data. Typically, this is
	 * the calling activity. 
	 * 
	 * @return ture if a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper theContext) {
		PlaylistStatus status = getStatus(theContext);
		return  (status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING) ;
	}

	/**
	 * Returns true there is a playlist being saved or expanded right now.
	 * 
	 * @param theContext a context that can be used to get shared preference data. Typically, this is
	 * the calling activity. 
	 * 
	 * @return ture if a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper theContext) {
		PlaylistStatus status = getStatus(theContext);
		return  (status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING) ;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Handle what happens on the service shutdown. 
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a running load or expansion is cancelled.
		if( (status!=PlaylistStatus.SAVING) && (storage!=null) && (storage.isPending()||storage.isRunning()) ) {
			storage.state = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}
		if( (expander!=null) && (expander.isPending()||expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent!=null) {
			final String action = intent.getAction();
			if( "com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.action.LOAD".equals(action) ) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME");
				// Without this extra the max age is 86400000 ms, which is 24 hours.
				final long maxAge = intent.getLongExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if( (filename==null) || "".equals(filename) ) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					Playlist thePlaylist = loadPlaylist(filename, maxAge);
					// A cancel wins over the load result: even a successfully loaded playlist is
					// dropped and CANCELLED_LOADING is reported.
					if(cancelRequested || (storage!=null && storage.isCancelled()) || (expander!=null && expander.isCancelled()) ) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else {
						// PLAYLIST_NOT_LOADED carries the status loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why.
						if(thePlaylist==null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						} else { // thePlaylist != null
							if(thePlaylist!=null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast, so
								// receivers calling getLoadedPlaylist get the new one.
								loadedPlaylist = thePlaylist;
								broadcastIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}					
						}
					}
				}
			}
			else if( "com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.action.EXPAND".equals(action) ) {
				updateStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever LOAD or an earlier EXPAND left in the static field.
				// With none, ERROR_EXPANDING is broadcast with no filename or id.
				Playlist playlistToExpand = loadedPlaylist;

				if( playlistToExpand!=null ) {				
					
					// Get the ID of the playlist.
					String playlistId = playlistToExpand.id;
					
					// Get info about the playlist. 
					final int filesResId = intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILES_RES_ID", 0);
					// An absent resource-id extra gives id 0, for which getStringArray throws
					// Resources.NotFoundException.
					final int titlesResId = intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns off saving after expansion. A null filename
					// does not, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false :
						intent.getBooleanExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);

					Playlist thePlaylist = null;

					if(cancelRequested) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistToExpand.id);
						return;
					} else {
						if(playlistToExpand!=null) {
							Resources resources = getResources();
							if(resources!=null) {
								// The builder goes into the field before building, so a cancel
								// from onStartCommand or onDestroy can reach it mid-build.
								expander = new Playlist.PlaylistBuilder(playlistToExpand.id,playlistToExpand.title);
								if( expander!=null ) {
									String[] trackHRefs = resources.getStringArray(filesResId);
									String[] trackTitles = resources.getStringArray(titlesResId);
									String[] trackDescriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = playlistToExpand.description;
									expander.image = playlistToExpand.image; 
									expander.author = playlistToExpand.author;
									expander.category = playlistToExpand.category;		
									thePlaylist = expander.addTracks(trackHRefs, trackTitles, trackDescriptions, trackTypes).build();
								}				
							}
						}
					}

					// A cancel during the build takes precedence over any playlist the builder
					// returned.
					if( (expander!=null)&&(expander.isCancelled()) ) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistToExpand.id);					
					} else if(thePlaylist!=null) {
						updateStatus(PlaylistStatus.EXPANDED);			
						if(thePlaylist!=null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one and is broadcast
							// before any save. Receivers may therefore see it while the status
							// moves on to SAVING.
							loadedPlaylist = thePlaylist;
							broadcastIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.PLAYLIST_ID", thePlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if(saveAfterExpanding) savePlaylist(thePlaylist, filename);
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				} else { 
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if( "com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.action.SAVE".equals(action) ) {
				updateStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is in the static field at this moment. With none loaded,
				// ERROR_SAVING is reported.
				savePlaylist(loadedPlaylist, filename);
			}
			else if( "com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.action.CANCEL".equals(action) ) {
				// cancelling is done in onStartCommand().
			}
		}
	}
	

	/**
	 * Handles the Intent for starting the service.
	 * 
	 * The cancel intent is acted on here, before it is queued; all other intents do their work in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent,int flags, int startId) {
		if(intent!=null) {
			final String action = intent.getAction();
			// CANCEL is acted on here on the main thread because queued intents only run after the
			// current one finishes. cancelRequested is never cleared, so it stays set for the rest
			// of this instance's life.
			if( "com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.action.CANCEL".equals(action) ) {
				cancelRequested = true;
				if(storage!=null) {
					storage.state = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if(expander!=null) expander.cancel();
				// Stopping the service also runs onDestroy, which repeats the cancellation for
				// anything still running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued through the superclass, and onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
