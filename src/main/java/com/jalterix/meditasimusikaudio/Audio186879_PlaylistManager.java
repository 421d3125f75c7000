/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through broadcasts. A LOAD reads a playlist file, rejects it
 * when it is older than a maximum age, and makes it the static current playlist. An EXPAND
 * rebuilds the current playlist with tracks from four string-array resources and can chain a save,
 * while a SAVE writes the current playlist to a file. Every step records a PlaylistStatus both in
 * a field and in shared preferences, so the static is-checks can read progress from any context. A
 * CANCEL is caught in onStartCommand on the main thread, where it flags the service, cancels the
 * active reader or builder and stops the service.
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

public class Audio186879_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by CANCEL and read on the worker thread, hence volatile. Nothing
     * resets it, so once set it marks every later LOAD of this service instance as cancelled and
     * ends every later EXPAND before it starts.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance and is shared with other components
     * through getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it only on
     * success.
     */
    private static Playlist currentPlaylist;
    /**
     * The builder and file handle in use are kept in fields so onStartCommand and onDestroy, on
     * the main thread, can cancel them; loader is reused for both reads and saves.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFile loader;
    /**
     * Mirror of the last status written by setStatus; broadcastError and the NOT_LOADED broadcast
     * read it, so callers set the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio186879_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio186879_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Loads the playlist stored in the given file. Returns null if the file is missing,
     * could not be read, or is older than maxage milliseconds (when maxage is positive).
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // When the read was cancelled, no status is set here and the caller's LOADING
                // remains. A failed read sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age of the stored file: with now at 1,000,000 and a timestamp of 900,000,
                    // diff is 100,000 ms, far below the default 86,400,000 ms, so the file reads
                    // as FRESH.
                    long diff = now - loader.timestamp;
                    // A negative diff means a timestamp in the future and also counts as stale; a
                    // maxage of zero or less turns the age check off.
                    if (maxage > 0 && (diff < 0 || diff > maxage)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is parsed only after the age check passes, so a stale file
                        // is never read past its header.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file yields NOT_FOUND and a null result; the LOAD handler then sends
                // PLAYLIST_NOT_LOADED rather than an error broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when nothing is stored yet. valueOf
     * throws IllegalArgumentException for text that is not a constant name; setStatus only ever
     * writes name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);

                // Returning here skips the shared failure path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Stores the status in memory and persists it to the shared preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager",
                Context.MODE_PRIVATE
        );

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored value is in place before any
                // following broadcast goes out and a receiver calling getStatus sees it.
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the status field, so it must follow the setStatus that names the failure; the filename
     * and playlist id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcast.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcast.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(broadcast);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = getStatus(context);
        expanding = (status == PlaylistStatus.EXPANDING);
        return expanding;
    }
    
    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;

        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading.
        loading = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

        return loading;
    }
    
    static boolean isSaving(ContextWrapper context) {
        boolean saving = false;

        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving, as an expansion can chain a save.
        saving = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to run on; otherwise a running or pending read is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
            }
        }

        // The builder is cancelled whatever the status.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            
            if ("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.action.LOAD".equals(action)) {
                // The status is set before the filename check, so even a request with no filename
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME");
                // Falls back to 86,400,000 ms, one day, when the extra is absent.
                long maxage = intent.getLongExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = null;

                    playlist = loadPlaylist(filename, maxage);

                    // Cancellation wins over any result: a playlist that was read is dropped, the
                    // current playlist stays as it was, and the status moves from whatever
                    // loadPlaylist set to CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The current playlist is replaced before the broadcast goes out,
                                // so receivers can fetch it at once; the status stays FRESH.
                                currentPlaylist = playlist;

                                broadcast.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING, which a failed header read also gives.
                            broadcast.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }                        
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }                
            } else if ("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a current playlist from an earlier LOAD or setCurrentPlaylist;
                // without one the result is ERROR_EXPANDING with no playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException for any other id, including the default 0, and
                    // nothing here catches it.
                    int filesResId = intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistSaveFilename = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME");

                    // A missing filename extra passes the empty-string test, and savePlaylist then
                    // turns it into ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(playlistSaveFilename) && intent.getBooleanExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expanded = null;

                    // A CANCEL that arrived before this intent was handled stops the expansion
                    // before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder takes the id and title at construction and the
                                // remaining metadata through fields, then gets tracks from four
                                // arrays in the order files, titles, descriptions, types.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] filenames = res.getStringArray(filesResId);
                                    String[] labels = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] types = res.getStringArray(typesResId);

                                    expander.description = playlist.description;

                                    expander.category = playlist.category;
                                    expander.author = playlist.author;
                                    expander.image = playlist.image;
                                    expanded = expander.addTracks(filenames, labels, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked first, so a playlist built after a CANCEL is
                    // discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is replaced before the broadcast, so receivers
                            // see the expanded version.
                            currentPlaylist = expanded;

                            broadcast.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcast);
                        }

                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, playlistSaveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the current playlist is; when it is null, savePlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL is handled here, on the main thread, because the worker thread handles
            // intents one by one and would only reach it after the current work ends.
            if ("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf asks the service to stop, which leads to onDestroy. The intent still
                // goes to super.onStartCommand, which queues it for onHandleIntent, where CANCEL
                // does nothing.
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

}
