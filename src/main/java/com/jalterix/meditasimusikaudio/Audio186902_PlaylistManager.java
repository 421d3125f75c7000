/*
 * Runs playlist work off the main thread as an IntentService: LOAD reads a saved playlist from a
 * file, EXPAND rebuilds the current playlist with track details from string-array resources, and
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so other components can poll it through the static
 * helpers while the service runs. Results go out as broadcasts carrying a FILENAME or PLAYLIST_ID
 * extra, and the loaded or expanded playlist is kept in a static field shared with the rest of the
 * app. CANCEL is handled in onStartCommand on the main thread, so it can flag work the worker
 * thread is still doing.
 */
package com.jalterix.meditasimusikaudio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio186902_PlaylistManager extends IntentService {	
	/**
	 * Shared by every caller of getCurrentPlaylist; EXPAND and SAVE read it, and it is replaced
	 * after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set on the main thread by CANCEL; volatile so the worker thread sees it during a long load
	 * or expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the PlaylistFile of the latest load or save, so a cancel or onDestroy reaches only the
	 * most recent one.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * In-memory copy of the value setStatus persists; onDestroy and the broadcasts read this copy
	 * rather than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted value, so callers need no running service instance; UNKNOWN until the
	 * first setStatus. valueOf throws IllegalArgumentException if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context
			.getSharedPreferences("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio186902_PlaylistManager() {
		super("Audio186902_PlaylistManager");
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the preferences once, so both comparisons test the same value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// If a save is in progress, don't try to cancel it,
		// but let it finish.
		if (status != PlaylistStatus.SAVING) {
			// If using a PlaylistFile and it has started loading or saving,
			// cancel it.
			if (playlistLoader != null) {
				// A loader that is neither pending nor running is left alone, as are all loaders
				// while a save is in progress.
				if (playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistFile.CancelMode.CANCELLED;
				} else {
					if (playlistLoader.isRunning()) {
						playlistLoader.state = Playlist.PlaylistFile.CancelMode.CANCELLED;
					}
				}
			}
		}
		
		// If using a PlaylistBuilder and it has started expanding, cancel it.
		if (playlistExpander != null) {
			// The builder is cancelled whatever the status, even during a save that follows an
			// expand.
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs before the intent is queued, so CANCEL takes effect at once
			// instead of waiting behind the running command; the intent is still passed to super
			// and later reaches onHandleIntent, where it does nothing.
			if ("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistFile.CancelMode.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// pending or running work.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The IntentService calls this method from the default worker thread with the
	 * intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 * 
	 * Service commands are:
	 * 
	 * LOAD: load a saved playlist from a file.
	 * 
	 * EXPAND: expand the current playlist with static track information from
	 * a strings.xml resource array.
	 * 
	 * SAVE: save current playlist to a file.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.action.LOAD".equals(action)) {
				// Set first, so a poller sees LOADING while the extras are read and the file is
				// opened.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, 24 hours; a value of 0 or less turns the age check in
				// loadPlaylist off.
				long maxAgeMillis = intent.getLongExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Loading is slow. There is a risk that the loaded playlist
					// is not required, so before doing anything with it, check
					// cancellation again.
					boolean loadCancelled = (cancelled
							|| playlistLoader != null && playlistLoader.isCancelled()
							|| playlistExpander != null && playlistExpander.isCancelled());
					if (loadCancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedBroadcast = new Intent();
							loadedBroadcast.setAction("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers find the new playlist;
							// the status stays FRESH as loadPlaylist left it.
							currentPlaylist = playlist;
							loadedBroadcast.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(loadedBroadcast);
						}
					} else {
						// loadPlaylist returned null. The broadcast carries the status it left:
						// STALE, NOT_FOUND or ERROR_LOADING, which a failed open() also gives.
						Intent notLoadedBroadcast = new Intent();
						notLoadedBroadcast.setAction("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedBroadcast.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS", status.name());
						notLoadedBroadcast.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);

						sendBroadcast(notLoadedBroadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a setCurrentPlaylist call during the build does not change
				// which playlist is expanded.
				final Playlist current = currentPlaylist;
				if (current != null) {
					Playlist playlist = null;
					final String currentId = current.id;
					final int filesResId = intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME");
					// A missing filename passes this test because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// Checked before the resources are read, so a CANCEL received before expansion
					// starts skips the build.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the current id and title, the metadata is copied
							// after it, and the tracks come from the four parallel resource
							// arrays.
							playlistExpander = new Playlist.PlaylistBuilder(current.id, current.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId),
									titles = resources.getStringArray(titlesResId),
									descriptions = resources.getStringArray(descriptionsResId),
									trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = current.description;
								playlistExpander.author = current.author;
								playlistExpander.category = current.category;
								playlistExpander.image = current.image;
								playlist = playlistExpander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Cancellation wins over a built playlist, so a playlist finished after CANCEL
					// is discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
					} else if (playlist != null) {
						// When a save follows, savePlaylist moves the status on to SAVING and then
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expandedBroadcast = new Intent();
							expandedBroadcast.setAction("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedBroadcast.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							sendBroadcast(expandedBroadcast);
						}
						// Saving in turn broadcasts that the file has been saved.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.action.SAVE".equals(action)) {
				// Uses the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns the playlist only when the file opens, is neither cancelled nor failed, and its
	 * timestamp is within maxAgeMillis; each other outcome leaves a status (STALE, NOT_FOUND or
	 * ERROR_LOADING) and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Taken before open(), so the time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// A cancelled open returns null with the status still LOADING; onHandleIntent then
				// sees the cancellation and sets CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long ageMillis = now - playlistLoader.timestamp;
				// With the default 86400000 ms, a file written 25 hours ago has age 90000000 and
				// is STALE; a timestamp in the future gives a negative age and is STALE too.
				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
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

	/**
	 * Saves a playlist and broadcasts a result as it completes.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean failed = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader so CANCEL can still reach this save, while the SAVING status set
			// just above keeps onDestroy from cancelling it.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Notify the UI thread
					Intent savedBroadcast = new Intent();
					savedBroadcast.setAction("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					savedBroadcast.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);

					sendBroadcast(savedBroadcast);
				} catch (IOException e) {
					e.printStackTrace();
					failed = true;
				}
			}
		} else {
			failed = true;
		}

		// Covers a null playlist, a null or empty filename and a failed write alike, each reported
		// as ERROR_SAVING with the filename.
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
			"com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so a poller reading the preferences right after
				// sees the new status; blocking is acceptable here since commands run on the
				// worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the error status before calling this.
		errorBroadcast.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			errorBroadcast.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);
		if (id != null)
			errorBroadcast.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.PLAYLIST_ID", id);

		sendBroadcast(errorBroadcast);
	}

}
