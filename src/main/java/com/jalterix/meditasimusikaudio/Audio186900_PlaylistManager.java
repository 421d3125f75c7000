/*
 * Loads, expands and saves a playlist as queued requests handled one at a time on the
 * IntentService worker thread, and reports each outcome by broadcast. Every step records a status
 * both in an instance field, which broadcasts read, and in shared preferences, which the static
 * getStatus and is* helpers read without a service instance. A loaded or expanded playlist is
 * published in a static field that later expand and save requests read, so a load must happen
 * before an expand or save can succeed. Cancel requests skip the queue: onStartCommand sets a flag
 * and cancels the in-flight file or builder, and onHandleIntent checks for this after each long
 * step.
 */
package com.jalterix.meditasimusikaudio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio186900_PlaylistManager extends IntentService {
	public static final String ACTION_CANCEL = "com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.action.SAVE";
	
	/**
	 * Error and not-loaded broadcasts carry the status name in EXTRA_STATUS, and may also carry
	 * the filename or playlist id.
	 */
	public static final String BROADCAST_ERROR = "com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Name of the private preferences file that holds the persisted status under the STATUS key.
	 */
	private static final String PLAYLIST_MANAGER_VAR_NAME = "com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager";
	private static final String PREF_KEY_STATUS_NAME = "STATUS";
	
	/**
	 * Set only after a successful load or expand, and read by expand and save requests, so it
	 * outlives any single request.
	 */
	private static Playlist currentPlaylist;
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so callers can query it from any
	 * component.
	 */
	static boolean isExpanding(ContextWrapper app) {
		return (getStatus(app) == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand may be followed
	 * by a save in the same request.
	 */
	static boolean isLoading(ContextWrapper app) {
		PlaylistStatus status = getStatus(app);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSaving(ContextWrapper app) {
		PlaylistStatus status = getStatus(app);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * once set it stays true for the lifetime of this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The file and builder in use are kept so that cancel handling and onDestroy can reach them
	 * from another thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	
	public Audio186900_PlaylistManager() {
		super("Audio186900_PlaylistManager");
	}
	
	/**
	 * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. The
	 * status says which of these happened, except for cancel, which leaves it unchanged. A failed
	 * open gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Age is measured from the moment before open is called.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// open can return in a cancelled or failed state without throwing, so both are
				// checked before the timestamp is used.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.timestamp;
					// A maxAgeMillis of zero or less turns the age check off; otherwise, with the
					// one-day default of 86,400,000 ms, a file timestamped 90,000,000 ms ago is
					// STALE, and so is one whose timestamp lies in the future.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
	        catch (IOException ioe) {
	        	ioe.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Both a null and an empty filename are rejected; the error broadcast then omits the
		// filename extra when it is null.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// While the status is SAVING, onDestroy leaves this file alone instead of marking it
			// cancelled.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
		        try {
		        	playlistFile.save(this, filename);
		    		setStatus(PlaylistStatus.SAVED);
					Intent bcIntent = new Intent();
					bcIntent.setAction(Audio186900_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcIntent.putExtra(Audio186900_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(bcIntent);
		        }
		        catch (IOException ioe) {
		        	ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written; otherwise the stored enum name is
	 * turned back into the enum with valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper app) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = app.getSharedPreferences(PLAYLIST_MANAGER_VAR_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(PREF_KEY_STATUS_NAME))) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_VAR_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREF_KEY_STATUS_NAME, status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Reports the current instance status, so setStatus must be called with the error state before
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcIntent = new Intent();
		bcIntent.setAction(Audio186900_PlaylistManager.BROADCAST_ERROR);
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcIntent.putExtra(Audio186900_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			bcIntent.putExtra(Audio186900_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcIntent.putExtra(Audio186900_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(bcIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Only a pending or running load is cancelled here; a file being saved is left to finish.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && 
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so that isLoading reports true while the file is opened and read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24*60*60*1000 is 86,400,000 ms, which fits in an int before being widened to
				// long.
				final long MAX_AGE_1DAY = 24*60*60*1000;
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_1DAY); 
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			    	// The check runs after the load so that a cancel arriving during open is
			    	// reported. The expander is checked too, and it may remain from an earlier
			    	// expand in this instance.
			    	if (cancelled ||  
			    			((playlistFile != null) && playlistFile.isCancelled()) ||
			    			((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// Receivers get the reason from the status loadPlaylist left behind, such
						// as STALE, NOT_FOUND or ERROR_LOADING.
						if (playlist == null) {
							Intent bcIntent = new Intent();
							bcIntent.setAction(Audio186900_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							bcIntent.putExtra(Audio186900_PlaylistManager.EXTRA_STATUS, status.name());
							bcIntent.putExtra(Audio186900_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(bcIntent);
						}
						else {
							if (playlist != null) {
								Intent bcIntent = new Intent();
								bcIntent.setAction(Audio186900_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast so that receivers
								// can fetch it with getPlaylist.
								Audio186900_PlaylistManager.setPlaylist(playlist);
								bcIntent.putExtra(Audio186900_PlaylistManager.EXTRA_FILENAME, filename);
								sendBroadcast(bcIntent);
							}
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist initPlaylist = currentPlaylist;
				if (initPlaylist != null) {
					Playlist playlist = null;
					// The id is captured up front so that every error broadcast below can name the
					// playlist.
					String playlistId = initPlaylist.id;
					// Callers must supply all four resource IDs; a missing extra yields 0, which
					// is not a valid resource.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived earlier ends the request before any builder is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initPlaylist.id);
						return;
					}
					else {
						final Resources res = getResources();
						if (res != null) {
							// The builder gets the id and title, then the remaining metadata is
							// copied, so only the track list differs from the initial playlist.
							expander = new Playlist.PlaylistBuilder(initPlaylist.id, initPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypesRaw = res.getStringArray(trackTypesResId);
								expander.author = initPlaylist.author;
								expander.image = initPlaylist.image;
								expander.description = initPlaylist.description;
								expander.category = initPlaylist.category;
					        	playlist = expander.addTracks(files, titles, 
				    					descriptions, trackTypesRaw).build();
							}
						}
					}
			    	
			    	// Cancellation takes priority, so a cancelled build is reported as
			    	// CANCELLED_EXPANDING even if it returned a playlist.
			    	if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
			    	}
			    	else {
			    		if (playlist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						else {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent bcIntent = new Intent();
								bcIntent.setAction(Audio186900_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio186900_PlaylistManager.setPlaylist(playlist);
								bcIntent.putExtra(Audio186900_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(bcIntent);
							}
							// The save runs in this same request after the EXPANDED broadcast,
							// moving the status on to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
			    	}
				}
				else {
					// Reached when no playlist has been loaded or expanded yet.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread at once, while
		// onHandleIntent would queue the cancel behind the running request.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf triggers onDestroy, which cancels any pending or running load again.
				stopSelf();
			}
		}
		// The super call still queues the intent, so a cancel also reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
