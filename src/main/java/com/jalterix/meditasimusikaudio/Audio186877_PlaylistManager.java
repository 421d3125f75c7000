/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a saved file within an age
 * limit, EXPAND builds a full playlist from the current one plus four string-array resources, and
 * SAVE writes the current playlist to a file. Results go into the static currentPlaylist, so
 * EXPAND and SAVE act on whatever the last successful LOAD, EXPAND or setCurrentPlaylist left
 * there. Every status change is written to the field and to SharedPreferences, so the static
 * checks can read it through any context. Outcomes are sent as broadcasts, and CANCEL is caught in
 * onStartCommand on the main thread so it can reach the job already running.
 */
package com.jalterix.meditasimusikaudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio186877_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances and static callers, and null until a LOAD or EXPAND succeeds or
	 * setCurrentPlaylist is called; while it is null, EXPAND reports ERROR_EXPANDING and SAVE
	 * reports ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread in
	 * onHandleIntent; volatile makes the write visible there.
	 */
	private volatile boolean cancelled;

	/**
	 * These hold the job in progress so onStartCommand and onDestroy, on the main thread, can
	 * cancel it; each load and save replaces fileLoader, and each expansion replaces expander.
	 */
	private volatile Playlist.PlaylistFile fileLoader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio186877_PlaylistManager() {
		super("Audio186877_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null for an empty, corrupt, stale, missing or unreadable file. An empty or corrupt
	 * file sets ERROR_LOADING. A maxAgeInMillis of 0 or less turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist loadedPlaylist = null;

		fileLoader = new Playlist.PlaylistFile();
		if (fileLoader != null) {
			try {
				// The clock is read before open, so the time spent opening the file does not count
				// toward its age.
				long currentTimestamp = System.currentTimeMillis();
				fileLoader.open(this, filename);
				// A cancelled open that did not fail sets no status here, which leaves LOADING for
				// onHandleIntent to replace with CANCELLED_LOADING.
				if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
					// Check the file's age:
					long fileAgeInMillis = currentTimestamp - fileLoader.timestamp;
					// Only a file that is not older than the allowed age is read, otherwise null is returned:
					if (maxAgeInMillis <= 0L || (fileAgeInMillis >= 0L && fileAgeInMillis <= maxAgeInMillis)) {
						// Example: with the default limit a file stamped 7,200,000 ms ago is read,
						// while one stamped 90,000,000 ms ago, or one whose timestamp is ahead of
						// the clock so its age is negative, takes the STALE branch.
						loadedPlaylist = fileLoader.readPlaylist(this);
						// Set only after readPlaylist returns; if it throws an IOException, the
						// catch below sets ERROR_LOADING instead.
						setStatus(PlaylistStatus.FRESH);
					}
					// The file is older than allowed, it's stale
					else if (maxAgeInMillis > 0L) {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay ahead of the IOException catch, because
				// FileNotFoundException is a subclass and would otherwise be reported as
				// ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Reads the status setStatus last committed, so code without a reference to the service can
	 * check it; returns UNKNOWN if no job has set one. The stored string comes from name(), so
	 * valueOf maps it back to the same constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences statusPrefs = context.getSharedPreferences("com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager", Context.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS")) {
			String statusStr = statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves through a new PlaylistFile held in fileLoader, moving status from SAVING to SAVED and
	 * broadcasting PLAYLIST_SAVED with the filename; a null playlist, a null or empty filename, or
	 * an IOException gives ERROR_SAVING and an error broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			fileLoader = new Playlist.PlaylistFile(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast an intent to notify when the playlist was saved:
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is set first so that a following broadcastError sends the new status; commit
	 * writes before returning, so a later getStatus sees the value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;

		// Save PlaylistStatus to shared prefs so that the static status checks can read it:
		SharedPreferences statusPrefs = this.getSharedPreferences("com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager", Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Callers set the error status before calling, because the STATUS extra is read from the
	 * field; the filename and playlist id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * isLoading and isSaving also count EXPANDING, so while status is EXPANDING all three checks
	 * return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless status is SAVING, which lets a
		// save in progress continue; an expander that is still pending or running is cancelled in
		// either case.
		if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
			fileLoader.state = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on one worker thread for one queued intent at a time, so LOAD,
		// EXPAND and SAVE never overlap within this service.
		if (intent != null) {

			final String action = intent.getAction();

			if ("com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit defaults to 86,400,000 ms (24 hours); a value
				// of 0 or less reads the file whatever its age.
				final long maxAgeInMillis = intent.getLongExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMillis);

					// Abort if this method was cancelled or the reading process was cancelled from another thread, or if the playlist expansion was cancelled:
					if (cancelled || fileLoader != null && fileLoader.isCancelled() || expander != null && expander.isCancelled()) {
						// This check runs after loadPlaylist returns, so a cancel that arrives
						// during the read discards any playlist it produced and leaves
						// currentPlaylist unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {

						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent loadIntent = new Intent();
								loadIntent.setAction("com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;
								loadIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(loadIntent);
							}
						} else {
							Intent failedIntent = new Intent();
							failedIntent.setAction("com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, which an empty or corrupt file also gives.
							failedIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS", status.name());
							failedIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(failedIntent);
						}
					}
				}
			} else if ("com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				final Playlist compressedPlaylist = Audio186877_PlaylistManager.getCurrentPlaylist();

				final String playlistId;

				if (compressedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					playlistId = null;
				} else {
					playlistId = compressedPlaylist.id;
					// Each id defaults to 0 when its extra is absent, and 0 is not a valid
					// resource id, so all four must be supplied for getStringArray to succeed.
					final int filesId = intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int infoUrlsId = intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String expansionFilename = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME");
					// Saving needs the flag set and a filename that is not empty; a null filename
					// still passes this check, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(expansionFilename) && intent.getBooleanExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist;

					// A CANCEL received before the build starts ends the job here, without
					// touching currentPlaylist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compressedPlaylist.id);
						expandedPlaylist = null;
						return;
					} else if (compressedPlaylist == null) {
						expandedPlaylist = null;
					} else {

						Resources res = this.getResources();
						if (res == null) {
							expandedPlaylist = null;
						} else {
							// The builder is stored in the field before building, so a CANCEL that
							// arrives during addTracks or build can call cancel on it.
							expander = new Playlist.PlaylistBuilder(compressedPlaylist.id, compressedPlaylist.title);

							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] infoUrls = res.getStringArray(infoUrlsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								// Metadata other than id and title is copied from the current
								// playlist; the tracks come only from the four resource arrays.
								expander.description = compressedPlaylist.description;
								expander.author = compressedPlaylist.author;
								expander.image = compressedPlaylist.image;
								expander.category = compressedPlaylist.category;

								expandedPlaylist = expander.addTracks(files, titles, infoUrls, trackTypes).build();
							} else {
								expandedPlaylist = null;
							}
						}
					}

					// A cancel during the build is reported even if build returned a playlist, and
					// that playlist is then dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// Finally notify the caller that the playlist was expanded successfully:
						if (expandedPlaylist != null) {
							// PLAYLIST_EXPANDED is sent and the shared playlist replaced before
							// any save, so listeners get the expansion even if the save fails; a
							// save then moves status on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);

							if (expandedPlaylist != null) {
								Intent expandIntent = new Intent();
								expandIntent.setAction("com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								expandIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								this.sendBroadcast(expandIntent);

								// Save the expanded playlist if requested:
								if (saveAfterExpanding) {
									savePlaylist(expandedPlaylist, expansionFilename);
								}
							}
						} else {

							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if ("com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.action.SAVE".equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the shared playlist holds when this intent is handled, which can
				// differ from when the intent was sent.
				Playlist playlistToSave = Audio186877_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if ("com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do here
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which lets CANCEL reach
	 * a job already running on the worker thread. The CANCEL intent is still passed to
	 * super.onStartCommand, and onHandleIntent does nothing with it; stopSelf leads on to
	 * onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {

			final String action = intent.getAction();
			if ("com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
