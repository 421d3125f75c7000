/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with play, pause, previous, next, shuffle, repeat and a seek bar inflated into a
 * view stub. The list is built at once from resource arrays or, when it is expandable, loaded,
 * expanded and saved by Audio186897_PlaylistManager. PlaylistManagerReceiver turns that service's
 * broadcasts into a new playlist, which is then reconciled with the one the audio service holds.
 * onStart binds the service and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so the two must stay paired. Shuffle and repeat modes live in shared
 * preferences and are copied into both the activity's playlist and the service's. Per-track
 * context menus set sounds through SetRingtoneService after permission checks, share text, show
 * track details in dialogs and drive the audio cache.
 */
package com.jalterix.meditasimusikaudio;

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

public class Audio186897 extends AndromoActivity implements View.OnClickListener,  PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean firstLaunch = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable queries it
	 * with the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Last status bar color from onToolbarSwatchReady, which also paints it behind the music
	 * controls.
	 */
	private int toolbarColor;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog. onSaveInstanceState stores it only while the
	 * dialog is showing, onPrepareDialog scrolls back to it after layout, and showTrackInfo resets
	 * it to 0 for each new result.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are written by showTrackInfo and read by onPrepareDialog; a null or
	 * empty value hides the matching heading, divider and text. All of them travel through the
	 * saved-instance bundle, so a recreated dialog shows the same details.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Item whose details are being looked up. It is set before
	 * showDialog(TRACK_INFO_PROGRESS_DIALOG) and consumed by onPrepareDialog. It is cleared when a
	 * result is shown, when the progress dialog is cancelled, when an asset cannot be opened, or
	 * when the activity is destroyed.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup, kept so that the progress dialog's cancel handler and onDestroy can stop
	 * it with cancel(true).
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream whose uri equals this value skips the metadata fetch in onPrepareDialog and is
	 * shown with StreamMetadata.empty() instead; see isNewHtml. Volatile makes a write from one
	 * thread visible to readers on another.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays describe a playlist that the manager service loads and expands.
	 * It decides whether the refresh action exists, whether onStop saves the list and whether
	 * onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only when onCreate had no saved state. playFirstTrackOnFreshStart clears it after its
	 * single check, so automatic playback is tried at most once per fresh launch.
	 */
	private boolean freshStart;
	private boolean retainingInstance;
	/**
	 * Remembers a request to show the refresh spinner that came before the refresh menu item
	 * existed. onCreateOptionsMenu honours it, and showProgressIndicator or hideProgressIndicator
	 * clear it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is saved across recreation with the other
	 * flags.
	 */
	private boolean needRefreshAction;

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Refresh item captured by onCreateOptionsMenu; it is null when the refresh action was
	 * removed, and then spinner requests are only recorded.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * -1 means not yet resolved. onCreate resolves it once per instance, and the share actions use
	 * it for the app-name fallback text.
	 */
	int appNameResId = -1;

	/**
	 * True while the track info dialog is up; its OK button and its cancel handler clear it. It is
	 * saved so that, after recreation, onPrepareDialog refills the dialog and onCreate loads the
	 * playlist with a max age of 0.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private AudioCacheLoader playlistLoader;
	/**
	 * File name the playlist manager loads, saves and expands into; each manager intent carries it
	 * as the FILENAME extra.
	 */
	private static final String AUDIO_PLAYLIST = "Audio186897_playlist.json";

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Shuffle and repeat modes go into this named preferences file, so any screen that opens the
	 * file by name shares them. The list scroll index, player state and current track go to
	 * getPreferences, which is private to this activity.
	 */
	private static final String PREFS_NAME = "com.jalterix.meditasimusikaudio.AudioActivity";
	private static final String PLAYER_STATE = "playerState";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String CURRENT_TRACK = "currentTrack";

	private static final String LIST_INDEX = "listIndex";

	/**
	 * -1 marks no pending request. These two carry a set-sound request across the settings screen
	 * and the permission dialog, and every path that finishes or abandons the request sets both
	 * back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	// Colors of the player controls; the inactive color is used for indicators that are switched off.
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Returns here from the system write-settings screen. If the grant was given and a request is
	 * still pending, the storage permission step follows; otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case WRITE_SETTINGS_REQUEST:

				if (canWriteSettings())
				{
					// Both must still be set. After an earlier completion or cancel they are -1,
					// and nothing is resumed.
					if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					{
						handleStoragePermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}

				break;
		}

		// Super is called for every request code, including the one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 (M), writing system settings needs no runtime grant, so the check passes.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * Only a device that reports PHONE_TYPE_NONE counts as having no telephony; a null manager
	 * counts as having it. The result hides the ringtone context item and refuses ringtone
	 * requests.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They form a separate space
	 * from the permission request codes below, so TRACK_INFO_DIALOG and
	 * SET_NOTIFICATION_PERMISSION_REQUEST can share the value 2 without clashing.
	 */
	static final int TRACK_INFO_DIALOG = 2;
	static final int TRACK_INFO_PROGRESS_DIALOG = 3;
	/**
	 * Request codes passed to requestPermissions; handleStoragePermission and
	 * onRequestPermissionsResult map each one to a RingtoneManager sound type.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
	private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int SET_ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * The saved-state restore must run before the playlist choice below. showingTrackInfo and
	 * pendingTrackInfoItem set the load age there, and playlistExpandable and needRefreshAction
	 * may be overwritten there.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio186897_activity_title);

		// The music controls are inflated from a view stub.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflatedControls = viewStub.inflate();
			if (inflatedControls == null)
			{
				viewStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
		// their visibility; the null checks let a layout omit any control.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Declares that the adapter contents do not change the RecyclerView's own size, which lets
		// it skip resizing itself on item changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = AppUtils.getAppNameResId(this);
		}

		// Keys here must match those written in onSaveInstanceState exactly, including
		// "LastBad7Html".
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Shows the last title at once, before the service reconnects and updatePlayerUi runs.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		freshStart = (savedInstanceState == null);

		// When the manager is not busy, the list is either requested from it or built here. When
		// it is busy, its broadcast will deliver the list.
		if (!Audio186897_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio186897_track_types, R.array.Audio186897_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;		// Add the refresh action to toolbar
				// Max age in milliseconds for the saved list: 86400000 is 24 hours, and 0 is sent
				// while a track info dialog is showing or pending.
				loadPlaylist(showingTrackInfo || (pendingTrackInfoItem != null) ? 0L : 86400000L);
			}
			else
			{
				// A non-expandable list is built at once from the four resource arrays. It takes
				// shuffle and repeat from preferences and this class name as its owner.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.fileName = "Audio186897/playlist_661809_517578_186897";
				Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this, R.array.Audio186897_track_files, R.array.Audio186897_track_titles, R.array.Audio186897_track_descriptions, R.array.Audio186897_track_types);
				loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedBuilder.shuffleMode = loadShuffleMode();
				loadedBuilder.repeatMode = loadRepeatMode();
				loadedBuilder.ownerClass = this.getClass().getName();
				playlist = loadedBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The playlist manager is already loading, so only note whether the refresh
			// action is needed; a saved instance state already holds it otherwise.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio186897_track_types, R.array.Audio186897_track_files);
				needRefreshAction = playlistExpandable;
			}

			// showProgressIndicator only records the request if the options menu is not built yet.
			if (Audio186897_PlaylistManager.isExpanding(this))
			{
				showProgressIndicator();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Stays -1 when the window manager returns no default display.
		int rotation = -1;
		Display display  = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		displayRotation = rotation;

		// -1 takes the accent color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Rotation read in onCreate, or -1 when no display was available.
	 */
	private int displayRotation = -1;

	private Toast toast = null;

	/**
	 * One Toast is reused, so repeated taps replace its text instead of queueing new toasts; a
	 * null or empty message shows nothing.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@SuppressWarnings("SameReturnValue")
	@Override
	protected boolean isDetailActivity()								{ return false; }

	@Override
	protected boolean isToolbarEnabled()								{ return true; }

	///
	/// Called when a new toolbar color swatch is available.
	///
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int swatchColor)
	{
		// -1 means no status bar color, and the controls background is then left as it is. The
		// swatch color still goes to applyToolbarTheme either way.
		if (statusBarColor != -1)
		{
			toolbarColor = statusBarColor;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
			{
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(swatchColor);
	}

	///
	/// Colors the player controls. A color of -1 takes the color from the toolbar theme.
	///
	private void applyToolbarTheme(int color)
	{
		// If the toolbar theme attribute does not resolve (id 0), accentColor keeps its previous
		// value.
		if (color == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		}
		else
		{
			accentColor = color;
		}

		// The dimmed variant colors shuffle and repeat when they are off. Without a toolbar theme
		// it equals the accent, so off and on indicators then look alike.
		inactiveColor = accentColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), accentColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(accentColor);
		}

		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null)
		{
			currentView.setTextColor(accentColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null)
		{
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// The indicators start dimmed here; updateShuffleIndicator and updateRepeatIndicator
		// recolor them once the modes are known.
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null)
		{
			totalView.setTextColor(accentColor);
		}
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	@Override
	protected boolean getHandleCustomWindowColor()						{ return false; }

	@SuppressWarnings("SameReturnValue")
	@Override
	protected String getActivityTypeForAnalytics()						{ return "Audio"; }

	@Override
	protected void setContentView()										{ setContentView(R.layout.audio_main); }

	/**
	 * Created together with the activity, so tasks posted to it run on the activity's thread;
	 * track info results and failures are posted through it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * SEQUENTIAL and any other mode except SHUFFLE restore the shuffle icon and dim it. SHUFFLE
	 * keeps the current icon and paints it in the accent color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's, shuffling each when
	 * shuffle is turned on. The service's list is shuffled only when there is no activity playlist
	 * or hasSameOrder reports a different order, so a list the two already hold in one order is
	 * not shuffled twice.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Stored as the enum name, which loadShuffleMode parses back with valueOf.
		SharedPreferences prefs  = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		// Menu selections pass null and show no toast; the on-screen indicator passes text.
		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon dimmed. ONE_TRACK shows the repeat-one icon
	 * in the accent color, and ALL_TRACKS the plain icon in the accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (mode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service receives the mode through setRepeatMode, the activity's playlist through its
	 * field, and preferences under REPEAT_MODE; a toast follows only when text is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	///
	/// Audio service support
	///
	private AudioService audioService;
	/**
	 * serviceStarting is true from bindService until onStop. onStop unbinds when either flag is
	 * set, so a bind still waiting for onServiceConnected is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	///
	/// Context menu and share options
	///
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private static final String AUDIO_CACHE_FILE = "Audio186897_cache.dat";
	/**
	 * Intent action that starts the cache service with a download request when it is not bound.
	 */
	private static final String ACTION_AUDIO_DOWNLOAD = "com.jalterix.meditasimusikaudio.AudioCache.action.DOWNLOAD";

	///
	/// Serves to connect this Activity to the AudioCacheService
	///
	private AudioCacheService audioCacheService;
	/**
	 * Set and cleared by cacheServiceConnection together with audioCacheService.
	 */
	private boolean cacheServiceBound;
	/**
	 * On connect, the UI is refreshed and the blinking time resumes for a service paused on this
	 * list. The activity and service playlists are then reconciled, fresh-start playback is tried
	 * and the indicators are redrawn.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// We've bound to AudioService, cast the IBinder and get AudioService instance
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;

			updatePlayerUi();
			// The blinking time display is resumed if the service was already paused on this
			// screen's playlist when this screen bound to it.
			if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			// An empty service receives this playlist. If the service holds a matching list, the
			// activity adopts the service's instance so that both share one current index and
			// state, and the adapter is pointed at it. Any other service playlist is left alone.
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
					{
						audioService.setPlaylist(playlist);
						// A newly assigned list plays from position 0 without resuming a saved
						// position.
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
					}
					else
					{
						if (playlist.matches(servicePlaylist))
						{
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}

					// On a fresh start, begin playing the first track, unless the service is
					// playing, or paused on this list.
					playFirstTrackOnFreshStart();
				}
			}

			// The indicators follow the stored modes, not the service's list.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService stays set until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;

			// Asks the connected cache service for the cache stored under AUDIO_CACHE_FILE.
			audioCacheService.requestCache(AUDIO_CACHE_FILE);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			// Drops the loader along with the binding.
			playlistLoader = null;
		}
	};

	/**
	 * Updates the seek bar and time text, and re-posts itself every 1000 ms while the service
	 * reports playing. Once playback is paused or stopped the loop ends until updatePlayerUi
	 * starts it again; a null seekBar, as after onStop, also ends it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means the service has no position. setProgress clamps it to 0, and the
					// text shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Flipped on each tick so that the current time view alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each call shows or hides currentTimeView according to blinkVisible. Whoever stops the
		// timer must set the view VISIBLE, as the receivers do, or it may stay hidden.
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;

	/**
	 * These setters look their views up lazily and cache them. onStop clears the cached title view
	 * and seek bar, so both are found again after a restart.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * The text is kept in statusText so that it can be saved across rotation and compared with the
	 * no_track text when playback stops.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	///
	/// Shows either the play or the pause button.
	///
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when playing and the service is on this list. For example, while the
		// service plays another screen's list, the play button stays visible.
		boolean showPause = isPlaying && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	///
	/// Configures the UI that shows the title of the current track, the current track time
	/// and total track time.
	///
	private void updatePlayerUi()
	{
		// Looked up anew on each call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// The controls are enabled only when the service plays this list, so another list's
			// position never shows here.
			if ((audioService != null) && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					// The player is prepared, so we have valid data.
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached, as
					// after onStop or after playTrackAt clears it.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// User drags seek the service only while it plays this list; the time text follows
				// the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isPlayingPlaylist())
								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
							}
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

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Either the audioService isn't up, or a different playlist is loaded, so
				// we shouldn't expose playback controls for the one the user is viewing.
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is re-read on each start. The bind below happens only when no binding is
		// live or pending.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;

			// The service is bound with BIND_AUTO_CREATE, using its START action and a player type
			// extra of 0.
			Intent intent = new Intent("com.jalterix.meditasimusikaudio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for state changes that the service tells us should be shown to the user.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.jalterix.meditasimusikaudio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.jalterix.meditasimusikaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.jalterix.meditasimusikaudio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.jalterix.meditasimusikaudio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.jalterix.meditasimusikaudio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			// Each receiver is registered only when its field is null. onStop unregisters it and
			// nulls the field, so each start makes one registration.
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Listen for status messages from the ringtone service.
		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.jalterix.meditasimusikaudio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Receives load, save, expansion and error results from the playlist manager service.
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// The service may not be connected yet. In that case the seek bar stays disabled until
		// onServiceConnected calls this again.
		updatePlayerUi();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position and playback state are saved each time the screen pauses.
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * Stores the first completely visible row, or 0 when no row is fully visible, together with
	 * the playback state name and the current index. refreshPlaylistView scrolls back to the
	 * stored row.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}

			SharedPreferences prefs  = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX, firstVisible);
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists and its playlist matches the one shown here.
	 */
	private boolean isPlayingPlaylist()
	{
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Reads the stored mode with SEQUENTIAL as default, so the fallback chain runs only when no
	 * preferences object comes back. A stored name that is not a ShuffleMode constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Same scheme as loadShuffleMode, with OFF as default and REPEAT_MODE as key.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves an expandable list unless the manager is already saving, then cancels any cache sync
	 * and unbinds the service. It also unregisters all three receivers, drops the cached views and
	 * hides the spinner; onStart undoes each of these steps.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio186897_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceStarting)
		{
			// Unbinds even when the bind has not connected yet.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so that the next updatePlayerUi finds both views again and takes a fresh title.
		trackTitleView = null;
		seekBar = null;
		hideProgressIndicator();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Stops a running lookup so that its result is not delivered to a destroyed screen.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		// Nulled so that later callbacks on this instance find no service.
		audioService = null;
	}

	/**
	 * Acts on expandable lists only. An EXPANDED status triggers a fresh expansion, and SAVED
	 * triggers a reload with a 24-hour max age; other statuses leave the current list.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio186897_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a pending lookup is stored; onCreate reads back null when the key is missing.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the dialog shows and its scroll view exists;
		// otherwise onCreate defaults it to 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scroller = trackInfoView.findViewById(R.id.scrollview);
				if (scroller != null)
				{
					trackInfoScrollY = scroller.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Tells the new instance to show the progress indicator once the refresh action exists.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being kept through a configuration change; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Runs on each showDialog, also for a dialog created earlier. TRACK_INFO_DIALOG refills its
	 * views from the trackInfo fields, and TRACK_INFO_PROGRESS_DIALOG starts the lookup for
	 * pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						// An empty title falls back to the track_has_no_title string.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Each optional section shows its heading, divider and text together, or hides
					// all three.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeader != null)
						{
							artistHeader.setVisibility(View.VISIBLE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeader != null)
						{
							artistHeader.setVisibility(View.GONE);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeader = trackInfoView.findViewById(R.id.album_heading);
					View albumLine= trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeader != null)
						{
							albumHeader.setVisibility(View.VISIBLE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeader != null)
						{
							albumHeader.setVisibility(View.GONE);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeader = trackInfoView.findViewById(R.id.year_heading);
					View yearLine= trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeader != null)
						{
							yearHeader.setVisibility(View.VISIBLE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeader != null)
						{
							yearHeader.setVisibility(View.GONE);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine= trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeader != null)
						{
							shoutcastHeader.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeader != null)
						{
							shoutcastHeader.setVisibility(View.GONE);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine= trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeader != null)
						{
							descriptionHeader.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Posted so that the scroll runs after the pending layout of the new
							// description text.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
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
					else
					{
						if (descriptionHeader != null)
						{
							descriptionHeader.setVisibility(View.GONE);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == TRACK_INFO_PROGRESS_DIALOG)
		{
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null)
			{
				// A live stream has its metadata fetched unless its uri equals lastBadHtml. In
				// that case the details are shown at once with empty metadata.
				if (audioItem.trackType.isLiveStream())
				{
					if (isNewHtml(audioItem.uri))
					{
						pendingTrackInfoItem = audioItem;
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio186897DownloadCallback(this, audioItem));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] {audioItem.uri});
					}
					else
					{
						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = audioItem;
					TrackDetailsCallback listener = new Audio186897TrackDetailsCallback(this, audioItem);

					// Assets are read through a file descriptor from the app's assets, and other
					// items go to FileInfoTask by uri. Both tasks report to the same
					// TrackDetailsCallback.
					if (audioItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							String fileName = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3", while a
							// null or empty folder gives "a.mp3".
							String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + fileName : fileName;
							// A playlist still loading, as after a restore, gives no folder.
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the pending state is cleared and
							// Audio186897ShowTrackInfoTask is posted for this item.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Audio186897ShowTrackInfoTask(this, audioItem));
							}
						}
					}
					else
					{
						FileInfoTask urlTask = new FileInfoTask(listener);
						trackInfoTask = urlTask;
						urlTask.execute(new String[] {audioItem.uri});
					}
				}
			}
			else if (handler != null)
			{
				// With no pending item, Audio186897UnableToGetInfoTask is posted instead of a
				// lookup.
				handler.post(new Audio186897UnableToGetInfoTask(this));
			}
		}
	}

	/**
	 * Checks the submenu items that match the stored modes; an unknown repeat mode checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu submenu = shuffleItem.getSubMenu();
			if (submenu != null)
			{
				MenuItem selectedItem = submenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu submenu = repeatItem.getSubMenu();
			if (submenu != null)
			{
				int id = 0;
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode)
				{
					case OFF:
						id = R.id.repeat_mode_off;
						break;

					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;

					default:
						id = R.id.repeat_mode_off;
						break;
				}

				MenuItem selectedItem = submenu.findItem(id);
				if (selectedItem != null)
				{
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	///
	/// Creates the options menu.
	///
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the toolbar with its icon, or removed when sharing is
		// disabled.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// The item is kept so that showProgressIndicator can swap its action view. A spinner
			// requested before the menu existed is applied now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showProgressIndicator();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	///
	/// Invoked when a toolbar or options menu item is selected.
	///
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isHandled = false;

		switch (item.getItemId())
		{
			case R.id.share:

				// Example: a prepared service showing "Song" on an item with a web url gives
				// listening_to("Song"), a space, then the uri. When the service is not prepared,
				// the playlist's current item is formatted instead, and empty text falls back to
				// the app name.
				String nowPlayingText = "";

				if ((audioService != null) && (audioService.isPrepared()))
				{
					String title = audioService.getNowPlayingText();
					// The no_track text is not shared as a title.
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null)  && currentItem.hasWebUrl())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}

						nowPlayingText += currentItem.uri;
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						nowPlayingText = formatNowPlaying(playlist.getCurrentItem());
					}
				}

				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        		startActivity(sendIntent);

				isHandled = true;
			    break;

			case R.id.stop:

				if (audioService != null)
				{
					// Stop goes to the service as a start intent carrying its stop action.
					Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}

				isHandled = true;
				break;

			case R.id.refresh:
				// Saves the scroll row first, so that refreshPlaylistView returns to it after the
				// expansion.
				savePlaylistState();
				expandPlaylist();
				isHandled = true;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					isHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					isHandled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					isHandled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				isHandled = true;
				break;
		}

		return isHandled || super.onOptionsItemSelected(item);
	}

	//  API 23+
	private void handleStoragePermission(int requestCode, final int trackIndex)
	{
		// Stores the pending request first. Without WRITE_EXTERNAL_STORAGE it shows a rationale
		// dialog or asks directly, and the answer arrives in onRequestPermissionsResult. With the
		// permission it sets the sound at once and clears the request.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener handleRequest = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field, because the dialog's click arrives later.
								ActivityCompat.requestPermissions(Audio186897.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				String prompt = getString(R.string.file_save_permission_request);
				showConfirmDialog(prompt, handleRequest, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;						
					}					
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case SET_RINGTONE_PERMISSION_REQUEST:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case SET_NOTIFICATION_PERMISSION_REQUEST:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case SET_ALARM_PERMISSION_REQUEST:
					setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;			
		}
	}

	/**
	 * Acts on pendingTrackIndex for the three set-sound codes; an empty grantResults array, as for
	 * an interrupted request, does nothing. The pending request is cleared for every code,
	 * including those passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_RINGTONE_PERMISSION_REQUEST:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case SET_NOTIFICATION_PERMISSION_REQUEST:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case SET_ALARM_PERMISSION_REQUEST:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;				
	}

	/**
	 * Stores the request, then asks whether to open the system write-settings screen for this
	 * package. The outcome returns to onActivityResult under WRITE_SETTINGS_REQUEST.
	 */
	private void requestSettingsPermission(int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// API 23+ requires the user to grant permission to write system settings.
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri selects this app's entry on the settings screen.
						settingsIntent.setData(Uri.parse("package:com.jalterix.meditasimusikaudio"));
						startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		String prompt = getString(R.string.write_settings_permission_request);
		showConfirmDialog(prompt, listener, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}


	// ====================
	//
	// DIALOGS
	//
	// ====================


	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The Activity caches each dialog by id until removeDialog, so changing content belongs in
		// onPrepareDialog.
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_PROGRESS_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog, so the next request creates
				// a fresh one. It acts only while a task is running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				break;
			}

			case TRACK_INFO_DIALOG:
			{				
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog and onSaveInstanceState read views from
				// it.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Audio186897.this.showingTrackInfo = false;														
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});

				dialog = builder.create();
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	///
	/// Show a confirm dialog, relying on the calling context to handle the input.
	///
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{				
		// Both buttons go to the same listener, which tells them apart by which. Dismissing by
		// back or an outside touch reaches only cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Play hands this playlist to the service and asks for its current index, or 0 without a
	 * playlist. Previous and next go through the service when it plays this list; otherwise only
	 * the local current index moves and the rows are redrawn, without playback.
	 */
	@Override
	public void onClick(View viewClicked)
	{
		if (viewClicked != null)
		{
			int id = viewClicked.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent actionIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					actionIntent.putExtra("com.jalterix.meditasimusikaudio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					actionIntent.putExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);
					startService(actionIntent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					Intent actionIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}					
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent actionIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(actionIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}					
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its toast.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}


// BROADCAST RECEIVERS

	///
	/// Handles broadcasts from AudioService.
	///
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Ignores all broadcasts while the service is not on this playlist, so another list's
		 * playback leaves these controls alone.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.jalterix.meditasimusikaudio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.STATE");
				intent.getIntExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);

				// valueOf throws when the extra is null or names no PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{					
					// Paused shows the play button and starts the blinking time. Preparing,
					// Playing and Stopped stop the blink and make the time visible again.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;

					case Preparing:

						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					case Playing:

						updatePlayerUi();
						updatePlayPauseButtons(true);

						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;

					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						if ((blinkTimer != null) && (currentTimeView != null))
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// On stop the title is blanked unless it shows the no_track text.
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}

						break;
				}

				// Rows are redrawn after any state change, so the list reflects the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.jalterix.meditasimusikaudio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.jalterix.meditasimusikaudio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.jalterix.meditasimusikaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String titleInfo = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.NOW_PLAYING_TEXT");
				// Example: empty text shows no_track. With the service stopped, new text blanks
				// the title unless the title currently shows no_track.
				if ((titleInfo == null) || (titleInfo.length() == 0))
				{
					titleInfo = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null)
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						{
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							{
								titleInfo = "";
							}
						}
					}
				}

				setTrackTitle(titleInfo);
			}
			else if ("com.jalterix.meditasimusikaudio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.jalterix.meditasimusikaudio.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.ERROR_MESSAGE");
				if (error != null)
				{
					// Errors appear in the title area.
					setTrackTitle(error);
				}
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
	 * Asks the manager service to load AUDIO_PLAYLIST no older than maxAge milliseconds; the
	 * answer returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent actionIntent = new Intent("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.action.LOAD", null, this, Audio186897_PlaylistManager.class);

		actionIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST);
		actionIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(actionIntent);
	}

	/**
	 * LOADED and EXPANDED both install the manager's current playlist with the stored modes, carry
	 * over the service's position and refresh the list and indicators. They hand the list to the
	 * service when it was free or on this list. LOADED also saves, EXPANDED and ERROR_EXPANDING
	 * hide the spinner, and NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, because it compares the service's list
				// with the old one.
				boolean playSelected = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist tempPlaylist = Audio186897_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					// The stored modes override whatever the loaded list carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaybackPosition(playlist);
					refreshPlaylistView();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// Saves the just-loaded list back through the manager.
					savePlaylist();

					if (playSelected)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();
					// A service already paused on this list gets the blinking time again.
					if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Start expanding
				expandPlaylist();
			}
			else if ("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playSelected = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist)));

				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist tempPlaylist = Audio186897_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null)
				{
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaybackPosition(playlist);
					refreshPlaylistView();

					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if (playSelected)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The expand intent sets SAVE_AFTER_EXPANDING, so no save call follows here.
				hideProgressIndicator();
			}
			else if ("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// valueOf throws for an unknown status name; only ERROR_EXPANDING is acted on.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideProgressIndicator();
							break;
					}
				}
			}
		}
	}

	///
	/// Handles broadcasts from SetRingtoneService status changes. No feedback is shown for them.
	///
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.jalterix.meditasimusikaudio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

///
// Start the playlist expander service to fetch the info.
///
private void expandPlaylist()
{
	// Seeds the manager with a playlist built without the track arrays. The four array ids and the
	// file name then follow as extras, with SAVE_AFTER_EXPANDING set. The spinner stays until
	// PLAYLIST_EXPANDED or an ERROR_EXPANDING error.
	Intent actionIntent = new Intent("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio186897_PlaylistManager.class);

	Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	builder.fileName = "Audio186897/playlist_661809_517578_186897";
	builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
	builder.shuffleMode = loadShuffleMode();
	builder.repeatMode = loadRepeatMode();
	builder.ownerClass = this.getClass().getName();
	Audio186897_PlaylistManager.setCurrentPlaylist(builder.build());

	actionIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio186897_track_files);
	actionIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio186897_track_titles);
	actionIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio186897_track_descriptions);
	actionIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio186897_track_types);
	actionIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST);
	actionIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	startService(actionIntent);

	showProgressIndicator();
}

private void savePlaylist()
{
	// The SAVE intent carries only the file name, so the list is handed over through
	// setCurrentPlaylist before the service starts.
	Intent actionIntent = new Intent("com.jalterix.meditasimusikaudio.Audio186897.PlaylistManager.action.SAVE", null, this, Audio186897_PlaylistManager.class);

	actionIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", AUDIO_PLAYLIST);
	Audio186897_PlaylistManager.setCurrentPlaylist(playlist);
	startService(actionIntent);
}

private void showProgressIndicator()
{
	// Swaps the refresh item for an indeterminate spinner. Before the menu exists, it records the
	// request for onCreateOptionsMenu instead.
	if (refreshMenuItem != null)
	{
		MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		startProgressWhenReady = false;
	}
	else
	{
		startProgressWhenReady = true;
	}
}

private void hideProgressIndicator()
{
	// Restores the refresh item's normal view and drops any deferred request.
	if (refreshMenuItem != null)
	{
		MenuItemCompat.setActionView(refreshMenuItem, (View) null);
	}

	startProgressWhenReady = false;
}

private void refreshPlaylistView()
{
	// The first call creates the adapter, with this activity as context, click listener and
	// context menu listener; later calls only swap its playlist. It then scrolls to the row saved
	// by savePlaylistState, 0 by default, and tries fresh-start playback.
	if (recyclerView != null)
	{
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio186897));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs  = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		playFirstTrackOnFreshStart();
	}
}

private void playFirstTrackOnFreshStart()
{
	// Called from both onServiceConnected and refreshPlaylistView; it works in whichever call
	// finds both the playlist and the service, then clears freshStart. Track 0 starts when the
	// service is stopped or paused on another list. A playing service, or one paused on this list,
	// is left as it is.
	if (freshStart && (playlist != null) && (audioService != null))
	{
		boolean sameList = playlist.matches(audioService.getPlaylist());

		if (audioService.isStopped() || (audioService.isPaused() && !sameList))
		{
			playTrackAt(0);
		}

		freshStart = false;
	}
}

private void syncPlaybackPosition(Playlist newPlaylist)
{
	// Copies the service's current track and playback state into a newly loaded or expanded list,
	// then gives that list to the service; a service with no playlist receives it too. The
	// receiver has already assigned the new list to playlist, so the equals check compares the
	// service's list with the new one. When the service plays a list that does not match, it
	// returns without touching either list.
	if ((audioService != null) && (newPlaylist != null))
	{
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.ensureInitialized();

			// Carry the service's current track over to the new playlist, unless the
			// service is playing some other playlist.
			if (!servicePlaylist.equals(playlist))
			{
				if (!servicePlaylist.matches(newPlaylist))
				{
					return;
				}

				// Example: the service is on index 3, holding "b.mp3", and the new list has an
				// item inserted before it. Index 3 now holds another track, indexOf finds the item
				// at 4, and 4 becomes current. If neither the item nor its uri is found, the index
				// is -1 and is applied only if isValidIndex accepts it.
				int servicePlaylistCurrentIndex = servicePlaylist.getCurrentIndex();
				// The service's stored index is trusted only while the new list's item at that index
				// is the item the service is actually on. Otherwise the item is looked up in the new
				// list, first as the same item and then by uri.
				if ((servicePlaylistCurrentIndex == -1) || !AudioItem.areSameTrack(newPlaylist.getItem(servicePlaylistCurrentIndex), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						servicePlaylistCurrentIndex = newPlaylist.indexOf(currentItem);
						if (servicePlaylistCurrentIndex == -1)
						{
							servicePlaylistCurrentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else
					{
						servicePlaylistCurrentIndex = -1;
					}
				}

				if (newPlaylist.isValidIndex(servicePlaylistCurrentIndex))
				{
					newPlaylist.setCurrentIndex(servicePlaylistCurrentIndex);
				}
			}

			// The playback state is copied even when the list is the service's own.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}
}

// END BROADCAST RECEIVERS


// Context menu

private void setItemAsSound(int trackIndex, int ringtoneType)
{
	// Checks, in order, for mounted external storage, a playlist, a valid index, a track that is
	// not a live stream, and telephony when a ringtone is requested. Each failure shows a long
	// toast; otherwise SetRingtoneService receives the item, the playlist folder and the sound
	// type.
	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
	{
		if (playlist != null)
		{
			AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (audioItem != null)
			{
				if (audioItem.trackType.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_ITEM", audioItem);
					serviceIntent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(serviceIntent);
				}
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
	}
	else
	{
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}
}

private String getSoundTypeName(int ringtoneType)
{
	// Maps a RingtoneManager type to its display name, and throws for any other value. The callers
	// here pass only the three TYPE_ constants.
	String name = null;

	switch (ringtoneType)
	{
		case RingtoneManager.TYPE_RINGTONE:
		{
			name = getString(R.string.ringtone);
			break;
		}

		case RingtoneManager.TYPE_NOTIFICATION:
		{
			name = getString(R.string.notification_sound);
			break;
		}

		case RingtoneManager.TYPE_ALARM:
		{
			name = getString(R.string.alarm_sound);
			break;
		}

		default:
		{
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	return name;
}

private boolean isNewHtml(String html)
{
	// True for a non-null value that differs from lastBadHtml.
	return ((html != null) && !html.equals(lastBadHtml));
}

private String formatNowPlaying(AudioItem audioItem)
{
	// Builds share text. Example: title "Rain", artist "Band" and album "Live" give "Rain (Band,
	// Live)"; the uri is appended when the item has a web url, and the whole is wrapped in
	// listening_to. Without a title, the uri alone is used and the details are skipped.
	String nowPlaying = "";
	if (audioItem != null)
	{
		nowPlaying = audioItem.title;
		if ((nowPlaying == null) || (nowPlaying.length() <= 0))
		{
			nowPlaying = audioItem.uri;
			if ((nowPlaying == null) || (nowPlaying.length() <= 0))
			{
				nowPlaying = "";
			}
			else
			{
				nowPlaying = audioItem.uri;
			}
		}
		else
		{
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;

			boolean hasArtist = ((artist != null) && (artist.length() > 0));
			boolean hasAlbum = ((album != null) && (album.length() > 0));
			boolean hasYear = ((year != null) && (year.length() > 0));
			if (hasArtist || hasAlbum || hasYear)
			{
				nowPlaying += " (";
				if (hasArtist)
				{
					nowPlaying += artist;
					if (hasAlbum)
					{
						nowPlaying += ", " + album;
					}

					if (hasYear)
					{
						nowPlaying += ", " + year;
					}
				}
				else if (hasAlbum)
				{
					nowPlaying += album;
					if (hasYear)
					{
						nowPlaying += ", " + year;
					}
				}
				else if (hasYear)
				{
					nowPlaying += year;
				}

				nowPlaying += ")";
			}

			if (audioItem.hasWebUrl())
			{
				if (nowPlaying.length() > 0)
				{
					nowPlaying += " ";
				}

				nowPlaying += audioItem.uri;
			}
		}
	}

	// An empty nowPlaying stays empty, so callers can fall back to the app name.
	return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
}

// Cache Stuff
private CacheSyncTask cacheSyncTask;

/**
 * Reconciles cache entries with the playlist off the main thread. Complete entries lose that flag
 * when caching is off or their file is gone, and QUEUED entries download when downloads are
 * allowed. PLAYING or STREAMING entries other than the service's current item become STOPPED, and
 * the current item gets PLAYING, STREAMING or PAUSED. The activity field must be set before
 * execute, and onPostExecute redraws the rows when something changed and the task was not
 * cancelled.
 */
final class CacheSyncTask extends AsyncTask
{
	Audio186897 activity;

	@Override
	protected final void onPostExecute(Object result)
	{
		Boolean changed = (Boolean)result;
		if (!isCancelled())
		{
			if (changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final Object doInBackground(Object[] none)
	{
		boolean changed = false;

		if ((activity.playlist != null) && (activity.audioCacheService != null))
		{
			boolean deleteEnabled = CacheSettings.isCacheEnabled();
			boolean downloadEnabled = CacheSettings.isDownloadAllowed();
			if (activity.audioService != null)
			{
				boolean shouldCheckRequestedState = activity.playlist.matches(activity.audioService.getPlaylist());
				// When the service plays another list, items are compared with AudioItem.empty(),
				// and the current-item branches stay off.
				AudioItem currentItem = (shouldCheckRequestedState) ? activity.audioService.getCurrentItem() : AudioItem.empty();

				String key;
				CacheItem.CacheState stateToCheck;
				boolean currentItemEqual;
				int playlistCount = activity.playlist.size();
				// isCancelled is checked for each item, so cancel(true) from onStop ends the loop
				// early.
				for (int listIndex = 0; (listIndex < playlistCount) && !isCancelled(); listIndex++)
				{
					AudioItem audioItem = activity.playlist.getItem(listIndex);
					if (audioItem != null)
					{
						key = audioItem.uri;
						currentItemEqual = audioItem.isSameTrack(currentItem);
						if (activity.audioCacheService.contains(key))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(key);
							if (cacheItem.complete)
							{
								// A complete entry stays complete only while caching is on and its
								// file exists.
								if (!deleteEnabled || !activity.isCachedFileAvailable(key))
								{
									activity.audioCacheService.setComplete(key, false);
									changed = true;
								}
							}

							stateToCheck = cacheItem.state;
							if (downloadEnabled && (stateToCheck == CacheItem.CacheState.QUEUED))
							{
								// Live streams and items that are not downloadable are not
								// downloaded here.
								if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
								{
									activity.audioCacheService.download(audioItem.uri, false, false);
								}
							}
							else if ((stateToCheck == CacheItem.CacheState.PLAYING) || (stateToCheck == CacheItem.CacheState.STREAMING))
							{
								boolean isSafeToChangeState = true;

								if (isSafeToChangeState && shouldCheckRequestedState && currentItemEqual)
								{
									isSafeToChangeState = false;
								}

								if (isSafeToChangeState)
								{
									activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Marks the service's current item with its live state. A stopped service
						// leaves the entry as it is.
						if (shouldCheckRequestedState && currentItemEqual)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setState(key, CacheItem.CacheState.STREAMING);
									changed = true;
								}
								else
								{
									activity.audioCacheService.setState(key, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				// Without the audio service, only completeness is checked.
				String key;
				AudioItem audioItem;
				int playlistCount = activity.playlist.size();
				for (int listIndex = 0; (listIndex < playlistCount) && !isCancelled(); listIndex++)
				{
					audioItem = activity.playlist.getItem(listIndex);
					if (audioItem != null)
					{
						key = audioItem.uri;
						if (activity.audioCacheService.contains(key))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(key);
							if (cacheItem.complete)
							{
								if (!deleteEnabled || !activity.isCachedFileAvailable(key))
								{
									activity.audioCacheService.setComplete(key, false);
									changed = true;
								}
							}
						}
					}
				}
			}
		}
		else
		{
			if (activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
		}

		return new Boolean(changed);
	}
}

	boolean isCachedFileAvailable(String key)
	{
		// False without a cache service or for a null or empty key; otherwise, whether a file
		// exists at the service's path for the key.
		boolean available = false;

		if (audioCacheService != null)
		{
			if ((key != null) && (key.length() > 0))
			{
				File file = new File(audioCacheService.getPath(key));
				available = file.exists();
			}
		}

		return available;
	}


	// ====================
	//
	// TRACK INFO
	//
	// ====================


	void showTrackInfo(final AudioItem itemInfo, final StreamMetadata metadata)
	{
		// Clears the lookup state at once. On the handler's thread it then removes the progress
		// dialog, fills the trackInfo fields and shows the details dialog; showDialog runs
		// onPrepareDialog, which copies the fields into the views.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);

					// Compared by reference with StreamMetadata.empty(), so only that object
					// counts as having no metadata.
					if ((metadata != null) && (metadata != StreamMetadata.empty()))
					{
						String lineSeparator = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0)
						{
							// Example: item title "Radio" and song title "Tune" give "Radio", two
							// line separators, then "Tune".
							trackInfoTitle = itemInfo.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = itemInfo.title;
						}

						// A nonzero status reads as online. Five lines follow in the text: status,
						// current and unique listeners, peak, maximum and bitrate.
						String statusText = Audio186897.this.getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						trackInfoShoutcast  = statusText + lineSeparator +
							Audio186897.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
							Audio186897.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
							Audio186897.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
							Audio186897.this.getString(R.string.metadata_bitrate, metadata.bitrate);

					}
					else
					{
						trackInfoTitle = itemInfo.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = itemInfo.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isNewHtml(itemInfo.uri);					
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


	// ==============================
	//
	// AUDIO CONTEXT MENU AND ACTIONS
	//
	// ==============================


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The group id selects the action. Groups 1 to 4 and 6 come from onCreateContextMenu, and
		// the higher groups are handled as well. An item id of -1, or an unknown group, goes to
		// super.
		boolean isHandled;

		// The item id holds the track index.
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			switch (item.getGroupId())
			{
				case 1:

					if (ringtoneMenuEnabled)
					{
						// Setting a sound first needs the write-settings grant, then the storage
						// permission.
						if (canWriteSettings())
						{
							handleStoragePermission(SET_RINGTONE_PERMISSION_REQUEST, itemId);
						}
						else
						{
							requestSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, itemId);
						}
					}

					break;

				case 2:

					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							handleStoragePermission(SET_NOTIFICATION_PERMISSION_REQUEST, itemId);
						}
						else
						{
							requestSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST, itemId);
						}
					}

					break;

				case 3:

					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							handleStoragePermission(SET_ALARM_PERMISSION_REQUEST, itemId);
						}
						else
						{
							requestSettingsPermission(SET_ALARM_PERMISSION_REQUEST, itemId);
						}
					}

					break;

				case 4:

					if (shareMenuEnabled)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								String nowPlaying = formatNowPlaying(audioItem);
								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(this,  R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this,  R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null)
						{
							startActivity(intent);
						}
					}

					break;

				case 6:

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							audioItem.trackType.isLiveStream();
							// The lookup itself starts in onPrepareDialog once the progress dialog
							// is shown.
							pendingTrackInfoItem = audioItem;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}

					break;

				case 11:

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
							{
								// Downloads with autoplay: directly when the cache service is
								// bound, otherwise through a DOWNLOAD intent that starts it. Group
								// 12 does the same without autoplay.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true);
								}
								else
								{
									Intent actionIntent = new Intent(ACTION_AUDIO_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
									actionIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", audioItem.uri);
									actionIntent.putExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", true);
									startService(actionIntent);
								}
							}
						}
					}

					break;

				case 12:

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, false);
								}
								else
								{
									Intent actionIntent = new Intent(ACTION_AUDIO_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
									actionIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", audioItem.uri);
									actionIntent.putExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", false);
									startService(actionIntent);
								}
							}
						}
					}

					break;

				case 13:

					if (playlist != null)
					{
						if (audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}

					break;

				case 14:

					playTrackAt(itemId);
					break;

				case 15:

					playTrackAt(itemId);
					break;

				case 16:

					if ((audioService != null) && (playlist != null))
					{
						boolean isCurrentIndex = false;

						Playlist servicePlaylist = audioService.getPlaylist();
						// Pause (16) and stop (17) act only when the track is the current one on
						// the service's list.
						if (playlist.matches(servicePlaylist))
						{
							if (playlist.isCurrentIndex(itemId))
							{
								isCurrentIndex = true;
							}
						}

						if (isCurrentIndex)
						{
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							Intent actionIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(actionIntent);
						}
					}

					break;

				case 17:

					if ((audioService != null) && (playlist != null))
					{
						boolean isCurrentIndex = false;

						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.matches(servicePlaylist))
						{
							if (playlist.isCurrentIndex(itemId))
							{
								isCurrentIndex = true;
							}
						}

						if (isCurrentIndex)
						{
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							Intent actionIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(actionIntent);
						}
					}

					break;

				case 18:

					if ((audioService != null) && (playlist != null))
					{
						boolean isCurrentIndex = false;

						boolean refreshList = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						if (playlist.matches(servicePlaylist))
						{
							if (playlist.isCurrentIndex(itemId))
							{
								isCurrentIndex = true;
							}
						}

						// For the current track, playback is rewound and the cached size is reset
						// to 0. For any other track only the size is reset, and only while the
						// cache service is bound.
						if (isCurrentIndex)
						{
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setSize(playlist.getUri(itemId), 0);
							}

							refreshList = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.setSize(playlist.getUri(itemId), 0);
								refreshList = true;
							}
						}

						if (refreshList)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;

				case 19:

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								// With the cache service unbound, a DELETE intent starts it with
								// the uri.
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent actionIntent = new Intent("com.jalterix.meditasimusikaudio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								actionIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", audioItem.uri);
								startService(actionIntent);
							}
						}
					}

					break;

				default:

					return super.onContextItemSelected(item);
			}

			isHandled = true;
		}
		else
		{
			isHandled = super.onContextItemSelected(item);
		}

		return isHandled;
	}

	@Override
	public void onItemClick(int trackIndex)
	{
		// Negative indexes are ignored.
		if (trackIndex >= 0)
		{
			playTrackAt(trackIndex);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex)
	{
		// An invalid index adds no items. The info item needs an item at the index, and the
		// ringtone item also needs telephony.
		if ((playlist != null) && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	private void playTrackAt(int trackIndex)
	{
		// Sets the current index, checks through the adapter that the index has an item, hands the
		// list to the service and sends PLAY with the index. The title cache is dropped so that
		// updatePlayerUi shows the new title. When the service is not bound, the same play intent
		// is used to bind again, and the UI update waits for onServiceConnected.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		boolean isTrackPlayable = false;

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex)  : null;

		if (audioItem != null)
		{
			isTrackPlayable = true;
		}

		if (isTrackPlayable)
		{			
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.jalterix.meditasimusikaudio.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				trackTitleView = null;

				if (!serviceBound)
				{
					serviceStarting = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlayerUi();
				}
			}
		}		
	}

}
