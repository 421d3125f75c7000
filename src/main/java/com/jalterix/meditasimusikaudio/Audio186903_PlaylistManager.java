/*
 * Loads, expands and saves a single app-wide playlist on the worker thread of an IntentService,
 * and reports each outcome as a broadcast. onHandleIntent picks the work by action. LOAD goes
 * through loadPlaylist, EXPAND builds a fuller playlist from the current one plus string-array
 * resources, and SAVE goes through savePlaylist. Every step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so static helpers can query progress without a service
 * instance. A CANCEL intent is caught in onStartCommand before it is queued; it sets flags that
 * the worker checks after loading and around expansion, and onDestroy cancels unfinished work
 * except a save.
 */
package com.jalterix.meditasimusikaudio;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.jalterix.meditasimusikaudio.Playlist.PlaylistBuilder;
import com.jalterix.meditasimusikaudio.Playlist.PlaylistFile;
import com.jalterix.meditasimusikaudio.Playlist.PlaylistFile.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio186903_PlaylistManager extends IntentService {

    /**
     * The status is stored under this preferences name and key so that getStatus and the is*
     * helpers can read it through any ContextWrapper.
     */
    private static final String PREFS_NAME = "com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Every broadcast sent here carries this category, so receivers must declare it in their
     * filters.
     */
    private static final String INTENT_CATEGORY = "android.intent.category.DEFAULT";

    /**
     * onHandleIntent and onStartCommand compare actions with equals against these strings, so any
     * other action is silently ignored.
     */
    private static final String INTENT_ACTION_LOAD_PLAYLIST = "com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.action.LOAD";
    private static final String INTENT_ACTION_EXPAND_PLAYLIST = "com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.action.EXPAND";
    private static final String INTENT_ACTION_SAVE_PLAYLIST = "com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.action.SAVE";
    private static final String INTENT_ACTION_CANCEL = "com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.action.CANCEL";

    /**
     * LOADED carries the file name and NOT_LOADED carries the status and file name. EXPANDED
     * carries the playlist id and SAVED carries the file name. ERROR carries the status plus
     * whichever of file name or playlist id is known.
     */
    private static final String INTENT_BROADCAST_PLAYLIST_LOADED_ACTION = "com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String INTENT_BROADCAST_PLAYLIST_EXPANDED_ACTION = "com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String INTENT_BROADCAST_PLAYLIST_SAVED_ACTION = "com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String INTENT_BROADCAST_ERROR_ACTION = "com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, so senders must use these exact
     * constants rather than derive them.
     */
    private static final String INTENT_EXTRA_FILENAME = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME";
    private static final String INTENT_EXTRA_STATUS = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS";
    private static final String INTENT_EXTRA_PLAYLIST_ID = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * When the sender omits this extra, a load uses one day; zero or a negative value disables the
     * age check in loadPlaylist.
     */
    private static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String INTENT_EXTRA_FILES_RES_ID = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_TITLES_RES_ID = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This flag is only honoured together with a file-name check in the EXPAND branch.
     */
    private static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // The playlist that has been loaded or expanded via the Audio186903_PlaylistManager and is currently
    // available to be used anywhere in the app.
    private static Playlist currentPlaylist = null;

    // Playlist file load and save are each performed in a new instance of
    // PlaylistFile; the latest one is kept here so it can be cancelled.
    private volatile PlaylistFile fileStore;

    // Playlist expansion is performed in a separate instance of PlaylistBuilder.
    // We may need to check back later on this object from onDestroy.
    private volatile PlaylistBuilder expander;

    // If this flag is set, pursuant to receiving an intent with CANCEL action,
    // we actually STOP any further processing, just as soon as we reasonably can.
    private volatile boolean cancelled;

    // A volatile flag used to record the latest status - without having to talk
    // to SharedPreferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * An IntentService must always have a constructor that calls the super constructor.
     * The string supplied to the super constructor is used to name the
     * worker thread.
     */
    public Audio186903_PlaylistManager() {
        super("Audio186903_PlaylistManager");
    }

    /**
     * Static, so it is shared by every service instance and caller; it stays null until a load or
     * expansion succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns a playlist only when the file opens without being cancelled or failing and its
     * timestamp is within maxAgeMs; otherwise returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or an unchanged status on cancel. fileStore is assigned before open so
     * onStartCommand or onDestroy can cancel it while open runs.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMs) {
        Playlist playlist = null;
        fileStore = new PlaylistFile();
        if (fileStore != null) {
            try {
                long now = System.currentTimeMillis(); // Before the call. Not approximating the call duration.
                fileStore.open(this, fileName);
                // On cancel no status is set here and null is returned; a failure sets
                // ERROR_LOADING. The caller then checks the cancellation flags to choose what to
                // broadcast.
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long age = now - fileStore.timestamp;
                        // Example: with maxAgeMs 86400000 and a file stamped two hours before now,
                        // age is 7200000, so the file is read and FRESH is set. A timestamp later
                        // than now gives a negative age and STALE. With maxAgeMs 0 the file is
                        // read whatever its age.
                        if (maxAgeMs <= 0 || age >= 0 && age <= maxAgeMs) {
                            playlist = fileStore.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored status, falling back to UNKNOWN when the preferences or the key are absent.
     * The stored string must be an enum constant name, which setStatus guarantees by writing
     * newStatus.name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Replaces the playlist seen by every caller of getCurrentPlaylist; the service calls it from
     * the worker thread after a successful load or expansion.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name ends at once with ERROR_SAVING and an error
     * broadcast whose file name may be null. Otherwise SAVING is stored before work starts, which
     * is the status onDestroy checks to let the save finish.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        fileStore = new PlaylistFile(playlist);
        if (fileStore != null) {
            try {
                fileStore.save(this, fileName);
                // SAVED is committed before the broadcast, so a receiver calling getStatus already
                // sees it.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED_ACTION);
                intent.addCategory(INTENT_CATEGORY);
                intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
                sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Updates the field first and then commits synchronously, blocking the worker thread. This
     * means any broadcast sent after this call agrees with what getStatus returns elsewhere.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // Remember in memory.
        status = newStatus;
        // Store it, as a string.
        SharedPreferences prefs = getSharedPreferences(Audio186903_PlaylistManager.PREFS_NAME,
                Audio186903_PlaylistManager.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    // fileName identifies operations involving a file, and playlistId
    // operations involving a playlist. If neither is supplied, an operation
    // is identified by the status only.
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ERROR_ACTION);
        intent.addCategory(INTENT_CATEGORY);
        // The status comes from the field, so every caller runs setStatus before broadcastError to
        // report the right reason.
        intent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(INTENT_EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    // Callers can consult this to learn whether this service is currently
    // expanding a playlist, based on the stored status.
    static boolean isExpanding(ContextWrapper context) {
        // Like the two helpers below, this reflects only the last stored value. Nothing here
        // resets it when the service stops, so for instance EXPANDING stays until the next
        // setStatus.
        boolean result = false;
        if (getStatus(context) == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * True while a LOAD or EXPAND request is between its first setStatus and its final one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    /**
     * True while a SAVE or EXPAND request is in progress; an EXPAND that saves afterwards moves to
     * SAVING without passing through a non-busy status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) { // A save in progress is left to finish.
            // Marks a pending or running load as cancelled by setting its state field directly,
            // the same way onStartCommand does.
            if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
                fileStore.state = CancelMode.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, unlike the file store above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers one intent at a time on its single worker thread, so fileStore
        // and expander always refer to the operation of the intent being handled or the most
        // recent one.
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the file name is checked, so isLoadingOrExpanding is
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                long maxAgeMs = intent.getLongExtra(
                        INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L); // One day.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read. An expander cancelled in an
                    // earlier request also counts, because the field keeps the last builder.
                    if (cancelled || fileStore != null && fileStore.isCancelled()
                            || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(INTENT_BROADCAST_PLAYLIST_LOADED_ACTION);
                            broadcastIntent.addCategory(INTENT_CATEGORY);
                            // The shared playlist is set before sending, so receivers that call
                            // getCurrentPlaylist get the new one; the status stays FRESH from
                            // loadPlaylist.
                            Audio186903_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent
                                .setAction(INTENT_BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
                        broadcastIntent.addCategory(INTENT_CATEGORY);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING, which a load that failed without an exception also gives.
                        broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (INTENT_ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expansion starts from the current shared playlist, copying its id, title and
                // metadata into a PlaylistBuilder and adding tracks from four string-array
                // resources named by the extras.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist partialPlaylist = Audio186903_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                if (partialPlaylist != null) {
                    playlistId = partialPlaylist.id;
                    int filesResId = intent.getIntExtra(
                            Audio186903_PlaylistManager.INTENT_EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(
                            Audio186903_PlaylistManager.INTENT_EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            Audio186903_PlaylistManager.INTENT_EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int trackTypesResId = intent.getIntExtra(
                            Audio186903_PlaylistManager.INTENT_EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    String fileName = intent
                            .getStringExtra(INTENT_EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A missing file name is null, and !"".equals(null) is true, so the save flag
                    // can still be set; savePlaylist then reports ERROR_SAVING for the null name.
                    if (!("".equals(fileName))
                            && intent.getBooleanExtra(
                            INTENT_EXTRA_SAVE_AFTER_EXPANDING,
                            false)) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist = null;
                    // The cancel flag is checked once before building. Returning here skips the
                    // result checks below, since the error is already broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                        return;
                    } else if (partialPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Set up the playlist expander.
                            expander = new PlaylistBuilder(
                                    partialPlaylist.id,
                                    partialPlaylist.title);
                            if (expander != null) {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] types = resources
                                        .getStringArray(trackTypesResId);
                                expander.description = partialPlaylist.description;
                                expander.author = partialPlaylist.author;
                                expander.category = partialPlaylist.category;
                                expander.image = partialPlaylist.image;
                                playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // A cancel that arrives during build is seen here through the builder, and
                    // takes priority over any playlist that build returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(INTENT_BROADCAST_PLAYLIST_EXPANDED_ACTION);
                            broadcastIntent.addCategory(INTENT_CATEGORY);
                            // As with loading, the shared playlist is replaced before the
                            // broadcast so receivers see the expanded version.
                            Audio186903_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving reuses savePlaylist, which moves the status from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING, each with its own
                            // broadcast.
                            savePlaylist(playlist, fileName);
                        }
                    } else { // playlist is null
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else { // partialPlaylist is null
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither file name nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (INTENT_ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is also set inside savePlaylist; the shared playlist is saved as it is
                // now, and a null one gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                ; // Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind queued work. The cancel intent is still passed to super and later
     * reaches onHandleIntent, which does nothing with it. stopSelf leads to onDestroy, which
     * cancels any remaining load or expansion.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never cleared, so once set it holds for the rest of this service
            // instance.
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
