/*
 * Keeps a cache of audio entries keyed by source path and serves it through the AudioCache
 * interface, forwarding reads and writes to the wrapped cache field while it is non-null. Saving,
 * loading and downloading run in the separate services AudioCacheSaver, AudioCacheLoader and
 * FileDownloader, which are started by intent. Their result broadcasts return to three receivers
 * registered in onCreate, which update entries and rebroadcast them under AudioCache.broadcast
 * actions. Save and load each track one in-flight file name, and replies for any other name are
 * ignored. Switching to another cache file saves the current one first, then loads the queued name
 * when that save ends.
 */
package com.jalterix.meditasimusikaudio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound clients calling the AudioCache methods get an empty item, empty string, false or NONE, and
 * setters are dropped, once onDestroy has set cache to null.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * The receivers are registered in onCreate and unregistered and nulled in onDestroy, so a null
     * field means the receiver is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    private boolean saving;
    /**
     * Holds the cache file whose save is in flight, or an empty string when none is. saveCache
     * uses it to drop a repeat request, and the saver receiver uses it to match replies.
     */
    private String savingFileName;

    private boolean loading;
    /**
     * Holds the file whose contents the cache field last received from a LOADED reply. It stays
     * empty until then, and in that case requestCache loads at once instead of saving first.
     */
    private String loadedFileName = "";
    /**
     * Holds the cache file to load after the current save ends; empty means nothing is queued.
     */
    private String pendingFileName = "";
    /**
     * Holds the load in flight, working like savingFileName for AudioCacheLoader replies.
     */
    private String loadingFileName;

    /**
     * Starts as an empty map, is replaced by the map that arrives with LOADED, and is null after
     * onDestroy.
     */
    private AudioCache cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    /**
     * Optional callback set through setStatusListener, called after the status broadcast for each
     * change.
     */
    private StatusListener statusListener;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when a client binds again after all clients
        // have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // On a fresh instance cache is already a new map, so this only replaces a null cache or
        // the shared EMPTY_CACHE constant.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap();
        }

        // This listener stays on the first map only. A LOADED reply swaps in another map, and the
        // loader receiver then attaches an identical listener to it.
        cache.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fullPath, CacheItem.CacheState state) {
                broadcastStatus(fullPath, state);
                if (statusListener != null)
                    statusListener.onStatusChanged(fullPath, state);
            }
        });

        if (downloaderReceiver == null) {
            // Listens for the four FileDownloader outcomes. Adding CATEGORY_DEFAULT lets intents
            // that carry that category still match the filter.
            IntentFilter filter = new IntentFilter("com.jalterix.meditasimusikaudio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.jalterix.meditasimusikaudio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.jalterix.meditasimusikaudio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.jalterix.meditasimusikaudio.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalterix.meditasimusikaudio.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.jalterix.meditasimusikaudio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.jalterix.meditasimusikaudio.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);

                // Starting from an empty name rather than null gives saveCache a value to compare
                // against, so the first save of any non-empty name goes ahead.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalterix.meditasimusikaudio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.jalterix.meditasimusikaudio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.jalterix.meditasimusikaudio.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);

                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On API 33 and later the receiver is registered as not exported, so broadcasts from other
     * apps do not reach it. Older releases take no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, then the current cache is handed to the saver, and only then is
        // cache cleared, because saveCache returns early on a null cache. The saver's reply is no
        // longer heard here.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;

            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loading = false;
            loadingFileName = "";
        }

        // If nothing was ever loaded, loadedFileName is empty and saveCache writes nothing.
        // savingFileName was just reset, so an earlier in-flight save of the same name does not
        // block this one.
        saveCache(loadedFileName);

        // Detaching the listener stops later status changes on the map from broadcasting out of a
        // destroyed service.
        if (cache != null)
            cache.setStatusListener(null);
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // START and SET_ITEM only bring the service up. The other actions map onto saveCache,
        // loadCache, download and deleteCachedFile.
        if (action.equals("com.jalterix.meditasimusikaudio.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.jalterix.meditasimusikaudio.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.FILENAME");
            // A missing or empty FILENAME falls back to the shared default file. For example,
            // SAVE_CACHE sent with no extras writes com.jalterix.meditasimusikaudio_cache.dat.
            fileName = (fileName == null || fileName.length() == 0) ? "com.jalterix.meditasimusikaudio_cache.dat" : fileName;

            saveCache(fileName);
        } else if (action.equals("com.jalterix.meditasimusikaudio.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.FILENAME");
            fileName = (fileName == null || fileName.length() == 0) ? "com.jalterix.meditasimusikaudio_cache.dat" : fileName;

            loadCache(fileName);
        } else if (action.equals("com.jalterix.meditasimusikaudio.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.jalterix.meditasimusikaudio.AudioCache.action.DOWNLOAD")) {
            String fullPath = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY count as false when the extras are absent.
            boolean overwrite = intent.getBooleanExtra("com.jalterix.meditasimusikaudio.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", false);

            download(fullPath, overwrite, autoplay);
        } else if (action.equals("com.jalterix.meditasimusikaudio.AudioCache.action.DELETE")) {
            String fullPath = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI");

            deleteCachedFile(fullPath);
        }
        // If the process is killed, the system does not recreate the service until another start
        // request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Sends the whole cache to AudioCacheSaver as a Parcelable extra. The cast requires the cache
     * to be an AudioCacheMap.
     */
    private void saveCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;

        if (cache == null)
            return;

        // A repeat request for the name already being saved is dropped. A different name starts
        // another save and replaces savingFileName, so replies for the earlier name are then
        // ignored.
        if (fileName.equals(savingFileName))
            return;

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        saverIntent.putExtra("com.jalterix.meditasimusikaudio.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        saverIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FILENAME", fileName);

        // Recorded before the saver starts, so its SAVED, CANCELLED or ERROR reply can be matched
        // by name.
        saving = true;
        savingFileName = fileName;

        startService(saverIntent);
    }

    /**
     * Sends a generic error with an empty FILE and no message. It is used for save and load
     * failures, and for download errors that arrive without text.
     */
    void broadcastError()
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.jalterix.meditasimusikaudio.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FILE", "");
        sendBroadcast(errorIntent);
    }

    /**
     * Starts AudioCacheLoader. The map it produces only replaces cache when the matching LOADED
     * reply arrives, and nothing happens at all once cache is null.
     */
    void loadCache(final String fileName)
    {
        if (fileName == null || fileName.length() <= 0)
            return;

        if (cache == null)
            return;

        if (fileName.equals(loadingFileName))
            return;

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FILENAME", fileName);

        loading = true;
        loadingFileName = fileName;

        startService(loaderIntent);
        // Clears the queue when this was the queued name, so a later saver reply does not load it
        // a second time.
        if (fileName.equals(pendingFileName))
            pendingFileName = "";
    }

    /**
     * fileName must be non-null, since its length is read directly. Example: with a.dat loaded,
     * requesting b.dat queues b.dat and saves a.dat, and the saver reply then loads b.dat.
     * Requesting a.dat only clears the queue.
     */
    public void requestCache(final String fileName)
    {
        if (fileName.length() <= 0)
            return;

        // With nothing loaded yet there is no current cache to save, so the load starts directly.
        if (loadedFileName == null || loadedFileName.length() == 0) {
            loadCache(fileName);
            return;
        }

        if (!fileName.equals(loadedFileName)) {
            // the current cache is saved first; the requested one is loaded once saving ends
            pendingFileName = fileName;
            saveCache(loadedFileName);
        } else {
            pendingFileName = "";
        }
    }

    /**
     * Only an entry in DOWNLOADING is cancelled, so a QUEUED entry is left alone. The CANCELLED
     * state is set later, when FileDownloader's CANCELLED broadcast arrives.
     */
    public void cancelDownload(String fullPath)
    {
        if (cache == null)
            return;

        if (fullPath == null || fullPath.length() <= 0)
            return;

        CacheItem.CacheState state = cache.getState(fullPath);

        if (state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.jalterix.meditasimusikaudio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", fullPath);
            startService(intent);
        }
    }

    /**
     * Returns false when cache is null, the path is empty, the device is offline or the entry is
     * unknown. Otherwise it returns true before any deletion finishes, and the outcome arrives
     * later as DELETED or ERROR.
     */
    public boolean deleteCachedFile(final String fullPath)
    {
        if (cache == null)
            return false;

        if (fullPath == null || fullPath.length() <= 0)
            return false;

        if (!CacheSettings.isOnline())
            return false;

        boolean inCache = cache.isInCache(fullPath);

        if (!inCache)
            return false;

        final String toFullPath = cache.getPath(fullPath);

        // An entry with no recorded file path is left unchanged, yet the method still returns
        // true.
        if (toFullPath != null && toFullPath.length() > 0) {
            boolean fileExists = (new File(toFullPath)).exists();

            if (fileExists) {
                // The file is deleted by the task and the entry is updated in the callback. On
                // success the item goes back to READY and incomplete, so it can be downloaded
                // again. The callback goes through the service's setters, which skip the update
                // when onDestroy has already cleared cache.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            setComplete(fullPath, false);
                            setState(fullPath, CacheItem.CacheState.READY);
                            broadcastDeleted(fullPath, toFullPath);
                        } else {
                            // The message names the local file that could not be removed, and FILE
                            // carries the source path.
                            String errorMessage = getString(R.string.unable_to_delete_file, toFullPath);
                            broadcastError(fullPath, errorMessage);
                        }
                    }
                }).execute(toFullPath);
            } else {
                // The file is already gone from disk, so the entry is reset at once and no DELETED
                // broadcast is sent.
                cache.setComplete(fullPath, false);
                cache.setState(fullPath, CacheItem.CacheState.READY);
            }
        }

        return true;
    }

    /**
     * Used by both the saver and loader receivers, so the FILENAME extra holds a cache file name
     * rather than an audio path.
     */
    void broadcastCancelled(String fileName)
    {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.jalterix.meditasimusikaudio.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FILENAME", fileName);
        sendBroadcast(cancelIntent);
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public CacheItem getItem(String name) {
        // Falls back to CacheItem.empty() rather than null when cache has been cleared.
        return (cache != null) ? cache.getItem(name) : CacheItem.empty();
    }

    @Override
    public String getDirectory() {
        return (cache != null) ? cache.getDirectory() : "";
    }

    @Override
    public boolean contains(String fullPath) {
        return (cache != null) ? cache.contains(fullPath) : false;
    }

    @Override
    public boolean isInCache(String fullPath) {
        return (cache != null) ? cache.isInCache(fullPath) : false;
    }

    @Override
    public CacheItem.CacheState getState(String fullPath) {
        return (cache != null) ? cache.getState(fullPath) : CacheItem.CacheState.NONE;
    }

    @Override
    public String getPath(String fullPath) {
        return (cache != null) ? cache.getPath(fullPath) : "";
    }

    @Override
    public String getName(String fullPath) {
        return (cache != null) ? cache.getName(fullPath) : "";
    }

    @Override
    public void setSize(String fullPath, int size) {
        // Like the other setters, this is silently skipped while cache is null, which the deletion
        // callback relies on after onDestroy.
        if (cache != null)
            cache.setSize(fullPath, size);
    }

    @Override
    public void setSizeAndState(String fullPath, int size, CacheItem.CacheState state) {
        if (cache != null)
            cache.setSizeAndState(fullPath, size, state);
    }

    @Override
    public void setState(String fullPath, CacheItem.CacheState state) {
        if (cache != null)
            cache.setState(fullPath, state);
    }

    @Override
    public void setPath(String fullPath, String file) {
        if (cache != null)
            cache.setPath(fullPath, file);
    }

    @Override
    public void setComplete(String fullPath, boolean complete) {
        if (cache != null)
            cache.setComplete(fullPath, complete);
    }

    @Override
    public String createPath(String fullPath) {
        return (cache != null) ? cache.createPath(fullPath) : "";
    }

    /**
     * Returns true when the file is already present or a download was started. It returns false
     * when cache is null, the path is empty, or the device is offline and a download would be
     * needed.
     */
    public boolean download(String fullPath, boolean overwrite, boolean autoplay) {
        if (cache == null)
            return false;

        if (fullPath == null || fullPath.length() <= 0)
            return false;

        // Example: download(url, false, true) for a stored entry whose file exists sets READY,
        // sends ALREADY_IN_CACHE with AUTOPLAY true and returns true, even offline. If the file
        // was removed from disk, execution falls through to a fresh download.
        if (!overwrite && cache.isInCache(fullPath)) {
            String toFullPath = cache.getPath(fullPath);
            File file = new File(toFullPath);
            boolean fileExists = file.exists();

            if (fileExists) {
                cache.setState(fullPath, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fullPath, autoplay, toFullPath);
                return true;
            }
        }

        if (!CacheSettings.isOnline())
            return false;

        // QUEUED is set before the downloader starts; its DOWNLOADING broadcast later moves the
        // entry on.
        cache.setState(fullPath, CacheItem.CacheState.QUEUED);
        File folder = new File(cache.getDirectory());
        // The result of mkdirs is ignored. It also returns false when the directory already
        // exists.
        folder.mkdirs();

        // The target path is created and stored on the entry first, so the TO_PATH read back below
        // is that same value.
        String toFullPath = cache.createPath(fullPath);
        cache.setPath(fullPath, toFullPath);

        Intent serviceIntent = new Intent(this, FileDownloader.class);
        serviceIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", fullPath);
        serviceIntent.putExtra("com.jalterix.meditasimusikaudio.extra.TO_PATH", cache.getPath(fullPath));
        serviceIntent.putExtra("com.jalterix.meditasimusikaudio.extra.ACCEPT_HEADER", "audio/*");
        serviceIntent.putExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", autoplay);
        serviceIntent.putExtra("com.jalterix.meditasimusikaudio.extra.OVERWRITE", false);

        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        serviceIntent.putStringArrayListExtra("com.jalterix.meditasimusikaudio.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(serviceIntent);

        return true;
    }

    /**
     * The state is sent as its enum name, for example DOWNLOADING, so a receiver can map it back
     * with CacheItem.CacheState.valueOf.
     */
    void broadcastStatus(String fullPath, CacheItem.CacheState state) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.jalterix.meditasimusikaudio.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.jalterix.meditasimusikaudio.extra.STATUS", state.name());
        statusIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FILE", fullPath);
        sendBroadcast(statusIntent);
    }

    /**
     * Each of the three outcomes ignores replies for other names, clears the save tracking and
     * then loads any queued file. A queued switch therefore goes ahead even when the save was
     * cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.jalterix.meditasimusikaudio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.FILENAME");
                // A reply without a name, or for a save that a newer request has replaced, is
                // dropped.
                if (fileName == null || !fileName.equals(savingFileName))
                    return;

                broadcastSaved(fileName);

                saving = false;
                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.jalterix.meditasimusikaudio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName))
                    return;

                broadcastCancelled(fileName);

                saving = false;
                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.jalterix.meditasimusikaudio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName))
                    return;

                broadcastError();

                saving = false;
                savingFileName = "";

                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadCache(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    void broadcastSaved(String fileName)
    {
        Intent saveIntent = new Intent();
        saveIntent.setAction("com.jalterix.meditasimusikaudio.AudioCache.broadcast.SAVED");
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FILENAME", fileName);
        sendBroadcast(saveIntent);
    }

    /**
     * Only LOADED changes the cache. CANCELLED and ERROR keep the current map and loadedFileName
     * and just clear the load tracking.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.jalterix.meditasimusikaudio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.FILENAME");
                // Replies for any load other than the most recent one are dropped.
                if (fileName == null || !fileName.equals(loadingFileName))
                    return;

                // loadedFileName is updated before the broadcast, so a client reacting to LOADED
                // and calling requestCache compares against the new name.
                loadedFileName = fileName;
                // The previous map and its listener are dropped. Without the listener attached
                // below, status changes on the loaded entries would not broadcast or reach
                // statusListener.
                cache = (AudioCacheMap) intent.getParcelableExtra("com.jalterix.meditasimusikaudio.extra.AUDIO_CACHE");
                if (fileName.equals(pendingFileName))
                    pendingFileName = "";
                cache.setStatusListener(new StatusListener() {
                    @Override
                    public void onStatusChanged(String fullPath, CacheItem.CacheState state) {
                        broadcastStatus(fullPath, state);
                        if (statusListener != null)
                            statusListener.onStatusChanged(fullPath, state);
                    }
                });

                broadcastLoaded(fileName);

                loading = false;
                loadingFileName = "";
            } else if ("com.jalterix.meditasimusikaudio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName))
                    return;

                broadcastCancelled(fileName);

                loading = false;
                loadingFileName = "";
            } else if ("com.jalterix.meditasimusikaudio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName))
                    return;

                broadcastError();

                loading = false;
                loadingFileName = "";
            }
        }
    }

    void broadcastLoaded(String fileName)
    {
        Intent loadIntent = new Intent();
        loadIntent.setAction("com.jalterix.meditasimusikaudio.AudioCache.broadcast.LOADED");
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FILENAME", fileName);
        sendBroadcast(loadIntent);
    }

    /**
     * Looks entries up by FROM_URI and ignores paths the current cache does not contain, such as a
     * download begun before another cache file was loaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.jalterix.meditasimusikaudio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fullPath = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI");
                if (fullPath == null || fullPath.length() <= 0 || !cache.contains(fullPath))
                    return;

                final String toFullPath = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.TO_PATH");

                // The entry moves from QUEUED to DOWNLOADING, which is the state cancelDownload
                // checks for.
                cache.setState(fullPath, CacheItem.CacheState.DOWNLOADING);
                broadcastDownloading(fullPath, toFullPath);
            }

            if ("com.jalterix.meditasimusikaudio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fullPath = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI");
                if (fullPath == null || fullPath.length() <= 0 || !cache.contains(fullPath))
                    return;

                final String toFullPath = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.TO_PATH");

                // Marking the entry complete is what lets isInCache-based checks in download and
                // deleteCachedFile treat the file as stored.
                cache.setComplete(fullPath, true);
                cache.setState(fullPath, CacheItem.CacheState.DOWNLOADED);

                // AUTOPLAY is passed back unchanged from the download request, so the client can
                // decide whether to start playback.
                boolean autoplay = intent.getBooleanExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", false);
                broadcastDownloaded(fullPath, toFullPath, autoplay);
            } else if ("com.jalterix.meditasimusikaudio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fullPath = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI");
                if (fullPath == null || fullPath.length() <= 0 || !cache.contains(fullPath))
                    return;

                // Only the state changes here; clients learn of the cancellation through the
                // status broadcast and listener.
                cache.setState(fullPath, CacheItem.CacheState.CANCELLED);
            } else if ("com.jalterix.meditasimusikaudio.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fullPath = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI");
                if (fullPath == null || fullPath.length() <= 0 || !cache.contains(fullPath))
                    return;

                // The ERROR state is set whether or not the downloader supplied a message.
                cache.setState(fullPath, CacheItem.CacheState.ERROR);

                String error = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    // the downloader's message goes in ERROR_MESSAGE and the source path in FILE
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.jalterix.meditasimusikaudio.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.jalterix.meditasimusikaudio.extra.ERROR_MESSAGE", error);
                    errorIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FILE", fullPath);
                    sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
            }
        }
    }

    /**
     * Tells clients which source is downloading and where the file will be written.
     */
    void broadcastDownloading(String fullPath, String toPath)
    {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.jalterix.meditasimusikaudio.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", fullPath);
        downloadingIntent.putExtra("com.jalterix.meditasimusikaudio.extra.TO_PATH", toPath);
        sendBroadcast(downloadingIntent);
    }

    /**
     * Sent after the entry is complete and DOWNLOADED, with the autoplay flag from the original
     * request.
     */
    void broadcastDownloaded(String fullPath, String toPath, boolean autoplay)
    {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.jalterix.meditasimusikaudio.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", fullPath);
        downloadedIntent.putExtra("com.jalterix.meditasimusikaudio.extra.TO_PATH", toPath);
        downloadedIntent.putExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", autoplay);
        sendBroadcast(downloadedIntent);
    }

    /**
     * Carries a readable message in ERROR_MESSAGE and the source path in FILE, unlike the
     * no-argument form, which leaves FILE empty.
     */
    void broadcastError(String fileName, String message)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.jalterix.meditasimusikaudio.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.jalterix.meditasimusikaudio.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FILE", fileName);
        sendBroadcast(errorIntent);
    }

    /**
     * Sent only after FileDeleteTask reports success and the entry has been reset to READY and
     * incomplete.
     */
    void broadcastDeleted(String fullPath, String path)
    {
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.jalterix.meditasimusikaudio.AudioCache.broadcast.DELETED");
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deleteIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", fullPath);
        deleteIntent.putExtra("com.jalterix.meditasimusikaudio.extra.TO_PATH", path);
        sendBroadcast(deleteIntent);
    }

    /**
     * Uses the same three extras as DOWNLOADED, so a client can handle a cached file and a fresh
     * download in the same way.
     */
    void broadcastAlreadyInCache(String fullPath, boolean autoplay, String path)
    {
        Intent alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction("com.jalterix.meditasimusikaudio.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", fullPath);
        alreadyInCacheIntent.putExtra("com.jalterix.meditasimusikaudio.extra.TO_PATH", path);
        alreadyInCacheIntent.putExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", autoplay);
        sendBroadcast(alreadyInCacheIntent);
    }
}
