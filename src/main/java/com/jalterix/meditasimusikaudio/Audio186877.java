/*
 * Shows one audio playlist in a list, drives a bound playback service from an on-screen control
 * bar, and offers per-track actions: play, track info, sharing, downloads and setting a track as
 * ringtone, notification or alarm sound. onStart binds the playback service and registers
 * receivers for playback, ringtone and playlist-manager broadcasts; onStop saves, unbinds and
 * unregisters them again. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by a playlist-manager service whose broadcasts replace the
 * playlist field, sync it with the service's playlist and refresh the adapter. Shuffle and repeat
 * modes are kept in shared preferences and pushed to both the local and the service playlist.
 * Track info is fetched by background tasks and shown through two managed dialogs whose text and
 * scroll position survive recreation through the saved instance state.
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

/**
 * Acts as click listener for the control-bar buttons and as the adapter's row-click and
 * context-menu listener, so a tap on a row arrives in onItemClick and a long press in
 * onCreateContextMenu with the row position.
 */
public class Audio186877 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    private static boolean enabledFlag = true;

    /**
     * Managed dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
     * The "getting" dialog is an indeterminate progress shown while a lookup task runs, and its
     * prepare step is what starts that task.
     */
    static final int TRACKINFO_DIALOG = 2;
    static final int GETTING_TRACKINFO_DIALOG = 3;

    /**
     * Keys for the saved-instance bundle; onSaveInstanceState writes and onCreate reads the same
     * three flags under these names, so they must stay identical in both places.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * These codes double as the pending permission type and as the runtime-permission request
     * code, so onRequestPermissionsResult can map the code straight back to a RingtoneManager
     * sound type.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return by
     * this value and re-checks the permission itself instead of trusting the result code.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Name of the shared preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys read by
     * getShuffleMode and getRepeatMode.
     */
    private static final String PLAYLIST_SETTINGS = "com.jalterix.meditasimusikaudio.AudioActivity";

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Sound type and row index carried across the confirm dialog, the settings screen and the
     * permission prompt; -1 in either means no request is pending, and each exit path resets both
     * to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;

    /**
     * Null until built in onCreate or delivered by a playlist-manager broadcast; on service
     * connect it may be swapped for the service's own matching instance so both share one current
     * index.
     */
    private Playlist playlist = null;

    /**
     * Re-read from podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Text shown in the track-info dialog. It is filled by showTrackInfo, written to and read back
     * from the saved bundle, so the dialog can be refilled after rotation without a new lookup.
     */
    String trackInfoTitle = null;
    String trackInfoAlbum = null;
    String trackInfoArtist = null;
    String trackInfoYear = null;
    String trackInfoShoutcast = null;
    String trackInfoDescription = null;
    /**
     * Item whose info is being looked up; non-null while the progress dialog is meant to be up. It
     * is parcelled under "GettingTrackInfo", and onPrepareDialog starts the lookup for it.
     */
    AudioItem pendingItem = null;

    /**
     * Scroll offset of the info dialog's description, captured in onSaveInstanceState and applied
     * by a posted scrollTo once the view is laid out; reset to 0 for each new result.
     */
    int trackInfoScrollY = 0;
    /**
     * True from showTrackInfo until the info dialog's OK or cancel; saved so a recreated activity
     * knows the dialog was open and skips the 24-hour playlist reload age.
     */
    boolean showingTrackInfo;
    /**
     * Running lookup, cancelled by the progress dialog's cancel listener and by onDestroy, and
     * cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream uri equal to this value is not fetched again: isNewHtml compares against it and
     * onPrepareDialog then shows empty metadata at once. It is kept in the saved bundle under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent; saved across
     * recreation and compared with the no-track string when deciding whether to blank the title.
     */
    private String statusText;

    /**
     * -1 means not yet resolved; onCreate resolves it once and the share actions use it for the
     * fallback "listening to" text naming the app.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Starting tint values only; applyToolbarColor overwrites both from the toolbar theme during
     * onCreate and again when a toolbar swatch arrives.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * One Toast reused by showToast, so rapid mode changes replace the visible text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Refresh action item, null until onCreateOptionsMenu keeps it; showRefreshProgress records
     * progressPending while it is null so the spinner can be applied once the menu exists.
     */
    private MenuItem refreshItem;

    /**
     * Set when a spinner was requested before the refresh item existed; onCreateOptionsMenu
     * applies it, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the refresh action stays in the options menu; set for expandable playlists, which
     * are the ones the manager can reload.
     */
    private boolean refreshActionPending;
    private boolean serviceBound = false;
    /**
     * True after bindService was called but before the connection callback; stops onStart binding
     * twice and makes onStop unbind even if the connection never completed.
     */
    private boolean serviceStarting = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    private boolean playlistExpandable;
    /**
     * True only for a creation without saved state; playFirstTrackOnFreshStart consumes it once
     * both the playlist and the service are available.
     */
    private boolean needsInitialRefresh;
    /**
     * Set while a configuration change retains state and cleared on every onPause.
     */
    private boolean retainingConfig;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posts run on the thread that constructed it; used to run
     * dialog work after the current callback returns.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;
    private AudioCacheLoader cacheLoader;

    /**
     * Display rotation at creation time.
     */
    private int lastRotation = -1;

    /**
     * On connect this takes the service from the binder, hooks up the seek bar, resumes blinking
     * for a paused playlist, reconciles playlists and refreshes the mode icons from preferences.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the bound binder is a ServiceBinder whose reference points at an
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Hook up the seekbar and buttons in the main section
            bindSeekBar();
            // Blinking resumes when the activity reconnects to a service paused on this playlist.
            if ( isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                if ( blinkTimer != null ) blinkTimer.start();
            }

            // Reconciliation: a non-empty service playlist that matches this one replaces the
            // local instance; a missing or empty one receives the local playlist; a non-empty,
            // different one is left playing untouched.
            if ( Audio186877.this.playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    if ( Audio186877.this.playlist.matches(servicePlaylist) ) {
                        Audio186877.this.playlist = servicePlaylist;
                        // Start position 0 with resume off, so the next play request begins at the
                        // start of the track.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        // The adapter is pointed at the adopted instance so its rows reflect the
                        // service's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // The service had no tracks, so it is given this playlist without starting
                    // playback.
                    audioService.setPlaylist(Audio186877.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // Set only by a fresh onCreate. Clearing it stops a later reconnect from
                // restarting track 0. As in refreshList, a playing service is left alone.
                playFirstTrackOnFreshStart();
            }

            // Icons follow the saved preferences, not the service playlist's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once bound, the cache service is asked for this activity's cache data file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.requestCache("Audio186877_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping the loader along with the flag means a reconnect starts from a fresh
            // loader.
            cacheLoader = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Since the flag flips after it is applied, a tick starting with blinkVisible false
            // hides the label and the next shows it.
            if ( currentTimeView != null ) {
                if ( blinkVisible ) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second; it reposts itself only while the service reports playing,
     * so a pause ends the polling until bindSeekBar schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows 0:00, and
                    // setProgress keeps the bar within its range.
                    if ( position != -1 ) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if ( audioService.isPlaying() ) seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setToolbarTitle(R.string.Audio186877_activity_title);

        // Inflates the control bar into the stub; NO_ID lets the inflated root keep the id from
        // its own layout rather than taking one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if ( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if ( v == null ) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control lookup is null-checked, so a layout without a given button just leaves
        // that control unwired.
        if ( playButton == null ) playButton = (ImageButton)findViewById(R.id.play);
        if ( playButton != null ) playButton.setOnClickListener(this);
        if ( pauseButton == null ) pauseButton = (ImageButton)findViewById(R.id.pause);
        if ( pauseButton != null ) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if ( prevButton != null ) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if ( nextButton != null ) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( shuffleButton != null ) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if ( repeatButton != null ) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name resource id is looked up only while the field still holds its -1 sentinel.
        if ( appNameResId == -1 ) appNameResId = AppUtils.getAppNameResId(this);

        boolean gettingTrackInfo = false;

        if ( savedInstanceState != null )
        {
            // Restore any AlertDialog's shown.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup or an open result dialog counts as track info in progress, which
            // forces a zero max age on the playlist reload below.
            gettingTrackInfo = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed back into the control bar at once.
            if ( statusText != null ) setTrackTitle(statusText);

            // Restored flags may be overwritten below when no load is running.
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshActionPending = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Only a fresh creation may auto-play the first track.
        needsInitialRefresh = savedInstanceState == null;

        // Are we in the middle of extracting the playlist to cache?
        if ( !Audio186877_PlaylistManager.isLoading(this) ) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio186877_track_types, R.array.Audio186877_track_files);
            // Expandable playlists come from the manager service; the max age is 86400000 ms (24
            // hours) normally and 0 while a track-info dialog is being restored.
            if ( playlistExpandable ) {
                refreshActionPending = true;
                long maxAge = 0;
                if ( !showingTrackInfo && !gettingTrackInfo ) maxAge = 86400000; // 24 hours, in millisecs
                loadPlaylistIfStale(maxAge);
            }
            else {
                // Fixed playlists are built here from the four parallel resource arrays, with
                // modes from preferences and this class as owner, then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.fileName = "Audio186877/playlist_661809_517578_186877";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio186877_track_files,
                        R.array.Audio186877_track_titles,
                        R.array.Audio186877_track_descriptions,
                        R.array.Audio186877_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClass = getClass().getName();
                playlist = tracksBuilder.build();

                refreshList();
            }
        }
        else {
            // On a fresh start during a load the flags are computed here; after recreation the
            // restored values stand.
            if ( savedInstanceState == null ) {
                refreshActionPending = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio186877_track_types, R.array.Audio186877_track_files);
            }

            // The spinner request is deferred until the menu exists if needed.
            if ( Audio186877_PlaylistManager.isExpanding(this) ) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The display may be null, in which case lastRotation stays -1.
        if ( display != null ) lastRotation = display.getRotation();

        // -1 tells applyToolbarColor to resolve colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
     * three are empty, then appends the uri for web items. Without a title it falls back to the
     * bare uri. Example: title "Rain", album "Calm", no artist or year gives "Rain (Calm)". The
     * text is wrapped in the listening_to string, or "" when nothing was found so callers can
     * substitute the app name.
     */
    private String getListeningText(AudioItem audioItem) {
        String text = "";
        if ( audioItem != null ) {
            if ( audioItem.title != null && audioItem.title.length() > 0 ) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                text = audioItem.title;
                // The first present part opens the list; later parts are each prefixed with ", ".
                if ( haveArtist || haveAlbum || haveYear ) {
                    text += " (";
                    if ( haveArtist ) {
                        text += artist;
                        if ( haveAlbum ) text += ", " + album;
                        if ( haveYear ) text += ", " + year;
                    }
                    else {
                        if ( haveAlbum ) {
                            text += album;
                            if ( haveYear ) text += ", " + year;
                        }
                        else if ( haveYear ) {
                            text += year;
                        }
                    }

                    text += ")";
                }

                if ( audioItem.hasWebUrl() ) {
                    if ( text.length() > 0 ) text += " ";
                    text += audioItem.uri;
                }
            }
            else {
                String uri = audioItem.uri;
                if ( uri != null && uri.length() > 0 ) {
                    text = audioItem.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: if writing is now allowed and a request
        // is still pending, continue to the storage-permission step; otherwise drop the pending
        // request.
        if ( requestCode == REQUEST_WRITE_SETTINGS ) {
            if ( canWriteSettings() ) {
                if ( pendingPermissionType != -1 && pendingTrackIndex != -1 ) {
                    saveWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Null views are ignored.
        if ( v == null ) return;

        int id = v.getId();
        if ( id == R.id.play ) {
            // Play hands the service this playlist and sends the play action with the current
            // index (0 when there is no playlist); player type 0 is passed as in onStart.
            if ( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jalterix.meditasimusikaudio.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }
        else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if ( id == R.id.prev ) {
            // When the service holds this playlist the previous action goes to it; otherwise only
            // the local cursor moves and the list is redrawn to show the new current row.
            if ( isPlaylistPlaying() ) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                if ( playlist != null ) {
                    // Don't play the new current track here.
                    // Wait until the user taps on Play.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ( id == R.id.next ) {
            if ( isPlaylistPlaying() ) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if ( playlist != null ) {
                    // Don't play the new current track here.
                    // Wait until the user taps on Play.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if ( id == R.id.indicator_shuffle ) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The button toggles between sequential and shuffle, announcing the new mode in a
            // toast.
            if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if ( id == R.id.indicator_repeat ) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch ( repeatMode ) {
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

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if ( position >= 0 ) playTrackAt(position);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and item ids the track position; onContextItemSelected
        // decodes both. The info entry needs an item, and the ringtone entry also needs telephony.
        if ( playlist != null && playlist.isValidIndex(position) ) {
            AudioItem item = playlist.getItem(position);
            if ( item != null ) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ( ringtoneMenuEnabled && hasTelephony() ) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if ( notificationMenuEnabled ) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmMenuEnabled ) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if ( shareMenuEnabled ) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // The item id holds the track position; -1 means the item isn't a track entry.
        int position = item.getItemId();
        if ( position != -1 ) {
            AudioItem audioItem;
            switch ( item.getGroupId() ) {
                case 1:
                    // Set as ringtone.
                    if ( ringtoneMenuEnabled ) {
                        // With write access already granted the storage step runs now; otherwise
                        // the confirm dialog and settings screen come first and onActivityResult
                        // resumes the flow.
                        if ( canWriteSettings() ) {
                            saveWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                            break;
                        }
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                    }
                    break;

                case 2:
                    // Set as notification sound.
                    if ( notificationMenuEnabled ) {
                        if ( canWriteSettings() ) {
                            saveWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
                            break;
                        }
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
                    }
                    break;

                case 3:
                    // Set as alarm sound.
                    if ( alarmMenuEnabled ) {
                        if ( canWriteSettings() ) {
                            saveWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
                            break;
                        }
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
                    }
                    break;

                case 11:
                    // Download track and start playing it.
                    if ( playlist != null ) {
                        audioItem = playlist.getItem(position);
                        if ( audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream() ) {
                            if ( cacheService != null ) {
                                cacheService.download(audioItem.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent("com.jalterix.meditasimusikaudio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;

                case 12:
                    // Download track without playing it.
                    if ( playlist != null ) {
                        audioItem = playlist.getItem(position);
                        if ( audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream() ) {
                            if ( cacheService != null ) {
                                cacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.jalterix.meditasimusikaudio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                case 13:
                    // Mark track for deletion from the saved cache.
                    if ( playlist != null && cacheService != null ) {
                        audioItem = playlist.getItem(position);
                        if ( audioItem != null ) cacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case 14:
                    playTrackAt(position);
                    break;

                case 15:
                    playTrackAt(position);
                    break;

                case 16:
                    // Pause
                    if ( audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 17:
                    // Stop playing
                    if ( audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case 18:
                    // Rewind to the start.
                    if ( audioService != null && playlist != null ) {
                        boolean refresh;
                        if ( playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position) ) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if ( cacheService != null ) {
                                cacheService.setSize(playlist.getUri(position), 0);
                            }

                            refresh = true;
                        }
                        else if ( cacheService != null ) {
                            cacheService.setSize(playlist.getUri(position), 0);

                            refresh = true;
                        }
                        else {
                            refresh = false;
                        }

                        if ( refresh ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null ) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    // Delete from device
                    if ( playlist != null ) {
                        // Deletion goes straight to a bound cache service, or through a DELETE
                        // intent otherwise.
                        audioItem = playlist.getItem(position);
                        if ( audioItem != null ) {
                            if ( cacheService != null ) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.jalterix.meditasimusikaudio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if ( shareMenuEnabled ) {
                        // Sharing sends the track's listening text, or the app name text when the
                        // track has none, as plain text; a missing item or playlist gives an error
                        // toast instead.
                        Intent intent = null;
                        if ( playlist != null ) {
                            audioItem = playlist.getItem(position);
                            if ( audioItem != null ) {
                                String text = getListeningText(audioItem);
                                if ( text.length() == 0 ) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if ( intent != null ) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // The user chose track info.
                    if ( playlist != null ) {
                        // Storing the item and showing the progress dialog is enough:
                        // onPrepareDialog for that dialog starts the lookup.
                        AudioItem selectedItem = playlist.getItem(position);
                        if ( selectedItem != null ) {
                            pendingItem = selectedItem;
                            showDialog(GETTING_TRACKINFO_DIALOG);
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class, which decides whether they are handled.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Managed dialogs are built once per id and then reused; onPrepareDialog refreshes their
        // content on every show.
        Dialog dialog = null;

        switch(id) {

            case TRACKINFO_DIALOG:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                    ;
                break;

            case GETTING_TRACKINFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup, forgets the item and removes the dialog so
                        // the next show builds a new one.
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(GETTING_TRACKINFO_DIALOG);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as a toolbar icon or removed entirely.
        if ( showShareAction ) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if ( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareItem != null ) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for reloadable playlists; keeping a reference here lets a
        // spinner requested earlier be applied now.
        if ( refreshActionPending ) {
            refreshItem = menu.findItem(R.id.refresh);
            if ( progressPending ) showRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running is cancelled, and the service reference is dropped; the binding
        // itself was already released in onStop.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.stop:
                if ( audioService != null ) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.share:
                // The share text prefers the service's now-playing text when it is prepared and
                // not the no-track placeholder, plus the web uri; otherwise it uses the local
                // current track, and finally the app name.
                String trackTitle = "";
                if ( audioService != null && audioService.isPrepared() ) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ( nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)) )
                    {
                        trackTitle = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ( audioItem != null && audioItem.hasWebUrl() ) {
                        if ( trackTitle.length() > 0 ) trackTitle += " ";
                        trackTitle += audioItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackTitle = getListeningText(audioItem);
                }

                String text = trackTitle;
                if ( text.length() == 0 ) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;

            case R.id.refresh:
                // Saves scroll position and current track before the manager rebuilds the
                // playlist, so refreshList can scroll back afterwards.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
            {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track:
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and current track are written on every pause.
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo fields; each section's heading, divider and
        // text are shown together when its text is non-empty and hidden together otherwise.
        if ( id == TRACKINFO_DIALOG ) {
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if ( titleText != null ) {
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if ( artistLine != null ) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if ( artistText != null ) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( artistHeading != null ) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if ( artistLine != null ) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if ( artistText != null ) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( albumHeading != null ) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if ( albumLine != null ) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if ( albumText != null ) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( albumHeading != null ) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if ( albumLine != null ) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if ( albumText != null ) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( yearHeading != null ) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if ( yearLine != null ) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if ( yearText != null ) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( yearHeading != null ) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if ( yearLine != null ) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if ( yearText != null ) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if ( shoutcastLine != null ) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if ( shoutcastText != null ) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if ( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if ( shoutcastLine != null ) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if ( shoutcastText != null ) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( descriptionHeading != null ) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if ( descriptionLine != null ) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if ( descriptionText != null ) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView != null ) {
                            // Restore the scroll position once the view has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if ( descriptionHeading != null ) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if ( descriptionLine != null ) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if ( descriptionText != null ) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if ( id == GETTING_TRACKINFO_DIALOG ) {
            // Picks the lookup by track type: live streams fetch stream metadata, assets read an
            // asset descriptor, others read a file; each task reports to a callback bound to this
            // activity and the item.
            final AudioItem item = pendingItem;
            if ( item != null ) {
                if ( item.trackType.isLiveStream() ) {
                    // This is a stream, so get its metadata.
                    if ( isNewHtml(item.uri) ) {
                        this.pendingItem = item;
                        MetadataFetchTask.Callback listener = new Audio186877DownloadCallback(this, item);

                        MetadataFetchTask reader = new MetadataFetchTask(listener);
                        this.trackInfoTask = reader;
                        reader.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    this.pendingItem = item;

                    TrackDetailsCallback listener = new Audio186877TrackDetailsCallback(this, item);

                    if ( item.isAsset() ) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.trackInfoTask = task;
                        try {
                            String filesPath = item.uri;
                            // Asset paths are prefixed with the playlist folder: folder "music"
                            // and uri "a.mp3" open "music/a.mp3"; an empty or null folder leaves
                            // the uri as is.
                            String prefix = playlist != null ? playlist.folder : null;
                            if ( prefix != null && !"".equals(prefix) ) {
                                filesPath = prefix  + "/" + filesPath;
                            }

                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(filesPath) });
                        }
                        catch(IOException e) {
                            // If the asset cannot be opened, the pending state is cleared and the
                            // info dialog is posted with what the item itself holds.
                            e.printStackTrace();

                            this.trackInfoTask = null;
                            this.pendingItem = null;

                            if ( handler != null ) handler.post(new Audio186877ShowTrackInfoTask(this, item));
                        }
                    }
                    else {
                        FileInfoTask task = new FileInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // In case the screen has rotated, dismiss the progress dialog.
                if ( handler != null ) handler.post(new Audio186877UnableToGetInfoTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set the initially selected shuffle mode here.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if ( menuItem != null ) {
            SubMenu submenu = menuItem.getSubMenu();
            if ( submenu != null ) {
                // The checked submenu entries follow the saved modes; an unknown repeat mode
                // checks "off".
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    menuItem = submenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    menuItem = submenu.findItem(R.id.shuffle_mode_on);
                }
                if ( menuItem != null ) menuItem.setChecked(true);
            }
        }

        // Set the initially selected repeat mode here.
        menuItem = menu.findItem(R.id.repeat_mode);
        if ( menuItem != null ) {
            SubMenu submenu = menuItem.getSubMenu();
            if ( submenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode ) {
                    case OFF:
                        menuItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        menuItem = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        menuItem = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        menuItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if ( menuItem != null ) menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending sound type; on grant the stored row gets that sound
        // type, and whatever the outcome the pending request is cleared afterwards.
        switch ( requestCode ) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen an expandable playlist is refreshed: a previously expanded one
        // is expanded again, a saved one is reloaded if older than 24 hours.
        if ( playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Audio186877_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED ) {
                long maxAge = 86400000; // 24 hours, in millisecs
                loadPlaylistIfStale(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained across a configuration change; onPause clears the
        // mark.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is parcelled only while a lookup is pending, so its absence on restore means
        // none was running.
        if ( pendingItem != null ) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is open; otherwise it is not written
        // and onCreate restores 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, refreshActionPending);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is refreshed from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; serviceStarting blocks a
        // second bind before the connection callback arrives.
        if ( !serviceBound && !serviceStarting ) {
            serviceStarting = true;

            Intent intent = new Intent("com.jalterix.meditasimusikaudio.audio.action.START", null,
                this, AudioService.class
            );
            intent.putExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // it, so every start gets exactly one registration.
        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.jalterix.meditasimusikaudio.broadcast.STATE_CHANGED");
            filter.addAction("com.jalterix.meditasimusikaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalterix.meditasimusikaudio.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalterix.meditasimusikaudio.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalterix.meditasimusikaudio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null ) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalterix.meditasimusikaudio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the seek bar from whatever service reference is held at this point; the
        // connection callback calls it again once bound.
        bindSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless a save is already running.
        if ( playlistExpandable && !Audio186877_PlaylistManager.isSaving(this) ) {
            savePlaylist();
        }

        // The cache sync is cancelled; its result would otherwise update a list that is no longer
        // visible.
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service. This will let this service be destroyed
        // if no other bound clients remain.
        if ( serviceBound || serviceStarting ) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if ( audioServiceReceiver != null ) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null ) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart; the spinner is
        // removed since the refresh item may not survive.
        trackTitleView = null;

        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady( int rgb, int bodyTextColor) {
        // An rgb of -1 means no swatch color, so the control bar background is left as is.
        if ( rgb != -1 ) {
            toolbarColor = rgb;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if ( musicControls != null )
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(bodyTextColor);
    }

    /**
     * Sets the active color from the given text color or, for -1, from the toolbar theme's text
     * color; the inactive color is a dimmed form of it when the theme resolves. Play, pause,
     * previous, next and the time and title texts get the active color; the shuffle and repeat
     * indicators start dimmed.
     */
    private void applyToolbarColor( final int bodyTextColor) {
        // Recolor the music controls to match the toolbar theme.
        if ( bodyTextColor == -1 ) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if ( resId != 0 ) {
                activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            activeIconColor = bodyTextColor;
        }
        inactiveIconColor = activeIconColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if ( resId != 0 ) {
            inactiveIconColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, resId), activeIconColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if ( icon != null ) icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.pause);
        if ( icon != null ) icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if ( text != null ) text.setTextColor(activeIconColor);
        text = (TextView) findViewById(R.id.time_current);
        if ( text != null ) text.setTextColor(activeIconColor);

        icon = (ImageView) findViewById(R.id.prev);
        if ( icon != null ) icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.next);
        if ( icon != null ) icon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( icon != null ) icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if ( icon != null ) icon.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        text = (TextView) findViewById(R.id.time_total);
        if ( text != null ) text.setTextColor(activeIconColor);
    }

    /**
     * Needs mounted external storage; live streams and, on devices without telephony, ringtones
     * are refused with a toast. Otherwise SetRingtoneService receives the item, folder and type
     * and reports back by broadcast. The type must be one getSoundTypeName maps, or it throws.
     */
    private void setTrackAs(int position, int type) {
        String state = Environment.getExternalStorageState();
        if ( !Environment.MEDIA_MOUNTED.equals(state) ) {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
                Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem audioItem = null;
            if ( playlist != null ) {
                if ( playlist.isValidIndex(position) ) {
                    audioItem = playlist.getItem(position);
                }

                if ( audioItem != null ) {
                    if ( audioItem.trackType.isLiveStream() ) {
                        // SetRingtoneService doesn't download streams.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The local playlist is shuffled when switching to shuffle; the service's playlist is shuffled
     * only if its order differs from the local one. The mode is written with commit, which returns
     * after the write finishes, and announced by toast when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if ( audioService != null ) servicePlaylist = audioService.getPlaylist();
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE ) {
                // If the service playlist already uses the activity playlist's order, keep it.
                boolean autoshuffled = this.playlist != null && servicePlaylist.hasSameOrder(this.playlist);
                if ( !autoshuffled ) servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_SETTINGS, MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ( toastText != null && toastText.length() > 0 ) {
            showToast(toastText);
        }
    }

    /**
     * Shuffle on keeps the current drawable tinted active; sequential and any other mode show the
     * shuffle icon dimmed.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( indicator != null ) {
            switch ( shuffleMode ) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * The mode goes to the service, the local playlist, the icon and preferences, in that order;
     * the menu path passes null text, so no toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if ( audioService != null ) audioService.setRepeatMode(repeatMode);
        if ( playlist != null ) playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PLAYLIST_SETTINGS, MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ( toastText != null && toastText.length() > 0 ) {
            showToast(toastText);
        }
    }

    /**
     * Repeat-one uses the repeat-one icon, repeat-all the repeat icon, both tinted active; off
     * shows the repeat icon dimmed.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if ( indicator != null ) {
            switch ( repeatMode ) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // Case OFF falls through.
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Views are looked up lazily and cached in fields; a missing view leaves the call without
     * effect.
     */
    private void setCurrentTimeText(String text) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if ( currentTimeView != null ) currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if ( totalTimeView != null ) totalTimeView.setText(text);
    }

    private void setTrackTitle(String text) {
        // The text is recorded before the view lookup, so it is kept for saving even when no title
        // view exists.
        statusText = text;

        if ( trackTitleView == null ) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if ( trackTitleView != null ) trackTitleView.setText(text);
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given max age; the answer arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers an expansion.
     */
    private void loadPlaylistIfStale(long maxage) {
        Intent intent = new Intent("com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.action.LOAD",
            null, this, Audio186877_PlaylistManager.class
        );
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", "Audio186877_playlist.json");
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);

        startService(intent);
    }

    /**
     * Clears the pending lookup at once, then posts the UI work: the progress dialog is removed,
     * the trackInfo fields are filled and the info dialog is shown. With stream metadata, a
     * non-empty song title is placed two line breaks below the item title, and a stats block lists
     * status, listeners, peak, max and bitrate on separate lines.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;

        if ( handler != null ) handler.post(new Runnable()
        {
            @Override
            public void run() {
                // In case the screen has rotated, dismiss the progress dialog.
                removeDialog(GETTING_TRACKINFO_DIALOG);

                if ( metadata != null && metadata != StreamMetadata.empty() ) {
                    String lineSeparator = System.getProperty("line.separator");

                    if ( metadata.getSongTitle().length() > 0 ) {
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append( metadata.status != 0 ?
                        getString(R.string.metadata_status_online) :
                        getString(R.string.metadata_status_offline)
                    );
                    sb.append( lineSeparator )
                        .append( getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) );
                    sb.append( lineSeparator )
                        .append( getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners ) );
                    sb.append( lineSeparator )
                        .append( getString(R.string.metadata_max_listeners,
                            metadata.maxListeners ) );
                    sb.append( lineSeparator )
                        .append( getString(R.string.metadata_bitrate,
                            metadata.bitrate ) );

                    trackInfoShoutcast = sb.toString();
                }
                else {
                    // Without metadata only the title and description are set; artist, album and
                    // year are always blanked here.
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                // Each new result starts at the top of the description.
                trackInfoScrollY = 0;

                showingTrackInfo = true;

                showDialog(TRACKINFO_DIALOG);

                isNewHtml(item.uri);
            }
        });
    }
    /** Forgets the finished lookup: no running task and no pending item. */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }
    /** Empty by design: onPrepareDialog(2), run by the showDialog(2) that follows, fills the views. */
    void updateTrackInfoViews() {
    }
    /** A new result opens at the top of the dialog. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; with lastBadHtml null every non-null
     * uri counts as new.
     */
    private boolean isNewHtml(String thisHtml) {
        return thisHtml != null && !thisHtml.equals(lastBadHtml);
    }

    /**
     * Records the pending request and asks for confirmation; OK opens the system write-settings
     * screen for this package and onActivityResult continues, while cancel, back or any other
     * button clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingTrackIndex = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.jalterix.meditasimusikaudio"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialogInterface) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * The storage-permission step: without the permission, a rationale dialog may come first, and
     * the system request uses the sound type as its code so onRequestPermissionsResult can finish.
     * With the permission, the sound is set at once and the pending request cleared.
     */
    private void saveWithPermission(final int type, final int position) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = position;

        if ( ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED )
        {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE) )
            {
                // Yes button: request the permission.
                // No button or cancel: reset the pending request.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // The pending type is read when OK is pressed, so it must not
                                    // be changed while the dialog is open.
                                    ActivityCompat.requestPermissions(Audio186877.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;

                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // No need to request the permission.
            switch ( type ) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Defaults to true when no telephony service is returned; only a phone type of NONE makes it
     * false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ( tm != null ) {
            if ( tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Both buttons share one listener, which tells them apart by the button value; cancel by back
     * press goes to the separate listener.
     */
    private void showConfirmDialog(
        String text,
        DialogInterface.OnClickListener buttonListener,
        DialogInterface.OnCancelListener cancelListener
    )
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Empty text shows nothing; the single toast is created once and its text replaced on later
     * calls.
     */
    private void showToast(final String text) {
        if ( text != null && text.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Below API 23 there is no runtime check, so this reports true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Reads the saved mode name with SEQUENTIAL as default; valueOf throws if the stored name is
     * not a ShuffleMode. The fallback to the playlist, the service or SEQUENTIAL runs only if the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = Audio186877.this.getSharedPreferences(PLAYLIST_SETTINGS, MODE_PRIVATE);
        if ( prefs != null ) {
            String name = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if ( shuffleMode == null ) {
            if ( playlist != null ) shuffleMode = playlist.shuffleMode;
            else if ( audioService != null ) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Same pattern as getShuffleMode with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_SETTINGS, MODE_PRIVATE);
        if ( prefs != null ) {
            String name = prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()
            );
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if ( repeatMode == null ) {
            if ( playlist != null ) repeatMode = playlist.repeatMode;
            else if ( audioService != null ) repeatMode = audioService.getRepeatMode();
            else repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state
     * and current index, in this activity's own preferences; refreshList reads listIndex back.
     */
    private void savePlaylistState() {
        if ( layoutManager != null ) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( position == RecyclerView.NO_POSITION ) {
                position = 0;
            }

            // Store the list position and the current track index.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", position);
                    if ( playlist != null ) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Adopts the given playlist's position and state from the service playlist when both hold the same tracks.
    private void syncWithServicePlaylist(Playlist playlist) {
        // Without a service or a playlist nothing happens; when the service has no playlist the
        // new one is handed over as is.
        if ( audioService != null && playlist != null ) {
            Playlist listFromService = audioService.getPlaylist();
            if ( listFromService != null ) {
                // When the service list equals the local field no index repair is needed and only
                // the playback state is copied.
                Playlist.ensureInitialized();
                if ( !listFromService.equals(this.playlist) ) {
                    // A service list with different tracks is left untouched and the service keeps
                    // its own playlist.
                    if ( !listFromService.matches(playlist) ) {
                        return;
                    }
                    int index = listFromService.getCurrentIndex();
                    // The service list's own index is used only when the new playlist has the item
                    // the service is really on at it. Otherwise the item is looked up in it,
                    // first as an item and then by uri. For example, if the service list says 3
                    // but plays the track that is at 5 here, the index becomes 5.
                    if ( index == -1 || !AudioItem.areSameTrack(playlist.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if ( audioItem != null ) {
                            index = playlist.indexOf(audioItem);
                            if ( index == -1 ) {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that cannot be found here leaves the playlist's current index as it
                    // was.
                    if ( playlist.isValidIndex(index) ) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The state is copied so the list shows the same playing or paused marker as the
                // service.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Enables the bar only when the service holds this playlist; then it sets max and progress
     * from the service, fills the time labels and starts the once-a-second updater while playing.
     * Each call installs a new change listener.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar != null ) {
            if ( audioService != null && isPlaylistPlaying() ) {
                seekBar.setEnabled(true);
                if ( audioService.isPrepared() ) {
                    // Without preparation the duration is unknown, so only the progress is reset.
                    seekBar.setMax(audioService.getDuration());
                    if ( trackTitleView == null ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPos = audioService.getPosition();
                    if ( seekPos != -1 ) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    seekPos = audioService.getDuration();
                    if ( seekPos != -1 ) {
                        setTotalTimeText(TimeFormatter.format(seekPos));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act: the service seeks only when it holds this playlist,
                        // but the time label follows the drag either way.
                        if ( fromUser && audioService != null ) {
                            // Only seek if the service is playing this playlist.
                            if ( isPlaylistPlaying() ) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is non-null here because this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }

    }

    /**
     * True when the service's playlist matches this one; the play, pause or stop state is not
     * checked.
     */
    private boolean isPlaylistPlaying() {
        boolean playing = false;
        if ( audioService != null && playlist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playing = this.playlist.matches(servicePlaylist);
        }

        return playing;
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistPlaying();

        if ( playButton == null ) playButton = (ImageButton)findViewById(R.id.play);
        if ( playButton != null ) {
            if ( isPlaying ) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null ) pauseButton = (ImageButton)findViewById(R.id.pause);
        if ( pauseButton != null ) {
            if ( isPlaying ) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With no refresh item yet, the request is stored in progressPending and applied by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if ( refreshItem != null ) {
            MenuItemCompat.setActionView(refreshItem,
                R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if ( refreshItem != null ) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressPending = false;
    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot before the
     * SAVE request, which names the file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.action.SAVE",
            null, Audio186877.this, Audio186877_PlaylistManager.class
        );
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", "Audio186877_playlist.json");

        Audio186877_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Extract the playlist to the cache. When that finishes, a broadcast is sent.
        Intent intent = new Intent("com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio186877_PlaylistManager.class
        );

        // A playlist carrying only the settings is placed in the manager's slot; the manager fills
        // it from the resource ids in the intent and saves it afterwards. The spinner stays until
        // an EXPANDED or ERROR_EXPANDING broadcast.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.fileName = "Audio186877/playlist_661809_517578_186877";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio186877_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio186877_track_files);
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio186877_track_titles);
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio186877_track_descriptions);
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio186877_track_types);
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", "Audio186877_playlist.json");
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter once and later just swaps its playlist, scrolls to the saved first row
     * and then gives a fresh start the chance to auto-play.
     */
    private void refreshList() {
        if ( recyclerView != null ) {
            if ( recyclerView.getAdapter() == null ) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio186877
                );
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if ( adapter != null ) adapter.setPlaylist(this.playlist);
            }

            // Scroll the list to the saved position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null ) {
                int firstVisible = prefs.getInt("listIndex", 0);
                if ( layoutManager != null ) layoutManager.scrollToPosition(firstVisible);
            }

            playFirstTrackOnFreshStart();
        }
    }

    /**
     * Because && binds tighter than ||, this plays track 0 when the service is stopped, or paused
     * on a different playlist; paused on this playlist or playing leaves it alone. The flag is
     * cleared once both playlist and service exist, whether or not anything played.
     */
    private void playFirstTrackOnFreshStart() {
        if ( needsInitialRefresh && this.playlist != null && audioService != null ) {
            boolean sync = this.playlist.matches(audioService.getPlaylist());
            if ( audioService.isStopped() || audioService.isPaused() && !sync ) {
                playTrackAt(0);
            }

            needsInitialRefresh = false;
        }
    }

    /**
     * Maps the three settable sound types to their names; TYPE_ALL and any other value end in an
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeName = null;
        switch ( type ) {
            case RingtoneManager.TYPE_ALL:
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
        }

        if ( typeName == null ) throw new IllegalArgumentException("Invalid type: " + type);
        return typeName;
    }

    /**
     * Sets the local current index, then, if the adapter has an item at that row and the service
     * is known, hands the playlist to the service and sends the play action for the row.
     */
    private void playTrackAt(int position) {
        if ( playlist != null ) playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if ( adapter != null ) item = adapter.getItem(position);
        if ( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass()
                );
            intent.putExtra("com.jalterix.meditasimusikaudio.extra.TRACK_INDEX", position);
            startService(intent);
            // The title view is dropped so the next update looks it up again.
            trackTitleView = null;
            // Not yet bound: the play intent doubles as the bind intent; when bound, the seek bar
            // is refreshed straight away.
            if ( !serviceBound ) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // Hook up the seekbar and buttons in the main section
                bindSeekBar();
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( !"com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.jalterix.meditasimusikaudio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles manager broadcasts: a loaded or expanded playlist replaces the local one, a failed
     * load starts an expansion, and an expansion error removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Worked out before the field changes: false when there is no service or the
                // service holds a different non-null playlist, true otherwise. So when it is true
                // the service is known to be non-null below.
                boolean newPlaylist = true;
                if ( audioService == null || audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(Audio186877.this.playlist) )
                {
                    newPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio186877_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    // The loaded playlist takes the modes from preferences, is synced with the
                    // service, shown, and saved again.
                    Audio186877.this.playlist = loadedPlaylist;
                    Audio186877.this.playlist.repeatMode = repeatMode;
                    Audio186877.this.playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(Audio186877.this.playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if ( newPlaylist ) {
                        audioService.setPlaylist(Audio186877.this.playlist);
                        audioService.startPosition = 0;
                    }

                    bindSeekBar();
                    // Blinking resumes if the service is paused on this playlist.
                    if ( audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                        if ( blinkTimer != null ) blinkTimer.start();
                    }
                }
            }
            else if ( "com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // Nothing saved or too old to use, so the manager rebuilds it from resources.
                expandPlaylist();
            }
            else if ( "com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean newPlaylist = true;
                if ( audioService == null || audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(Audio186877.this.playlist) )
                {
                    newPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio186877_PlaylistManager.getCurrentPlaylist();
                if ( expandedPlaylist != null ) {
                    Audio186877.this.playlist = expandedPlaylist;
                    Audio186877.this.playlist.repeatMode = repeatMode;
                    Audio186877.this.playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(Audio186877.this.playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if ( newPlaylist ) {
                        audioService.setPlaylist(Audio186877.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is removed even if no playlist was delivered.
                hideRefreshProgress();
            }
            else if ( !"com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusName = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS");
                if ( statusName != null ) {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts in the control bar; every broadcast is ignored unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to the service while it is playing this activity's playlist.
            if ( isPlaylistPlaying() ) {
                if ( "com.jalterix.meditasimusikaudio.broadcast.STATE_CHANGED".equals(action) ) {
                    String stateText = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.STATE");
                    intent.getIntExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name, or valueOf throws.
                    switch ( AudioService.PlaybackState.valueOf(stateText) ) {

                        case Preparing:
                            if ( audioService != null ) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // While preparing, pause is shown and progress reset to 0:00, with
                            // blinking stopped.
                            updatePlayPauseButtons(true);

                            if ( blinkTimer != null && currentTimeView != null ) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if ( seekBar != null ) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            break;

                        case Stopped:
                            // Stopped resets progress, shows play and blanks the title unless it
                            // already shows the no-track text.
                            if ( seekBar == null ) seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if ( seekBar != null ) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if ( blinkTimer != null && currentTimeView != null ) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                        {
                            // Playing rebinds the seek bar, which picks up the duration and
                            // restarts the updater.
                            bindSeekBar();

                            updatePlayPauseButtons(true);

                            if ( blinkTimer != null && currentTimeView != null ) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if ( blinkTimer != null ) blinkTimer.start();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the current row's marker
                    // follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                }
                else if ( "com.jalterix.meditasimusikaudio.broadcast.POSITION_CHANGED".equals(action) ) {
                    if ( seekBar != null ) {
                        int seekPosition = intent.getIntExtra("com.jalterix.meditasimusikaudio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ( "com.jalterix.meditasimusikaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                    // An empty text becomes the no-track string; a non-empty text is blanked while
                    // the service is stopped and the title is not the no-track string.
                    String msg = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.NOW_PLAYING_TEXT");
                    if ( msg != null && msg.length() != 0 ) {
                        if ( audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)) )
                        {
                            msg = "";
                        }
                    }
                    else {
                        msg = getString(R.string.no_track);
                    }

                    setTrackTitle(msg);
                }
                else if ( !"com.jalterix.meditasimusikaudio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jalterix.meditasimusikaudio.broadcast.ERROR".equals(action) ) {
                    String message = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.ERROR_MESSAGE");
                    if ( message != null ) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Runs in the background over every playlist item, reconciling cache records with files on
     * disk and with the service's current track. It reads the activity field, which must be set
     * before execute. The result tells onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio186877 activity;

        @Override
        protected final Object doInBackground(Object[] items) {
            boolean refreshItems = false;

            if ( activity.playlist == null || activity.cacheService == null ) refreshItems = false;
            else {
                boolean savingEnabled = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isDownloadAllowed();

                if ( activity.audioService != null ) {
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    int count = activity.playlist.size();
                    for ( int i = 0; i < count && !this.isCancelled(); ++i ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null ) {
                            String uri = item.uri;
                            // Against an empty placeholder item, which is what is used when the
                            // service holds another playlist.
                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            if ( activity.cacheService.contains(uri) ) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Unmark saved tracks whose file is gone or when saving is disabled.
                                if ( cacheItem.complete ) {
                                    boolean allowed = savingEnabled && activity.cacheService != null &&
                                        uri != null && uri.length() > 0 &&
                                        (new File(activity.cacheService.getPath(uri))).exists();
                                    if ( !allowed ) {
                                        activity.cacheService.setComplete(uri, false);
                                        refreshItems = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are resumed when allowed, but only for
                                // downloadable items that are not live streams.
                                if ( resumeQueued && cacheState == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isDownloadable() && !item.trackType.isLiveStream() ) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ( (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isSamePlaylist || !isCurrentTrack) )
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    refreshItems = true;
                                }
                            }
                            // The current track is marked streaming, playing or paused from the
                            // service's state.
                            if ( isSamePlaylist && isCurrentTrack ) {
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        refreshItems = true;
                                    }
                                    else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        refreshItems = true;
                                    }
                                }
                                else if ( activity.audioService.isPaused() ) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    refreshItems = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the complete flags are checked.
                    int count = activity.playlist.size();
                    for ( int i = 0; i < count && !this.isCancelled(); ++i ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null ) {
                            String uri = item.uri;

                            if ( activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).complete ) {
                                boolean allowed = savingEnabled && activity.cacheService != null &&
                                    uri != null && uri.length() > 0 &&
                                    (new File(activity.cacheService.getPath(uri))).exists();
                                if ( !allowed ) {
                                    activity.cacheService.setComplete(uri, false);
                                    refreshItems = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(refreshItems);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows are redrawn only if something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if ( !this.isCancelled() && changed && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
