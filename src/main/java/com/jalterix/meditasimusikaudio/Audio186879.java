/*
 * Shows one audio playlist in a RecyclerView with a control bar, and drives playback through a
 * bound AudioService. A playlist whose track arrays need expanding is loaded, expanded and saved
 * by Audio186879_PlaylistManager, which reports back through broadcasts; any other playlist is
 * built directly from resource arrays. The service reports playback state, position and errors
 * through broadcasts, and these only change the controls while the service's playlist matches this
 * one. The service binding and all three receivers are set up in onStart and torn down in onStop.
 * Shuffle and repeat modes are stored in SharedPreferences, and context menu choices lead to
 * ringtones, sharing, track info dialogs or cache actions.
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

import com.jalterix.meditasimusikaudio.AudioService.PlaybackState;
import com.jalterix.meditasimusikaudio.Playlist.AdvanceReason;
import com.jalterix.meditasimusikaudio.Playlist.RepeatMode;
import com.jalterix.meditasimusikaudio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control bar buttons, plus item clicks and context menu requests from
 * PlaylistAdapter. Most state lives in fields, and the lifecycle methods, service callbacks and
 * receivers all read and write it on the main thread.
 */
public class Audio186879 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// region Private constants

	private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;
	/**
	 * Dialog id used with showDialog, onCreateDialog and onPrepareDialog for the dialog that shows
	 * a track's details once the lookup has finished.
	 */
	static final int TRACK_INFO = 2;
	/**
	 * Dialog id for the indeterminate progress dialog. Preparing this dialog is what starts the
	 * background lookup of track details.
	 */
	static final int GETTING_TRACK_INFO = 3;

	/**
	 * File name sent with every load, expand and save request, so the playlist manager reads and
	 * writes one cached playlist file for this page.
	 */
	private static final String PLAYLIST_FILENAME = "Audio186879_playlist.json";
	/**
	 * Name of the SharedPreferences file that holds the REPEAT_MODE and PLAYLIST_MODE keys. The
	 * list scroll position is stored elsewhere, in the preferences returned by getPreferences.
	 */
	private static final String PREFS_NAME = "com.jalterix.meditasimusikaudio.AudioActivity";

	// endregion

	// region Private variables

	private static boolean sFirstStart = true;

	/**
	 * Kept so that saveListPosition can read the first fully visible row and refreshList can
	 * scroll back to it.
	 */
	private LinearLayoutManager mLayoutManager;

	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Until the connection arrives it is null,
	 * and every use of it checks for that first.
	 */
	private AudioService audioService;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop. playTrackAt reads
	 * it to decide whether it must bind again.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection callback arrives. This stops
	 * onStart and playTrackAt from requesting a second binding while the first is still pending.
	 */
	private boolean serviceStarted = false;

	/**
	 * Filled by cacheServiceConnection. While it is null, the download and delete menu actions
	 * fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
	/**
	 * Follows the cache service connection state; it is reset in onServiceDisconnected.
	 */
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheLoader pendingJob;

	/**
	 * All three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop. The null checks in onStart stop a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Background cache reconciliation task. It is cancelled and dropped in onStop so that it does
	 * not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Last text shown in the track title view. It is saved across recreation and compared with the
	 * no_track string to decide whether a stop should clear it.
	 */
	private String statusText;

	/**
	 * True only after a fresh create. playFirstTrackOnFreshStart clears it the first time both the
	 * playlist and the service are available, so start-up playback is tried at most once.
	 */
	private boolean restorePending;
	/**
	 * Set while the activity hands over state for a configuration change, and reset on every
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when the track arrays need the playlist manager to expand them. Only then are the load,
	 * save, refresh and restart paths used.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation.
	 */
	private boolean refreshActionNeeded;
	/**
	 * True while the track info dialog is meant to be on screen. Its OK and cancel handlers clear
	 * it, and it is saved so a reloaded activity can force a fresh playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Records a refresh spinner that was requested before the menu existed. onCreateOptionsMenu
	 * shows the spinner once refreshMenuItem is set.
	 */
	private boolean progressStartPending;

	/**
	 * Null whenever the menu has no refresh item. showRefreshProgress and hideRefreshProgress then
	 * only update the pending flag.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Inflated once in onCreateDialog(TRACK_INFO). onPrepareDialog fills its fields and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog. It is restored by a posted scrollTo after the text is
	 * set, and reset to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are what the info dialog shows. Empty or null values hide the matching
	 * heading, divider and text, and all of them survive recreation through the saved state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched. It is saved as a Parcelable, so a rotation during the
	 * lookup still knows which item to show.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running lookup task, if any. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL that isNewBadHtml compares against. A live stream whose URI equals it skips the metadata
	 * fetch. Being volatile, a write to it is visible to every thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Background colour taken from the toolbar swatch and applied to the music controls.
	 */
	private int toolbarColor;

	/**
	 * String resource id for the app name, used in share text when nothing is playing. -1 means it
	 * has not been looked up yet.
	 */
	int fallbackNameRes = -1;
	/**
	 * Ringtone request waiting on a permission. It holds the menu group (1 to 3) and the row
	 * position, and -1 in both means nothing is pending. Each outcome path resets them.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackPosition = -1;

	/**
	 * Starts as STREAM and is refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The playlist this page shows. Once the service connects it may be replaced by the service's
	 * own matching instance, so both then share one object.
	 */
	private Playlist playlist;

	/**
	 * Views are looked up lazily and cached. Nulling a field makes the next setter find the view
	 * again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * A single Toast is reused, so a quick second message replaces the text on screen instead of
	 * queueing behind the first.
	 */
	private Toast toast = null;

	/**
	 * ARGB defaults that stay in use until applyToolbarTheme sets the active and dimmed tints.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * All of these start as true. They decide which context menu entries are added and whether the
	 * share action stays in the options menu.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionVisible = true;

	/**
	 * Visibility phase flipped by the blink runnable on each tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Bound to the thread that creates the activity. Work posted through it, such as showing
	 * results, therefore runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	// endregion

	// region Activity handlers.

	@Override
	protected void setContentView()
	{
		// Inflates the layout that holds the recycler, the music_controls stub and the ad
		// container that onCreate looks up.
		setContentView(R.layout.audio_main);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Runs the base setup first, because the view lookups below depend on the content view
		// already being set.
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio186879_activity_title);

		// Inflates the control bar into the stub. With NO_ID the inflated root keeps the id from
		// its own layout instead of taking one from the stub, and if inflation gives nothing the
		// stub is hidden.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached because updatePlayPauseButtons switches their visibility on
		// each state change.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// Previous, next, shuffle and repeat all send their clicks to onClick, which tells them
		// apart by view id.
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Rows never change the recycler's own size, so setHasFixedSize lets it skip layout passes
		// when the adapter changes.
		mRecyclerView = findViewById(R.id.recycler);
		mRecyclerView.setHasFixedSize(true);
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		// Looked up only once, and kept across later calls while the field is not -1.
		if (fallbackNameRes == -1) {
			fallbackNameRes = AppUtils.getAppNameResId(this);
		}

		// Records whether the info dialog was up or pending before recreation. It is used only to
		// choose the cache age below.
		boolean savedShowingTrackInfo = false;

		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState, exactly as spelled,
			// or the values come back as null or defaults.
			showingTrackInfo = savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// An item still waiting for its details also counts as showing info, so the playlist
			// is reloaded rather than served from an old cache.
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				// A pending track info request counts as showing track info.
				savedShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Defaults to 0, meaning the top, when no offset was saved.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Shows the saved title at once, before the service has connected and sent anything.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restores the pending spinner request and the refresh item setting, so the menu comes
			// back in the same state.
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		restorePending = (savedInstanceState == null);  // Initial playback only on a fresh start, not after recreation.

        /*
         * Load the playlist from cache if possible, otherwise start an expand
         * operation if one is needed.
         */
		if (!Audio186879_PlaylistManager.isLoading(this)) {
			// Looks at the track type and file arrays to decide whether the playlist manager must
			// expand them.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio186879_track_types, R.array.Audio186879_track_files);
			// Maximum cache age passed to loadPlaylist. 24 * 60 * 60 * 1000 = 86,400,000 ms, which
			// is one day. If the info dialog was up or pending, 0 is passed so the cached copy
			// counts as too old.
			if (playlistExpandable) {
				refreshActionNeeded = true;

				// If showing track info, force cache to be re-queried.
				loadPlaylist(showingTrackInfo || savedShowingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			} else {
				// Static playlists can just be loaded directly, rather than by a
				// background service.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				// The same file name is given to the builder in expandPlaylist, so both paths
				// describe the same playlist.
				playlistBuilder.fileName = "Audio186879/playlist_661809_517578_186879";
				playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio186879_track_files, R.array.Audio186879_track_titles,
						R.array.Audio186879_track_descriptions, R.array.Audio186879_track_types);
				// Shuffle and repeat come from the saved preferences, not from the resources.
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = loadShuffleMode();
				playlistBuilder.repeatMode = loadRepeatMode();
				// Records this activity's class name as the playlist's owner.
				playlistBuilder.ownerClass = getClass().getName();
				// Builds the playlist in place, then refreshList attaches the adapter and may
				// start playback if the service is already bound.
				playlist = playlistBuilder.build();
				refreshList();
			}
		} else {
			// The manager is already loading, so its broadcast will deliver the playlist. On a
			// fresh start the expand flags are worked out here, while after recreation the
			// restored values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio186879_track_types, R.array.Audio186879_track_files);
				refreshActionNeeded = playlistExpandable;
			}
			// If an expansion is running, the spinner is requested now. Since the menu does not
			// exist yet, it is only marked as pending.
			if (Audio186879_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the current display rotation, or keeps -1 if no display is available.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the text colour from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only written when a lookup is pending, so onCreate reads back null otherwise.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		// Every key written here is read back in onCreate, and the spellings must stay the same on
		// both sides.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view at save time, so the restored dialog
		// opens at the same spot.
		if (showingTrackInfo && trackInfoView != null) {
			ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Nothing is restored here; all saved fields are read back in onCreate.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read again on each start, so a changed preference takes effect when the user returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when no binding exists or is pending. BIND_AUTO_CREATE starts the service if
		// it is not running, and the connection callback does the rest.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			// Establish a connection with the service, creating it if it
			// isn't already running.
			Intent audioIntent = new Intent("com.jalterix.meditasimusikaudio.audio.action.START", null, this, AudioService.class);
			// Player type 0 is sent with the start action; the play button sends the same value.
			audioIntent.putExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Registration happens only when the field is null, which onStop guarantees, so a receiver
		// is never registered twice.
		if (audioServiceReceiver == null) {
			// Receiver for state, position, now playing and error messages
			// from the service.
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

		// Listens for the result of a ringtone request that setRingtone sent to
		// SetRingtoneService.
		if (ringtoneReceiver == null) {
			// Receive messages from the Set Ringtone service.
			IntentFilter ringtoneFilter = new IntentFilter("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.jalterix.meditasimusikaudio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Listens for the load, not-loaded, saved, expanded and error results of the playlist
		// manager.
		if (playlistReceiver == null) {
			// Receives messages from the playlist manager service.
			IntentFilter playlistFilter = new IntentFilter("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// If the service is not connected yet, this leaves the seek bar disabled.
		// onServiceConnected calls it again once the service arrives.
		updateSeekBar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the scroll position and playback details every time the activity leaves the
		// foreground.
		saveListPosition();
		// Any handover flag from a configuration change is dropped once the activity pauses.
		retainingInstance = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Static playlists never change, so only expandable ones are refreshed when the user comes
		// back.
		if (playlistExpandable) {
			AdManager.refresh();
			// EXPANDED leads to a new expansion, and SAVED leads to a reload of the cached file if
			// it is at most a day old. Any other status leaves the playlist as it is.
			PlaylistStatus playlistStatus = Audio186879_PlaylistManager.getStatus(this);
			// Refresh the playlist if necessary.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Saves the playlist on every stop unless a save is already running, so the cached copy
		// stays current.
		if (playlistExpandable && !Audio186879_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Cancelling with true also interrupts the background thread, and nulling the field lets a
		// later run start cleanly.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the audio service if necessary.
		if (serviceBound || serviceStarted) {
			// Unbinds even if the connection never arrived, since bindService had already
			// registered it. Both flags are reset so that the next onStart binds again.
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

		// Reset these references as they are now stale
		trackTitleView = null;
		// Views cached before the stop may be stale. setTrackTitle and updateSeekBar will find
		// them again.
		seekBar = null;

		// Stops the spinner, because the manager's broadcasts can no longer reach this activity
		// once its receivers are gone.
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops any lookup so that its callback does not show a dialog on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated with handed-over state. The base class still
		// supplies the object that is returned.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int roleColor, int titleColor)
	{
		// -1 means no swatch colour was found, so the control bar keeps its current background.
		if (roleColor != -1) {
			toolbarColor = roleColor;
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// Passes the title colour on. A value of -1 makes applyToolbarTheme fall back to the
		// theme's text colour.
		applyToolbarTheme(titleColor);
	}

	@Override
	protected boolean isParentReachable()
	{
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is visible, the share item is always shown in the toolbar with the share
		// icon. Otherwise it is removed from the menu.
		if (shareOptionVisible) {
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

		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is shown now that the item can be found.
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				showRefreshProgress();
			}
		} else { refreshMenuItem = null;
					menu.removeItem(R.id.refresh); }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the shuffle radio item that matches the saved mode each time the menu opens.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				ShuffleMode shuffleMode = loadShuffleMode();
				// Any mode other than SEQUENTIAL maps to the "on" item.
				int menuItemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = shuffleModeSubMenu.findItem(menuItemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatModeSubMenu = repeatItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				RepeatMode repeatMode = loadRepeatMode();
				int menuItemId;
				// Maps each repeat mode to its radio item, with OFF as the fallback.
				switch (repeatMode) {
					case OFF:
						menuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						menuItemId = R.id.repeat_mode_off;
				}
				MenuItem selectedItem = repeatModeSubMenu.findItem(menuItemId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// endregion

	// region Options handler.

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		// Cases that leave handled false are passed on to the base class after the switch.
		switch (item.getItemId()) {
			case R.id.share:
			{
				// Builds the share text from the service when it has a prepared track. For
				// example, with now playing text "Song" and a current item with a web URL "u", the
				// text is listening_to("Song") + " u".
				String nowPlayingText = "";
				if (audioService != null && audioService.isPrepared()) {
					String text = audioService.getNowPlayingText();
					// The no_track placeholder is not treated as a real title.
					if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, text);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				// If there is nothing to share, the text falls back to listening_to with the app
				// name.
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			}
			// Stopping is asked of the service through an intent carrying its own stop action;
			// without a service nothing is sent.
			case R.id.stop:
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				handled = true;
				break;
			// Saves the scroll position before expanding, so refreshList can come back to it when
			// the new playlist arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;
			// Shuffle choices leave handled false, so the base class is also given the item.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			// Repeat choices are only applied and marked handled when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// Only shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	// endregion

	// region Dialog handlers.

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		// Managed dialogs are created once per id and reused until removeDialog, while
		// onPrepareDialog runs before every show.
		switch (id) {
			case TRACK_INFO:
				// The view is inflated without a parent because the dialog builder attaches it.
				// The field keeps it for onPrepareDialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Both closing paths clear the flag, so a later save or recreation
								// does not bring the dialog back.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
				break;
			case GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and forgets the item. removeDialog throws the dialog
				// away, so the next request builds a fresh one and runs onPrepareDialog again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO) {
			// Fills the views only while the dialog is meant to be showing and has been inflated.
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackView = trackInfoView.findViewById(R.id.title_text);
				if (trackView != null) {
					// An empty title shows the track_has_no_title placeholder instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						trackView.setText(trackInfoTitle);
					} else {
						trackView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = trackInfoView.findViewById(R.id.artist_text);
				// The same pattern is used for each optional field: an empty or null value hides
				// its heading, divider and text, while a value fills the text and shows all three.
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The scroll is posted so that it runs after the new text has been laid
						// out. Scrolling right away would be clamped to the old content height.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO) {
			// Preparing the progress dialog starts the lookup for the pending item.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// For a live stream, metadata is fetched unless the URI equals lastBadHtml. In
				// that case the dialog opens at once with empty metadata.
				if (item.trackType.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataFetchTask.Callback listener = new TrackInfoMetadataCallback(this, item);
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
						trackInfoTask = metadataFetchTask;
						metadataFetchTask.execute(item.uri);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					// A file track is read as a packaged asset or as a file path, and the listener
					// receives the result either way.
					pendingTrackInfoItem = item;
					TrackDetailsCallback listener = new TrackDetailsLoadedListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String url = item.uri;
							String podcastFolder = playlist != null ? playlist.folder : null;
							// Prefixes the playlist folder when there is one. For example, folder
							// "music" and uri "a.mp3" open "music/a.mp3", while a null or empty
							// folder opens "a.mp3".
							String filePath = podcastFolder != null && !"".equals(podcastFolder) ? podcastFolder + "/" + url : url;
							assetInfoTask.execute(getAssets().openFd(filePath));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new ResetTrackInfoTask(this, item));
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(listener);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(item.uri);
					}
				}
			} else {
				// With no pending item, for example after the progress dialog was restored without
				// one, an error task is posted instead of starting a lookup.
				if (handler != null) {
					handler.post(new TrackDetailsErrorTask(this));
				}
			}
		}
	}

	// endregion

	// region Audio Service connection implementation, broadcast receiver handlers, and callbacks.

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// Cast the IBinder and get the service instance.
			ServiceBinder<?> binder = (ServiceBinder<?>) serviceBinder;
			// The binder holds a reference to the service, and that gives the live instance.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Now that the service is known, the seek bar can be enabled and synced to the current
			// position.
			updateSeekBar();
			// A paused playback of this playlist makes the current time blink at once.
			if (isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no playlist, or an empty one, takes this page's playlist,
					// starting at position 0 and without resuming.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
					} else {
						// If the service is already playing an equivalent playlist, this page
						// adopts the service's instance. The adapter then draws the same object
						// that the service advances.
						if (playlist.matches(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// Start-up playback happens at most once, under refreshList's rule. Whichever
					// of this callback and refreshList first has both the playlist and the service
					// clears restorePending.
					playFirstTrackOnFreshStart();
				}
			}
			// Indicators are drawn from the saved preferences, whether or not a playlist exists.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag changes; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	/** Define callbacks for service binding, passed to bindService() */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// Cast the IBinder and get the service instance.
			ServiceBinder<?> binder = (ServiceBinder<?>) serviceBinder;
			// Once the cache service is bound, it is asked for this page's cache file.
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			cacheService.requestCache("Audio186879_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// A job waiting for the cache service is dropped when the connection goes.
			pendingJob = null;
		}
	};

	/**
	 * Both ringtone result actions are recognised here, and neither branch does anything.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.jalterix.meditasimusikaudio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Translates service broadcasts into control bar updates.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Events are ignored unless the playlist of this page is the one
			// actually playing.
			if (isPlayingThisPlaylist()) {
				if ("com.jalterix.meditasimusikaudio.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.STATE");
					intent.getIntExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);
					// valueOf throws if the state extra is missing or names no PlaybackState.
					PlaybackState state = PlaybackState.valueOf(stateName);
					switch (state) {
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						// Paused keeps the play button and starts blinking the time. Playing and
						// Preparing stop the blinking.
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// A stop clears the title unless it already shows the no_track
							// placeholder.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						// While preparing, the title comes from the service and the bar resets to
						// 0:00 before the new track reports its position.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
					}
					// Every state change redraws the rows, so each row's playing marker follows
					// the service.
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.jalterix.meditasimusikaudio.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position uses the same units as the seek bar maximum, which is the
						// duration from the service. It is formatted as text for the time label.
						int seekPosition = intent.getIntExtra("com.jalterix.meditasimusikaudio.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if ("com.jalterix.meditasimusikaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text shows no_track. A real text is blanked while the service is
					// stopped, unless the title already reads no_track.
					String text = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.NOW_PLAYING_TEXT");
					if (text != null && text.length() != 0) {
						if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					} else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				} else if ("com.jalterix.meditasimusikaudio.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.jalterix.meditasimusikaudio.broadcast.ERROR".equals(action)) {
					// An error message from the service replaces the track title.
					String message = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Applies playlist manager results.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Compared against the old playlist before it is replaced. A service with no
				// playlist also counts as a match, so it receives the new one.
				boolean serviceMatchesPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
						serviceMatchesPlaylist = true;
					}
				}

				// The saved shuffle and repeat modes override whatever the loaded playlist
				// carried.
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio186879_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Hands the playlist to the service, keeping its current track, before the
					// list is redrawn.
					syncServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();

					// Writes the playlist back to its file after a load.
					savePlaylist();

					// serviceMatchesPlaylist is only true when audioService was not null, so this
					// call has a service to use.
					if (serviceMatchesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Re-syncs the seek bar, and restarts the blinking if this playlist is paused
					// in the service.
					updateSeekBar();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == PlaybackState.Paused) {
							startBlinking();
						}
					}

				}
			} else if ("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable cached copy, the manager is asked to expand the playlist from its
				// sources.
				expandPlaylist();
			} else if ("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Follows the loaded case, without the save step and without the seek bar sync,
				// and then stops the spinner.
				boolean serviceMatchesPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
						serviceMatchesPlaylist = true;
					}
				}

				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio186879_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();

					if (serviceMatchesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshProgress();
			} else if ("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect here: it stops the spinner. valueOf throws if
				// the status extra names no PlaylistStatus.
				String extraStatus = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS");
				if (extraStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
					}
				}
			}
		}
	}

	// endregion

	// region AdapterView callbacks

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses the row position as its item id and the action as its group id.
		// onContextItemSelected reads them back in the same way.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(ITEM_INFO_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry is only offered on devices that can make phone calls.
				if (ringtoneMenuEnabled && isPhoneCapable()) {
					menu.add(RINGTONE_MENU_GROUP, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(NOTIFICATION_MENU_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(ALARM_MENU_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareMenuEnabled) {
					menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}


	// endregion

	/**
	 * Load the playlist asynchronously through the playlist manager service.
	 *
	 * maxAgeInMilliseconds
	 * The maximum age of the cached playlist, in milliseconds.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds)
	{
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. A copy
		// older than the given age counts as not loaded.
		Intent intent = new Intent("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.action.LOAD", null, this, Audio186879_PlaylistManager.class);

		intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

		startService(intent);
	}

	private void expandPlaylist()
	{
		// Uses the application context. It sets a builder-made playlist as the manager's current
		// playlist before starting, and sends the resource ids of the track arrays for expansion.
		Intent intent = new Intent("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio186879_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.fileName = "Audio186879/playlist_661809_517578_186879";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;

		playlistBuilder.shuffleMode = loadShuffleMode();
		playlistBuilder.repeatMode = loadRepeatMode();
		playlistBuilder.ownerClass = getClass().getName();
		Audio186879_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		// Send mapping resources.
		intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio186879_track_files);
		intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio186879_track_titles);
		intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio186879_track_descriptions);
		intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio186879_track_types);
		intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Asks the manager to save the file once expansion finishes, so PLAYLIST_EXPANDED does not
		// need to trigger a save.
		intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// Starts the spinner, which stays until the expanded or ERROR_EXPANDING broadcast arrives.
		showRefreshProgress();
	}

	private void savePlaylist()
	{
		// The playlist is handed over through the manager's static setter before the service
		// starts, so the save writes this page's current state.
		Intent intent = new Intent("com.jalterix.meditasimusikaudio.Audio186879.PlaylistManager.action.SAVE", null, this, Audio186879_PlaylistManager.class);

		intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		Audio186879_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Hands the given playlist to the service, keeping the service's current track selected. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a playlist. If the service holds a different playlist
		// that does not match, it is left untouched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// Callers assign the field before calling, so this compares the service's playlist
				// against the new one too. An equal playlist keeps its current index as it is.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// Keeps the service's current track selected. For example, if the service is
					// at index 3 and item 3 of the new list is the same track, 3 is kept.
					// Otherwise the service's current item is searched for by item, then by URI,
					// and -1 leaves the index unset.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist shows the service's playback state, so rows draw the correct
				// marker.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached whenever the service and new playlist exist, apart from that return. The
			// service always restarts from position 0.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void refreshList()
	{
		if (mRecyclerView != null) {
			// The adapter is created once and only swapped to a new playlist later, so the
			// recycler keeps its scroll state.
			if (mRecyclerView.getAdapter() == null) {
				mRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio186879));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Scrolls to the row saved by saveListPosition, or to row 0 if none was saved.
				int listIndex = prefs.getInt("listIndex", 0);
				if (mLayoutManager != null) {
					mLayoutManager.scrollToPosition(listIndex);
				}
			}
			// Start-up playback is tried here as well as in onServiceConnected. Whichever runs
			// first with both the playlist and the service present performs it.
			playFirstTrackOnFreshStart();
		}
	}

	private void playFirstTrackOnFreshStart() {
		// Track 0 plays when the service is stopped, or when it is paused on a different playlist.
		// && binds tighter than ||, so a paused service on this same playlist is left alone. The
		// flag is cleared either way.
		if (restorePending && playlist != null && audioService != null) {
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
				playTrackAt(0);
			}
			restorePending = false;
		}
	}

	private void playTrackAt(int position)
	{
		if (playlist != null) {
			// The index moves even when nothing can be played yet, so the list highlights the
			// choice.
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
		// Starts playback only when the adapter has an item at that position and the service
		// exists. The intent carries the index, for example 2 to play the third row.
		if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.jalterix.meditasimusikaudio.extra.TRACK_INDEX", position);
			startService(audioIntent);
			// The title view is found again on the next update.
			trackTitleView = null;
			// If the service is not bound, binding with the play intent creates the connection,
			// and onServiceConnected then syncs the seek bar.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void applyToolbarTheme(int mainColor)
	{
		// -1 resolves the colour from the toolbar theme's text colour, while any other value is
		// used as given.
		if (mainColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else {
			this.themeColor = mainColor;
		}

		// The dimmed colour falls back to the active colour if no toolbar theme resolves.
		inactiveColor = themeColor;
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
		}
		// Transport controls and time labels use the active colour. Shuffle and repeat start
		// dimmed until updateModeIndicators tints them.
		ImageView button = findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		button = findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView text = findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(themeColor);
		}
		text = findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(themeColor);
		}

		button = findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		text = findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(themeColor);
		}
	}

	private void setRepeatMode(RepeatMode mode, String message)
	{
		if (audioService != null) {
			// Updates the service, this playlist and the indicator before saving the mode. commit
			// writes synchronously, so loadRepeatMode sees the new value at once.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		// The click handler passes a message to confirm the change, while the options menu passes
		// null, which shows nothing.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private RepeatMode loadRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to OFF when nothing is stored. valueOf throws if the stored name is not a
			// RepeatMode. The playlist and service fallbacks below apply only when no preferences
			// object is returned.
			String recentModeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(recentModeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private ShuffleMode loadShuffleMode()
	{
		ShuffleMode mode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// Stored under PLAYLIST_MODE with SEQUENTIAL as the default, and resolved the same way
			// as the repeat mode.
			String recentModeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(recentModeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void setShuffleMode(ShuffleMode mode, String message)
	{
		// Turning shuffle on reshuffles this page's playlist at once.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled only if its order differs from this one. When
				// both fields refer to the same adopted instance, it was already shuffled above
				// and is not shuffled twice.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next loadShuffleMode sees the change.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateModeIndicators()
	{
		// Reads both modes from preferences and redraws both indicators.
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	private void saveListPosition()
	{
		if (mLayoutManager != null) {
			int listIndex;
			// Stores the first fully visible row, or 0 when none is fully visible.
			int firstVisiblePosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition != RecyclerView.NO_POSITION) {
				listIndex = firstVisiblePosition;
			} else {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// The playback state name and current index are only stored when a playlist
					// exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setCurrentTime(String timeText)
	{
		// Each setter finds its view on first use, because onStop and playTrackAt null the cached
		// references.
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String title)
	{
		// The text is recorded even if the view is missing, so it is still saved and compared
		// later.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Also finds the seek bar if onStop had nulled it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking()
	{
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking()
	{
		// Stopping also forces the time visible, so a blink pause cannot leave it hidden. If the
		// view was never found, nothing happens.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and reused after that.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// Both the OK and Cancel buttons report to confirmListener, which tells them apart by the
		// which argument. Back or outside touches go to cancelListener.
		builder.setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// A playing state counts only if the service is playing this page's playlist, so another
		// page's playback shows the play button here.
		if (isPlaying) {
			isPlaying = isPlayingThisPlaylist();
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// Shuffle tints the icon with the active colour, while any other mode resets the icon
			// and dims it.
			switch (mode) {
				case SHUFFLE:
					button.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);

					break;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			// ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the normal icon but
			// tints it as active, and OFF dims it.
			switch (mode) {
				case OFF:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void setSoundWithPermission(int ringtoneType, int position)
	{
		// The request is stored first so that the dialogs and permission callbacks can finish it
		// later.
		pendingRingtoneType = ringtoneType;
		pendingTrackPosition = position;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If the user was asked before, a rationale is shown first. Confirming it requests the
			// permission, and any other choice clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The menu group (1 to 3) is used as the request code, so
								// onRequestPermissionsResult can tell which sound type to set.
								ActivityCompat.requestPermissions(Audio186879.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackPosition = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingTrackPosition = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		} else {
			// With permission already granted, the menu group is mapped to its RingtoneManager
			// type and the pending request is cleared.
			switch (ringtoneType) {
				case RINGTONE_MENU_GROUP:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_MENU_GROUP:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_MENU_GROUP:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackPosition = -1;
		}
	}

	private void requestWriteSettingsPermission(int ringtoneType, int position)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackPosition = position;

		// Confirming opens the system screen for this app's write-settings permission.
		// onActivityResult picks up the result under REQUEST_WRITE_SYSTEM_SETTINGS.
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.jalterix.meditasimusikaudio"));
						startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackPosition = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackPosition = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
	}

	private void setRingtone(int position, int type)
	{
		// Requires mounted external storage, a playlist and a valid item, and shows a message for
		// each case that fails.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					// Live streams cannot be set as a sound, and a ringtone cannot be set on a
					// device without phone capability.
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The item, the playlist folder and the sound type go to
						// SetRingtoneService, which reports back through the ringtone broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_ITEM", item);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type)
	{
		String name;
		// Only the three RingtoneManager types are accepted; any other type throws.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private boolean isPlayingThisPlaylist()
	{
		// Compares with matches, so an equivalent playlist held by the service counts even when it
		// is a different object.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before Android M the write-settings permission did not exist, so the check returns true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as phone capable.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	boolean isCachedFile(String url)
	{
		// True only with a bound cache service, a non-empty URL and an existing file at the
		// service's path for it.
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
			case REQUEST_WRITE_SYSTEM_SETTINGS:
				// Once the settings permission is granted, the storage permission step continues
				// with the pending request. A denial drops it.
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
						// We didn't have setting permission until now, so
						// request storage permission next.
						setSoundWithPermission(pendingRingtoneType, pendingTrackPosition);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackPosition = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the menu group chosen in setSoundWithPermission. The position comes
		// from the pending field, and both pending fields are cleared afterwards whatever the
		// outcome.
		switch (requestCode) {
			case RINGTONE_MENU_GROUP:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
			case NOTIFICATION_MENU_GROUP:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
			case ALARM_MENU_GROUP:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Examples: title "Song", artist "A", album "B" gives "Song (A, B)"; title only gives "Song".
	 * If the item shows its URL, it is appended after a space. With no title, the URL alone is
	 * used. A non-empty result is wrapped in the listening_to string; nothing to show gives "".
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String text = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean artistEnabled = (artist != null && artist.length() > 0);
				boolean albumEnabled = (album != null && album.length() > 0);
				boolean yearEnabled = (year != null && year.length() > 0);
				// For example, title "Song" with no artist, album "B" and year "2001" gives "Song
				// (B, 2001)".
				if (artistEnabled || albumEnabled || yearEnabled) {
					text = title + " (";
					if (artistEnabled) {
						text += artist;
						if (albumEnabled) {
							text += ", " + album;
						}
						if (yearEnabled) {
							text += ", " + year;
						}
					} else if (albumEnabled) {
						text += album;
						if (yearEnabled) {
							text += ", " + year;
						}
					} else if (yearEnabled) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}

				if (audioItem.hasWebUrl()) {
					String url = audioItem.uri;
					if (text.length() > 0) {
						text += " ";
					}
					text += url;
				}
			} else {
				// With no title, the URI alone becomes the text.
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
				}
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	@Override
	public void onClick(View v)
	{
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service and starts the current index, or 0
					// when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					audioIntent.putExtra("com.jalterix.meditasimusikaudio.extra.TRACK_INDEX", trackIndex);
					audioIntent.putExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);
					startService(audioIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
			} else if (id == R.id.prev) {
				// If this playlist is the one playing, the service moves to the previous track.
				// Otherwise only the local index moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(audioIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(audioIntent);
				} else {
					if (playlist != null) {
						// Next works like Previous, using a manual advance on the local playlist.
						playlist.advance(AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle and confirms the change with a toast.
				ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = loadRepeatMode();
				// Cycles the repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		// The item id holds the row position set in onCreateContextMenu, and the group id holds
		// the action.
		final int position = item.getItemId();
		if (position != -1) {
			final int groupId = item.getGroupId();
			switch (groupId) {
				case RINGTONE_MENU_GROUP:
                {
                    if (ringtoneMenuEnabled)
                    {
                        // The write-settings permission is handled first. Once it is granted, the
                        // storage permission step sets the sound.
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(RINGTONE_MENU_GROUP, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(RINGTONE_MENU_GROUP, position);
                        }
                    }
                    break;
                }
				case NOTIFICATION_MENU_GROUP:
                {
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(NOTIFICATION_MENU_GROUP, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(NOTIFICATION_MENU_GROUP, position);
                        }
                    }
                    break;
                }
				case ALARM_MENU_GROUP:
                {
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(ALARM_MENU_GROUP, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(ALARM_MENU_GROUP, position);
                        }
                    }
                    break;
                }
				case SHARE_MENU_GROUP:
                {
                    if (shareMenuEnabled)
                    {
                        String shareText = "";
                        Intent intent = null;
                        if (playlist != null)
                        {
                            final AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null)
                            {
                                // Shares the chosen row's details, or the app name when the row
                                // has nothing to show.
                                shareText = buildNowPlayingText(trackItem);
                                if (shareText.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }
				case ITEM_INFO_MENU_GROUP:
                {
                    if (playlist != null)
                    {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            // Store the AudioItem on the Activity so that it can
                            // persist through screen rotations.
                            pendingTrackInfoItem = trackItem;
                            showDialog(GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
				case DOWNLOAD_MENU_GROUP:
                {
                    if (playlist != null)
                    {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream())
                        {
                            // A bound cache service downloads directly, and break leaves the
                            // switch. Without one, an intent asks AudioCacheService to download
                            // with autoplay on.
                            if (cacheService != null)
                            {
                                cacheService.download(trackItem.uri, false, true);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.jalterix.meditasimusikaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                    break;
                }
				case RESTREAM_MENU_GROUP:
                {
                    if (playlist != null)
                    {
                        final AudioItem trackItem = playlist.getItem(position);
                        // Same as download, except that autoplay is off.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(trackItem.uri, false, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.jalterix.meditasimusikaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;
                }
				case DELETE_MENU_GROUP:
                {
                    // Cancelling a download needs a bound cache service; without one nothing
                    // happens.
                    if (playlist != null && cacheService != null)
                    {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }
				case PLAY_MENU_GROUP:
                {
                    // Both play and stream start the row through playTrackAt.
                    playTrackAt(position);
                    break;
                }
				case STREAM_MENU_GROUP:
                {
                    playTrackAt(position);
                    break;
                }
				case OFFLINE_MENU_GROUP:
                {
                    // Pauses only when the row is the current track of the playlist the service is
                    // playing.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
				case STOP_MENU_GROUP:
                {
                    // Stops under the same condition as the pause case above.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
				case ONLINE_MENU_GROUP:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed;
                        // For the current track, playback seeks to 0 and the cached size is reset
                        // to 0. For any other row, only the size is reset, and that needs the
                        // cache service. The rows are redrawn after either change.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setSize(playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setSize(playlist.getUri(position), 0);
                            changed = true;
                        }
                        else
                        {
                            changed = false;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
				case CANCEL_AND_DELETE_MENU_GROUP:
                {
                    if (playlist != null)
                    {
                        final AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null)
                        {
                            // A bound cache service deletes the file directly. Otherwise a DELETE
                            // intent is sent.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(trackItem.uri);
                                break;
                            }
                            Intent cancelIntent = new Intent("com.jalterix.meditasimusikaudio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cancelIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", trackItem.uri);
                            startService(cancelIntent);
                        }
                    }
                    break;
                }
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	// Shows the track information dialog for the given item, using the stream
	// metadata if any.
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		// Clears the lookup fields on the calling thread. The dialog switch is posted to the
		// handler, so it runs on the UI thread even when called from a background callback.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed rather than dismissed, so the next lookup
					// builds and prepares it again.
					removeDialog(GETTING_TRACK_INFO);
					applyStreamMetadata(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO);
					isNewBadHtml(item.uri);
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

	private void applyStreamMetadata(AudioItem item, StreamMetadata metadata)
	{
		// Compared by identity with the shared empty instance. In that case only the item's own
		// title is shown.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			// A song title from the stream goes two lines below the item title. For example,
			// "Radio" and "X" give "Radio", an empty line, then "X".
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			// Any nonzero status is shown as online.
			String shoutcastStatus = metadata.status != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline);

			// Builds five lines: status, current and unique listeners, peak listeners, maximum
			// listeners, and bitrate.
			trackInfoShoutcast = shoutcastStatus + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// These fields are cleared every time, so values from an earlier track never appear.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewBadHtml(String url)
	{
		// True only for a non-null URL that differs from lastBadHtml; null gives false.
		boolean result = false;
		if (url != null) {
			if (!url.equals(lastBadHtml)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Initial update of the seekbar to align the service state
	 * with this activity's state.
	 */
	private void updateSeekBar()
	{
		// Finds the seek bar on every call, because onStop may have nulled the field.
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null) {
			// The bar is disabled unless the service is playing this page's playlist.
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// Get the total duration of the track.
					seekBar.setMax(audioService.getDuration());
					// Sets the title only when the title view has not been cached, as happens
					// after onStop or playTrackAt.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Set the seekbar to the current track position.
					int position = audioService.getPosition();
					// -1 means the position is unknown, so the bar and the time show the start.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// Starts the one-second progress loop only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Seeks only on user drags, and only while the service plays this playlist. The
				// time label still follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				// Syncs play and pause with the service's current state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void showRefreshProgress()
	{
		// Without a menu item the spinner is only marked pending, and onCreateOptionsMenu shows it
		// later.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressStartPending = false;
		} else { progressStartPending = true; }
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// Also clears any pending request, so a menu created later does not show a spinner.
		progressStartPending = false;
	}

	// Updates the seekbar and current time every second while playing.
	final Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reposts itself every 1000 ms while the service is playing. The loop ends once
			// playback stops, or when onStop nulls the seek bar.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/*
	*Menu constants*
	*/
	private static final int RINGTONE_MENU_GROUP = 1;
	/**
	 * Menu group ids. The first three also serve as permission request codes, so they must stay
	 * distinct from each other and from REQUEST_WRITE_SYSTEM_SETTINGS.
	 */
	private static final int NOTIFICATION_MENU_GROUP = 2;
	private static final int ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int ITEM_INFO_MENU_GROUP = 6;
	private static final int DOWNLOAD_MENU_GROUP = 11;
	private static final int RESTREAM_MENU_GROUP = 12;
	private static final int DELETE_MENU_GROUP = 13;
	private static final int PLAY_MENU_GROUP = 14;
	private static final int STREAM_MENU_GROUP = 15;
	private static final int OFFLINE_MENU_GROUP = 16;
	private static final int STOP_MENU_GROUP = 17;
	private static final int ONLINE_MENU_GROUP = 18;
	private static final int CANCEL_AND_DELETE_MENU_GROUP = 19;


	protected RecyclerView mRecyclerView;


	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the current time between visible and invisible. stopBlinking leaves
			// it visible.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Rotation recorded in onCreate; -1 means no display was available.
	 */
	private int lastRotation = -1;


	/**
	 * Reconciles the cache service's entries with this playlist and the current playback on a
	 * background thread. The activity field must be set before execute, because every step reads
	 * through it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio186879 activity;


		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean canStream = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isDownloadAllowed();

				if (activity.audioService != null) {
					boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, the empty item stands in, so no row counts
					// as the current track.
					AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();

					// Each loop checks isCancelled, so cancelling in onStop ends it between items.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentItem);

							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								// A complete entry is marked incomplete when caching is off or its
								// file no longer exists.
								if (cacheItem.complete && (!canStream || !activity.isCachedFile(url))) {
									activity.cacheService.setComplete(url, false);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are restarted when downloads are allowed,
								// except for live streams and items that cannot be downloaded.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isPlayingPlaylist || !isCurrentTrack) {
										activity.cacheService.setState(url,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track gets STREAMING, PLAYING or PAUSED to match the
							// service. A stopped service leaves it unchanged.
							if (isPlayingPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(url,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setState(url,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(url,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No audio service, so only drop cache entries that can no
					// longer be used.
					int trackCount = activity.playlist.size();

					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);

								if (cacheItem.complete && (!canStream || !activity.isCachedFile(url))) {
									activity.cacheService.setComplete(url, false);
									changed = true;
								}
							}
						}
					}
				}
			}
			// Reports whether any entry changed, so onPostExecute can skip redrawing.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Redraws the rows only when the task was not cancelled and something changed.
			if (!isCancelled()) {
				// Only update the list if changes have been made to the items.
				if (result && activity.mRecyclerView != null) {
					RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

}
