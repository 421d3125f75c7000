/*
 * Runs an audio playlist screen. It builds the playlist from resource arrays or gets it from the
 * playlist manager service, hands it to the bound playback service, and mirrors that service's
 * state in a list, seek bar, play/pause buttons and title text. onStart binds the service and
 * registers three receivers, and onStop saves an expandable playlist and undoes those steps.
 * Playlist broadcasts swap in the manager's current playlist and carry over the service's current
 * track. Shuffle and repeat modes live in shared preferences and are copied to both the screen's
 * and the service's playlist.
 */
package com.jalterix.meditasimusikaudio;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio186902 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener { 
	
	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable asks it about
	 * the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	private String statusText;
	/**
	 * Set only when the service connection reports in and cleared in onDestroy. Binding is
	 * asynchronous, so almost every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * onStop cancels and forgets this task, so a check never outlives the started state.
	 */
	private CacheCheckTask cacheCheckTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState captures it only while the
	 * dialog is showing, and onPrepareDialog reapplies it to the description.
	 */
	int trackInfoScrollY;
	/**
	 * These strings feed the sections of the track info dialog and go into the saved state, so a
	 * dialog that is open survives recreation with the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. While it is non-null a lookup counts as in
	 * progress and it is saved as a parcelable under "GettingTrackInfo".
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running details lookup. The progress dialog's cancel listener and onDestroy cancel it,
	 * and showTrackInfo and clearTrackInfo forget it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * hasNewHtml compares stream URLs against this value. It is saved and restored under
	 * "LastBad7Html", and volatile makes a write from any thread visible to later reads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when Playlist.isExpandable says the resource tracks need expanding. The playlist then
	 * comes from the manager service and is saved again in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a create with no saved state, so a rotation never restarts the first track;
	 * playFirstTrackOnFreshStart clears it after its single run.
	 */
	private boolean needsInitialLoad;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is built, and also when the refresh action is removed;
	 * showRefreshProgress and hideRefreshProgress test it first.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress request made before the menu existed; onCreateOptionsMenu replays it
	 * and the saved state keeps it across recreation.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment showTrackInfo opens the info dialog until OK or cancel closes it;
	 * onCreate uses it to choose the playlist load age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheLoader cacheLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app-name resource has not been looked up; onCreate fills it once and the share
	 * paths use it as the fallback text.
	 */
	int fallbackNameRes = -1;
	/**
	 * The sound type waiting for permission (1 ringtone, 2 notification, 3 alarm) and the row it
	 * applies to. -1 in either means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionIndex = -1;
	/**
	 * Replaced in onStart from the podcast preferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast is reused by showToast, so each new message changes its text rather than creating
	 * another toast.
	 */
	private Toast toast = null;
	/**
	 * Placeholder tints; applyThemeColors in onCreate replaces both before any control is tinted.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceStarting is set as soon as bindService is called. onStop unbinds when either flag is
	 * set, so a bind that has not connected yet is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	/**
	 * Feature switches, all true here. They decide which context-menu entries are added and which
	 * context actions run.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOnToolbar = true;
	/**
	 * Phase of the time-text blink; each tick of blinkTimer shows or hides the text and then flips
	 * this flag.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Builds the share line for one item: its title with any artist, album and year in
	 * parentheses, then the web URI when the item has one. Example: title "Rain", artist "A", no
	 * album, year "2001" gives "Rain (A, 2001)" before formatting. A blank title falls back to the
	 * item URI, and a null item gives "".
	 */
	private String describeItem(AudioItem item) {
		
		String listeningTo;
		if (item != null) {
			listeningTo = item.title;
			if (listeningTo != null && listeningTo.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				
				// Parentheses appear only when at least one detail exists, so a title with no
				// details is left bare.
				if (hasArtist || hasAlbum || hasYear) {
					String details = listeningTo + " (";
					// Each later detail is joined with ", ". The first one present opens the list,
					// which is why the branches are nested.
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					listeningTo = details + ")";
				}
				// Only items whose URI is a web address get it appended, separated by one space.
				if (item.hasWebUrl()) {
					if (listeningTo.length() > 0) {
						listeningTo = listeningTo + " ";
					}
					listeningTo = listeningTo + item.uri;
				}
			} else {
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					listeningTo = item.uri;
				} else {
					listeningTo = "";
				}
			}
		} else {
			listeningTo = "";
		}
		// Empty stays empty rather than being put into the listening_to format, so callers can
		// spot the case and substitute the app name.
		return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
	}
	
	/**
	 * Runs in the background to match the cache service's records to the playlist and to playback.
	 * It returns TRUE when any record changed, and onPostExecute then redraws the list. activity
	 * must be assigned before execute, because doInBackground uses it without a null check.
	 */
	final class CacheCheckTask extends AsyncTask<Object,Object,Object> {

		
		Audio186902 activity;


		@Override
		protected final Object doInBackground(Object... params) {
			
			boolean changed;

			// Both the playlist and a cache service reference are needed; otherwise the run
			// reports no change.
			if (activity.playlist != null && activity.audioCacheService != null) {

				final boolean cachingAllowed = CacheSettings.isCacheEnabled();
				final boolean downloadsAllowed = CacheSettings.isDownloadAllowed();

	    		if (activity.audioService != null) {

					// playlistPlaying means the service holds this list. When it does not,
					// currentTrack is the empty item, so no row counts as the current track below.
					final boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());

					final AudioItem currentTrack = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = activity.playlist.size();
					changed = false;

					// The loop stops early once the task is cancelled, so the cancel(true) in
					// onStop ends the walk between items.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {

						final AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							final String uri = item.uri;
							
							final boolean trackMatches = item.isSameTrack(currentTrack);
							
							if (activity.audioCacheService.contains(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked complete is downgraded when caching is off or
								// its file no longer exists on disk, so the row stops showing it
								// as cached.
								if (cacheItem.complete && !(cachingAllowed && activity.isCachedFileAvailable(uri))) {
									activity.audioCacheService.setComplete(uri, false);
	    							changed = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state; 

								// Queued entries start downloading only while downloads are
								// allowed, and only for downloadable items that are not live
								// streams.
								if (downloadsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!playlistPlaying || !trackMatches) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
			    						changed = true;
									}
								}
							}
							// The current track's record then takes the service state: STREAMING
							// or PLAYING while it plays, PAUSED when paused. A stopped service
							// leaves the record unchanged.
							if (playlistPlaying && trackMatches) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
		    							activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
			    						changed = true;
									} else {
		    							activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
			    						changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
		    						changed = true;
								}
							}
						}
					}
				}
				else {
					// With no playback service, only the completeness check runs, because there is
					// no current track to compare with.
					final int trackCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							if (activity.audioCacheService.contains(uri)
									&& activity.audioCacheService.getItem(uri).complete
									&& !(cachingAllowed && activity.isCachedFileAvailable(uri))) {
								activity.audioCacheService.setComplete(uri, false);
								changed = true;
							}
						}
					}
				}
			} 
			else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				changed = false;
			}
			
			// Boxed, because AsyncTask here is typed on Object.
			return Boolean.valueOf(changed);
		}


		@Override
		protected final void onCancelled() {
		}


		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a Boolean, so this unboxing cannot see null.
			boolean changed = (Boolean) result;
			
			// The list is redrawn only for a run that finished uncancelled and changed something.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
	}

    // Use the current connection to bind to the service by passing
	// the connection object, which receives information about the 
	// state of the service connection.
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

		// Called when the connection with the service is established
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			// The service's binder carries a reference to the service itself, which is why the
			// cast and get() replace an IPC interface.
			ServiceBinder binder = (ServiceBinder) iBinder;
            // Return a reference to the service so the activity can call service methods.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			
			// Position and duration can be read from the service now, so the seek bar is brought
			// up to date at once.
			updateSeekBar();
			
			// A service paused on this list resumes the blinking time text, as the Paused
			// broadcast would.
			if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			
			// Three cases: a service with no list or an empty one receives ours; a service holding
			// the same list has its instance adopted; a service playing another list is left
			// untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The playlist doesn't exist on the service or it's empty,
					// so copy the current playlist to it.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.matches(servicePlaylist)) {
					// After this assignment the screen and the service share one Playlist object,
					// so index and state changes made on either side are seen by both.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					// The adapter is pointed at the adopted instance so rows reflect the service's
					// current index.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// The other half of the first-load rule in refreshList: whichever of the service
				// connection and the list load comes second starts track 0 if the service is
				// stopped or paused on another list, and the flag stops it from happening twice.
				playFirstTrackOnFreshStart();
			}

			// Repeats what onCreate set up, now with the service available for the mode lookups.
			updateModeIcons();
			
        }

		// Called when the connection with the service disconnects unexpectedly
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};
	
    // Use the current connection to bind to the service by passing
	// the connection object, which receives information about the 
	// state of the service connection.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// Called when the connection with the service is established
		public final void onServiceConnected(ComponentName className, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
            // Return a reference to the service so the activity can call service methods.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			// Once connected, the cache service is asked to load the cache file named after this
			// screen.
			audioCacheService.requestCache("Audio186902_cache.dat");
        }

		// Called when the connection with the service disconnects unexpectedly
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Dropping the loader makes the next use rebuild it against a fresh connection.
			cacheLoader = null;
		}
	};
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	
	/**
	 * Turns playback service broadcasts into UI updates. All broadcasts are ignored unless the
	 * service holds this screen's playlist, so another screen's playback never moves these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlaylistPlaying()) {
				return;
			}
			
			// The state extra must be the exact name of a PlaybackState constant; valueOf throws
			// for any other string and for null.
			if ("com.jalterix.meditasimusikaudio.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.STATE");
				intent.getIntExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
				switch (playerState) {
				// Preparing shows the pause button, stops the blink and zeroes the seek bar and
				// time, and sets the title from the service.
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				// Stopped clears the title unless it already shows the "no track" text.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				// Paused shows the play button and starts blinking the time text; Playing restarts
				// the seek updater through updateSeekBar.
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				default:
					break;
				}
				
				// Every state change redraws the rows, so per-row play state indicators follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.jalterix.meditasimusikaudio.broadcast.POSITION_CHANGED".equals(action)) {
				// Position broadcasts are skipped until the seek bar has been looked up; the
				// position feeds both the bar and the time text.
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.jalterix.meditasimusikaudio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.jalterix.meditasimusikaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.NOW_PLAYING_TEXT");
				// An empty text becomes "no track". While the service is stopped, a title already
				// showing something other than "no track" is blanked instead of being overwritten.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTitleText(text);
			} else if ("com.jalterix.meditasimusikaudio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.jalterix.meditasimusikaudio.broadcast.ERROR".equals(action)) {
				// Error messages replace the title text; a missing message leaves the title as it
				// was.
				String text = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.ERROR_MESSAGE");
				if (text != null) {
					setTitleText(text);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver  {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.jalterix.meditasimusikaudio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Reacts to the playlist manager service. LOADED and EXPANDED swap in the manager's current
	 * playlist, NOT_LOADED falls back to expanding, and an expansion error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver  {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// Worked out before the playlist is replaced: the service follows the new list
				// only if it held the old one or had none.
				final boolean audioServicePlaylistMatches = audioService != null && 
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Modes come from preferences and overwrite whatever the loaded playlist carries,
				// so the user's last choice wins.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio186902_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// syncServicePlaylist runs before refreshList, so the new list already has the
					// service's current index when the rows are bound.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// A loaded list is saved straight away. An expanded one is not saved here,
					// because expandPlaylist asked the manager to save after expanding.
					savePlaylist();
					
					if (audioServicePlaylistMatches) {
						// Update the playlist of the service
						audioService.setPlaylist(playlist);
						// Reset the index so playback will start from the beginning.
						audioService.startPosition = 0;
					}
					
					updateSeekBar();
					if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt by expanding the resource
				// tracks.
				expandPlaylist();
				
			} else if ("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				final boolean audioServicePlaylistMatches = audioService != null && 
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio186902_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
	
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (audioServicePlaylistMatches) {
						// Update the playlist of the service
						audioService.setPlaylist(playlist);
						// Reset the index so playback will start from the beginning.
						audioService.startPosition = 0;
					}
				}
				
				// Stop the progress indicator
				hideRefreshProgress();
			} else if ("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant; of the statuses, only
				// ERROR_EXPANDING stops the spinner.
				final String statusString = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						// Stop the progress indicator
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}


	/**
	 * Copies the service's current track and playback state onto a newly arrived playlist, then
	 * makes it the service's list. Example: the service is on track X at index 3 and X moved to
	 * index 5. The check at index 3 fails, indexOf finds 5, and the new list selects 5. A null
	 * service or null list does nothing.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// Note that this compares the service list with the playlist field. Both callers
				// assign the field to newPlaylist just before the call, so the two are the same
				// here.
				if (!servicePlaylist.equals(playlist)) {
					
					// If the playlist arrays don't match, look for a matching URI 
					if (!servicePlaylist.matches(newPlaylist)) {
						// Returns before setPlaylist, so a service playing an unrelated list keeps
						// it and the new list keeps its own selection.
						return;
					}
					
					// Get currently playing track index from service
					int index = servicePlaylist.getCurrentIndex();
					
					// The service's own index is trusted only if the new list has the item the
					// service reports as current at it. Otherwise the current item is looked up in the new list
					// by identity, then by URL. If the service has no current item, the index
					// becomes -1.
					if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						
						// Try to find track using currently playing AudioItem
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					
					// An index of -1 or one outside the list leaves the new list's selection
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						// Select the track
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// Update the playlist state from the service
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
				
			// Update the playlist of the service
			audioService.setPlaylist(newPlaylist);
			// Reset the index so playback will start from the beginning.
			audioService.startPosition = 0;
		}
	}
	
    
    /**
     * Asks the manager service to load the saved JSON playlist. maxAge is passed in milliseconds:
     * callers use 86400000 (24 hours) or 0. The reply arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
    	
    	Intent playlistIntent = new Intent("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.action.LOAD", null, this, Audio186902_PlaylistManager.class);

    	playlistIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", "Audio186902_playlist.json");
    	playlistIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
    }
    
    /**
     * Asks the manager to expand the resource tracks into a full playlist and save the result. A
     * builder-made playlist with this screen's file name, modes and owner class is registered with
     * the manager before the intent goes out. The four resource-array ids travel as extras, and
     * the refresh spinner runs until EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
		
    	Intent playlistIntent = new Intent("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio186902_PlaylistManager.class);
    	
    	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	builder.fileName = "Audio186902/playlist_661809_517578_186902";
    	
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();

		// The owner is this class's runtime name, which the manager's broadcasts carry back to
		// this screen only through its own action strings.
		builder.ownerClass = getClass().getName();
		
		Playlist pendingPlaylist = builder.build();
		
    	Audio186902_PlaylistManager.setCurrentPlaylist(pendingPlaylist);

		playlistIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio186902_track_files);
		playlistIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio186902_track_titles);
		playlistIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio186902_track_descriptions);
		playlistIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio186902_track_types);
		
    	// The same JSON file name that startPlaylistLoad reads, so a later load finds what this
    	// expansion saves.
    	playlistIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", "Audio186902_playlist.json");

		playlistIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistIntent);

    	// Start the progress indicator
    	showRefreshProgress();
	}
    
    /**
     * Publishes the screen's playlist as the manager's current one, then asks the manager to write
     * it to the JSON file that loads read.
     */
    private void savePlaylist() {
		
    	Intent playlistIntent = new Intent("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.action.SAVE", null, this, Audio186902_PlaylistManager.class);

    	playlistIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", "Audio186902_playlist.json");

    	Audio186902_PlaylistManager.setCurrentPlaylist(playlist);

		startService(playlistIntent);
	}


	/**
	 * The mode is stored by name under REPEAT_MODE in a shared preferences file that setRepeatMode
	 * also writes; a missing key gives OFF. valueOf throws if the stored text is not a constant
	 * name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// The playlist and service fallbacks apply only when the preference lookup yields no mode.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}


	/**
	 * Same pattern as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
    
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists re-sync on return. A list the manager had expanded is expanded
		// again, while a saved one is reloaded with a 24-hour age limit.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio186902_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// 50 is the request code requestSettingsPermission uses for the system write-settings
		// screen.
		switch (requestCode) {
		case 50:
			// Check permission
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
					requestWritePermission(pendingPermissionRequest, pendingPermissionIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
			break;
		}
		
		// super runs for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setToolbarTitle(R.string.Audio186902_activity_title);
    	
        // The controls layout is inflated into the stub. NO_ID keeps the id declared in the
        // inflated layout instead of overriding it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
        	stub.setInflatedId(View.NO_ID);
        	View inflated = stub.inflate();

    		if (inflated == null) {
            	stub.setVisibility(View.GONE);
    		}
        }

        // The play and pause buttons are cached here and reused by updatePlayPauseButtons, which
        // performs the same lookup if they are still null.
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
        	shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
        	repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; this line and later calls such as playTrack
        // dereference recyclerView without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of the whole view when only row contents change.
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // -1 means the app name id was not looked up yet.
        if (fallbackNameRes == -1) {
        	fallbackNameRes = AppUtils.getAppNameResId(this);
        }
        
        // Set when track info was showing or being fetched before the restart
        boolean trackInfoPending = false;
        
        // Restores what onSaveInstanceState wrote, using the same keys. That includes the
        // misspelled "LastBad7Html", which must stay identical in both places.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in flight or an open dialog both count, and either makes the playlist load
            // below ignore its age limit.
            trackInfoPending = pendingTrackInfoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		// Puts the last status line back on screen and records it again in statusText.
        		setTitleText(statusText);
        	}
        	
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a create with no saved state may auto-play the first track, once both the playlist
        // and the service are ready.
        needsInitialLoad = savedInstanceState == null;

    	// When the manager is idle this screen picks the playlist source now. When the manager is
    	// busy, the else branch waits for its broadcasts instead of starting a second job.
    	if (!Audio186902_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio186902_track_types, R.array.Audio186902_track_files);
        	
    		if (playlistExpandable) {
            	needRefreshAction = true;
    			// Start the playlist loading service
            	long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
    	    	startPlaylistLoad(maxAge);
    		} else {

    			// Tracks that need no expansion are built straight from the four resource arrays
    			// and shown at once.
    			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    	    	builder.fileName = "Audio186902/playlist_661809_517578_186902";
    			builder = builder.fromResources(this, R.array.Audio186902_track_files, R.array.Audio186902_track_titles, R.array.Audio186902_track_descriptions, R.array.Audio186902_track_types);

				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    		
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();

				builder.ownerClass = getClass().getName();
				playlist = builder.build();
        		
    			refreshList();
    		}
    	}
    	else {
    		// On a fresh create these flags are worked out here; after recreation they already
    		// came from the bundle.
    		if (savedInstanceState == null) {
            	playlistExpandable = Playlist.isExpandable(this, R.array.Audio186902_track_types, R.array.Audio186902_track_files);
            	needRefreshAction = playlistExpandable;
    		}
    		
        	// Check for expanded playlist
    		if (Audio186902_PlaylistManager.isExpanding(this)) {

        	    // Start the progress indicator
        		showRefreshProgress();
    		}
        }
    	
        // Track the media volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    	WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	Display display = windowManager.getDefaultDisplay();
    	if (display != null) {
    		// Records the rotation at creation time.
    		displayRotation = display.getRotation();
    	}
    	
    	// -1 tells applyThemeColors to take its colours from the toolbar theme.
    	applyThemeColors(-1);
    }


	/**
	 * Binds the playlist to the list. The first call creates the adapter with this screen as click
	 * and context-menu listener; later calls swap the playlist in. Then it scrolls to the row
	 * savePosition stored and gives the first-track rule a chance to run.
	 */
	private void refreshList() {
		
		if (recyclerView == null) {
			return;
		}
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio186902));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		
		// getPreferences is this activity's private file, separate from the shared mode
		// preferences used by getShuffleMode and getRepeatMode.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {

			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		playFirstTrackOnFreshStart();
	}

	/**
	 * Starts track 0 only while the service is stopped, or paused on a different list. Example: a
	 * service paused on this very list is left alone, yet the flag is still cleared. Nothing
	 * happens until the playlist and the service both exist.
	 */
	private void playFirstTrackOnFreshStart() {
		if (needsInitialLoad && playlist != null && audioService != null) {
			boolean playlistMatches = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
				playTrack(0);
			}
			needsInitialLoad = false;
		}
	}


	@Override
	protected void onPause() {
        super.onPause();
		
		// The scroll position is saved every time the screen leaves the foreground, so refreshList
		// can restore it later.
		savePosition();
	    
    	// retainingConfig is true only between onRetainCustomNonConfigurationInstance and the next
    	// pause.
    	retainingConfig = false;
	}

	/**
	 * Stores the first completely visible row, or 0 when none is fully visible, plus the
	 * playlist's state name and current index. commit writes synchronously before returning.
	 */
	private void savePosition() {
		
		if (layoutManager == null) {
			return;
		}

		final int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		final int listIndex = firstVisiblePosition != RecyclerView.NO_POSITION ? firstVisiblePosition : 0;
        
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {

				editor.putInt("listIndex", listIndex);
				
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	protected void onStop() {
		super.onStop();

		// Not while the manager is already saving or expanding, since an expansion saves its own
		// result.
		if (playlistExpandable && !Audio186902_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}
		
		// Unbind from the audio service.
		if (serviceBound || serviceStarting) {
			// unbindService needs a connection that was passed to bindService, which is why the
			// flags guard this call.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		
		// Each receiver is unregistered and nulled, so onStart's null checks register it again.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these cached views makes updateSeekBar look them up again and reset the title
		// from the service on the next start.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}


	@Override
	protected void onStart() {
		super.onStart();
		
        playerType = PodcastPreferences.getPlayerType(this);

		// Binding uses BIND_AUTO_CREATE, which creates the service when needed; the flags keep one
		// start from binding twice.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent audioIntent = new Intent("com.jalterix.meditasimusikaudio.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Filters here must list every action the receivers below test for, or those broadcasts
		// never arrive.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.jalterix.meditasimusikaudio.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.jalterix.meditasimusikaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.jalterix.meditasimusikaudio.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.jalterix.meditasimusikaudio.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.jalterix.meditasimusikaudio.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.jalterix.meditasimusikaudio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.jalterix.meditasimusikaudio.Audio186902.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

	    // Usually runs before the connection completes; with no service reference the seek bar is
	    // just disabled until onServiceConnected updates it.
	    updateSeekBar();
	}


	@Override
	protected void onUserLeaveHint () {
	}


	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share entry is pinned to the toolbar with its own icon, or removed entirely.
		if (shareOnToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
    		if (shareItem != null) {
            	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if (shareItem != null) {
                	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                	shareItem.setIcon(R.drawable.ic_share_black_24dp);
            	}
    		}
		} else {
			menu.removeItem(R.id.share);
		}
        
		// The refresh item is kept only for expandable lists, and a spinner requested before the
		// menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
	    		showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		
        MenuItem item = menu.findItem(R.id.shuffle_mode);
    	if (item != null) {
    		SubMenu submenu = item.getSubMenu();
    		if (submenu != null) {
    			// Runs each time the menu opens, so the checked radio entries always reflect the
    			// stored modes.
    			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    			if (item != null) {
    				item.setChecked(true);
    			}
    		}
    	}

    	item = menu.findItem(R.id.repeat_mode);
    	if (item != null) {
    		SubMenu submenu = item.getSubMenu();
    		if (submenu != null) {
    			final Playlist.RepeatMode mode = getRepeatMode();
    			int id;
    			switch (mode) {
    			// Any mode without its own case is shown as OFF.
    			default:
    			case OFF:
    				id = R.id.repeat_mode_off;
    				break;
    			case ONE_TRACK:
    				id = R.id.repeat_mode_single;
    				break;
    			case ALL_TRACKS:
    				id = R.id.repeat_mode_all;
    				break;
    			}
    			final MenuItem selectedItem = submenu.findItem(id);
    			if (selectedItem != null) {
    				selectedItem.setChecked(true);
    			}
    		}
    	}
        
		return super.onPrepareOptionsMenu(menu);
	}
	

	@Override
	protected Dialog onCreateDialog(final int id) {
	    Dialog dialog;
	    AlertDialog.Builder builder;
	    ProgressDialog progressDialog;
	    LayoutInflater inflater;

	    switch (id) {
	    // The track info view is inflated once per dialog and kept in trackInfoView, which
	    // onPrepareDialog fills and onSaveInstanceState reads for the scroll offset.
	    case DIALOG_TRACK_INFO:
	    	inflater = LayoutInflater.from(this);
	    	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.audio_context_menu_track_info);
			builder.setView(trackInfoView);
	    	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(final DialogInterface dialog, final int whichButton) {
	            	// Both OK and cancel mark the dialog closed, so it is not reopened after
	            	// recreation.
	            	showingTrackInfo = false;
	            }
	        });
	    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(final DialogInterface dialog) {
	            	showingTrackInfo = false;
				}
			});
	    	dialog = builder.create();
	    	break;
	    case DIALOG_GETTING_TRACK_INFO:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(final DialogInterface dialog) {
					// Cancelling the progress dialog abandons the lookup. removeDialog discards
					// the dialog, so the next showDialog builds a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
	    return dialog;
	}
	
	/**
	 * Managed-dialog ids used with showDialog, removeDialog and the two dialog callbacks.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	static final int DIALOG_TRACK_INFO = 2;
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Managed dialogs run this before every showing. For the info dialog it refreshes the
		// text; for the progress dialog it starts the lookup.
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Title always shows, with a placeholder when blank. The other sections hide their
			// heading, rule and text when their value is empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

				        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
				            // Posted so the scroll happens after the description has been laid
				            // out; before layout the view has no height to scroll within.
				            scrollView.post(new Runnable() {
				                public void run() {
				                	scrollView.scrollTo(0, trackInfoScrollY);
				                }
				            });
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams fetch stream metadata unless their URL equals lastBadHtml. In that
				// case the dialog opens at once with empty metadata.
				if (item.trackType.isLiveStream()) {

					if (!hasNewHtml(item.uri)) {
						showTrackInfo(item, StreamMetadata.empty());
						// Returns instead of breaking; nothing else follows in this case anyway.
						return;
					}

		            pendingTrackInfoItem = item;
		    		MetadataFetchTask.Callback callback = new Audio186902DownloadCallback(this, item);
		    		MetadataFetchTask task = new MetadataFetchTask(callback);
	    			trackInfoTask = task;
		    		task.execute(new String[] { item.uri });
				} else {
		            pendingTrackInfoItem = item;
		    		TrackDetailsCallback callback = new Audio186902TrackDetailsCallback(this, item);
		    		// Bundled assets are read through a file descriptor, and other items through
		    		// their URI.
		    		if (item.isAsset()) {
		    			AssetInfoTask task = new AssetInfoTask(callback);
		    			trackInfoTask = task;
		    			try {
		    				String fileName = item.uri;
		    				String folder = playlist != null ? playlist.folder : null;
		    				// Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3"; a null
		    				// or empty folder opens the URI alone.
		    				String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName; 
		    				AssetFileDescriptor afd = getAssets().openFd(filePath);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException ex) {
							ex.printStackTrace();
							// If the asset cannot be opened, the lookup is abandoned and a
							// runnable posted for the item takes over.
							trackInfoTask = null;
				            pendingTrackInfoItem = null;
			        		if (handler != null) {
			        			handler.post(new Audio186902ShowTrackInfoTask(this, item));
			        		}
						}
		    		} else {
			    		FileInfoTask task = new FileInfoTask(callback);
		    			trackInfoTask = task;
			    		task.execute(new String[] { item.uri });
		    		}
				}
			} else {
        		if (handler != null) {
        			// No pending item, for instance when the dialog is reshown without a lookup,
        			// posts the "unable to get info" runnable.
        			handler.post(new Audio186902UnableToGetInfoTask(this));
        		}
			}
			break;
		}
	}
	
	/**
	 * False for a null URL or one equal to lastBadHtml, true for anything else; only the
	 * live-stream path uses the answer.
	 */
	private boolean hasNewHtml(String url) {

		if (url == null) {
			return false;
		}
		if (url.equals(lastBadHtml)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Clears the lookup markers right away, then on the UI thread swaps the progress dialog for
	 * the info dialog. The stored text is rebuilt first and the scroll is reset, so
	 * onPrepareDialog shows the new item from its top.
	 */
	void showTrackInfo(final AudioItem pendingItem, final StreamMetadata metadata) {
		
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					buildTrackInfo(pendingItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(pendingItem.uri);
				}
			});
		}
	}
	/** Forgets the finished lookup: no running task and no pending item. */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}
	/** Empty by design: onPrepareDialog(2), run by the showDialog(2) that follows, fills the views. */
	void updateTrackInfoViews() {
	}
	/** A new result opens at the top of the dialog. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}


	private void buildTrackInfo(AudioItem pendingItem, StreamMetadata metadata) {
		
		// Metadata counts as present only when it is non-null and not the same object as
		// StreamMetadata.empty().
		if (metadata != null && metadata != StreamMetadata.empty()) {
			final String eol = System.getProperty( "line.separator" );
			// Example: item "Station" with song "Tune" gives "Station", a blank line and then
			// "Tune", joined with the platform line separator.
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = pendingItem.title + eol + eol + metadata.getSongTitle();
			} else {
				trackInfoTitle = pendingItem.title;
			}
			
			// Five lines: online or offline (status non-zero means online), current and unique
			// listeners, peak, maximum and bitrate.
			trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol;
			trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol;
			trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol;
			trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol;
			trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate) ;

		} else {
			trackInfoTitle = pendingItem.title;
			trackInfoShoutcast = "";
		}
		
		// Artist, album and year are always emptied here, so those dialog sections stay hidden;
		// the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = pendingItem.description;
	}


	/**
	 * True only with a cache service reference, a non-empty URI and a file at the path the service
	 * maps that URI to.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
	    super.onSaveInstanceState(outState);
	    if (pendingTrackInfoItem != null) {
	    	outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
	    }
	    outState.putString("LastBad7Html", lastBadHtml);
	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // The scroll offset is read live from the view, and only while the dialog is showing;
	    // otherwise the key is omitted and onCreate falls back to 0.
	    if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
			    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
	    }
	    outState.putString("TrackInfoTitle", trackInfoTitle);
	    outState.putString("TrackInfoAlbum", trackInfoAlbum);
	    outState.putString("TrackInfoArtist", trackInfoArtist);
	    outState.putString("TrackInfoYear", trackInfoYear);
	    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    outState.putString("TrackInfoDescription", trackInfoDescription);

	    
	    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
	    outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

	    outState.putString("StatusText", statusText);
	}


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	final int itemId = item.getItemId();
    	boolean handled = false;
        switch (itemId) {
       
        // This entry always shows the "no current track" toast.
        case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		handled = true;
    		break;
    		
        case R.id.refresh:
        	// The position is saved first, so refreshList can return to the same row after the
        	// expanded list arrives.
        	savePosition();
        	expandPlaylist();
    		handled = true;
    		break;
    		
        case R.id.shuffle_mode_on:
			// The shuffle entries leave handled false, so super also receives them after the mode
			// changes.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    		break;
    		
        case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		break;
    		
        case R.id.repeat_mode_off:
        	// Repeat entries take effect only once a playlist exists.
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        		handled = true;
        	}
    		break;
    		
        case R.id.repeat_mode_single:
        	if (playlist != null) {
	    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        		handled = true;
        	}
    		break;
    		
        case R.id.repeat_mode_all:
        	if (playlist != null) {
	    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        		handled = true;
        	}
    		break;
    		
        case R.id.share:
        	String listeningTo = "";

        	// A prepared service supplies the text, even if it is playing a list from elsewhere.
        	// Otherwise the selected row is described, and the app name is the last fallback.
        	if (audioService != null && audioService.isPrepared()) {
            	String itemTitle = audioService.getNowPlayingText();
            	if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
                	listeningTo = getString(R.string.listening_to, itemTitle);
            	}
            	AudioItem audioItem = audioService.getCurrentItem();
            	if (audioItem != null && audioItem.hasWebUrl()) {
                	if (listeningTo.length() > 0) {
                		listeningTo += " ";
                	}
                	listeningTo += audioItem.uri;
            	}
        	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
        		listeningTo = describeItem(playlist.getCurrentItem());
        	}
        	
        	if (listeningTo.length() == 0) {
            	listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameRes));
        	}
        	
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(shareIntent);

    		handled = true;
    		break;
    		
        case R.id.stop:
 			if (audioService != null) {
 				// The stop request goes through startService, using the action string the service
 				// reports.
 				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	}
        	handled = true;
            break;
            
        default:
            break;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }


	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		int trackIndex;
		int groupId;
		Intent intent = null;
		boolean handled;
		
		// The item id carries the row index and the group id the action, matching what
		// onCreateContextMenu adds; id -1 goes straight to super.
		trackIndex = item.getItemId();
		if (trackIndex != -1) {
		
			groupId = item.getGroupId();
			
			switch (groupId) {
			case 1:
				// Setting a sound needs two grants. Write-settings comes first through the system
				// screen, then storage through requestWritePermission, with group 1, 2 or 3 as the
				// sound type.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(1, trackIndex);
					} else {
						requestSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(2, trackIndex);
					} else {
						requestSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(3, trackIndex);
					} else {
						requestSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String listeningTo = describeItem(audioItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			// Groups 11 and 12 download with autoplay true and false. They call the cache service
			// directly when connected, or send it an intent otherwise.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							
							Intent cacheIntent = new Intent("com.jalterix.meditasimusikaudio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", true);
							this.startService(cacheIntent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							
							Intent cacheIntent = new Intent("com.jalterix.meditasimusikaudio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", false);
							this.startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrack(trackIndex);
	            break;
			case 15:
				playTrack(trackIndex);
	            break;
	            
	            
			// Pause and stop act only when the row is the service's current track on this list;
			// the start position is reset first.
			case 16:
	    		if (audioService != null && playlist != null && 
	    				playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
    				audioService.startPosition = 0;
    				audioService.setResumePlayback(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
	        	}
	            break;
	            
			case 17:
	    		if (audioService != null && playlist != null && 
	    				playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
    				audioService.startPosition = 0;
    				audioService.setResumePlayback(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
	        	}
	            break;
	            
			// Zeroing the cached size of the row's URI clears its cached data as far as the list
			// shows. For the current track the playback position also returns to 0.
			case 18:
	    		if (audioService != null && playlist != null) {
	    			boolean cleared = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						// cancel download of pending and current in the service
	    				audioService.startPosition = 0;
	    				audioService.setResumePlayback(false);
	    				audioService.seekTo(0);
	    				if (audioCacheService != null) {
	    					audioCacheService.setSize(playlist.getUri(trackIndex), 0);
	    				}
	    				cleared = true;
	    			} else {
	    				// cancel download of chosen track in cache service
	    				if (audioCacheService != null) {
	    					audioCacheService.setSize(playlist.getUri(trackIndex), 0);
	    					cleared = true;
	    				}

	    			}
	    			if (cleared) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
	    			}
	        	}
	            break;
	            
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							
							Intent cacheIntent = new Intent("com.jalterix.meditasimusikaudio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", audioItem.uri);
							this.startService(cacheIntent);
						}
					}
				}
				break;
	            
			// Records the row and opens the progress dialog, whose onPrepareDialog starts the
			// lookup.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.trackType.isLiveStream();
			            pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Unknown groups return super's answer directly; every group handled above reports
			// true even when its feature switch skipped the work.
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}


	/**
	 * Handles the storage permission step for a sound request. When the permission is missing, it
	 * shows a rationale dialog or requests the permission directly, with the sound type as request
	 * code. When it is granted, it sets the sound at once. Example: type 2 for row 4 with
	 * permission granted calls setAsSound(4, TYPE_NOTIFICATION) and clears the pending pair.
	 */
	private void requestWritePermission(int type, int index) {
		pendingPermissionRequest = type;
		pendingPermissionIndex = index;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    		
			if (ActivityCompat.shouldShowRequestPermissionRationale(
    				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    			
    			String message = getString(R.string.file_save_permission_request);
    			DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

    				@Override
    				public final void onClick(DialogInterface dialog, int which) {
    					switch (which) {
    					case DialogInterface.BUTTON_NEGATIVE:
    						pendingPermissionRequest = -1;
    						pendingPermissionIndex = -1;
    						break;
    					case DialogInterface.BUTTON_POSITIVE:
    						// The request code is the pending type, which
    						// onRequestPermissionsResult maps back to a sound type.
    						ActivityCompat.requestPermissions(Audio186902.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
    						break;
    					default:
    						pendingPermissionRequest = -1;
    						pendingPermissionIndex = -1;
    						break;
    					}
    				}
    			};
    			
    			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
					}
				};
				showConfirmDialog(message, buttonListener, cancelListener);
    		}
    	    else {
        		
        	    // No explanation needed, we can request the permission.
        	    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
    	    }
    	} else {
    		switch (type) {
	    	case 1:
	    		setAsSound(index, RingtoneManager.TYPE_RINGTONE);
	    		break;
	    	case 2:
	    		setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
	    		break;
	    	case 3:
	    		setAsSound(index, RingtoneManager.TYPE_ALARM);
	    		break;
	    	default:
	    		break;
    		}
			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}


	/**
	 * One listener handles both buttons and tells them apart by the which argument; back or an
	 * outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, buttonListener)
		.setNegativeButton(android.R.string.cancel, buttonListener)
		.setOnCancelListener(cancelListener);
		
		Dialog dialog = builder.create();

		dialog.show();
	}


	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50; onActivityResult continues from there.
	 */
	private void requestSettingsPermission(int type, int index) {
		pendingPermissionRequest = type;
		pendingPermissionIndex = index;
		
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.jalterix.meditasimusikaudio"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionRequest = -1;
					pendingPermissionIndex = -1;
					break;
				default:
					pendingPermissionRequest = -1;
					pendingPermissionIndex = -1;
					break;
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		};
		showConfirmDialog(message, buttonListener, cancelListener);
	}


	/**
	 * Settings.System.canWrite exists from API 23, which has the runtime write-settings grant;
	 * older versions need no such check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
	    // Codes 1 to 3 come from the storage request and select the sound type; the row comes from
	    // pendingPermissionIndex.
	    switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

		    		setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

		    		setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case 3: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

		    		setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        default: {
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
	    }
    	// The pending request is cleared after any result, granted or not.
    	pendingPermissionRequest = -1;
    	pendingPermissionIndex = -1;
	}


	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that a ringtone has telephony. Only then
	 * does it hand the item, folder and type to SetRingtoneService.
	 */
	private void setAsSound(int trackIndex, int type) {

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneIntent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}


	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE reports
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	/**
	 * Throws for any other type; every call here passes one of the three RingtoneManager
	 * constants.
	 */
	private String getSoundTypeName(int type) {

		String typeName;
		switch(type) {
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	

	/**
	 * The refresh item's view becomes an indeterminate progress layout. Without a menu item yet,
	 * the request is parked in refreshPending.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}
	

	/**
	 * Clearing the action view restores the normal refresh icon; the pending flag is dropped
	 * either way.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshPending = false;
	}


	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			
			playTrack(position);
		}
	}
	
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int position) {
		// Every entry uses the row index as its item id and a group id that onContextItemSelected
		// maps to an action.
		final int menuItemIndex = position;
		
		if (playlist != null && playlist.isValidIndex(menuItemIndex)) {
			AudioItem audioItem = playlist.getItem(menuItemIndex);
			
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				
				menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry needs telephony as well as its switch, matching the check in
			// setAsSound.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	
	/**
	 * "Playing" means only that the service holds a matching list; a paused or stopped service
	 * with this list also counts.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}


	/**
	 * Selects the row in this playlist, then, when the adapter has that item and the service is
	 * known, hands the list to the service and sends a play action with the row index. An unbound
	 * service is also bound with the same intent.
	 */
	private void playTrack(int selectedIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(selectedIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    	final AudioItem audioItem = adapter != null ? adapter.getItem(selectedIndex) : null;
        if (audioItem != null && audioService != null) {
			// Update the playlist of the service
			audioService.setPlaylist(playlist);
			// Reset the index so playback will start from the beginning.
			audioService.startPosition = 0;

			audioService.setResumePlayback(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.jalterix.meditasimusikaudio.extra.TRACK_INDEX", selectedIndex);

	        // Start playback
			startService(intent);

			// Dropping titleView lets the next updateSeekBar take the title from the service.
			titleView = null;
			
	        // Subscribe to updates
	        if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        	} else {
				updateSeekBar();
        	}
		}
	}


	@Override
	public void onClick(View view) {
		
		int viewId = view != null ? view.getId() : View.NO_ID;
		
		switch(viewId) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				// Reset the index so playback will start from the beginning.
				audioService.startPosition = 0;

		        // Start new intent to play audio track
		        Intent intent = new Intent(
		        		audioService.getPlayAction(), 
						null, 
						Audio186902.this, 
						audioService.getClass());
		        
				// Plays the playlist's current index, or 0 with no playlist.
				int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.jalterix.meditasimusikaudio.extra.TRACK_INDEX", currentIndex);

		        intent.putExtra(
	        		"com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 
	        		0); 

		        startService(intent);
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case R.id.prev:
   			// Previous and next go to the service only when it holds this list. Otherwise they
   			// just move the list's selection without starting playback.
   			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
   			} else if (playlist != null) {
   				// The selected track is not the current service track, and the button
   				// just skips back without starting playback
   				playlist.previous();
   				
   				// Refresh the view
   				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
   			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
   			}
			break;
		case R.id.next:
   			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
   			} else if (playlist != null) {
   				// The selected track is not the current service track, and the button
   				// just skips forward without starting playback
   				playlist.advance(Playlist.AdvanceReason.MANUAL);
   				
   				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
   			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
   			}
			break;
			
		case R.id.indicator_shuffle:
			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;
			
		case R.id.indicator_repeat:
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
			break;

		}
	}


	/**
	 * Displays a message to the user and updates the corresponding icon.
	 * @param shuffleMode
	 * @param message
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
	
		// Stored first, so getShuffleMode and the menu read the new mode right away.
		SharedPreferences preferences = getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", MODE_PRIVATE);
	    if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
	    
	    if (playlist != null) {
		    playlist.shuffleMode = shuffleMode;
		    // Choosing SHUFFLE reshuffles this list every time, even when it was already shuffled.
		    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
		    	playlist.shuffle();
		    }
	    }
	    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
	    if (servicePlaylist != null) {
	    	servicePlaylist.shuffleMode = shuffleMode;
	    	// Only reshuffle the service playlist when it isn't already in the same order
	    	if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
	    		servicePlaylist.shuffle();
	    	}
	    }
	    updateShuffleIcon(shuffleMode);
	    
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * SHUFFLE keeps the current drawable and tints it active; any other mode resets the drawable
	 * and tints it inactive.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
		    switch(shuffleMode) {
		    case SEQUENTIAL:
		    	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    	shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		    	break;
		    case SHUFFLE:
		    	shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		    	break;
		    default:
		    	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		    	shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		    	break;
		    }
		}
	}

	
	/**
	 * Displays a message to the user and updates the corresponding icon.
	 * @param repeatMode
	 * @param message
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
	
		// The mode is stored, then applied to this list and passed to the service through
		// setRepeatMode.
		SharedPreferences preferences = getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

	    if (playlist != null) {
		    playlist.repeatMode = repeatMode;
	    }
	    if (audioService != null) {
	    	audioService.setRepeatMode(repeatMode);
	    }
	    updateRepeatIcon(repeatMode);
	    
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}


	/**
	 * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS share the plain drawable,
	 * told apart by inactive versus active tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
		    switch(repeatMode) {
		    case OFF:
		    	repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    	repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		    	break;
		    case ONE_TRACK:
		    	repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		    	repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		    	break;
		    case ALL_TRACKS:
		    	repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    	repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
		    	repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		    	break;
		    default:
		    	repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    	repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		    	break;
		    }
		}
	}


	/**
	 * Both icons are redrawn from the stored modes, overwriting the neutral tint that
	 * applyThemeColors gives them.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}


	/**
	 * Created on first use with empty text; showToast sets the message on this one instance.
	 */
	private Toast toast() {
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		return toast;
	}


	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			Toast toast = toast();
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}


	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    	// -1 means no background swatch; the controls panel keeps its colour, but the foreground
    	// colour is still applied.
    	if (backgroundColor != -1) {
    		this.toolbarColor = backgroundColor;
    		
            LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsPanel != null) {
            	controlsPanel.setBackgroundColor(this.toolbarColor);
            }
        }
    	
    	applyThemeColors(foregroundColor);
	}


	/**
	 * Active colour is the given one, or with -1 the toolbar theme's text colour. Inactive is that
	 * colour dimmed by the toolbar theme, or equal to active when the theme attribute does not
	 * resolve.
	 */
	private void applyThemeColors(int color) {
    	if (color == -1) {
            final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
	        	this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
		}
    	else {
    		this.activeColor = color;
    	}

    	// Copied first, so inactive still has a value when no toolbar theme is found.
    	this.inactiveColor = this.activeColor;
    	
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
	       this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.activeColor);
        }
        

        ImageView playButtonImageView = (ImageView) findViewById(R.id.play);
        if (playButtonImageView != null) {
        	playButtonImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButtonImageView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonImageView != null) {
        	pauseButtonImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
        	trackTitleTextView.setTextColor(this.activeColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
        	currentTimeTextView.setTextColor(this.activeColor);
        }

        ImageView prevButtonImageView = (ImageView) findViewById(R.id.prev);
        if (prevButtonImageView != null) {
        	prevButtonImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButtonImageView = (ImageView) findViewById(R.id.next);
        if (nextButtonImageView != null) {
        	nextButtonImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
        	// Shuffle and repeat start inactive here; updateModeIcons later gives the selected
        	// mode its active tint.
        	shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
        	repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
        	totalTimeTextView.setTextColor(this.activeColor);
        }
	}


	@Override
	protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }

    
	/**
	 * Toggles the visibility of the current time view while blinking.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Runs on each tick of the timer and toggles the time text, so a paused track's time
		// flashes.
		public final void run() {

			if (currentTimeView != null) {
		        if (blinkVisible) {
		        	currentTimeView.setVisibility(View.VISIBLE);
		        }
		        else {
		        	currentTimeView.setVisibility(View.INVISIBLE);
		        }
		        blinkVisible = !blinkVisible;
			}
		}
    });


	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}


	private void stopBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			// Stop current blink and show text immediately
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Used on Stopped: zero progress and "0:00" time, with a lazy lookup of the bar.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
    

	/**
	 * Re-finds the seek bar each call and enables it only while the service holds this list. With
	 * a prepared track it sets maximum, progress, texts and the title if none is cached; -1
	 * position or duration shows "0:00". While playing it schedules seekUpdater after 1000 ms.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					
					if (titleView == null) {
						setTitleText(audioService.getNowPlayingText());
					}
					
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Attach seek listener
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
						// do nothing
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
						// do nothing
					}
				});
		        
				// Reached only when audioService is non-null, since isPlaylistPlaying above
				// required it.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	
	/**
	 * Moves the bar and time text once a second and posts itself again only while the service is
	 * playing. After a pause or stop it ends until updateSeekBar starts it anew.
	 */
	private Runnable seekUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Updates the current time text view.
	 * @param text
	 */
	private void setCurrentTimeText(String text) {
		
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
        }
	}

	
	private void setTitleText(String text) {
		
		// statusText is the saved title; onSaveInstanceState keeps it, and the receiver compares
		// it with the "no track" text.
		statusText = text;
		
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(text);
        }
	}

	
	/**
	 * Updates the total time text view.
	 * @param text
	 */
	private void setTotalTimeText(final String text) {
		
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(text);
        }
	}


	private void updatePlayPauseButtons(final boolean playing) {
		
		// The pause button shows only when playback is on and the service holds this list; in
		// every other case the play button shows. Exactly one of the two is visible.
		final boolean playlistPlaying = playing && isPlaylistPlaying();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playlistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playlistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Binding was released in onStop. Here the pending lookup is cancelled and the service
		// reference dropped.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

}
