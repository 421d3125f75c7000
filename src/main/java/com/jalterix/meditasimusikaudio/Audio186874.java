/*
 * Runs an audio screen for one playlist. The screen has a RecyclerView of tracks, a control bar
 * with a seek bar, play/pause, previous/next and shuffle/repeat toggles, and context actions for
 * each track. The playlist is built directly from resource arrays. When it is expandable, it comes
 * instead from Audio186874_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and
 * replies with broadcasts to PlaylistManagerReceiver. Playback runs in a bound AudioService:
 * playerConnection stores it in player, and every command goes back to it as a startService intent
 * carrying one of its action strings. AudioServiceReceiver turns the service's broadcasts into
 * seek bar, time, title and button updates, but only while the service is playing this activity's
 * playlist. Shuffle and repeat modes persist in a shared preferences file, the list position
 * persists in the activity's own preferences, and the track-info dialog state is kept in the saved
 * instance Bundle.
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
 * The activity is itself the click listener for the control buttons and the item-click and
 * context-menu listener handed to PlaylistAdapter, so every user action on the list or the
 * controls arrives in this class's own methods.
 */
public class Audio186874 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Cancelled and cleared in onStop. When set, its activity field must point back here before it
     * runs.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Set by cacheConnection once the cache service connects, and null until then. The download,
     * delete and rewind context actions fall back to startService intents, or do nothing, while it
     * is null.
     */
    AudioCacheService cacheService;

    private boolean cacheBound;

    /**
     * -1 means the app name resource has not been looked up yet. onCreate resolves it once, and
     * the share actions use it for their fallback text.
     */
    int appNameResId = -1;

    private ServiceConnection playerConnection;

    private AudioService player;

    /**
     * The item whose info dialog is being prepared. onPrepareDialog(3) reads it, showTrackInfo and
     * the cancel paths clear it, and onSaveInstanceState stores it under "GettingTrackInfo" so a
     * recreated activity knows a lookup was in progress.
     */
    AudioItem pendingTrack;

    /**
     * The running info lookup task. The progress dialog's cancel listener cancels it and onDestroy
     * cancels it too; showTrackInfo and clearTrackInfo only drop the reference.
     */
    TrackInfoTask infoLoader;

    /**
     * Null until onCreateOptionsMenu finds the refresh entry, and kept null when that entry is
     * removed because needsRefreshAction is false.
     */
    private MenuItem refreshItem;

    /**
     * True only for an expandable playlist. It decides whether the options menu keeps the refresh
     * entry, and it survives recreation through the Bundle.
     */
    private boolean needsRefreshAction;

    /**
     * True from the moment showTrackInfo fills the fields until the user dismisses dialog 2 with
     * OK or back. onPrepareDialog(2) only fills the views while it is true.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from
     * the live view, and onPrepareDialog(2) scrolls back to it after layout.
     */
    int infoScrollY;

    /**
     * infoTitle through infoDescription hold the text for dialog 2's sections. An empty or null
     * value hides that section's heading, line and text.
     */
    String infoTitle;

    String infoAlbum;

    String infoArtist;

    String infoYear;

    String infoShoutcast;

    String infoDescription;

    private View infoDialogView;

    /**
     * Compared by hasNewBadHtml with a stream URI before metadata is fetched. It is saved and
     * restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    private static AndromoActivity.ParentChecker parentChecker;

    /**
     * Whether the resource arrays describe an expandable playlist. It selects the manager-based
     * load path in onCreate, onRestart and onStop.
     */
    private boolean expandable;

    static {
        Audio186874.parentChecker = new AndromoActivity.ParentChecker();
    }

    private static boolean enabled;

    /**
     * True only when onCreate ran without saved state. playFirstTrackOnFreshStart clears it the
     * first time both a playlist and a service are present, so a fresh launch autoplays at most
     * once.
     */
    private boolean refreshOnStart;

    /**
     * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    private Playlist playlist;

    /**
     * Last non-(-1) toolbar button colour from onToolbarSwatchReady, used as the control panel
     * background.
     */
    private int toolbarColor;

    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheLoader cacheStatusLoader;

    /**
     * -1 means no ringtone, notification or alarm request is pending. Otherwise it holds the
     * context-menu group 1, 2 or 3, which is also the permission request code.
     */
    private int pendingRequestCode = -1;

    /**
     * Playlist position for the pending set-as request, or -1. It must be kept together with
     * pendingRequestCode: each path that clears one clears the other.
     */
    private int pendingTrackIndex = -1;

    private ServiceConnection cacheConnection;

    /**
     * The three receivers are registered in onStart only while their field is null and are
     * unregistered and nulled in onStop, so each registration is paired with one unregistration.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private AudioServiceReceiver audioReceiver;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Created on the first showToast and reused afterwards.
     */
    private Toast toast = null;

    /**
     * activeColor tints enabled controls and the shuffle/repeat indicators when they are on;
     * inactiveColor tints the indicators when they are off. Both start equal in the constructor
     * and are recomputed by applyToolbarColors.
     */
    private int activeColor;

    private int inactiveColor;

    /**
     * The four allowed flags are set true in the constructor. They decide which entries
     * onCreateContextMenu adds and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed;

    private boolean notificationAllowed;

    private boolean alarmAllowed;

    private boolean shareAllowed;

    /**
     * When true the share entry is pinned to the toolbar with an icon; when false it is removed
     * from the options menu.
     */
    private boolean shareAsAction;

    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect. serviceBinding
     * marks a bindService call still waiting for its connection. Together they keep onStart and
     * playTrackAt from binding twice.
     */
    private boolean serviceBound;

    private boolean serviceBinding;

    /**
     * Records that the refresh spinner was asked for before refreshItem existed.
     * onCreateOptionsMenu replays it, and it is saved in the Bundle across recreation.
     */
    private boolean progressPending;

    /**
     * Flipped on every run of the blink runnable, so the next run applies the other visibility.
     */
    private boolean blinkVisible;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the Bundle and compared with R.string.no_track to tell a placeholder from a real title.
     */
    private String statusText;

    /**
     * These views are looked up lazily. onStop nulls titleView and seekBar so they are looked up
     * again later. updatePlayerUi sets the title only while titleView is null, so nulling it
     * forces a title refresh.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Created in the constructor, so it posts to the thread that builds the activity.
     * showTrackInfo and onPrepareDialog use it to move dialog work onto that thread.
     */
    private final Handler handler;

    /**
     * Runs the blink runnable repeatedly while playback of this list is paused. It is started on
     * the Paused state and stopped on Playing, Preparing and Stopped, each time with the time view
     * forced visible.
     */
    private BlinkTimer blinkHelper;

    private Runnable progressUpdater;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation;

    static {
        Audio186874.enabled = true;
    }

    public Audio186874() {
        super();
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.ringtoneAllowed = true;
        this.notificationAllowed = true;
        this.alarmAllowed = true;
        this.shareAllowed = true;
        this.shareAsAction = true;
        this.handler = new Handler();
        // Each run shows or hides the current-time text according to blinkVisible and then flips
        // it, so repeated runs by BlinkTimer make the time flash while paused. The runnable does
        // nothing until the time view has been looked up.
        this.blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio186874.this.currentTimeView != null) {
                    if (Audio186874.this.blinkVisible) {
                        Audio186874.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        // View.INVISIBLE keeps the text's space in the layout so the
                        // controls do not shift while blinking.
                        Audio186874.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio186874.this.blinkVisible = !Audio186874.this.blinkVisible;
                }
            }
        });
        // Reads the service position, moves the seek bar and time text, and reposts itself every
        // 1000 ms only while the service reports playing. When playback stops, the chain ends by
        // itself. updatePlayerUi starts it.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio186874.this.player != null && Audio186874.this.seekBar != null) {
                    final int pos = Audio186874.this.player.getPosition();
                    // getPosition returns -1 when no position is known. ProgressBar clamps
                    // negative progress to 0, so the bar sits at the start while the text shows
                    // "0:00".
                    if (pos != -1) {
                        Audio186874.this.seekBar.setProgress(pos);
                        Audio186874.this.setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        Audio186874.this.seekBar.setProgress(pos);
                        Audio186874.this.setCurrentTimeText("0:00");
                    }
                    if (Audio186874.this.player.isPlaying()) {
                        Audio186874.this.seekBar.postDelayed(Audio186874.this.progressUpdater, 1000L);
                    }
                }
            }
        };
        this.lastRotation = -1;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.refreshOnStart = false;
        // Connection to the cache service. It keeps the service and asks it to use the cache file
        // "Audio186874_cache.dat" for this screen.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                // The binder must be a ServiceBinder whose serviceReference yields the
                // AudioCacheService, otherwise the cast throws.
                Audio186874.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                Audio186874.this.cacheBound = true;
                Audio186874.this.cacheService.requestCache("Audio186874_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio186874.this.cacheBound = false;
                Audio186874.this.cacheStatusLoader = null;
            }
        };
        // Connection to AudioService. When connected, it keeps the service, refreshes the
        // controls, and reconciles the service's playlist with the activity's, then applies the
        // stored shuffle and repeat modes to the indicators.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                // As with the cache connection, the binder must be a ServiceBinder wrapping the
                // AudioService instance.
                Audio186874.this.player = (AudioService)((ServiceBinder)service).serviceReference.get();
                Audio186874.this.serviceBound = true;
                Audio186874.this.updatePlayerUi();
                // The receiver is unregistered between onStop and onStart, so a Paused broadcast
                // sent in that gap never arrives. Blinking is restarted here from the service's
                // current state instead.
                if (Audio186874.this.isPlayingThisPlaylist() && Audio186874.this.player.getPlaybackState() == AudioService.PlaybackState.Paused && Audio186874.this.blinkHelper != null) {
                    Audio186874.this.blinkHelper.start();
                }
                if (Audio186874.this.playlist != null && Audio186874.this.player != null) {
                    final Playlist playlist = Audio186874.this.player.getPlaylist();
                    // A service with no tracks simply takes this activity's playlist, starting
                    // from the beginning without resuming.
                    if (playlist == null || playlist.size() == 0) {
                        Audio186874.this.player.setPlaylist(Audio186874.this.playlist);
                        Audio186874.this.player.startPosition = 0;
                        Audio186874.this.player.setResumePlayback(false);
                    }
                    else if (Audio186874.this.playlist.matches(playlist)) {
                        Audio186874.this.playlist = playlist;
                        Audio186874.this.player.startPosition = 0;
                        Audio186874.this.player.setResumePlayback(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)Audio186874.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                    // Whichever of this callback and refreshPlaylistView first sees both a
                    // playlist and a service clears the flag, so a fresh start autoplays at most
                    // once. As there, track 0 starts only if the service is stopped, or paused on
                    // a different list.
                    Audio186874.this.playFirstTrackOnFreshStart();
                }
                // The indicators are driven by the stored preferences rather than by the service,
                // so they match what the options menu shows.
                Audio186874.this.updateShuffleIndicator(Audio186874.this.loadShuffleMode());
                Audio186874.this.updateRepeatIndicator(Audio186874.this.loadRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // serviceBinding is not reset here; only onStop resets both flags.
                Audio186874.this.serviceBound = false;
            }
        };
    }

    /**
     * Builds the share text for one item. A non-empty title becomes "title (artist, album, year)"
     * with only the present parts and no brackets when none are present, then a web URI is
     * appended after a space. An item with no title uses its URI alone. The result is wrapped in
     * R.string.listening_to, and an empty text gives "".
     */
    private String buildNowPlayingText(final AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            // A null title falls to the else branch, so the concatenation below never starts from
            // null.
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Example: title "Rain", artist "Kai", no album, year "2001" builds "Rain (Kai,
                // 2001)". With only an album it would be "Rain (album)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // hasWebUrl decides whether the URI is worth sharing. A titled item never gets its
                // URI without this check.
                if (item.hasWebUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else {
                // An untitled item falls back to its URI as the whole text, or to nothing when the
                // URI is empty too.
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
                else {
                    title = "";
                }
            }
        }
        // The empty string is kept unwrapped so callers can test length() == 0 and pick their own
        // fallback.
        return title.length() > 0 ? this.getString(R.string.listening_to, title) : "";
    }

    /**
     * Sets a ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is granted.
     * pendingRequestCode is the menu group (1 ringtone, 2 notification, 3 alarm) and doubles as
     * the permission request code. pendingTrackIndex is the playlist position. Both live in fields
     * because the dialog and onRequestPermissionsResult read them later.
     */
    private void ensureStoragePermissionThenSet(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        // With the permission already granted, the work is done at once and the pending fields are
        // cleared. Otherwise the fields stay set until the dialog or onRequestPermissionsResult
        // finishes.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the request is preceded by a confirm
            // dialog. Otherwise the system prompt is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // showConfirmDialog sends both buttons to this one listener, so the button
                        // code decides. Only the positive button continues, and every other choice
                        // drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The field holds the group number (1 to 3), and using it as the
                                // request code lets onRequestPermissionsResult map the answer back
                                // to a sound type.
                                ActivityCompat.requestPermissions(Audio186874.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio186874.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio186874.this.pendingRequestCode = -1;
                                Audio186874.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio186874.this.pendingRequestCode = -1;
                                Audio186874.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio186874.this.pendingRequestCode = -1;
                        Audio186874.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // Groups map to the type codes used by setAsMediaType and getTypeLabel: group 1 to
            // type 1 (ringtone), group 2 to 2 (notification), and group 3 to 4 (alarm).
            switch (pendingRequestCode) {
                case 1: {
                    this.setAsMediaType(pendingTrackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsMediaType(pendingTrackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsMediaType(pendingTrackIndex, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age allowed
     * in milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver; the latter triggers expandPlaylist.
     */
    private void loadPlaylistIfStale(final long maxAgeMillis) {
        final Intent intent = new Intent("com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.action.LOAD", null, this, Audio186874_PlaylistManager.class);
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", "Audio186874_playlist.json");
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Returns false without a connected cache service or with an empty URI. Otherwise it checks
     * the file at the path the cache service gives for that URI.
     */
    private boolean isCachedFileExisting(final String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * Finishes a track-info lookup. It clears the lookup state at once, then on the handler's
     * thread discards progress dialog 3, fills the info fields and shows dialog 2, whose
     * onPrepareDialog puts the text into views.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.infoLoader = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            // Posting moves the dialog work onto the handler's thread, since the caller may be
            // running elsewhere.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog, so the next showDialog(3)
                    // creates a fresh one.
                    Audio186874.this.removeDialog(3);
                    final String lineSeparator = System.getProperty("line.separator");
                    // With stream metadata, the song title is placed under the item title after a
                    // blank line and the stream section lists status, listeners and bitrate.
                    // Otherwise the item's own title is used and the stream section stays empty.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            Audio186874.this.infoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else {
                            Audio186874.this.infoTitle = item.title;
                        }
                        // A non-zero status reads as online; zero reads as offline.
                        Audio186874.this.infoShoutcast = (metadata.status != 0 ? Audio186874.this.getString(R.string.metadata_status_online) : Audio186874.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio186874.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + Audio186874.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + Audio186874.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + Audio186874.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        Audio186874.this.infoTitle = item.title;
                        Audio186874.this.infoShoutcast = "";
                    }
                    // Artist, album and year are blanked here, so onPrepareDialog(2) hides those
                    // sections for this kind of result.
                    Audio186874.this.infoArtist = "";
                    Audio186874.this.infoAlbum = "";
                    Audio186874.this.infoYear = "";
                    Audio186874.this.infoDescription = item.description;
                    // A new result opens at the top of the dialog. Only a restore brings back a
                    // saved offset.
                    Audio186874.this.infoScrollY = 0;
                    Audio186874.this.showingTrackInfo = true;
                    Audio186874.this.showDialog(2);
                    Audio186874.this.hasNewBadHtml(item.uri);
                }
            });
        }
    }
    /** Forgets the finished lookup: no running task and no pending item. */
    void clearTrackInfo() {
        infoLoader = null;
        pendingTrack = null;
    }
    /** Empty by design: onPrepareDialog(2), run by the showDialog(2) that follows, fills the views. */
    void updateTrackInfoViews() {
    }
    /** A new result opens at the top of the dialog. */
    void prepareTrackInfoDialog() {
        infoScrollY = 0;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other mode reset
     * the drawable and tint it inactive. Nothing happens when the layout has no indicator.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SHUFFLE: {
                    shuffle.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffle.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, persists the mode, and optionally shows a toast. Either playlist may be missing.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist pl = null;
        if (this.player != null) {
            pl = this.player.getPlaylist();
        }
        // The service's playlist may be a different object from the activity's. hasSameOrder lets
        // it skip a second shuffle when its order already equals the activity's freshly shuffled
        // order. Without an activity playlist, the service's list is always shuffled.
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist != null) ? (!pl.hasSameOrder(this.playlist)) : true)) {
                pl.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        // Stored under PLAYLIST_MODE in the shared file that loadShuffleMode reads. commit writes
        // synchronously, so the next loadShuffleMode in this same click already sees the new
        // value.
        final SharedPreferences prefs = this.getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu-driven changes pass null and so show no toast; only the indicator buttons pass
        // text.
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Picks the repeat or repeat-one icon and the active or inactive tint. ONE_TRACK and
     * ALL_TRACKS are active; OFF and any other value are inactive with the plain repeat icon.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case ALL_TRACKS: {
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeat.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sends the repeat mode to the service first, then to the activity's playlist, then updates
     * the indicator and stores the mode's name under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        if (this.player != null) {
            this.player.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        final SharedPreferences prefs = this.getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * The same listener is attached to both OK and Cancel, so it must switch on the button code.
     * Dismissing with back reaches only onCancel.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onOK, final DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOK).setNegativeButton(android.R.string.cancel, onOK).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when isPlaying is true
     * and the service is on this activity's playlist, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean show_pause = false;
        if (isPlaying && this.isPlayingThisPlaylist()) {
            show_pause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (show_pause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (show_pause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml, false for null or a match.
     * onPrepareDialog uses it to decide whether to fetch stream metadata.
     */
    private boolean hasNewBadHtml(final String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Used when the app may not modify system settings. It stores the request, and on OK opens the
     * system screen for this package with request code 50. onActivityResult then re-checks the
     * grant and continues with the storage-permission step.
     */
    private void ensureWriteSettingsThenSet(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    // The "package:" URI narrows the settings screen to this application's entry.
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.jalterix.meditasimusikaudio"));
                        Audio186874.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio186874.this.pendingRequestCode = -1;
                        Audio186874.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio186874.this.pendingRequestCode = -1;
                        Audio186874.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                Audio186874.this.pendingRequestCode = -1;
                Audio186874.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.player != null && newPlaylist != null) {
            final Playlist current = this.player.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // When the service still holds the activity's current list object, there is no
                // index to carry over; only the playback state is copied.
                if (!current.equals(this.playlist)) {
                    // A service playing an unrelated list keeps it: the method returns before
                    // replacing anything.
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is preferred, but only while the new list has the
                    // item the service reports as current at that index.
                    int index = current.getCurrentIndex();
                    // Fallback lookup of the current item: first by item equality, then by URI.
                    // Example: the service reports index 3, but in the new list that slot holds
                    // another track and the current one sits at 5; indexOf returns 5 and that
                    // becomes the new list's index.
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), this.player.getCurrentItem())) {
                        final AudioItem item = this.player.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets rows drawn from the new list show the track as playing or
                // paused.
                newPlaylist.playbackState = this.player.getPlaybackState();
            }
            // This point is also reached when the service had no playlist, so an empty service
            // takes the new list directly.
            this.player.setPlaylist(newPlaylist);
            this.player.startPosition = 0;
        }
    }

    /**
     * One Toast is reused with its text replaced, so quick repeated toggles update a single
     * message.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Looks up the view on first use; a missing view is skipped silently.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Resolves the control colours and tints every control. A colour of -1 means the active colour
     * is taken from the text colour of the toolbar theme. The inactive colour is a dimmed version
     * of the active one, or the same value when no toolbar theme resolves.
     */
    private void applyToolbarColors(final int color) {
        // onCreate passes -1, and onToolbarSwatchReady passes the status bar colour, which may
        // also be -1.
        if (color != -1) {
            this.activeColor = color;
        }
        else {
            final int tid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tid != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, tid));
            }
        }
        this.inactiveColor = this.activeColor;
        final int tid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tid != 0) {
            this.inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, tid), this.activeColor);
        }
        final ImageView playIcon = (ImageView)this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView)this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        final TextView currentTimeView = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }
        final ImageView prevIcon = (ImageView)this.findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView)this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators are tinted inactive here. updateShuffleIndicator and
        // updateRepeatIndicator tint the active ones again when the service connects or a playlist
        // loads.
        final ImageView shuffleIndicatorIcon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorIcon != null) {
            shuffleIndicatorIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicatorIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicatorIcon != null) {
            repeatIndicatorIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    /**
     * Hands one track to SetRingtoneService as a ringtone (type 1), notification (2) or alarm (4).
     * In order, it checks that external storage is mounted, that a playlist exists, that the
     * position holds an item, that the item is not a live stream, and, for ringtones only, that
     * the device has telephony. Each failure shows a long toast instead.
     */
    private void setAsMediaType(final int position, final int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (this.hasTelephony() || type != 1) {
                        // The result is broadcast as RINGTONE_SET or ERROR to SetRingtoneReceiver.
                        // The playlist folder travels with the item.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Starts playback at a list position. It moves the playlist's cursor, hands the whole list to
     * the service, sends the play action with TRACK_INDEX, and binds when not yet bound.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // The item is read from the adapter. With no adapter or no item at that index nothing is
        // sent, even though the playlist's cursor has already moved.
        final AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null && this.player != null) {
            this.player.setPlaylist(this.playlist);
            this.player.startPosition = 0;
            this.player.setResumePlayback(false);
            final Intent intent = new Intent(this.player.getPlayAction(), null, this, this.player.getClass());
            intent.putExtra("com.jalterix.meditasimusikaudio.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Nulling the cached title view makes the next updatePlayerUi write the new
            // now-playing text.
            this.titleView = null;
            // The play intent doubles as the bind intent. While unbound, updatePlayerUi runs later
            // from onServiceConnected instead of here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updatePlayerUi();
            }
        }
    }

    /**
     * Label used in the "unable to set" toasts. Only 1, 2 and 4 are valid, and any other value
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(final int type) {
        switch (type) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * Rebuilds the playlist through the manager. It registers an empty skeleton carrying the
     * stored modes and owner class as the manager's current playlist, then sends EXPAND with the
     * IDs of the four resource arrays and asks for the result to be saved. The refresh spinner
     * stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio186874_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.fileName = "Audio186874/playlist_661809_517578_186874";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.loadShuffleMode();
        builder.repeatMode = this.loadRepeatMode();
        builder.ownerClass = this.getClass().getName();
        // The skeleton must be registered before the intent is sent, since the manager's static
        // current playlist is read rather than passed in the intent.
        Audio186874_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio186874_track_files);
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio186874_track_titles);
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio186874_track_descriptions);
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio186874_track_types);
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", "Audio186874_playlist.json");
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Stores the text before touching the view, so it is saved and restored even when the title
     * view is missing.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Shows the current playlist. The first call creates the adapter with this activity as its
     * item-click and context-menu listener; later calls swap the playlist into the existing
     * adapter. It then restores the scroll position saved by savePlaylistState and gives autoplay
     * its chance.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = null;
                adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio186874);
                this.recyclerView.setAdapter(adapter);
            }
            else {
                final PlaylistAdapter adapter2 = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.setPlaylist(this.playlist);
                }
            }
            // "listIndex" is written by savePlaylistState; without it, the list scrolls to row 0.
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int i = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(i);
                }
            }
            // Whichever of this method and onServiceConnected first sees both a playlist and a
            // service performs the one autoplay check.
            this.playFirstTrackOnFreshStart();
        }
    }

    /**
     * Runs only while refreshOnStart is set and both the playlist and the service exist. Example:
     * on a fresh launch with the service stopped, track 0 plays. With the service paused on the
     * same list, or playing any list, nothing starts. Either way the flag is cleared.
     */
    private void playFirstTrackOnFreshStart() {
        if (this.refreshOnStart && this.playlist != null && this.player != null) {
            final boolean same = this.playlist.matches(this.player.getPlaylist());
            if (this.player.isStopped() || (this.player.isPaused() && !same)) {
                this.playTrackAt(0);
            }
            this.refreshOnStart = false;
        }
    }

    /**
     * Reads REPEAT_MODE from the shared file, defaulting to OFF. The stored name must match a
     * RepeatMode constant, or valueOf throws; setRepeatMode always stores mode.name(). The
     * fallback chain runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = this.getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (this.player != null) {
                mode = this.player.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and as the
     * last fallback.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = this.getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            }
            else if (this.player != null) {
                mode = this.player.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row as "listIndex", plus the playlist's playback state and
     * current index, in the activity's own preferences. It is called from onPause and before a
     * manual refresh.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and it is stored
            // as 0 so the restoring scroll stays in range.
            int curIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (curIndex == -1) {
                curIndex = 0;
            }
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", curIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service's playlist matches it.
     * Seeking, previous/next, button state and every AudioServiceReceiver update depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.player != null && this.playlist != null && this.playlist.matches(this.player.getPlaylist());
    }

    /**
     * Below API 23 there is no user-granted write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        // "phone" is the TELEPHONY_SERVICE name.
        final TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh entry for an indeterminate progress layout. Before the options menu
     * exists, it only records the request in progressPending.
     */
    private void showRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        }
        else {
            this.progressPending = true;
        }
    }

    /**
     * Restores the refresh icon when the entry exists, and always drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View)null);
        }
        this.progressPending = false;
    }

    /**
     * Brings the seek bar, time texts and buttons in line with the service. The bar is looked up
     * again on every call, since onStop nulls it. The bar is enabled only while the service plays
     * this playlist.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.player != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                // Before the player is prepared, the duration and position are not used; the bar
                // just sits at 0.
                if (this.player.isPrepared()) {
                    this.seekBar.setMax(this.player.getDuration());
                    // The title is written only while the cached title view is null, which happens
                    // after playTrackAt, onStop or first use.
                    if (this.titleView == null) {
                        this.setTrackTitle(this.player.getNowPlayingText());
                    }
                    final int currentPos = this.player.getPosition();
                    if (currentPos != -1) {
                        this.seekBar.setProgress(currentPos);
                        this.setCurrentTimeText(TimeFormatter.format(currentPos));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.player.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    // Starts the one-second progress loop; the loop ends itself when playback
                    // stops.
                    if (this.player.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio186874.this.player != null) {
                            // A drag always updates the time text, but the seek reaches the
                            // service only while it still plays this list.
                            if (Audio186874.this.isPlayingThisPlaylist()) {
                                Audio186874.this.player.seekTo(progress);
                            }
                            Audio186874.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.player.isPlaying());
            }
            else {
                // With another list or no service, the bar is greyed out and keeps its last
                // position.
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to write
     * the playlist to the JSON file. The PLAYLIST_SAVED reply is received but ignored.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.action.SAVE", null, this, Audio186874_PlaylistManager.class);
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", "Audio186874_playlist.json");
        Audio186874_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(final int index) {
        // RecyclerView uses -1 for a row without a position, so negative indices are ignored.
        if (index >= 0) {
            this.playTrackAt(index);
        }
    }

    @Override
    public final void onCreateContextMenu(final ContextMenu menu, final int index) {
        // Each entry's group id names the action and its item id carries the track index, which is
        // how onContextItemSelected recovers both. The track-info entry needs an item; the
        // ringtone entry needs telephony too.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio186874.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Code 50 comes back from the write-settings screen opened by ensureWriteSettingsThenSet.
        switch (requestCode) {
            case 50: {
                // With the grant now present and a request still pending, processing continues to
                // the storage-permission step with the stored group and position.
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        this.ensureStoragePermissionThenSet(this.pendingRequestCode, this.pendingTrackIndex);
                    }
                    break;
                }
                // The grant was not given, so the pending request is dropped.
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
                break;
            }
        }
        // super always runs, for this code and any other.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the activity's list to the service and starts at the list's current
                // index, or 0 without a playlist, with player type 0.
                case R.id.play: {
                    if (this.player != null) {
                        this.player.setPlaylist(this.playlist);
                        this.player.startPosition = 0;
                        final Intent intent = new Intent(this.player.getPlayAction(), null, this, this.player.getClass());
                        // Unlike playTrackAt, this does not bind, so it does nothing until the
                        // service is connected.
                        intent.putExtra("com.jalterix.meditasimusikaudio.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        break;
                    }
                    break;
                }
                // Pause and stop forward the service's own action strings and do nothing while
                // unbound.
                case R.id.pause: {
                    if (this.player != null) {
                        final Intent intent = new Intent(this.player.getPauseAction(), null, this, this.player.getClass());
                        this.startService(intent);
                        break;
                    }
                    break;
                }
                case R.id.stop: {
                    if (this.player != null) {
                        final Intent intent = new Intent(this.player.getStopAction(), null, this, this.player.getClass());
                        this.startService(intent);
                        break;
                    }
                    break;
                }
                // While the service plays this list, previous and next go to the service.
                // Otherwise they only move the playlist's cursor and redraw the rows; nothing
                // starts playing.
                case R.id.prev: {
                    if (this.isPlayingThisPlaylist()) {
                        final Intent intent = new Intent(this.player.getPreviousAction(), null, this, this.player.getClass());
                        this.startService(intent);
                        break;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                        break;
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                case R.id.next: {
                    if (this.isPlayingThisPlaylist()) {
                        final Intent intent = new Intent(this.player.getNextAction(), null, this, this.player.getClass());
                        this.startService(intent);
                        break;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                        break;
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
                // playlist's field.
                case R.id.indicator_shuffle: {
                    final Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    break;
                }
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // naming each new state.
                case R.id.indicator_repeat: {
                    final Playlist.RepeatMode mode = this.loadRepeatMode();
                    switch (mode) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;
        // The item id is the track position assigned when the menu was built; -1 means the entry
        // is not tied to a track and goes to super.
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 (ringtone, notification, alarm) first need write-settings access.
                // With it, processing goes to the storage-permission step; without it, the
                // settings screen is asked for first.
                case 1: {
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermissionThenSet(1, position);
                            break;
                        }
                        this.ensureWriteSettingsThenSet(1, position);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermissionThenSet(2, position);
                            break;
                        }
                        this.ensureWriteSettingsThenSet(2, position);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermissionThenSet(3, position);
                            break;
                        }
                        this.ensureWriteSettingsThenSet(3, position);
                    }
                    break;
                }
                // Group 4 shares the track as plain text. When the item yields no text, the app
                // name is used in the same "listening to" template.
                case 4: {
                    if (this.shareAllowed) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            final AudioItem playlistItem = this.playlist.getItem(position);
                            if (playlistItem != null) {
                                String nowPlaying = this.buildNowPlayingText(playlistItem);
                                if (nowPlaying.length() == 0) {
                                    final String appName = AppUtils.getAppName(this, this.appNameResId);
                                    nowPlaying = this.getString(R.string.listening_to, appName);
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Groups 14 and 15 both start playback at the chosen position.
                case 15: {
                    this.playTrackAt(position);
                    break;
                }
                // Groups 17 and 16 stop or pause the service, but only when the service holds this
                // list and the chosen row is its current track. On any other row they do nothing.
                case 17: {
                    if (this.player != null && this.playlist != null && this.playlist.matches(this.player.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.player.startPosition = 0;
                        this.player.setResumePlayback(false);
                        final Intent intent = new Intent(this.player.getStopAction(), null, this, this.player.getClass());
                        this.startService(intent);
                        break;
                    }
                    break;
                }
                case 16: {
                    if (this.player != null && this.playlist != null && this.playlist.matches(this.player.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.player.startPosition = 0;
                        this.player.setResumePlayback(false);
                        final Intent intent = new Intent(this.player.getPauseAction(), null, this, this.player.getClass());
                        this.startService(intent);
                        break;
                    }
                    break;
                }
                case 14: {
                    this.playTrackAt(position);
                    break;
                }
                // Group 18 rewinds. On the service's current track, it seeks to 0 and resets the
                // track's cache size. On another row it only resets the cache size, and only while
                // the cache service is connected. Rows are redrawn when anything changed.
                case 18: {
                    if (this.player != null && this.playlist != null) {
                        boolean played = false;
                        if (this.playlist.matches(this.player.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.player.startPosition = 0;
                            this.player.setResumePlayback(false);
                            this.player.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setSize(this.playlist.getUri(position), 0);
                            }
                            played = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setSize(this.playlist.getUri(position), 0);
                            played = true;
                        }
                        if (played) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Group 11 downloads a track that is downloadable and not a live stream. The
                // direct cache-service call is used when connected; otherwise a DOWNLOAD intent
                // starts the cache service. Groups 11 and 12 differ only in the last download
                // argument and the AUTOPLAY extra, true here and false in 12.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem playlistItem = this.playlist.getItem(position);
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(playlistItem.uri, false, true);
                                break;
                            }
                            final Intent intent = new Intent("com.jalterix.meditasimusikaudio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", true);
                            this.startService(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Group 19 deletes the cached copy, either directly or by a DELETE intent when the
                // cache service is not connected.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem playlistItem = this.playlist.getItem(position);
                        if (playlistItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(playlistItem.uri);
                            }
                            else {
                                final Intent intent = new Intent("com.jalterix.meditasimusikaudio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", playlistItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Group 13 cancels a download only through a connected cache service; without one
                // it does nothing.
                case 13: {
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem playlistItem = this.playlist.getItem(position);
                        if (playlistItem != null) {
                            this.cacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem playlistItem = this.playlist.getItem(position);
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(playlistItem.uri, false, false);
                                break;
                            }
                            final Intent intent = new Intent("com.jalterix.meditasimusikaudio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", false);
                            this.startService(intent);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Group 6 opens the track-info flow. pendingTrack is set before showDialog(3),
                // because onPrepareDialog(3) reads it to choose and start the lookup task.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem playlistItem = this.playlist.getItem(position);
                        if (playlistItem != null) {
                            playlistItem.trackType.isLiveStream();
                            this.pendingTrack = playlistItem;
                            this.showDialog(3);
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Unknown groups go to super. Every recognised group reports the menu item as
                // handled, even when its checks stop it from acting.
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio186874_activity_title);
        // The music controls are inflated from a ViewStub into music_controls. If inflation yields
        // nothing, the stub is hidden.
        final ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id it has in its layout.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Clicks on all six control buttons go to onClick; missing buttons are skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // The layout must contain the recycler, since it is used without a null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppUtils.getAppNameResId(this);
        }
        boolean stillLoadingTrackInfo = false;
        // Restores the track-info dialog state, the title text, the deferred spinner and the
        // refresh and expandable flags.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                stillLoadingTrackInfo = true;
            }
            else {
                // A dialog that was already showing counts as still loading too, which affects the
                // playlist age chosen below.
                stillLoadingTrackInfo = this.showingTrackInfo;
            }
            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.refreshOnStart = (savedInstanceState == null);
        // While the manager is still loading, no second request is sent. A fresh start only works
        // out the expandable flag, and the spinner is shown when the manager is expanding.
        if (Audio186874_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.expandable = Playlist.isExpandable(this, R.array.Audio186874_track_types, R.array.Audio186874_track_files);
                this.needsRefreshAction = this.expandable;
            }
            if (Audio186874_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        else {
            // With the manager idle, an expandable playlist is loaded from its saved file. Any
            // other playlist is built at once from the four resource arrays and shown.
            this.expandable = Playlist.isExpandable(this, R.array.Audio186874_track_types, R.array.Audio186874_track_files);
            if (this.expandable) {
                this.needsRefreshAction = true;
                // 86,400,000 ms is 24 hours. A restore with the info dialog showing or loading
                // passes 0 instead.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || stillLoadingTrackInfo) {
                    maxAge = 0L;
                }
                this.loadPlaylistIfStale(maxAge);
            }
            else {
                // The built list uses the stored shuffle and repeat modes and records this class
                // as its owner, as expandPlaylist does.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.fileName = "Audio186874/playlist_661809_517578_186874";
                builder = builder.fromResources(this, R.array.Audio186874_track_files, R.array.Audio186874_track_titles, R.array.Audio186874_track_descriptions, R.array.Audio186874_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.loadShuffleMode();
                builder.repeatMode = this.loadRepeatMode();
                builder.ownerClass = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        }
        // The hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name.
        final Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // Colours come from the toolbar theme until onToolbarSwatchReady supplies real ones.
        this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // These are managed dialogs: showDialog creates each id once with this method and runs
        // onPrepareDialog on every show. removeDialog(3) discards the progress dialog so a later
        // lookup gets a new one.
        switch (id) {
            case 3: {
                // Dialog 3 is an indeterminate progress dialog. Backing out of it cancels the
                // lookup and clears its state, but only while a task is recorded.
                final ProgressDialog infoProgressDialog = new ProgressDialog(this);
                infoProgressDialog.setMessage(this.getString(R.string.getting_track_info));
                infoProgressDialog.setIndeterminate(true);
                infoProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Audio186874.this.infoLoader != null) {
                            Audio186874.this.infoLoader.cancel(true);
                            Audio186874.this.infoLoader = null;
                            Audio186874.this.pendingTrack = null;
                            Audio186874.this.removeDialog(3);
                        }
                    }
                });
                return infoProgressDialog;
            }
            // Dialog 2 shows the track info. Its inflated view is kept in infoDialogView for
            // onPrepareDialog and onSaveInstanceState. Both OK and back end the showing state, so
            // a later restore will not reopen it.
            case 2: {
                this.infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int id) {
                        Audio186874.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio186874.this.showingTrackInfo = false;
                    }
                }).create();
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // On the share item, the second null test repeats the first.
        if (this.shareAsAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry is kept only when needsRefreshAction is true, and a spinner requested
        // earlier is applied now that the entry exists.
        if (this.needsRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lookup is cancelled so it cannot report into a destroyed activity. Unbinding the
        // service is left to onStop.
        if (this.infoLoader != null) {
            this.infoLoader.cancel(true);
            this.infoLoader = null;
        }
        this.pendingTrack = null;
        this.player = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved before expanding, so refreshPlaylistView can return to
            // it when the expanded list arrives.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                handled = true;
                break;
            }
            // The share text prefers the service's now-playing text while the service is prepared,
            // skipping the no_track placeholder, and adds the current item's web URI. Without a
            // prepared service, it is built from the playlist's current item. When the text is
            // empty, the app name is used instead.
            case R.id.share: {
                String nowPlaying = "";
                if (this.player != null && this.player.isPrepared()) {
                    final String title = this.player.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem item2 = this.player.getCurrentItem();
                    if (item2 != null && item2.hasWebUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Only reached when the playlist has a current index other than -1.
                    final AudioItem item2 = this.playlist.getCurrentItem();
                    nowPlaying = this.buildNowPlayingText(item2);
                }
                if (nowPlaying.length() == 0) {
                    final String appName = AppUtils.getAppName(this, this.appNameResId);
                    nowPlaying = this.getString(R.string.listening_to, appName);
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.player != null) {
                    final Intent intent = new Intent(this.player.getStopAction(), null, this, this.player.getClass());
                    this.startService(intent);
                    handled = true;
                    break;
                }
                handled = true;
                break;
            }
            // This entry only shows the "no current track" toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The repeat entries report handled only when a playlist exists. Without one, they
            // change nothing here and go to super.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            // The shuffle entries apply the mode but leave handled false, so super also receives
            // the item.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        // Pairs with onRetainCustomNonConfigurationInstance, which sets the flag during a
        // configuration change.
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                // With no pending item, an "unable to get info" task is posted instead.
                final AudioItem track = this.pendingTrack;
                if (track != null) {
                    // Live streams fetch metadata from their URI, but only when hasNewBadHtml
                    // accepts the URI. Otherwise the dialog opens at once with empty metadata.
                    if (track.trackType.isLiveStream()) {
                        if (this.hasNewBadHtml(track.uri)) {
                            this.pendingTrack = track;
                            final MetadataFetchTask.Callback callback = new Audio186874DownloadCallback(this, track);
                            final MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            this.infoLoader = metadataTask;
                            metadataTask.execute(new String[] { track.uri });
                        }
                        else {
                            this.showTrackInfo(track, StreamMetadata.empty());
                        }
                    }
                    else {
                        // Other tracks read their tags: bundled assets through an
                        // AssetFileDescriptor, everything else by URI. The callback carries the
                        // track so the result can be matched to it.
                        this.pendingTrack = track;
                        final TrackDetailsCallback callback = new Audio186874TrackDetailsCallback(this, track);
                        if (track.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callback);
                            this.infoLoader = assetTask;
                            try {
                                final String url = track.uri;
                                // A playlist still loading, as after a restore, gives no folder.
                                final String folder = this.playlist != null ? this.playlist.folder : null;
                                // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; an
                                // empty or missing folder opens "a.mp3".
                                final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                            }
                            catch (IOException ex) {
                                // When the asset cannot be opened, the lookup is abandoned and a
                                // task is posted that shows the info the item already has.
                                ex.printStackTrace();
                                this.infoLoader = null;
                                this.pendingTrack = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audio186874ShowTrackInfoTask(this, track));
                                }
                            }
                        }
                        else {
                            final FileInfoTask fileTask = new FileInfoTask(callback);
                            this.infoLoader = fileTask;
                            fileTask.execute(new String[] { track.uri });
                        }
                    }
                    return;
                }
                if (this.handler != null) {
                    this.handler.post(new Audio186874UnableToGetInfoTask(this));
                    return;
                }
                return;
            }
            case 2: {
                // Fills dialog 2 only while showingTrackInfo is set and the dialog view exists.
                // The artist, album, year, stream and description sections each show their
                // heading, divider and text only for non-empty text, and are hidden otherwise.
                if (this.showingTrackInfo && this.infoDialogView != null) {
                    final TextView titleText = (TextView)this.infoDialogView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (this.infoTitle != null && this.infoTitle.length() > 0) {
                            titleText.setText(this.infoTitle);
                        }
                        else {
                            titleText.setText(this.getString(R.string.track_has_no_title));
                        }
                    }
                    final View artistHeading = this.infoDialogView.findViewById(R.id.artist_heading);
                    final View artistLine = this.infoDialogView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)this.infoDialogView.findViewById(R.id.artist_text);
                    if (this.infoArtist != null && this.infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = this.infoDialogView.findViewById(R.id.album_heading);
                    final View albumLine = this.infoDialogView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)this.infoDialogView.findViewById(R.id.album_text);
                    if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = this.infoDialogView.findViewById(R.id.year_heading);
                    final View yearLine = this.infoDialogView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)this.infoDialogView.findViewById(R.id.year_text);
                    if (this.infoYear != null && this.infoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = this.infoDialogView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = this.infoDialogView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)this.infoDialogView.findViewById(R.id.shoutcast_text);
                    if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = this.infoDialogView.findViewById(R.id.description_heading);
                    final View descriptionLine = this.infoDialogView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)this.infoDialogView.findViewById(R.id.description_text);
                    if (this.infoDescription != null && this.infoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView)this.infoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio186874.this.infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Without a description there is nothing to scroll, so the saved offset is
                        // not applied.
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                            return;
                        }
                    }
                    return;
                }
            }
            default: {}
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode mode = this.loadShuffleMode();
                final int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                // Starts at the off entry, so a mode outside the three cases still checks an
                // entry.
                final Playlist.RepeatMode mode2 = this.loadRepeatMode();
                int id2 = R.id.repeat_mode_off;
                switch (mode2) {
                    case OFF: {
                        id2 = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id2 = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id2 = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem item2 = repeatMenu.findItem(id2);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request code is the context-menu group passed by ensureStoragePermissionThenSet.
        // Groups 1, 2 and 3 map to types 1, 2 and 4 as there.
        switch (requestCode) {
            case 1: {
                // An empty result array means the request was interrupted; it is treated like a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsMediaType(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsMediaType(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsMediaType(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
            // Request codes that are not 1 to 3 are passed to super.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared for every request code, including those handled by super.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on restart. A manager status of EXPANDED re-expands,
        // SAVED reloads the file with the 24-hour age limit, and any other status does nothing.
        if (this.expandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio186874_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                this.loadPlaylistIfStale(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the retained-instance path before delegating, so the flag is set while a
        // configuration change is under way.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is stored only when present, and onCreate treats its presence as a
        // lookup still in progress.
        if (this.pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise no
        // offset is stored, and onCreate restores 0.
        if (this.showingTrackInfo && this.infoDialogView != null) {
            final View scrollView = this.infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.infoArtist);
        savedInstanceState.putString("TrackInfoYear", this.infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.infoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needsRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.expandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read on every start, so preference changes made elsewhere apply when
        // the screen returns.
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // The START intent with player type 0 binds, and with BIND_AUTO_CREATE creates the service
        // if needed. serviceBinding blocks a second bind until onStop resets it.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.jalterix.meditasimusikaudio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts in the DEFAULT category.
        if (this.audioReceiver == null) {
            final IntentFilter stateFilter = new IntentFilter("com.jalterix.meditasimusikaudio.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.jalterix.meditasimusikaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.jalterix.meditasimusikaudio.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.jalterix.meditasimusikaudio.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.jalterix.meditasimusikaudio.broadcast.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, stateFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter stateFilter = new IntentFilter("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_SET");
            stateFilter.addAction("com.jalterix.meditasimusikaudio.SetRingtoneService.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, stateFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter stateFilter = new IntentFilter("com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateFilter.addAction("com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateFilter.addAction("com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateFilter.addAction("com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateFilter.addAction("com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.broadcast.ERROR");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, stateFilter);
            }
        }
        // Runs once now, with whatever service state is known; onServiceConnected runs it again
        // once the service connects.
        this.updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is written back to its file on each stop unless the manager is
        // already saving.
        if (this.expandable && !Audio186874_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A completed bind and one still waiting for onServiceConnected are both undone. The binding
        // flag is reset too, so onStart binds again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // Receivers are unregistered and their fields nulled, so the next onStart registers fresh
        // ones.
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so the next updatePlayerUi looks them up again and rewrites the
        // title.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarButtonColor, final int statusBarColor) {
        // A button colour of -1 leaves the panel background as it was. The status bar colour,
        // which may also be -1, becomes the basis for the control tints.
        if (toolbarButtonColor != -1) {
            this.toolbarColor = toolbarButtonColor;
            final LinearLayout controlPanel = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings the cache service's record for each playlist track in line with
     * the files on disk and the service's playback state. It returns whether anything changed, and
     * onPostExecute redraws the rows only then.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist, services and player
         * through it.
         */
        Audio186874 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean dataChanged = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // isCacheEnabled and isDownloadAllowed are read once per pass, so a settings
                // change during the pass is seen only on the next run.
                final boolean wifi = CacheSettings.isCacheEnabled();
                final boolean mobile = CacheSettings.isDownloadAllowed();
                if (this.activity.player != null) {
                    final boolean matchingPlaylist = this.activity.playlist.matches(this.activity.player.getPlaylist());
                    AudioItem currentPlayingItem = null;
                    // When the service plays another list, an empty item stands in for the playing
                    // track, so no row here counts as the one playing.
                    if (matchingPlaylist) {
                        currentPlayingItem = this.activity.player.getCurrentItem();
                    }
                    else {
                        currentPlayingItem = AudioItem.empty();
                    }
                    // The loop stops as soon as the task is cancelled, so a stopped activity does
                    // not finish the pass.
                    for (int trackCount = this.activity.playlist.size(), i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean sameAsPlaying = item.isSameTrack(currentPlayingItem);
                            if (this.activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A record marked complete loses that mark when caching is off or
                                // the file is gone from the cache path.
                                if (cacheItem.complete && !(wifi && this.activity.isCachedFileExisting(uri))) {
                                    this.activity.cacheService.setComplete(uri, false);
                                    dataChanged = true;
                                }
                                final CacheItem.CacheState itemState = cacheItem.state;
                                // Queued tracks are downloaded only while downloads are allowed,
                                // and only when downloadable and not live streams.
                                if (mobile && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) && (!matchingPlaylist || !sameAsPlaying)) {
                                    // A track still marked playing or streaming that is no longer
                                    // the service's current track is reset to stopped.
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The track the service is on gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused. Example: with the second of three tracks
                            // streaming, a stale PLAYING mark on the first becomes STOPPED and the
                            // second becomes STREAMING.
                            if (matchingPlaylist && sameAsPlaying) {
                                if (this.activity.player.isPlaying()) {
                                    if (this.activity.player.isStreaming()) {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    }
                                    else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                }
                                else if (this.activity.player.isPaused()) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player, only the complete marks are checked against the files.
                    for (int trackCount = this.activity.playlist.size(), i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).complete && !(wifi && this.activity.isCachedFileExisting(uri))) {
                                this.activity.cacheService.setComplete(uri, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
            }
            else {
                if (this.activity.playlist != null) {
                    final AudioCacheService cacheService = this.activity.cacheService;
                }
                dataChanged = false;
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean dataChanged = (Boolean)result;
            // Rows are redrawn only for a pass that finished without cancellation and actually
            // changed a record.
            if (!this.isCancelled() && dataChanged && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Tells the SetRingtoneService success and error broadcasts apart but takes no action on
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else {
                if ("com.jalterix.meditasimusikaudio.SetRingtoneService.ERROR".equals(action)) {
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
     * Receives AudioService broadcasts and ignores all of them unless the service is on this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio186874.this.isPlayingThisPlaylist()) {
                if ("com.jalterix.meditasimusikaudio.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must name an AudioService.PlaybackState constant, or valueOf
                    // throws.
                    String stateName = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.STATE");
                    intent.getIntExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Playing refreshes the whole control bar, which also restarts the
                        // progress loop, shows pause, and ends any blinking with the time visible.
                        case Playing:
                            Audio186874.this.updatePlayerUi();
                            Audio186874.this.updatePlayPauseButtons(true);
                            if (Audio186874.this.blinkHelper != null && Audio186874.this.currentTimeView != null) {
                                Audio186874.this.blinkHelper.stop();
                                Audio186874.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing shows the new now-playing title and the pause button, and
                        // resets the bar and time to the start, since the old position belongs to
                        // the previous track.
                        case Preparing:
                            if (Audio186874.this.player != null) {
                                Audio186874.this.setTrackTitle(Audio186874.this.player.getNowPlayingText());
                            }
                            Audio186874.this.updatePlayPauseButtons(true);
                            if (Audio186874.this.blinkHelper != null) {
                                if (Audio186874.this.currentTimeView != null) {
                                    Audio186874.this.blinkHelper.stop();
                                    Audio186874.this.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (Audio186874.this.seekBar != null) {
                                Audio186874.this.seekBar.setProgress(0);
                            }
                            Audio186874.this.setCurrentTimeText("0:00");
                            break;
                        // Paused shows play and starts the time text blinking.
                        case Paused:
                            Audio186874.this.updatePlayPauseButtons(false);
                            if (Audio186874.this.blinkHelper != null) {
                                Audio186874.this.blinkHelper.start();
                            }
                            break;
                        // Stopped resets the bar and time and shows play. A real title is cleared,
                        // while the no_track placeholder is kept.
                        case Stopped:
                            if (Audio186874.this.seekBar == null) {
                                Audio186874.this.seekBar = (SeekBar)Audio186874.this.findViewById(R.id.seekbar);
                            }
                            if (Audio186874.this.seekBar != null) {
                                Audio186874.this.seekBar.setProgress(0);
                            }
                            Audio186874.this.setCurrentTimeText("0:00");
                            Audio186874.this.updatePlayPauseButtons(false);
                            if (Audio186874.this.blinkHelper != null) {
                                if (Audio186874.this.currentTimeView != null) {
                                    Audio186874.this.blinkHelper.stop();
                                    Audio186874.this.currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (Audio186874.this.statusText != null && !Audio186874.this.statusText.equals(Audio186874.this.getString(R.string.no_track))) {
                                Audio186874.this.setTrackTitle("");
                            }
                            break;
                    }
                    // Rows are redrawn after every state change so their state markers follow the
                    // service.
                    RecyclerView.Adapter adapter = Audio186874.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    // Position changes move the bar and time only while the bar is known.
                    if ("com.jalterix.meditasimusikaudio.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Audio186874.this.seekBar != null) {
                            int seekPosition = intent.getIntExtra("com.jalterix.meditasimusikaudio.extra.SEEK_POSITION", 0);
                            Audio186874.this.seekBar.setProgress(seekPosition);
                            Audio186874.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                        }
                    }
                    else if ("com.jalterix.meditasimusikaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.NOW_PLAYING_TEXT");
                        if (nowPlayingText != null && nowPlayingText.length() != 0) {
                            // While the service is stopped, a new non-empty text blanks the title
                            // unless the title currently shows the no_track placeholder. An empty
                            // text always shows the placeholder.
                            if (Audio186874.this.player != null && Audio186874.this.player.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio186874.this.statusText != null && !Audio186874.this.statusText.equals(Audio186874.this.getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                        else {
                            nowPlayingText = Audio186874.this.getString(R.string.no_track);
                        }
                        Audio186874.this.setTrackTitle(nowPlayingText);
                    }
                    else if ("com.jalterix.meditasimusikaudio.broadcast.TRACK_CHANGED".equals(action)) {
                    }
                    else if ("com.jalterix.meditasimusikaudio.broadcast.ERROR".equals(action)) {
                        // An error message replaces the title; a broadcast without a message
                        // leaves the title as it was.
                        String message = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.ERROR_MESSAGE");
                        if (message != null) {
                            Audio186874.this.setTrackTitle(message);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives Audio186874_PlaylistManager broadcasts: loaded and expanded lists are adopted and
     * shown, a failed load starts an expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean matchingPlaylist = true;
                // Evaluated against the old playlist before it is replaced. The result is true
                // when a service exists and holds no list, or a list that matches; it is false
                // when there is no service or the service holds an unrelated list.
                if (Audio186874.this.player == null || Audio186874.this.player.getPlaylist() != null && !Audio186874.this.player.getPlaylist().matches(Audio186874.this.playlist)) {
                    matchingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio186874.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio186874.this.loadShuffleMode();
                // The loaded list is read from the manager's static current playlist, not from the
                // broadcast. The stored shuffle and repeat modes override the modes saved with the
                // list.
                Playlist tempPlaylist = Audio186874_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    Audio186874.this.playlist = tempPlaylist;
                    Audio186874.this.playlist.repeatMode = repeatMode;
                    Audio186874.this.playlist.shuffleMode = shuffleMode;
                    Audio186874.this.syncServicePlaylist(Audio186874.this.playlist);
                    Audio186874.this.refreshPlaylistView();
                    Audio186874.this.updateShuffleIndicator(Audio186874.this.loadShuffleMode());
                    Audio186874.this.updateRepeatIndicator(Audio186874.this.loadRepeatMode());
                    // The freshly loaded list is written back to the file at once.
                    Audio186874.this.savePlaylistFile();
                    // When the service held the old version of this list or nothing, it is given
                    // the new instance directly, even after syncServicePlaylist.
                    if (matchingPlaylist) {
                        Audio186874.this.player.setPlaylist(Audio186874.this.playlist);
                        Audio186874.this.player.startPosition = 0;
                    }
                    Audio186874.this.updatePlayerUi();
                    // Restores the paused blink after the list swap, since the swap itself sends
                    // no state broadcast.
                    if (Audio186874.this.player != null && Audio186874.this.isPlayingThisPlaylist() && Audio186874.this.player.getPlaybackState() == AudioService.PlaybackState.Paused && Audio186874.this.blinkHelper != null) {
                        Audio186874.this.blinkHelper.start();
                    }
                }
            }
            else if ("com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is built from the resources, which shows
                // the refresh spinner until it arrives.
                Audio186874.this.expandPlaylist();
            }
            else if ("com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchingPlaylist = true;
                if (Audio186874.this.player == null || Audio186874.this.player.getPlaylist() != null && !Audio186874.this.player.getPlaylist().matches(Audio186874.this.playlist)) {
                    matchingPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Audio186874.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio186874.this.loadShuffleMode();
                Playlist tempPlaylist = Audio186874_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    Audio186874.this.playlist = tempPlaylist;
                    Audio186874.this.playlist.repeatMode = repeatMode;
                    Audio186874.this.playlist.shuffleMode = shuffleMode;
                    Audio186874.this.syncServicePlaylist(Audio186874.this.playlist);
                    Audio186874.this.refreshPlaylistView();
                    Audio186874.this.updateShuffleIndicator(Audio186874.this.loadShuffleMode());
                    Audio186874.this.updateRepeatIndicator(Audio186874.this.loadRepeatMode());
                    if (matchingPlaylist) {
                        Audio186874.this.player.setPlaylist(Audio186874.this.playlist);
                        Audio186874.this.player.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager has no current playlist to adopt.
                Audio186874.this.hideRefreshProgress();
            }
            else if ("com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect.
                String statusText = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio186874.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
