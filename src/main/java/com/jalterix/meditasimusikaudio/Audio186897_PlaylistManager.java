/*
 * Runs playlist jobs one at a time on a background worker, driven by LOAD, EXPAND, SAVE and CANCEL
 * intents, and reports each outcome as a broadcast. A loaded or expanded playlist is kept in a
 * static field that later EXPAND and SAVE requests read. Each job first records a status in shared
 * preferences, so other components can query progress through the static helpers. CANCEL is
 * handled early in onStartCommand on the main thread, setting flags that the running job checks,
 * while the other actions run in onHandleIntent in arrival order.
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

/*
 * Background service that loads, expands and saves the current playlist
 * and reports the outcome through broadcasts.
 */
public class Audio186897_PlaylistManager extends IntentService {
	
/**
 * Static, so it outlives any one service instance; it is replaced only after a successful load or
 * expand, and callers can also set it directly.
 */
private static Playlist currentPlaylist; 
	
	//file store used for loading and saving playlists
	private volatile Playlist.PlaylistFile storage;
	
	//builds the expanded playlist from resource arrays
	private volatile Playlist.PlaylistBuilder expander;
	
	//Service-level flag to signal loader that task was cancelled
	private volatile boolean	cancelled;
	
	/**
	 * In-memory copy of the last status written by setStatus; broadcasts read it for their STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Returns null when the file is missing, unreadable or stale, or when the store reports a
	 * cancel or error. An error sets ERROR_LOADING; on a cancel no status is set here, so it stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMilliseconds)
	{
		Playlist p=null;

		// The store is kept in the field rather than a local so that onStartCommand and onDestroy,
		// on another thread, can mark it cancelled mid-load.
		storage=new Playlist.PlaylistFile();
		if (storage!=null)
		{
			try {
				long now=System.currentTimeMillis();

				storage.open(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed())
				{
					long fileTime=storage.timestamp;
					// Example: with a maxAge of 86400000 and a file written two days ago, age is
					// 172800000, which exceeds the limit, so the status becomes STALE and null is
					// returned; a maxAge of zero or less skips the age check, and a negative age
					// means a timestamp in the future, which also counts as stale.
					long age=now-fileTime;
					// A stored playlist older than the allowed age is not used
					if (maxAgeMilliseconds>0 && (age<0 || age > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						p = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (storage.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
		
	}

	/*
	 * The status flag is kept in shared preferences so that other
	 * components can read it.
	 */
	static PlaylistStatus getStatus(ContextWrapper app) {		
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs=app.getSharedPreferences("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!=null) {
			if (prefs.contains("STATUS")) {
				String statusName=prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// A stored name that matches no constant makes valueOf throw
				// IllegalArgumentException.
				status=PlaylistStatus.valueOf(statusName);
			}
		}
		
		return status;
		
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist=playlist; }
	
	/**
	 * Returns true if a playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper app) {		
		// Reads the persisted status, so it reflects the service's last write even from another
		// component.
		return getStatus(app)==PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper app) {		
		PlaylistStatus status=getStatus(app);
		// EXPANDING counts as both loading and saving, so a caller checking either one sees an
		// expand in progress.
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper app) {		
		PlaylistStatus status=getStatus(app);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
	private void savePlaylist(Playlist playlist,String filename)
	{
		// A null or empty filename, or no current playlist, skips the store and reports
		// ERROR_SAVING with an error broadcast instead.
		if (playlist!=null && filename!=null && !"".equals(filename))
		{
			// Set here as well as by the SAVE branch because EXPAND also calls this method, and
			// onDestroy checks for SAVING to leave the store alone.
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistFile(playlist);
			if (storage!=null)
			{
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent i=new Intent();
					i.setAction("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);

				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			
		}

	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status=newStatus;
		// commit writes synchronously, so the new status can be read from preferences as soon as
		// this returns; the field is set first so the broadcasts that follow carry it.
		SharedPreferences prefs=getSharedPreferences("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs!=null)
		{
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null)
			{
				editor.putString("STATUS",status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename,String playlistId)
	{		
		Intent i=new Intent();
		i.setAction("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS",status.name());
		if (filename!=null)
		{
			i.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME",filename);
		}
		if (playlistId!=null)
		{
			i.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}

	/*
	 * Service hooks
	 */
	public Audio186897_PlaylistManager() {
		super("Audio186897_PlaylistManager");
	}

	@Override
    public void onCreate() {
        super.onCreate();
    }
    
	@Override
	public void onDestroy() {
		// During a save the store is not cancelled, so a save that has started can finish writing.
		if (status!=PlaylistStatus.SAVING)
		{
			if (storage != null && (storage.isPending() || storage.isRunning()) )
			{
				storage.state = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
		}
		
		if (expander != null && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * Intent handler
	 * 
	 * Handles load, expand, save and cancel requests.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean				saveAfterExpanding=false;
		
		if (intent!=null) {
			final String action = intent.getAction();
			if ("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME");
				// default maximum age is one day
				long maxAge=intent.getLongExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
				Playlist p=null;
				
				if (filename != null && !"".equals(filename))
				{
					p=loadPlaylist(filename,maxAge);
				
					/*
					 * Report cancellation if the service or one of its workers
					 * was cancelled.
					 */
					if (cancelled || (storage!=null && storage.isCancelled()) || expander!=null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p != null)
					{
						if (p!=null)
						{
							Intent i=new Intent();
							i.setAction("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.broadcast.PLAYLIST_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast goes out, so
							// receivers that call getCurrentPlaylist see the new one.
							currentPlaylist=p;
							i.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						}
					}
					else //playlist is not loaded
					{
						Intent i=new Intent();
						i.setAction("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells receivers the reason: STALE, NOT_FOUND, ERROR_LOADING, or
						// FRESH when nothing was read.
						i.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(i);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p=null;
				final Playlist source;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				final String filename;
				
				source=currentPlaylist;
				
				if (source!=null)
				{
					// The source id is captured up front so that error broadcasts name the
					// playlist the request started from.
					String oldId=source.id;
					
					// Each id defaults to 0 when the extra is missing, and getStringArray(0)
					// throws Resources.NotFoundException.
					filesResId=intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId=intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId=intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId=intent.getIntExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename=intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME");

					// A missing filename is null, which is not equal to the empty string, so the
					// flag is still read; a later save with that null name then ends in
					// ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding=intent.getBooleanExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// Checked before any resource work so that a CANCEL received earlier stops the
					// expansion without building anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else 
					{
						if (source!=null)
						{
							Resources res=getResources();
							if (res!=null)
							{
								// Stored in the field so a CANCEL arriving during addTracks can
								// call cancel on it from the main thread.
								expander=new Playlist.PlaylistBuilder(source.id,source.title);
								if (expander!=null)
								{
									String[] files=res.getStringArray(filesResId);
									String[] titles=res.getStringArray(titlesResId);
									String[] descriptions=res.getStringArray(descriptionsResId);
									String[] trackTypes=res.getStringArray(trackTypesResId);
									expander.description=source.description;
									expander.image=source.image;
									expander.author=source.author;
									expander.category=source.category;

									// The four arrays are passed to addTracks together; the new
									// playlist keeps the source's id, title, description, image,
									// author and category.
									p=expander.addTracks(files, titles, descriptions, trackTypes).build();

								}
							}
						}
					}
					
					// A cancel during the build wins over any result, so a playlist built anyway
					// is discarded and currentPlaylist keeps the source.
					if (expander != null && expander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldId);
					}
					else if (p!=null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (p!=null)
						{
							Intent i=new Intent();
							i.setAction("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast and
							// before the optional save, which writes this same instance.
							currentPlaylist=p;
							i.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.PLAYLIST_ID",p.id);
							sendBroadcast(i);
						}

						if (saveAfterExpanding && p!=null)
						{
							savePlaylist(p,filename);
						}
					}
					else // if p==null
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldId);
					}
				}
				else // if source==null
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.action.SAVE".equals(action))
			{
				// The status is set before savePlaylist so that isSaving is true at once;
				// savePlaylist then overwrites it with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename=intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist,filename);
			}
			else if ("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}	

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent runs queued on the worker,
		// so handling CANCEL here reaches a job already in progress instead of waiting behind it.
		if (intent!=null) {
			final String action = intent.getAction();
			if ("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.action.CANCEL".equals(action)) {
				
				cancelled = true;
				
				if (storage != null)
				{
					// Marking the store cancelled lets a running open or read notice it;
					// loadPlaylist then returns null and the LOAD branch reports
					// CANCELLED_LOADING.
					storage.state = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which also cancels any worker that is
				// still pending or running.
				stopSelf();
				
			}
		}
		// The intent is still passed to the superclass, so CANCEL is also queued and reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
