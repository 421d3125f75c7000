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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio186899_PlaylistManager extends IntentService {

    /**
     * Static currentPlaylist: will either be loaded from a file or "expanded" from a pseudo-playlist
     * of resources into an actual playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Static accessor for the current playlist.
     */
    static Playlist getPlaylist() {

        // Static, so the playlist is shared by every instance of this service in the process; it
        // stays null until setPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Static method to set the current playlist.
     *
     * @param playlist the new current playlist
     */
    static void setPlaylist(Playlist playlist) {

        // Replaces the playlist that ACTION_SAVE writes out and that ACTION_EXPAND reads as its
        // pseudo-playlist.
        currentPlaylist = playlist;
    }

    /**
     * Long-running method that loads a playlist from the given file.  Returns null if the
     * file is missing, stale or unreadable, or if the load was cancelled or failed.
     *
     * @param filename       the name of the playlist file
     * @param maxAgeInMillis the maximum accepted age of the file; zero or less accepts any age
     * @return the loaded playlist, or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {

        //
        // NOTE: no check against volatile "cancelled" flag here because that's
        // expected to be done by the caller!
        //
        Playlist playlist = null;

        //
        // Load the playlist from the given file
        //
        storage = new Playlist.PlaylistFile();
        if (null != storage) {
            try {
                // The clock is read before the load starts, so the age is measured from when the
                // load began, not when it ended.
                long now = System.currentTimeMillis();
                storage.open(this, filename);
                // A cancelled store returns null without changing the status, so the status stays
                // at the LOADING set by onHandleIntent. A failed store sets ERROR_LOADING.
                if (storage.isCancelled() || storage.hasFailed()) {
                    playlist = null;
                    if (storage.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: a file stamped 90,000,000 ms before now, with the default limit of
                    // 86,400,000 ms, is 3,600,000 ms too old and is rejected as STALE.
                    long age = (now - storage.timestamp);
                    // A negative age means the timestamp lies in the future, and it is treated as
                    // stale too. With maxAgeInMillis of zero or less, neither test applies.
                    if ((maxAgeInMillis > 0)
                            && ((age < 0) || (age > maxAgeInMillis))) {
                        // too old: the playlist is not loaded
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after readPlaylist returns. An IOException thrown from
                        // readPlaylist ends in ERROR_LOADING.
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }

            } catch (FileNotFoundException ex) {
                // FileNotFoundException has to be caught before its superclass IOException so that
                // a missing file gets its own status. Swapping the two catch blocks would not
                // compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // otherwise, something went wrong creating the storage and we're stuck.

        return playlist;
    }

    /**
     * Static method to retrieve the {@link com.jalterix.meditasimusikaudio.Audio186899_PlaylistManager}'s
     * status from the {@code SharedPreferences}.
     *
     * @param context the {@link android.content.Context} from which the caller
     *                is querying (typically, an {@code Activity} or {@code Service})
     * @return the current status from the Playlist Manager, or {@link com.jalterix.meditasimusikaudio.PlaylistStatus#UNKNOWN}
     * if the status could not be determined.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must match the ones setStatus writes, or
        // every reader sees UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences("com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager", Context.MODE_PRIVATE);
        if ((null != prefs) && prefs.contains("STATUS")) {
            // valueOf accepts only an exact PlaylistStatus constant name, which is what setStatus
            // stores with name(). Renaming a constant breaks values already stored under the old
            // name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * "Saves" the given playlist as a file with the given filename.  Creates a new
     * playlist store for the playlist and has it write the file.
     *
     * @param playlist the playlist to save
     * @param filename the filename to use for the persisted playlist file
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A missing playlist, or a null or empty filename, is rejected before the status moves to
        // SAVING. The error broadcast carries the filename only when it is non-null.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set here because the expand path calls this method directly. onDestroy leaves
        // the store alone while the status is SAVING, so a save is not cut short.
        setStatus(PlaylistStatus.SAVING);
        // This replaces the storage field, so a later cancel or onDestroy acts on this save rather
        // than on an earlier load.
        storage = new Playlist.PlaylistFile(playlist);
        if (null == storage) {
            return;
        }

        try {
            // SAVED and the PLAYLIST_SAVED broadcast follow only a save that returned without an
            // IOException.
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            //
            // tell everyone who cares that the playlist got cached
            //
            final Intent intent = new Intent();
            intent.setAction("com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers get the filename under the same FILENAME key that request intents use.
            intent.putExtra(Audio186899_PlaylistManager.FILENAME, filename);
            sendBroadcast(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Convenience method for centralizing ALL the setting of this service's status
     * data member and its shared preference.
     *
     * @param newStatus the status to store
     */
    private void setStatus(PlaylistStatus newStatus) {

        // broadcastError and the not-loaded broadcast read the field. The static getStatus helpers
        // read the preference.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", newStatus.name());
                // commit() blocks until the write finishes. Every caller shown runs on
                // onHandleIntent's worker thread, so the main thread is not blocked.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an intent to notify listeners of a playlist-related error condition.  The
     * broadcast always includes the current status.  If filename is not null, it's included
     * in the broadcast; if playlistId is not null, it's included in the broadcast.
     *
     * @param filename   the playlist file name, or null
     * @param playlistId the playlist ID, or null
     */
    private void broadcastError(String filename, String playlistId) {

        final Intent intent = new Intent();
        intent.setAction("com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling this method, because the broadcast reports the
        // field's current value.
        intent.putExtra(Audio186899_PlaylistManager.STATUS, status.name());
        if (null != filename)
            intent.putExtra(Audio186899_PlaylistManager.FILENAME, filename);
        if (null != playlistId)
            intent.putExtra(Audio186899_PlaylistManager.PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * Static method to indicate if the playlist manager is currently EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        // This reads the persisted status, so it reflects the last setStatus even when no instance
        // of the service is running.
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static method to indicate if the playlist manager is currently LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Static method to indicate if the playlist manager is currently SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The long-running task that we're encapsulating... null if we're not doing anything right now.
     */
    private volatile Playlist.PlaylistFile storage = null;

    /**
     * The long-running task that we're encapsulating... null if we're not doing anything right now.
     */
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * The most recent status we've managed to assign to this service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Boolean flag indicating that processing has been cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * Constructor required by the {@link android.app.IntentService}.
     */
    public Audio186899_PlaylistManager() {
        super("Audio186899_PlaylistManager");
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A load in progress is cancelled when the service is destroyed. While the status is
        // SAVING, the store is left running.
        if ((status != PlaylistStatus.SAVING) && (null != storage) && (storage.isRunning() || storage.isPending())) {
            storage.state = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }

        // The expander is cancelled whatever the current status is.
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //
        // Check to see if it's a cancel request coming in.
        //
        if ((null != intent) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // Cancels are handled here on the main thread because IntentService runs intents one
            // at a time. Waiting in that queue would let the running task finish first. The flag
            // is never reset, so LOAD and EXPAND intents later in the queue also report
            // cancellation.
            cancelled = true;
            if (null != storage) {
                storage.state = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // stopSelf() without a startId stops the service without waiting for intents queued
            // behind this one.
            stopSelf();
        }

        // Ensure the super class handles the intent
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This runs on the single worker thread, one intent at a time. A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so callers polling
                // isLoadingOrExpanding see the request as soon as it starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // The default is 86,400,000 ms, which is 24 hours. Pass zero or less to accept a
                // file of any age.
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECONDS, 86400000L);
                if (null != filename && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel on the service flag, on the store or on an earlier expander turns
                    // the outcome into CANCELLED_LOADING, even when a playlist was read.
                    if (!cancelled && ((null == storage) || !storage.isCancelled()) && ((null == expander) || !expander.isCancelled())) {
                        if (null != playlist) {
                            if (null != playlist) {
                                final Intent bcastIntent = new Intent();
                                bcastIntent.setAction("com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // receivers that call getPlaylist see the new one.
                                Audio186899_PlaylistManager.setPlaylist(playlist);
                                bcastIntent.putExtra(FILENAME, filename);
                                sendBroadcast(bcastIntent);
                            }
                        } else {
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction("com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded. It is STALE,
                            // NOT_FOUND or ERROR_LOADING, which a store that failed also gives.
                            bcastIntent.putExtra(STATUS, status.name());
                            bcastIntent.putExtra(FILENAME, filename);
                            sendBroadcast(bcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is an error. The filename is included in the
                    // broadcast only when it is non-null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The current playlist is the pseudo-playlist whose id, title and metadata seed
                // the expansion.
                final Playlist pseudoPlaylist = getPlaylist();
                // The id is captured up front so the broadcasts below can name the playlist even
                // when expansion produces nothing.
                final String playlistId = (null != pseudoPlaylist ? pseudoPlaylist.id : null);
                if (null != pseudoPlaylist) {
                    //
                    // Pull out the arguments passed to us via the intent
                    //
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // Saving needs SAVE_AFTER_EXPANDING and a filename other than "". A null
                    // filename still passes this test and is rejected later by savePlaylist.
                    final boolean shouldPersist = !"".equals(filename)
                            && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point skips expansion entirely, and the
                    // playlist stays null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pseudoPlaylist.id);
                        return;
                    } else {
                        //
                        // First we expand the (pseudo) playlist into its real playlist with metadata...
                        //
                        final Resources resources = getResources();
                        if (null != resources) {
                            // The expander is assigned to the field before tracks are added, so
                            // onStartCommand and onDestroy can cancel it during the expansion.
                            expander = new Playlist.PlaylistBuilder(pseudoPlaylist.id, pseudoPlaylist.title);
                            if (null != expander) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeNames = resources.getStringArray(trackTypesResId);
                                expander.description = pseudoPlaylist.description;
                                expander.author = pseudoPlaylist.author;
                                expander.category = pseudoPlaylist.category;
                                expander.image = pseudoPlaylist.image;
                                playlist = expander.addTracks(filenames, titles, descriptions, trackTypeNames).build();
                            }
                        }
                    }
                    // A cancelled expander overrides any result, so a playlist built after the
                    // cancel is discarded.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (null != playlist) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (null != playlist) {
                                final Intent intent1 = new Intent();
                                intent1.setAction("com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                // The real playlist replaces the pseudo-playlist before the
                                // broadcast, so receivers and the save below both use it.
                                Audio186899_PlaylistManager.setPlaylist(playlist);
                                intent1.putExtra(PLAYLIST_ID, playlist.id);
                                sendBroadcast(intent1);
                            }
                            // The save runs after the EXPANDED broadcast, so receivers may learn
                            // of the expansion before the file exists. The status then moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (shouldPersist) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error names
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME);
                // This saves whichever playlist is current when the intent is handled, not the one
                // that was current when the intent was sent.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //
                // This is already handled in the onStartCommand method; we don't do anything with it here.
                //
            }
        }
    }

    /**
     * String constant used to specify the filename to which to save or from which to load
     * the current playlist.  Also included in the broadcasts that report on a file.
     */
    public static final String FILENAME = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME";

    /**
     * String constant used to specify the maximum age (in milliseconds) of a file that can be loaded to provide
     * a playlist.  Older files will be rejected on load. For use as a key in an Intent that initiates a
     * LOAD operation.
     */
    public static final String MAX_AGE_MILLISECONDS = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Action request used to load a playlist file into the PlaylistManager's current playlist,
     * replacing what's currently there. Broadcasts intents to signal success or failure.
     */
    private static final String ACTION_LOAD = "com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.action.LOAD";

    /**
     * Action request used to save the PlaylistManager's current playlist to a file.
     * Broadcasts intents to signal success or failure.
     */
    private static final String ACTION_SAVE = "com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.action.SAVE";

    /**
     * String constant used to specify the resource ID of the array of filenames from which
     * a playlist is to be generated. For use as a key in an Intent that initiates a
     * EXPAND operation.
     */
    public static final String FILES_RES_ID = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILES_RES_ID";

    /**
     * String constant used to specify the resource ID of the array of titles from which
     * a playlist is to be generated. For use as a key in an Intent that initiates a
     * EXPAND operation.
     */
    public static final String TITLES_RES_ID = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * String constant used to specify the resource ID of the array of descriptions from which
     * a playlist is to be generated. For use as a key in an Intent that initiates a
     * EXPAND operation.
     */
    public static final String DESCRIPTIONS_RES_ID = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * String constant used to specify the resource ID of the array of track types from which
     * a playlist is to be generated. For use as a key in an Intent that initiates a
     * EXPAND operation.
     */
    public static final String TRACK_TYPES_RES_ID = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * String constant used to specify whether or not the current playlist should be saved immediately
     * after being expanded. For use as a key in an Intent that initiates a
     * EXPAND operation.
     */
    public static final String SAVE_AFTER_EXPANDING = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Action request used to expand the current pseudo-playlist into an actual playlist, using
     * resource arrays of files, titles, descriptions and track types.
     */
    private static final String ACTION_EXPAND = "com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.action.EXPAND";

    /**
     * Action request used to cancel a currently-active playlist-related operation.
     */
    private static final String ACTION_CANCEL = "com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.action.CANCEL";

    /**
     * String constant used to carry the ID of the playlist in the broadcasts.
     */
    public static final String PLAYLIST_ID = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * String constant used to carry the {@link Audio186899_PlaylistManager}'s current status
     * in the error and not-loaded broadcasts.
     */
    public static final String STATUS = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS";
}
