/*
 * A background service for playlists. LOAD, EXPAND and SAVE run one at a time on the IntentService
 * worker thread, while CANCEL is acted on in onStartCommand on the main thread so it can interrupt
 * work already running. Results go out as broadcasts, and the working playlist lives in a static
 * field read and written through getCurrentPlaylist and setCurrentPlaylist. Each step is recorded
 * both in the status field and in a private SharedPreferences entry, so other components can poll
 * isLoading, isExpanding or isSaving. EXPAND and SAVE act on the current playlist, so a LOAD or a
 * setCurrentPlaylist call must come first.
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

public class Audio186874_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RESID = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES_RESID = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RESID = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.broadcast.ERROR";

    public Audio186874_PlaylistManager() {
        // The name given to super becomes the worker thread's name.
        super("Audio186874_PlaylistManager");
    }

    /**
     * Returns the stored playlist only if it is no older than maxAge; maxAge <= 0 accepts any age.
     * A save time in the future gives a negative age, which counts as stale. Otherwise it returns
     * null. Status records STALE, NOT_FOUND or ERROR_LOADING (also when open fails without
     * throwing), but is left unchanged when open is cancelled.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can flag this open as cancelled from the
        // main thread.
        fileStore = new Playlist.PlaylistFile();
        if (fileStore != null) {
            try {
                // The clock is read before open, so time spent opening does not add to the file's
                // age. Example: saved at T, read at T+3600000 with maxAge 86400000 gives age
                // 3600000, which is within the limit, so the playlist is read and the status
                // becomes FRESH.
                long now = System.currentTimeMillis();
                fileStore.open(this, playlistFilename);
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long fileAge = now - fileStore.timestamp;
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        // FRESH is set only after readPlaylist returns. If the read throws, the
                        // status ends as ERROR_LOADING instead.
                        playlist = fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Writes the playlist through a new PlaylistFile. On success it sets SAVED and broadcasts the
     * filename. A null playlist, a null or empty filename, or an IOException all end as
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {

        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            // SAVING is recorded before writing, so onDestroy leaves this write running instead of
            // cancelling it.
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistFile(playlist);
            if (fileStore == null) {
                return;
            }
            try {
                fileStore.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * These fields are volatile because the worker thread writes them and the main thread reads or
     * changes them in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistFile fileStore;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Once set, this stays true for the life of the service instance, so any later LOAD or EXPAND
     * handled by the same instance reports cancelled.
     */
    private volatile boolean cancelRequested = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives each service instance and is shared with every caller in
     * the process.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted status, so it works from any component even while the service is not
     * running. It returns UNKNOWN if no status was ever written. A stored name that is not a
     * PlaylistStatus makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusFromPreferences = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusFromPreferences);
            }
        }
        return status;
    }

    /**
     * Updates the field used in broadcasts and the preference used by the static queries. commit
     * writes synchronously, so the new value is stored before the next step starts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Carries the current status name so a receiver can tell which step failed. The filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted. A pending or running file open is flagged
        // cancelled, and a pending or running expansion is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null) {
                if (fileStore.isPending() || fileStore.isRunning()) {
                    fileStore.state = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
            }
        }
        if (this.expander != null) {
            if (this.expander.isPending() || this.expander.isRunning()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a file open or
        // expansion already in progress. The intent is still passed to super, so it is also queued
        // for onHandleIntent, which does nothing with it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (fileStore != null) {
                    fileStore.state = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded first, so isLoading reports true while the file is opened.
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    final Playlist playlist = loadPlaylist(playlistFilename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns. A playlist read in
                    // the meantime is discarded, and CANCELLED_LOADING replaces whatever status
                    // loading set.
                    if (cancelRequested || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        // The broadcast carries the status so the receiver can tell why loading
                        // failed: STALE, NOT_FOUND or ERROR_LOADING.
                        if (playlist == null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced before the broadcast, so a
                                // receiver can fetch it right away. The status stays FRESH.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist. Without one it ends in
                // ERROR_EXPANDING and a null playlist id.
                Playlist originalPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                    // A missing resource-id extra defaults to 0, which getStringArray rejects with
                    // Resources.NotFoundException; nothing in this method catches it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TYPES_RESID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving runs only when the flag is true and the filename is not empty. A null
                    // filename passes this test but then ends as ERROR_SAVING inside savePlaylist.
                    final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlistExpanded = null;
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        if (originalPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Kept in a field so a CANCEL or onDestroy can cancel addTracks
                                // and build while they run.
                                expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(typesResId);
                                    // Only the id, title and these four fields come from the
                                    // original playlist. The builder's tracks come from the
                                    // resource arrays alone.
                                    expander.description = originalPlaylist.description;
                                    expander.author = originalPlaylist.author;
                                    expander.image = originalPlaylist.image;
                                    expander.category = originalPlaylist.category;
                                    playlistExpanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled build is reported
                    // as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlistExpanded == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlistExpanded != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes current before the broadcast, and
                                // a following save writes this expanded playlist.
                                setCurrentPlaylist(playlistExpanded);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
                                sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so the status then moves
                            // on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlistExpanded, playlistFilename);
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. If no current playlist exists, this ends as
                // ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

}
