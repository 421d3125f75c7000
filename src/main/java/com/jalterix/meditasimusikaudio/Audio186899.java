/*
 * Runs a playlist screen that binds to a background audio service, lists the tracks in a
 * RecyclerView, and mirrors playback in a control bar with play, pause, previous, next, shuffle,
 * repeat, a seek bar and time labels. The playlist is built straight from resource arrays, or,
 * when it is expandable, comes from a separate playlist manager service that loads, expands and
 * saves it and reports back through broadcasts handled by PlaylistManagerReceiver. When the audio
 * service connects, the activity either hands it this playlist or adopts the service's matching
 * copy. AudioServiceReceiver then updates the controls from state, position, title and error
 * broadcasts, but only while the service is playing this playlist. Shuffle and repeat modes are
 * kept in shared preferences and pushed to both the local and the service playlists. Services are
 * bound and receivers registered in onStart and released in onStop, and most UI updates assume
 * that window.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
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

public class Audio186899 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Set true when a non-configuration instance is handed over during recreation, and reset to
	 * false in every onPause.
	 */
	private boolean retainingInstance = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means not resolved yet. onCreate resolves it once, and it names the app in the fallback
	 * share text when no track text can be built.
	 */
	int appNameResId = -1;

	/**
	 * Restored from saved state and recomputed in onCreate when no expansion is running. It gates
	 * the manager load in onCreate, the save in onStop and the reload or re-expand in onRestart.
	 */
	private boolean playlistExpandable = false;
	/**
	 * The share, ringtone, notification and alarm switches decide which menu entries are offered,
	 * and onContextItemSelected checks them again before acting on a selection.
	 */
	private boolean shareMenuEnabled = true;
	private boolean shareAllowed = true;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	/**
	 * The visibility the next blink tick will apply, flipped on each tick so that the current-time
	 * label alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;

	/**
	 * True when a spinner was requested before the refresh menu item existed. onCreateOptionsMenu
	 * applies it later, and it is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. It is true
	 * whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True only on a launch without saved state. It is cleared the first time
	 * playFirstTrackOnFreshStart runs with a playlist and a connected service.
	 */
	private boolean refreshPending;

	/**
	 * The track-info dialog content. showingTrackInfo is true from showTrackInfo until the
	 * dialog's OK or cancel, and all of these values are saved and restored across recreation so
	 * the dialog can be refilled.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * The lookup currently in flight. onDestroy cancels it, as does cancelling the progress
	 * dialog, and showTrackInfo or clearTrackInfo null it once it finishes.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose details are being fetched. It is saved as a parcelable, and when it comes
	 * back in onCreate it forces an immediate playlist reload.
	 */
	AudioItem pendingTrackItem;

	/**
	 * hasNewHtml compares a live stream's uri to this value. A match skips the metadata fetch and
	 * shows empty metadata instead.
	 */
	volatile String lastBadHtml;

	private static boolean autoPlayEnabled = true;

	/**
	 * The background colour taken from the toolbar swatch and painted onto the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Obtained from the binder in onServiceConnected and nulled in onDestroy. Nearly every
	 * playback action checks it for null first, because the bind completes asynchronously after
	 * onStart.
	 */
	private AudioService audioService;
	/**
	 * serviceBound is true only between the connect and disconnect callbacks. serviceStarted is
	 * true once a bind has been requested, and onStop unbinds when either flag is set, so a bind
	 * still pending is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;

	/**
	 * Null until the cache service connects. The context-menu download and delete actions fall
	 * back to starting the cache service with an intent while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private AudioCacheLoader cacheConnection;

	/**
	 * The activity's own playlist. It may be replaced by the service's matching instance or by one
	 * delivered from the playlist manager, and the adapter is pointed at the new object each time.
	 */
	private Playlist playlist;

	/**
	 * A single Toast is reused, so a new message replaces the text of one still on screen instead
	 * of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Both tints start as the same translucent white and are replaced by applyTheme. Active tints
	 * the transport controls and lit indicators, and inactive tints the unlit shuffle and repeat
	 * indicators.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;

	private TextView totalTimeView;
	private TextView currentTimeView;

	private SeekBar seekBar;

	private TextView trackTitleView;
	/**
	 * The last text given to setTrackTitleText, kept even when the view is missing. It is saved
	 * across recreation, and comparing it with the no_track string decides whether the title is
	 * blanked on stop.
	 */
	private String statusText;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when refresh is not
	 * offered. showRefreshSpinner defers through progressPending while it is null.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Reloaded from the player preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Each receiver is non-null exactly while it is registered, from onStart until onStop
	 * unregisters it and clears the field.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * The request code for the system write-settings screen, matched in onActivityResult to resume
	 * a pending ringtone, notification or alarm request.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * -1 means nothing is pending. The code is 1, 2 or 3 for ringtone, notification or alarm, and
	 * the arg is the playlist position. Both are kept across the permission and settings round
	 * trips.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;

	private CacheStatusTask cacheStatusTask;
	/**
	 * Created while the activity object is constructed on the main thread, so runnables posted to
	 * it run on the UI thread, including those from the background track-info lookups.
	 */
	private final Handler handler = new Handler();

	/**
	 * The view inflated for the track-info dialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * The display rotation at creation, taken only when a display is returned.
	 */
	private int lastRotation = -1;

	/**
	 * Reconciles this playlist with the service's playlist as soon as the asynchronous bind
	 * completes.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
											 IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A paused service resumes the blinking time label only when its playlist matches this
			// one.
			if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
				blinkTimer.start();
			}
			// An empty service gets this playlist. A matching one is adopted instead, so the
			// adapter shows the service's own instance with its current index and state. In both
			// cases the service is told to start from position 0 without resuming.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// refreshPending is true only on a launch without saved state, so playback of
				// track 0 starts at most once per fresh launch, and only when the service is
				// stopped or paused on another list. It is cleared even when nothing started.
				playFirstTrackOnFreshStart();
			}
			// The indicators are read from preferences rather than from the service, so they show
			// the last choice the user saved.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared, and audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Asks the connected cache service to load its records from the named cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
											 IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.requestCache("Audio186899_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing cacheConnection drops the loader along with the binding.
			cacheBound = false;
			cacheConnection = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Runs on each timer tick and applies the stored value before flipping it. A label
				// that is shown becomes hidden on the next tick, then shown again, and so on.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and the time label, then schedules itself again one second later for
	 * as long as the service reports that it is playing. Once playback stops, the chain ends on
	 * its next run.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			int position;
			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
					// The service reports -1 when the position is unknown. That value still goes
					// to the seek bar, but the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Translates audio service broadcasts into control updates. Each action's extras are read
	 * under the keys shown here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays some other playlist, so this screen's
			// controls never follow another list.
			if (isPlayingPlaylist()) {
				if ("com.jalterix.meditasimusikaudio.broadcast.STATE_CHANGED".equals(action)) {
					AudioService.PlaybackState playbackState;
					RecyclerView.Adapter adapter;
					String stateName = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.STATE");
					intent.getIntExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);
					// valueOf needs the extra to hold an exact PlaybackState name, and a missing
					// or unknown name throws.
					playbackState = AudioService.PlaybackState.valueOf(stateName);
					switch (playbackState) {
						// Preparing shows the pause button and the new title, stops the blink, and
						// rewinds the bar and the label to zero.
						case Preparing:
							if (audioService != null) {
								setTrackTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							// onStop nulls seekBar, so it is looked up again before being reset.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// A no_track message stays visible after a stop, while any other title
							// is blanked.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitleText("");
							}
							break;
						// updateSeekBar sets the new maximum and restarts the one-second progress
						// chain.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused shows the play button and starts the blinking time label.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						default:
							break;
					}
					// Rows are redrawn after every state change so the list reflects the current
					// track's state.
					adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.jalterix.meditasimusikaudio.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent
								.getIntExtra("com.jalterix.meditasimusikaudio.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.jalterix.meditasimusikaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String titleInfo = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.NOW_PLAYING_TEXT");
					// An empty title becomes the no_track string. While the service is stopped and
					// showing anything else, incoming title text is blanked, so a stopped player
					// never shows a stale title.
					if (titleInfo == null || titleInfo.length() == 0) {
						titleInfo = getString(R.string.no_track);
					} else {
						if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							titleInfo = "";
						}
					}
					setTrackTitleText(titleInfo);
				} else if ("com.jalterix.meditasimusikaudio.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.jalterix.meditasimusikaudio.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.ERROR_MESSAGE");
					if (error != null) {
						setTrackTitleText(error);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.jalterix.meditasimusikaudio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles playlist manager results. LOADED and EXPANDED install the new playlist, NOT_LOADED
	 * triggers an expansion, and an expansion error clears the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			String action = intent.getAction();
			if ("com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced. It is true when the
				// service has no playlist or one matching the old list, and it stays false when
				// the service is not connected.
				boolean stillPlaying = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if ((audioPlaylist != null) && (!audioPlaylist.matches(playlist))) {
						stillPlaying = false;
					} else {
						stillPlaying = true;
					}
				}
				// The modes saved in preferences override whatever the loaded file held.
				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio186899_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist moves the service onto the loaded object when its list
					// matches, keeping its current track and playback state.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// The loaded playlist, with its modes applied, is written back through the
					// manager.
					savePlaylist();
					// A service that had no list, or the old one, is pointed at the new object
					// from position 0.
					if (stillPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && (blinkTimer != null)) {
						blinkTimer.start();
					}
				}
			} else if ("com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist available, an expansion from the resource arrays is
				// requested, and its result comes back as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean stillPlaying = false;
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if ((audioPlaylist != null) && (!audioPlaylist.matches(playlist))) {
						stillPlaying = false;
					} else {
						stillPlaying = true;
					}
				}
				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();
				Playlist expandedPlaylist = Audio186899_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (stillPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshSpinner();
			} else if ("com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING affects
				// this screen, by ending the spinner.
				String status = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * A background pass that corrects cached-track records against the files on disk and against
	 * the player. It returns true when anything changed, so the list can be redrawn.
	 */
	final class CacheStatusTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean playlistChanged = false;

			if (playlist != null && cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isDownloadAllowed();

				if (audioService != null) {
					// Decides once whether the service plays this playlist. When it does not, the
					// playing item is AudioItem.empty(), so no row compares as the current track.
					boolean playlistPlaying = playlist.matches(audioService.getPlaylist());
					AudioItem playingItem = playlistPlaying ? audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; i++) {
						// Cancellation is checked before each track, so cancel(true) from onStop
						// ends the pass early with the changes made so far.
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.isSameTrack(playingItem);

							if (cacheService.contains(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// Remove pinned files that aren't really cached.
								if (cacheItem.complete) {
									// A record marked complete is demoted when caching is now
									// disabled or its file is gone from the cache path.
									if (!cacheEnabled || !isCachedFileAvailable(uri)) {
										cacheService.setComplete(uri, false);
										playlistChanged = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloadable tracks start downloading when downloads are
								// allowed, and live streams are never queued for download.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										cacheService.download(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A record still marked playing or streaming is reset to
									// STOPPED unless it belongs to the track the service is
									// playing now.
									if (!playlistPlaying || !isPlayingItem) {
										cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										playlistChanged = true;
									}
								}
							}

							// Make sure the cached state is accurate based on the player state.
							if (playlistPlaying && isPlayingItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										playlistChanged = true;
									} else {
										cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										playlistChanged = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					// Without a connected audio service, only the complete flags are checked
					// against the files.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (cacheService.contains(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								if (cacheItem.complete) {
									// Remove pinned files that aren't really cached.
									if (!cacheEnabled || !isCachedFileAvailable(uri)) {
										cacheService.setComplete(uri, false);
										playlistChanged = true;
									}
								}
							}
						}
					}
				}

			} else {
				if (playlist != null) {
					AudioCacheService service = cacheService;
				}
			}
			// The result is boxed for the raw AsyncTask and unboxed again in onPostExecute.
			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task leaves the list alone, and otherwise the rows are redrawn only when
			// a record changed.
			if (!isCancelled()) {
				if (changed && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * True only when the cache service is connected, the uri is non-empty, and a file exists at
	 * the path the service maps it to.
	 */
	private boolean isCachedFileAvailable(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's track and state. If the service
	 * holds a list that does not match newPlaylist, the method returns and the service is left
	 * untouched.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.ensureInitialized();
				// When the service list equals the activity's current playlist, the index lookup
				// is skipped.
				if (!audioPlaylist.equals(playlist)) {
					// This return also skips setPlaylist, so a service playing another list keeps
					// it.
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service playlist's own index is used when newPlaylist has the service's
					// current item at it. Otherwise the current item is looked up in
					// newPlaylist, first as an item and then by uri. For example, if the service
					// plays a track that sits at position 5 in newPlaylist but its own index is
					// -1, newPlaylist's current index becomes 5.
					int currentIndex = audioPlaylist.getCurrentIndex();
					if ((currentIndex == -1) || (!AudioItem.areSameTrack(newPlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// A lookup miss leaves currentIndex at -1, and newPlaylist then keeps the index it
					// already had.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes on the service's playback state, so rows show playing or
				// paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// This is reached when the service has no list, or after the lookup above, and the
			// service always restarts from position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * False when either side is missing. Otherwise the result depends on the playlists' matches
	 * comparison.
	 */
	private boolean isPlayingPlaylist() {
		boolean result = false;

		if (audioService != null && playlist != null) {
			result = playlist.matches(audioService.getPlaylist());
		}

		return result;
	}

	/**
	 * Exactly one of play or pause is visible, pause while playing and play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Require that the current service is playing the current playlist before using it to
		// altering the state of the play/pause buttons.
		if (isPlaying && !isPlayingPlaylist()) {
			isPlaying = false;
		}

		// The buttons are looked up lazily, because this can run before onCreate has wired them.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The label is looked up on first use and then cached. onStop does not clear this field.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The view is found on first use and reused afterwards.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * SHUFFLE only changes the tint, keeping whichever drawable the button already shows. Other
	 * modes reset the drawable and dim it.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. OFF and any other mode get the plain icon,
	 * dimmed.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setTrackTitleText(String text) {
		// The text is recorded before the view lookup, so it survives in saved state even when the
		// view is not inflated yet.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Runs the storage-permission step for setting a sound. The pending code and arg are stored
	 * first, because the dialog, the system request and the result callback all read them later.
	 */
	private void setAsTypeWithPermission(int requestCode, int requestArg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = requestArg;
		// When storage permission is missing, a rationale dialog or a direct system request
		// follows, and the action itself runs later in onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// After a positive answer in the rationale dialog, the request uses the stored code,
			// so the result maps back to the same sound type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener handleRequest = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio186899.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), handleRequest, cancelListener);
			} else {
				// The request code is the sound type 1, 2 or 3, which onRequestPermissionsResult
				// switches on.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// With permission already granted the sound is set right away: 1 is ringtone, 2
			// notification, 3 alarm.
			switch (requestCode) {
				case 1:
					setAsSound(requestArg, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(requestArg, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(requestArg, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The pending values are cleared once the action has run or the code was unknown.
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	private void updateSeekBar() {
		// The seek bar is looked up again on every call, because onStop nulls the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is disabled unless the service plays this playlist, so a drag can never seek
			// another list.
			if ((audioService == null) || (!isPlayingPlaylist())) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The maximum is the service's duration, in the same units as the positions it
					// reports.
					seekBar.setMax(audioService.getDuration());
					// A null title view, for example after playTrackAt clears it, triggers a
					// refresh of the title from the service.
					if (trackTitleView == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					// -1 means the position is unknown, and it shows as zero.
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					// This starts the one-second progress chain that progressUpdater continues
					// while playback lasts.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only changes made by the user seek, and only while this playlist is playing.
				// Progress set by code leaves the service alone.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// The buttons are synced to the service's actual playing state on every refresh.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart through the which argument.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder dialogBuilder =
				new android.support.v7.app.AlertDialog.Builder(this);
		dialogBuilder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Sets the shuffle mode on the local list and on the service's list, repaints the indicator
	 * and saves the choice. SHUFFLE reshuffles the local list each time it is selected.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Keep the service's copy of the playlist in sync with the new mode.
		Playlist serviceList = null;

		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}

		if (serviceList != null) {
			serviceList.shuffleMode = playlistMode;

			// The service list is shuffled only when switching to SHUFFLE while the local list
			// exists and is in a different order. With no local list it is left as it is.
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE && !(playlist != null ? serviceList.hasSameOrder(playlist) : true)) {
				serviceList.shuffle();
			}
		}

		updateShuffleIndicator(playlistMode);
		// The mode is saved under PLAYLIST_MODE in the same preferences file that loadShuffleMode
		// reads. commit writes synchronously.
		SharedPreferences prefs = getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * A null html also gives false.
	 */
	private boolean hasNewHtml(String html) {
		// Returns false when the html is the same as the last one that failed.
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Without the menu item yet, the request is remembered, and onCreateOptionsMenu shows the
	 * spinner once the item exists.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	/**
	 * A pending request is dropped even when no menu item exists yet.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Stores the pending code and arg, then offers to open the system write-settings page for this
	 * package. The result returns to onActivityResult, which restarts the sound request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int requestArg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = requestArg;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Request code 50 links the settings screen result back to this flow.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.jalterix.meditasimusikaudio"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Returns the stored name, or SEQUENTIAL when none is stored, and a stored name that is not a
	 * ShuffleMode throws. The fallbacks to the playlist, the service and SEQUENTIAL run only when
	 * no preferences object is returned.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					playlistMode = audioService.getShuffleMode();
				} else {
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return playlistMode;
	}

	/**
	 * Returns the stored REPEAT_MODE name, or OFF when none is stored. As with shuffle, the
	 * fallback chain applies only when preferences are unavailable.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Updates the service first and then the local list, repaints the indicator, and saves the
	 * mode for loadRepeatMode. An empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Saves the list's scroll position and, when there is a playlist, its playback state and
	 * current index to this activity's own preferences. This is a separate file from the
	 * AudioActivity modes file.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// No fully visible row, as in an empty list, counts as row 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to build the playlist again from the resource arrays. A
	 * builder-configured playlist is handed over statically before the intent starts, and the
	 * result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio186899_PlaylistManager.class);
		// The builder carries the current shuffle and repeat modes, so the expanded list keeps the
		// user's settings.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.fileName = "Audio186899/playlist_661809_517578_186899";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio186899_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio186899_track_files);
		intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio186899_track_titles);
		intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio186899_track_descriptions);
		intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio186899_track_types);
		intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", "Audio186899_playlist.json");
		// With this flag the manager saves the expanded list under the same file name used by the
		// load and save requests.
		intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * Makes trackNumber current and has the service play it. When the adapter has no item there,
	 * or the service is not connected, only the local index moves.
	 */
	private void playTrackAt(int trackNumber) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}
		// The adapter must already exist and be a PlaylistAdapter, and it is read without a null
		// check on recyclerView.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackNumber) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startServiceIntent.putExtra("com.jalterix.meditasimusikaudio.extra.TRACK_INDEX", trackNumber);
			startService(startServiceIntent);
			// Clearing the cached view makes updateSeekBar fetch the new title from the service.
			trackTitleView = null;
			// An unbound service is bound with the same intent, and the connect callback then
			// refreshes the controls.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(startServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The manager reads the playlist from its static slot, so setPlaylist has to come before
	 * startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.action.SAVE", null, this, Audio186899_PlaylistManager.class);
		intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", "Audio186899_playlist.json");
		Audio186899_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Asks the manager to load the saved playlist when it is older than maxAgeInMillis. Callers
	 * pass 0, or one day: 1440 × 1000 × 60 = 86,400,000 ms.
	 */
	private void loadPlaylistIfStale(long maxAgeInMillis) {
		Intent intent = new Intent("com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.action.LOAD", null, this, Audio186899_PlaylistManager.class);
		intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", "Audio186899_playlist.json");
		intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	/**
	 * Attaches the current playlist to the list, creating the adapter on first use. It then
	 * scrolls to the row saved by savePlaylistState and gives a fresh launch its chance to start
	 * track 0.
	 */
	private void refreshPlaylistView() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio186899));
			} else {
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Row 0 is used when no position has been saved yet.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			playFirstTrackOnFreshStart();
		}
	}

	private void playFirstTrackOnFreshStart() {
		// All three conditions are needed. Before the service connects, refreshPending stays set,
		// so the connect callback can still start playback.
		if (refreshPending && playlist != null && audioService != null) {
			boolean alreadyPlaying = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
				playTrackAt(0);
			}
			refreshPending = false;
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The Toast is created lazily with empty text and reused by every later call.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Example: title "Rain", artist "A" and year "2001" give "Rain (A, 2001)", followed by a space
	 * and the uri when hasUrl is true. With no title the uri alone is used. A non-empty result is
	 * wrapped in the listening_to string; with neither title nor uri it is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String audioText = "";

		if (item != null && (item.title != null && item.title.length() > 0)) {
			audioText = item.title;

			boolean singerPresent = item.artist != null && item.artist.length() > 0;
			boolean albumPresent = item.album != null && item.album.length() > 0;
			boolean yearPresent = item.year != null && item.year.length() > 0;

			// Any present field opens a parenthesised part. For example, album "B" alone gives
			// "Rain (B)".
			if (singerPresent || albumPresent || yearPresent) {
				audioText = audioText + " (";
				if (singerPresent) {
					audioText = audioText + item.artist;
					if (albumPresent) {
						audioText = audioText + ", " + item.album;
					}
					if (yearPresent) {
						audioText = audioText + ", " + item.year;
					}
				} else if (albumPresent) {
					// Without an artist the album leads, so album "B" and year "2001" give "(B,
					// 2001)".
					audioText = audioText + item.album;
					if (yearPresent) {
						audioText = audioText + ", " + item.year;
					}
				} else {
					if (yearPresent) {
						audioText = audioText + item.year;
					}
				}

				audioText = audioText + ")";
			}

			// Web-hosted items also append their uri, so a shared text carries the link.
			if (item.hasWebUrl()) {
				if (audioText.length() > 0) {
					audioText = audioText + " ";
				}

				audioText = audioText + item.uri;
			}
		} else if (item != null && (item.uri != null && item.uri.length() > 0)) {
			// Untitled items fall back to the bare uri, still wrapped in listening_to below.
			audioText = item.uri;
		}
		// An empty result lets callers substitute the app-name text.
		return audioText.length() > 0 ? getString(R.string.listening_to, audioText) : "";
	}

	/**
	 * Validates the request, then asks SetRingtoneService to install the track as the given sound
	 * type. The checks run in this order: mounted storage, a playlist, a valid position, not a
	 * live stream, and telephony for ringtones.
	 */
	private void setAsSound(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						// A device with no phone type cannot take a ringtone. Notification and
						// alarm sounds are still allowed.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The folder is sent along so the service can locate asset tracks.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other type throws, and callers
	 * pass only these three.
	 */
	private String soundTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * A missing telephony manager counts as phone-capable. Only an explicit PHONE_TYPE_NONE gives
	 * false.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before Android M there is no runtime write-settings permission, so the answer is always
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The shared static checker is asked about the "material" case.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Wires the controls and list, restores saved UI state, and then starts the playlist: it loads
	 * or builds the list unless an expansion is already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio186899_activity_title);

		// The music controls stub is inflated here. If inflation returns nothing, the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each transport and indicator button routes clicks to onClick.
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

		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}
		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// The layout must provide this RecyclerView, because the calls that follow use it without
		// a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;

		// The app name id is resolved only when not already set.
		if (appNameResId == -1) {
			appNameResId = AppUtils.getAppNameResId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending item means a track-info lookup was in progress when the activity
			// went away.
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Only a fresh launch may auto-start track 0.
		refreshPending = (savedInstanceState == null);

		// With no expansion running, the playlist is either requested from the manager or built
		// right here. With one running, the manager's broadcast delivers the list later.
		if (!Audio186899_PlaylistManager.isExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio186899_track_types, R.array.Audio186899_track_files);
			if (playlistExpandable) {
				// When a track-info lookup or dialog was active, max age 0 is passed, and
				// otherwise one day.
				boolean validRefreshOrientedInfo = gettingTrackInfo || showingTrackInfo;

				needRefreshAction = true;
				loadPlaylistIfStale(validRefreshOrientedInfo ? 0L : 1440L * 1000L * 60L);
			} else {
				// A non-expandable playlist is built synchronously from the resource arrays and
				// shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.fileName = "Audio186899/playlist_661809_517578_186899";

				builder = builder.fromResources(this,
						R.array.Audio186899_track_files,
						R.array.Audio186899_track_titles,
						R.array.Audio186899_track_descriptions,
						R.array.Audio186899_track_types);

				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.ownerClass = getClass().getName();

				playlist = builder.build();

				refreshPlaylistView();
			}
		} else {
			// Restored state already holds both flags, so they are recomputed only on a fresh
			// launch.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio186899_track_types, R.array.Audio186899_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is shown while the manager is still loading or expanding.
			if (Audio186899_PlaylistManager.isLoadingOrExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes applyTheme take its colours from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * Picks the active tint from the override or from the toolbar theme's text colour, then
	 * derives the inactive tint by dimming it. It paints the controls with both.
	 */
	private void applyTheme(int accentColorOverride) {
		// -1 means no override, so an override of opaque white, 0xFFFFFFFF, which is -1 as an int,
		// is also read as none.
		if (accentColorOverride == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
			}
		} else {
			activeTint = accentColorOverride;
		}
		// Without a toolbar theme both tints stay equal.
		inactiveTint = activeTint;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveTint = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), activeTint);
		}

		ImageView imgView = (ImageView) findViewById(R.id.play);
		if (imgView != null) {
			imgView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		imgView = (ImageView) findViewById(R.id.pause);
		if (imgView != null) {
			imgView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}

		imgView = (ImageView) findViewById(R.id.prev);
		if (imgView != null) {
			imgView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		imgView = (ImageView) findViewById(R.id.next);
		if (imgView != null) {
			imgView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		// The indicators start dim. updateShuffleIndicator and updateRepeatIndicator light them to
		// match the saved modes.
		imgView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imgView != null) {
			imgView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		imgView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imgView != null) {
			imgView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}

	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int bkgndColor, int swatchAccentColor) {
		// -1 means the swatch gave no background colour. The accent is still applied.
		if (bkgndColor != -1) {
			toolbarColor = bkgndColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(swatchAccentColor);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu;
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem item;
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				switch (shuffleMode) {
					case SEQUENTIAL:
						item = subMenu.findItem(R.id.shuffle_mode_off);
						break;
					default:
						item = subMenu.findItem(R.id.shuffle_mode_on);
						break;
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem item;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						item = subMenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						item = subMenu.findItem(R.id.repeat_mode_all);
						break;
					default:
						item = subMenu.findItem(R.id.repeat_mode_off);
						break;
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share item is forced into the toolbar with the share icon.
		// Otherwise it is removed.
		if (shareMenuEnabled) {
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

		// The refresh item is found here so later spinner calls can reach it, and any deferred
		// spinner request is honoured now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels an in-flight lookup, so its callback never targets a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.share: {
				String audioText = "";
				String title;

				// A prepared service supplies the title text, with the link appended for web
				// items. Otherwise the local current item builds the text, and the app name is the
				// last fallback.
				if (audioService != null && audioService.isPrepared()) {
					title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						audioText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebUrl()) {
						if (audioText.length() > 0) {
							audioText += " ";
						}
						audioText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// This runs only when the local list has a current index.
					audioText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (audioText.length() == 0) {
					audioText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, audioText);
				startActivity(intent);
			}
			break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopServiceIntent);
				}
				break;
			case R.id.refresh: {
				savePlaylistState();
				expandPlaylist();
			}
			break;
			// Shuffle choices also pass to the superclass handler, because handled is reset to
			// false.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				// Without a playlist, repeat selections are left to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			// The go-to-current-track item only reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default: {
				handled = false;
			}
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Codes 1 to 3 are the sound types that setAsTypeWithPermission passed as request codes. A
	 * grant performs the action for the stored position, and a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending values are cleared for every code, including those passed on to the
		// superclass.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * After the write-settings screen closes, a granted permission restarts the request. It then
	 * still passes the storage-permission step. A refusal drops the pending request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				// Both values are required, since -1 marks a request that was already cleared.
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					setAsTypeWithPermission(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Saves the list position on every pause, so it can be restored when the playlist view is
	 * refreshed.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * The flag is set before the superclass builds the retained instance.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For an expandable playlist, the ad banner is refreshed, and the playlist is refreshed
	 * according to the manager's status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio186899_PlaylistManager.getStatus(this);
			// An EXPANDED status triggers a new expansion. SAVED reloads the file when it is older
			// than one day.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(1440L * 1000L * 60L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing, and otherwise
		// the saved value is kept.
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service and registers the three receivers for the visible lifetime, then
	 * syncs the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceStarted blocks a second bind while the first is still pending.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent serviceStartIntent = new Intent("com.jalterix.meditasimusikaudio.audio.action.START", null, this, AudioService.class);
			serviceStartIntent.putExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);
			bindService(serviceStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The audio filter lists every action that AudioServiceReceiver handles.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalterix.meditasimusikaudio.broadcast.STATE_CHANGED");
			filter.addAction("com.jalterix.meditasimusikaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.jalterix.meditasimusikaudio.broadcast.POSITION_CHANGED");
			filter.addAction("com.jalterix.meditasimusikaudio.broadcast.TRACK_CHANGED");
			filter.addAction("com.jalterix.meditasimusikaudio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.jalterix.meditasimusikaudio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.jalterix.meditasimusikaudio.Audio186899.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// The seek bar syncs now if the service is already connected, and otherwise the connect
		// callback does it.
		updateSeekBar();
	}

	/**
	 * Undoes onStart. It saves the playlist, cancels the cache pass, unbinds, unregisters the
	 * receivers, and drops cached views so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio186899_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbind from services.
		if (serviceBound || serviceStarted) {
			// Both flags are cleared so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		// The spinner is hidden because refresh results broadcast after onStop are no longer
		// received.
		hideRefreshSpinner();
	}

	/**
	 * Builds the two managed dialogs. Their content is filled in onPrepareDialog, which runs
	 * before every showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater inflater;

		switch (id) {
			case DIALOG_TRACK_INFO:
				inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// An indeterminate progress dialog is shown while the lookup runs. Cancelling it
				// cancels the task and discards the dialog.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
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
	 * For the info dialog, this fills each field and hides the sections that are empty. For the
	 * progress dialog, it starts the lookup that matches the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView titleTextView;

		TextView labelTextView;

		if (id == DIALOG_TRACK_INFO) {
			// Fields are filled only while showingTrackInfo is set, which showTrackInfo does
			// before calling showDialog.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					labelTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, the stream status text and the description each follow
					// the same rule: a non-empty value shows its heading, line and text, and an
					// empty one hides all three.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (labelTextView != null) {
							labelTextView.setText(trackInfoArtist);
							labelTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (labelTextView != null) {
							labelTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					labelTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (labelTextView != null) {
							labelTextView.setText(trackInfoAlbum);
							labelTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (labelTextView != null) {
							labelTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					labelTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (labelTextView != null) {
							labelTextView.setText(trackInfoYear);
							labelTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (labelTextView != null) {
							labelTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					labelTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (labelTextView != null) {
							labelTextView.setText(trackInfoShoutcast);
							labelTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (labelTextView != null) {
							labelTextView.setVisibility(View.GONE);
						}
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					labelTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (labelTextView != null) {
							labelTextView.setText(trackInfoDescription);
							labelTextView.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied after layout through a post. A
							// scroll made before layout would be lost.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (labelTextView != null) {
							labelTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The lookup depends on the item type: stream metadata for live streams, asset details
			// for assets, and file details for everything else.
			final AudioItem itemToUse = pendingTrackItem;
			if (itemToUse != null) {
				if (itemToUse.trackType.isLiveStream()) {
					// The metadata fetch is skipped for a uri that matches lastBadHtml, and empty
					// metadata is shown at once.
					if (hasNewHtml(itemToUse.uri)) {
						pendingTrackItem = itemToUse;

						MetadataFetchTask.Callback metadataHandler = new Audio186899DownloadCallback(this, itemToUse);

						MetadataFetchTask fetchTask = new MetadataFetchTask(metadataHandler);
						trackInfoTask = fetchTask;
						fetchTask.execute(itemToUse.uri);
					} else {
						showTrackInfo(itemToUse, StreamMetadata.empty());
					}
				} else {
					pendingTrackItem = itemToUse;

					final TrackDetailsCallback completionHandler = new Audio186899TrackDetailsCallback(this, itemToUse);

					// An asset name is prefixed with the playlist folder when one is set, so
					// "a.mp3" in folder "x" opens "x/a.mp3".
					if (itemToUse.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(completionHandler);
						trackInfoTask = assetInfoTask;
						try {
							String name = itemToUse.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								name = folder + "/" + name;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(name);
							assetInfoTask.execute(descriptor);
						} catch (IOException e) {
							// A failed open clears the lookup state and still posts a runnable
							// that shows the item.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Audio186899ShowTrackInfoTask(this, itemToUse));
							}
						}
					} else {
						// Non-asset tracks are read by uri on a background task.
						FileInfoTask fileInfoTask = new FileInfoTask(completionHandler);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(itemToUse.uri);
					}
				}
			} else {
				// With no pending item, a runnable is posted that reports that no info could be
				// obtained.
				if (handler != null) {
					handler.post(new Audio186899UnableToGetInfoTask(this));
				}
			}
		}
	}

	/**
	 * Called with a lookup result. It clears the lookup state at once, then on the UI thread
	 * replaces the progress dialog with the info dialog built from the item and the metadata.
	 */
	void showTrackInfo(final AudioItem itemToUse, final StreamMetadata result) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String newline = System.getProperty("line.separator");

					// Only a real metadata result adds the song title and the listener lines. The
					// empty marker is compared by identity.
					if (result != null && result != StreamMetadata.empty()) {
						// A song title goes below the track title after a blank line, as in
						// "Radio\n\nSong".
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = itemToUse.title + newline + newline + result.getSongTitle();
						} else {
							trackInfoTitle = itemToUse.title;
						}

						// A non-zero status selects the online text, and zero selects offline.
						String onlineText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast = new StringBuilder()
								.append(onlineText)
								.append(newline)
								.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
								.append(newline)
								.append(getString(R.string.metadata_peak_listeners, result.peakListeners))
								.append(newline)
								.append(getString(R.string.metadata_max_listeners, result.maxListeners))
								.append(newline)
								.append(getString(R.string.metadata_bitrate, result.bitrate))
								.toString();
					} else {
						trackInfoTitle = itemToUse.title;
						trackInfoShoutcast = "";
					}
					// Stream metadata has no artist, album or year, so those fields are cleared
					// and hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = itemToUse.description;
					trackInfoScrollY = 0;

					// The flag must be set before showDialog, because onPrepareDialog fills fields
					// only while it is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(itemToUse.uri);
				}
			});
		}
	}
	/** Forgets the finished lookup: no running task and no pending item. */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}
	/** Empty by design: onPrepareDialog(2), run by the showDialog(2) that follows, fills the views. */
	void updateTrackInfoViews() {
	}
	/** A new result opens at the top of the dialog. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Dispatches the control bar buttons by view id.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play starts at the list's current index, or at 0 when there is no local
					// list.
					playIntent.putExtra("com.jalterix.meditasimusikaudio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);

					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopServiceIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service while it plays this playlist. Otherwise they
				// only move the local index and redraw the rows.
				if (isPlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and reports the new
				// state in a toast.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					String msg = getString(R.string.audio_shuffle_is_on);
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, msg);
				} else {
					String msg = getString(R.string.audio_shuffle_is_off);
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
				}
			} else if (id == R.id.indicator_repeat) {
				String msg;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF:
						msg = getString(R.string.repeating_current_song);
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
						break;
					case ONE_TRACK:
						msg = getString(R.string.repeating_all_songs);
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
						break;
					case ALL_TRACKS:
						msg = getString(R.string.repeat_is_off);
						setRepeatMode(Playlist.RepeatMode.OFF, msg);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Builds the context menu for one row. The group id names the action and the item id carries
	 * the row position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// No entries are added for an invalid position.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens track info and is offered only when the row has an item.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony, matching the check in setAsSound.
			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Routes each context-menu choice by group id, with the item id as the playlist position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		boolean handled = true;
		// A -1 position is passed straight to the superclass.
		if (position != -1) {
			AudioItem audioItem;
			switch (item.getGroupId()) {
				// Groups 1 to 3 first need write-settings permission, then storage permission, and
				// both steps carry the same code and position.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setAsTypeWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setAsTypeWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setAsTypeWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				// Group 4 shares the row's text, with the app name as a fallback when the text is
				// empty.
				case 4:
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String audioText = buildNowPlayingText(audioItem);
								if (audioText.length() == 0) {
									audioText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, audioText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Group 6 stores the item and opens the progress dialog, whose preparation starts
				// the lookup.
				case 6:
					if (playlist != null) {
						AudioItem itemToUse = playlist.getItem(position);
						if (itemToUse != null) {
							itemToUse.trackType.isLiveStream();
							pendingTrackItem = itemToUse;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				// Groups 11 and 12 download a track, with and without autoplay. Live streams and
				// items that cannot be downloaded are skipped.
				case 11:
					if (playlist != null) {
						AudioItem itemToUse = playlist.getItem(position);
						if (itemToUse != null) {
							if (itemToUse.isDownloadable() && !itemToUse.trackType.isLiveStream()) {
								if (cacheService != null) {
									// With the cache service connected it is called directly, and
									// otherwise the download is requested by intent.
									cacheService.download(itemToUse.uri, false, true);
								} else {
									Intent intent = new Intent("com.jalterix.meditasimusikaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", itemToUse.uri);
									intent.putExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem itemToUse = playlist.getItem(position);
						if (itemToUse != null) {
							if (itemToUse.isDownloadable() && !itemToUse.trackType.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(itemToUse.uri, false, false);
								} else {
									Intent intent = new Intent("com.jalterix.meditasimusikaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", itemToUse.uri);
									intent.putExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				// Group 13 cancels a download, and only when the cache service is connected.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem itemToUse = playlist.getItem(position);
						if (itemToUse != null) {
							cacheService.cancelDownload(itemToUse.uri);
						}
					}
					break;
				// Groups 14 and 15 both play the row.
				case 14:
					playTrackAt(position);
					break;
				case 15:
					playTrackAt(position);
					break;
				// Groups 16 and 17 pause or stop only when the row is the current track of the
				// playlist the service is playing.
				case 16:
					if (audioService != null && playlist != null) {
						boolean isCurrentIndex = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrentIndex) {
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isCurrentIndex = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrentIndex) {
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopServiceIntent);
						}
					}
					break;
				// Group 18 restarts a track. The current one is sought to zero and has its cache
				// size reset, while any other row has only its cache size reset. The rows are
				// redrawn when something changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean needsUpdate = false;
						boolean isCurrentIndex = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						if (isCurrentIndex) {
							needsUpdate = true;
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setSize(playlist.getUri(position), 0);
							}
						} else {
							if (cacheService != null) {
								cacheService.setSize(playlist.getUri(position), 0);
								needsUpdate = true;
							}
						}
						if (needsUpdate) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Group 19 deletes the cached file, directly or through the cache service by
				// intent.
				case 19:
					if (playlist != null) {
						AudioItem itemToUse = playlist.getItem(position);
						if (itemToUse != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(itemToUse.uri);
							} else {
								Intent intent = new Intent("com.jalterix.meditasimusikaudio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", itemToUse.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * A tap on a row plays that track.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}
}
