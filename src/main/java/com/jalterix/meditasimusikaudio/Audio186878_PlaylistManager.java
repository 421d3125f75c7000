/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread, keeping
 * the shared playlist in a static field and reporting each outcome by broadcast. Every step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static getters
 * can tell any component what the service is doing. LOAD reads a file into the shared playlist,
 * EXPAND rebuilds the shared playlist from four string-array resources and may save it, and SAVE
 * writes the shared playlist out. CANCEL is acted on in onStartCommand on the main thread, which
 * flags the active file or builder so the worker sees it once its current step returns.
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

/**
 * Background service that loads, expands and saves the current playlist,
 * persists its status and broadcasts the results.
 */
public class Audio186878_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers of the static accessors for the life of the process;
     * LOAD and EXPAND replace it and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Copy of the last status written by setStatus; broadcastError and the not-loaded broadcast
     * read it, so the status must be set before those sends.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * The file and builder of the step in progress, kept in fields so that onStartCommand and
     * onDestroy can cancel them from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    public Audio186878_PlaylistManager() {
        // The name labels the worker thread that the IntentService creates.
        super("Audio186878_PlaylistManager");
    }

    // If the playlist was loaded since this process started, this will return a handle to it...
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns null when the file is stale, missing, unreadable, or already finished or busy. A
     * file that fails to open sets ERROR_LOADING; a cancelled one leaves the status as the caller
     * set it.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before opening, so the time spent opening does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Make sure the playlist isn't too old!
                    long age = now - playlistFile.timestamp;
                    // A maxAge of zero or less turns the age check off, and a timestamp in the
                    // future, giving a negative age, counts as stale. With the default of one day
                    // (86,400,000 ms), a file written two hours ago has an age of 7,200,000 and is
                    // read.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        result = playlistFile.readPlaylist(this);
                        // FRESH is set even if readPlaylist returns null, and the caller then
                        // sends the not-loaded broadcast carrying this status.
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e) {
                // Caught before the wider IOException, which it extends, so a missing file gets
                // its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }


    // This will be persisted, so you can still check the status in a new configuration...
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been written yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Same preference file and key that setStatus writes, so this reads what the worker last
        // committed.
        SharedPreferences prefs = context.getSharedPreferences("com.jalterix.meditasimusikaudio.Audio186878.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Replaces the shared playlist that SAVE writes and EXPAND starts from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Stays false on any early exit or IOException, so exactly one of PLAYLIST_SAVED or the
        // error broadcast is sent.
        boolean saved = false;
        // A null playlist, null filename or empty filename skips writing and goes straight to
        // ERROR_SAVING.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // onDestroy reads this field and leaves the file alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.jalterix.meditasimusikaudio.Audio186878.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(intent);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // The error broadcast carries ERROR_SAVING, set just before it, and the filename only when
        // it is not null.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first so that broadcasts built afterwards on this thread use the
        // new value.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.jalterix.meditasimusikaudio.Audio186878.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast and getStatus from any component sees it.
                edit.commit();
            }
        }
    }

    /**
     * Sends the generic ERROR broadcast; the status extra comes from the field, so callers set the
     * failure status first, and the filename and id extras are added only when given.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.jalterix.meditasimusikaudio.Audio186878.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);
        if (id != null)
            intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.PLAYLIST_ID", id);
        this.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last step committed by any instance.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    // Check to see if *any* other thread is loading or expanding a playlist...
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    // Check to see if *any* other thread is saving or expanding a playlist...
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // This will cancel any I/O or expansion that is pending...
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) &&
                    (playlistFile.isRunning() || playlistFile.isPending())) {
                // Marking the file cancelled lets the LOAD branch report CANCELLED_LOADING when
                // loadPlaylistFile returns.
                playlistFile.state = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, so an EXPAND under way is reported as
        // CANCELLED_EXPANDING.
        if ((playlistBuilder != null) &&
                (playlistBuilder.isRunning() || playlistBuilder.isPending()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Grab the action...
        String action;
        long maxAge;
        // Only EXPAND sets this; it decides whether the expanded playlist is saved at the end.
        boolean saveAfterExpanding = false;
        if (intent != null) {
            action = intent.getAction();
            if ("com.jalterix.meditasimusikaudio.Audio186878.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is committed first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME");
                // Defaults to one day: 24 * 60 * 60000 = 86,400,000 ms.
                maxAge = intent.getLongExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60000);
                Playlist result = null;

                // The filename is required...
                if ((filename != null) && !"".equals(filename)) {
                    result = loadPlaylistFile(filename, maxAge);

                    // Check to see if we were cancelled or if the loading was
                    // otherwise manually screwed...
                    if (cancelled ||
                            ((playlistFile != null) && playlistFile.isCancelled()) ||
                            ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        // Cancellation takes priority over any result, since a CANCEL may arrive
                        // after the file was already read; the playlist is then not published.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        // If it all worked, return the loaded playlist...
                        if (result != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.jalterix.meditasimusikaudio.Audio186878.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared one before the broadcast, so
                            // receivers can fetch it with getCurrentPlaylist; the status stays
                            // FRESH.
                            currentPlaylist = result;
                            loadedIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Otherwise, if it didn't work, return an error...
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.jalterix.meditasimusikaudio.Audio186878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylistFile left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or FRESH when reading gave no playlist.
                        errorIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS", status.name());

                        // At the very least, return the filename, so that the calling
                        // thread knows what went wrong...
                        errorIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(errorIntent);
                    }
                } else {
                    // A missing or empty filename fails at once without touching any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.jalterix.meditasimusikaudio.Audio186878.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                // EXPAND works on this snapshot, so a replacement of the shared playlist during
                // expansion does not affect this run.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String id = playlist.id;
                    // The four extras are string-array resource ids whose arrays are passed in
                    // order to addTracks; each defaults to 0 when absent.
                    int filesArray = intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArray = intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArray = intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int defaultTypesArray = intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME");

                    // A null filename passes this test, so SAVE_AFTER_EXPANDING is still read, and
                    // savePlaylist then reports ERROR_SAVING for it.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL handled before this point ends the request before any builder is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Check to make sure we can get the resources
                        // you need to do the expansion...
                        Resources res = getResources();
                        if (res != null) {
                            // Last but not least, expand the playlist...
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (playlistBuilder != null) {
                                String[] files = res.getStringArray(filesArray);
                                String[] titles = res.getStringArray(titlesArray);
                                String[] descriptions = res.getStringArray(descriptionsArray);
                                String[] defaultTypes = res.getStringArray(defaultTypesArray);
                                playlistBuilder.author = playlist.author;
                                playlistBuilder.description = playlist.description;
                                playlistBuilder.image = playlist.image;
                                playlistBuilder.category = playlist.category;
                                result = playlistBuilder.addTracks(files, titles, descriptions, defaultTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked after build, so a builder cancelled mid-expansion is
                    // reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (result != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.jalterix.meditasimusikaudio.Audio186878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the save, so receivers of PLAYLIST_EXPANDED see the
                            // expanded playlist while it is being written.
                            currentPlaylist = result;
                            expandedIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            this.sendBroadcast(expandedIntent);
                        }
                        // Saving runs on the same worker thread, moving the status on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(result, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no shared playlist neither id nor filename is known, so the error
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.jalterix.meditasimusikaudio.Audio186878.PlaylistManager.action.SAVE".equals(action)) {
                // Committed here so isSavingOrExpanding reports true from the start of the
                // request, even when savePlaylist rejects its arguments.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.jalterix.meditasimusikaudio.Audio186878.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so CANCEL takes effect
        // while the worker is still busy with an earlier request.
        if ((intent != null) && "com.jalterix.meditasimusikaudio.Audio186878.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.CancelMode.CANCELLED;
            if (playlistBuilder != null)
                playlistBuilder.cancel();
            // Stopping the service leads to onDestroy, which makes its own cancellation pass.
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
