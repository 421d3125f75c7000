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
 * The activity is its own click listener for the control bar and is handed to PlaylistAdapter in
 * refreshList as both the row click listener and the context menu listener, so all three callback
 * paths land in this class.
 */
public class Audio186903 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable always asks
     * it with the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Persisted state
    private int toolbarColor;

    // Other state
    private String statusText;
    /**
     * Taken straight from the binder in playerConnection and nulled only in onDestroy;
     * onServiceDisconnected clears serviceBound but leaves this reference, so code here checks the
     * reference itself rather than the flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Together with serviceStarting this decides in onStart whether a new bind is issued and in
     * onStop whether unbindService must be called.
     */
    private boolean serviceBound;
    /**
     * Set by cacheConnection; while it is null the download and delete menu actions start
     * AudioCacheService with an intent instead of calling it directly, and cancel and prioritize
     * do nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled with interruption and dropped in onStop, so a pass over the cache never outlives
     * the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState reads it from the live
     * dialog, onPrepareDialog scrolls back to it, and each new lookup result resets it to 0 so
     * fresh details open at the top.
     */
    int trackInfoScrollY;
    /**
     * These strings are the content of dialog 2; setTrackInfo fills them, onPrepareDialog copies
     * them into the views and hides any section whose value is null or empty, and all of them
     * travel through the saved state bundle across rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being looked up; it is set before showDialog(3), saved as a
     * parcelable, and cleared when a lookup finishes, fails or is cancelled, so a non-null value
     * after restore means a lookup was still open.
     */
    AudioItem pendingTrackItem;
    /**
     * Held so the progress dialog's cancel handler and onDestroy can call cancel(true) on the
     * running lookup.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream URL equal to this value skips the metadata fetch in onPrepareDialog(3) and
     * shows empty metadata at once; the value survives rotation in the saved bundle, and volatile
     * makes a write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track types need the playlist manager; then the playlist comes from a load or
     * expansion broadcast instead of from resources, onStop saves it and onRestart may reload it.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state; playFirstTrackOnFreshStart consumes it the
     * first time both the playlist and the service are present, so rotation never restarts
     * playback.
     */
    private boolean refreshOnResume;
    /**
     * Set true when the activity is retained across a configuration change and back to false in
     * every onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item; it is null before the menu is created or when the refresh action
     * was removed, and showRefreshProgress then only records progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was null; onCreateOptionsMenu replays
     * it, and it is saved across rotation so a running expansion keeps its spinner.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps its refresh item; it is true only for expandable
     * playlists and is saved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; its OK and cancel handlers clear it, and a restored true value
     * makes onCreate load the playlist with a maximum age of 0 instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows; after onServiceConnected finds a matching service playlist,
     * this becomes the very same object the service uses, so index changes by either side are
     * shared.
     */
    private Playlist playlist;
    /**
     * -1 means not resolved yet; onCreate looks it up once and the share paths use it to fall back
     * to the app name.
     */
    int appNameResId = -1;
    /**
     * The sound request waiting on permissions: the code is 1 for ringtone, 2 for notification and
     * 3 for alarm, the same numbers as the context menu groups, and -1 in either field means
     * nothing is pending; these fields carry the request across the asynchronous permission and
     * settings callbacks.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so each new message updates the same toast rather than
     * creating another one.
     */
    private Toast toast = null;
    /**
     * Starting tint used until applyThemeColors runs at the end of onCreate; afterwards it holds
     * either the toolbar theme's text color or the color passed in from onToolbarSwatchReady.
     */
    private int tintColor = -536870913;
    /**
     * Dimmed form of tintColor; the shuffle and repeat indicators use it for their off state and
     * tintColor for their on state.
     */
    private int inactiveTintColor = -536870913;
    /**
     * These flags gate the row context menu and the toolbar share item: onCreateContextMenu adds
     * an entry and onContextItemSelected acts on it only while the matching flag is true, and the
     * ringtone entry also needs isCellularPhone.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheLoader cacheLoader;
    /**
     * Looked up again on every updateSeekBar call and nulled in onStop; progressUpdater checks it
     * before rescheduling, so nulling it ends the once-per-second loop.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by the text helpers; trackTitleView is nulled in onStop and in playTrackAt,
     * and updateSeekBar only copies the now-playing text into the title while this view is null,
     * so nulling it asks for a fresh title.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * Set when bindService is issued and cleared only in onStop; it keeps onStart from binding a
     * second time before onServiceConnected arrives and tells onStop that an unbind is needed even
     * if the connection never completed.
     */
    private boolean serviceStarting;
    private ImageButton playButton, pauseButton;
    private boolean cacheServiceBound;
    /**
     * Holds which state the next blink tick shows; false means the next tick hides the time text.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * lookup callbacks run on the main thread.
     */
    private final Handler handler = new Handler();

    // Blinks the current time text
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each BlinkTimer tick flips the current time text between visible and invisible, so a
            // paused track shows a blinking time; before the time view has been looked up, ticks
            // change nothing.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds the share text for one playlist item from its tags and URI and wraps it in the
     * listening_to string. For title "Rain", artist "Band", album "Calm" and no year the inner
     * text is "Rain (Band, Calm)", and a web URL is appended after a space; a null item or one
     * with neither title nor URI returns an empty string.
     */
    private String getListeningToText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;

            // Use the title, artist, album and year from the track tags
            if (title != null && title.length() > 0) {
                result = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the fields that are present go inside a single pair of parentheses, in the
                // fixed order artist, album, year, joined by a comma and a space; with none of the
                // three no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                // The item's URI is appended only when hasWebUrl reports one, after a separating
                // space.
                if (item.hasWebUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            }
            else {
                // Without a title the URI alone becomes the text; with neither, result stays empty
                // and the caller supplies its own fallback.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // An empty result stays empty, so callers can fall back to the app name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Connection to AudioService; once connected it reconciles this screen's playlist with the one
     * the service already holds and refreshes the seek bar, blink state and mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("cast")
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder holds the service object in serviceReference, so the service is used
            // directly in this process rather than through calls across processes.
            audioService = (AudioService) ((ServiceBinder)rawBinder).serviceReference.get();
            serviceBound = true;
            // Must come after audioService is set, because updateSeekBar reads playing state,
            // position and duration from it and restarts the progress loop.
            updateSeekBar();
            // A track left paused on this screen's playlist resumes blinking after the screen
            // comes back.
            if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service has no tracks yet, so just set its playlist
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // startPosition 0 and resume turned off are the same pair of resets every play
                    // path in this class applies before handing a playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // The service is playing the same playlist, so use its copy
                else if (playlist.matches(servicePlaylist)) {
                    // Adopting the service's own object, rather than copying from it, keeps the
                    // current index and playback state that the service updates visible to this
                    // list and its adapter.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A fresh start plays the first track once, and only if the service is stopped or
                // paused on another playlist; clearing the flag keeps a later reconnect from
                // restarting playback.
                playFirstTrackOnFreshStart();
            }
            // Make sure the shuffle and repeat mode indicators are correct
            updateShuffleIndicator(getPlaylistMode());
            // Both indicators are drawn from the saved preferences, so they show the user's choice
            // even when the service had no playlist yet.
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the last service until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it asks the service for this screen's own cache
     * data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("cast")
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder)rawBinder).serviceReference.get();
            cacheServiceBound = true;
            // The file name ties the cache state to this screen, so another screen using the same
            // service keeps its own list.
            cacheService.requestCache("Audio186903_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The loader is tied to the cache connection and is dropped with it.
            cacheLoader = null;
        }
    };

    /**
     * Updates the seek bar and time text, then reposts itself after 1000 ms while the service
     * reports playing. It stops on its own when playback stops, when onStop nulls seekBar or when
     * audioService is gone; updateSeekBar and the Playing broadcast start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        // A position of -1 is passed to the bar unchanged while the time text
                        // shows 0:00.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling only while playing keeps a paused or stopped track from polling
                    // the service every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The decision is delegated to the shared static checker with the fixed "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission; every request code still reaches super afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Returning from the write settings screen
            case 50: {
                // With write access now granted, the stored sound request moves on to the storage
                // permission step; without it the pending request is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                        // A -1 in either field means a dialog already cleared the request, so
                        // nothing is resumed.
                        requestStoragePermission(pendingRequestCode, pendingItemPosition);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop are sent to the service as action intents
     * through startService; previous and next move the service when it is playing this screen's
     * playlist and otherwise only move the local index, so a later Play starts from the new
     * position.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's playlist to the service and asks for its
                    // current index, or 0 when there is no playlist; the PLAYER_TYPE extra is
                    // always 0 here.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.jalterix.meditasimusikaudio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex(): 0);
                    intent.putExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays another playlist, or none, the local playlist steps back
                // and the list redraws to show the new current row; playback itself is not
                // touched.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    // MANUAL is passed as the advance reason so the playlist can tell a button
                    // press from an automatic advance.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // If shuffle is off, turn it on
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }

                // If shuffle is on, turn it off
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to
                // OFF, saving the new mode and showing a toast with its name.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
        }
    }

    /**
     * Each menu entry carries its action in the group id and the playlist row in the item id, as
     * added by onCreateContextMenu. Known groups return true even when their action was skipped by
     * a flag or a missing playlist; unknown groups and a row of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        // The item id is the row, not a resource id, so it is checked against -1 before any group
        // is handled.
        int row = item.getItemId();
        if (row != -1) {
            switch (item.getGroupId()) {
                // Ringtone
                case 1: {
                    // Each sound action first needs write-settings access, which canWriteSettings
                    // reports as granted below API 23, and then storage permission; the request
                    // code equals the group number so the later callbacks know which sound type to
                    // set.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, row);
                        }
                        else {
                            requestWriteSettingsPermission(1, row);
                        }
                    }
                    break;
                }
                // Notification sound
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, row);
                        }
                        else {
                            requestWriteSettingsPermission(2, row);
                        }
                    }
                    break;
                }
                // Alarm sound
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, row);
                        }
                        else {
                            requestWriteSettingsPermission(3, row);
                        }
                    }
                    break;
                }
                // Share
                case 4: {
                    if (shareMenuEnabled) {
                        // Stays null when the item or playlist is missing, so only the toast is
                        // shown and no chooser opens.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(row);
                            if (audioItem != null) {
                                String text = getListeningToText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Track info
                case 6: {
                    // The item is stored and progress dialog 3 is opened; onPrepareDialog(3) picks
                    // the lookup that matches the track type and starts it.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(row);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download and play
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(row);
                        // Live streams and items that are not downloadable are ignored. With the
                        // cache service bound, download is called directly; otherwise an intent
                        // starts the service. The third argument to download is true here and
                        // false in group 12, matching the AUTOPLAY extra sent on the intent path.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.jalterix.meditasimusikaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Download
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(row);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.jalterix.meditasimusikaudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jalterix.meditasimusikaudio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancel download
                case 13: {
                    // Cancelling needs the bound cache service; there is no intent path for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(row);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Play
                case 14: {
                    // Play and Restart both go through playTrackAt, which always asks the service
                    // to play the row rather than resume it.
                    playTrackAt(row);
                    break;
                }
                // Restart
                case 15: {
                    playTrackAt(row);
                    break;
                }
                // Pause
                case 16: {
                    // Pause and Stop act only on the row that is the current track of the playlist
                    // the service is playing; any other row is ignored so a long-press cannot
                    // pause a different track.
                    if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(row)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Stop
                case 17: {
                    if (audioService != null &&
                        playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(row)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Prioritize
                case 18: {
                    // For the current track of the playing playlist, playback seeks to 0 and the
                    // cache size for its URI is set to 0; for any other row only the cache size is
                    // reset, and only with the cache bound. The list redraws only when one of
                    // these happened.
                    boolean updated = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(row)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);

                            if (audioService != null) {
                                audioService.seekTo(0);
                            }

                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(row), 0);
                            }
                            updated = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(row), 0);
                            updated = true;
                        }
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Delete cached file
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(row);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.jalterix.meditasimusikaudio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalterix.meditasimusikaudio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups return super's answer straight away, skipping result = true
                // below.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            result = true;
        }
        else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Inflates the control bar, wires the buttons, sets up the list and then chooses how the
     * playlist arrives: from a manager already expanding, from a manager load, or built at once
     * from the app's track resources. Order matters, because restored flags decide which of these
     * paths runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio186903_activity_title);
        // The control layout is inflated into a ViewStub; if the stub is absent, for example in a
        // layout without it, the controls are simply not inflated.
        ViewStub replacementView = (ViewStub)findViewById(R.id.music_controls);
        if (replacementView != null) {
            replacementView.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            replacementView.setInflatedId(View.NO_ID);
            View inflatedView = replacementView.inflate();
            if (inflatedView == null) {
                replacementView.setVisibility(View.GONE);
            }
        }

        // Set up the media control buttons
        if (playButton == null) {
            // Every button lookup tolerates a missing view, so a layout without some of the
            // controls still works.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of its own bounds when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved once; a value restored by a later call would not be -1 and is kept.
        if (appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        // Restore any outstanding task state
        boolean hadOutstandingTask = false;
        // Restores what onSaveInstanceState wrote, using the same keys; an outstanding task means
        // dialog 2 was showing or an item was still waiting for details.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            hadOutstandingTask = showingTrackInfo || (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the status line before the service is connected, so the title does not
            // flash empty after rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags decide below and in onCreateOptionsMenu whether the refresh item
            // exists and whether its spinner is shown.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only start playback from the first track on a fresh start,
        // not after an orientation change or similar.
        refreshOnResume = savedInstanceState == null;

        // If a playlist is being expanded, wait until it's done
        if (Audio186903_PlaylistManager.isExpanding(this)) {
            // While the manager is already expanding, no new load or build starts here; the
            // running job's broadcast delivers the playlist. Only a fresh start recomputes the
            // expandable flag, while a rotation keeps the restored flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio186903_track_types, R.array.Audio186903_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show the progress wheel while the playlist manager is busy
            if (Audio186903_PlaylistManager.isLoadingOrExpanding(this)) {
                // The spinner is requested even before the menu exists; showRefreshProgress then
                // only records progressPending for onCreateOptionsMenu.
                showRefreshProgress();
            }
        }
        else {
            // Track types that need expanding send the playlist through the manager. The file is
            // loaded asynchronously, and the result comes back as PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio186903_track_types, R.array.Audio186903_track_files);

            // Load the saved playlist, allowing it to be up to a day old
            // unless track info is being shown or fetched.
            if (playlistExpandable) {
                // The refresh item is kept so the user can force a new expansion later.
                needRefreshAction = true;
                // A max age of 0 is passed while details were showing or pending, and 86,400,000
                // ms, which is 24 hours, otherwise; a PLAYLIST_NOT_LOADED answer makes the
                // receiver call expandPlaylist.
                loadPlaylist(showingTrackInfo || hadOutstandingTask
                    ? 0
                    : 86400000L);
            }
            else {
                // Base the playlist on the track resources included in the app.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist sets the same file name, expand mode, modes and owner class, so a
                // playlist built here and one built by the manager carry the same settings.
                builder.fileName = "Audio186903/playlist_661809_517578_186903";
                builder = builder.fromResources(this,
                        R.array.Audio186903_track_files,
                        R.array.Audio186903_track_titles,
                        R.array.Audio186903_track_descriptions,
                        R.array.Audio186903_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat come from the shared preferences, so the user's last choice
                // applies to a newly built playlist.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                // The playlist is complete at this point, so the list can be shown without waiting
                // for any broadcast.
                playlist = builder.build();
                // refreshList attaches the adapter and calls playFirstTrackOnFreshStart, which
                // waits while the service is not connected yet; onServiceConnected then makes the
                // same check.
                refreshList();
            }
        }

        // Allow the system to adjust the volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display the banner ad
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Note the starting rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The rotation is recorded once here; a null display leaves lastRotation at -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the tint from the toolbar theme instead of from a
        // palette color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track details and dialog 3 shows progress while they are fetched. Both are
     * managed dialogs, so this runs once per id until removeDialog, and onPrepareDialog fills them
     * each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        final ProgressDialog progress;
        switch (id) {
            // Track info
            case 2: {
                // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, which gates filling the views
                        // in onPrepareDialog and saving the scroll offset.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            // Progress while getting track info
            case 3: {
                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the lookup, forgets the item and removes dialog 3,
                        // so the next request creates a fresh progress dialog; without a running
                        // task the cancel does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu and removes the share or refresh items when they are not wanted.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up options menu items
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Menu items
        if (needRefreshAction) {
            // The item is kept so the spinner can replace its view; a spinner requested before the
            // menu existed is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running lookup is cancelled and its state dropped; the service binding itself is
        // released earlier, in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);;
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Share prefers the service's now-playing text when the service has a prepared track, skipping
     * the no_track placeholder and adding the current item's web URL. Without a prepared service
     * it uses this playlist's current item, and empty text falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // A service that is not prepared sends the share down the playlist branch below
                // even if it is bound.
                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }

                // Try to get the internal track info instead
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // A current index of -1 means no current item, so that case falls through to
                    // the app name.
                    text = getListeningToText(playlist.getCurrentItem());
                }

                // Every share sends some text: without track information it names the app instead.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            // The scroll position and playback state are saved first, then the manager expands
            // anew; the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;
            }
            // Both shuffle entries leave handled false, so super also receives them after the mode
            // is set.
            case R.id.shuffle_mode_on: {
                // Set the shuffle mode on
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                // Set the shuffle mode off
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat entries are handled only with a playlist; without one nothing changes and
                // super decides.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // This entry only shows a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the list position and playback state every time the screen leaves the foreground, so
     * refreshList can scroll back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, not only on exit, so a rotation restores the same row.
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Fills dialog 2 from the stored strings, or starts the lookup for dialog 3 that will later
     * open dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // In dialog 2 each optional section is a heading, a divider line and a text view, shown
        // together or hidden together by whether its value is non-empty; the title alone always
        // shows, falling back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView headline = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (headline != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        headline.setText(trackInfoTitle);
                    }
                    else {
                        headline.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year are always set to empty by setTrackInfo, so these
                // sections are hidden unless the strings were restored with other values.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Scroll to the previous Y-axis position
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll offset is restored only when a description exists, because
                        // only then is there enough text to scroll.
                        if (scroll != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier could be limited by the old content height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Live streams fetch stream metadata unless the URL equals lastBadHtml. Other tracks
            // read tags in a background task, from an asset file descriptor or from the file URI;
            // both kinds report through callback objects that hold this activity.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // A URL equal to lastBadHtml skips the network fetch and opens the dialog with
                    // empty metadata at once.
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        MetadataFetchTask.Callback callback = new Audio186903DownloadCallback(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    TrackDetailsCallback callback = new Audio186903TrackDetailsCallback(this, item);
                    // Assets are opened through AssetManager and handed to the task as a file
                    // descriptor, since they have no file path of their own.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder: item "a.mp3" in
                            // folder "music" opens as "music/a.mp3", while a null or empty folder
                            // leaves the path as it is.
                            if (folder != null && !"".equals(folder)) {
                                url = folder + '/' + url;
                            }
                            assetTask.execute(getAssets().openFd(url));
                        }
                        catch (IOException e) {
                            // Unable to get the file descriptor
                            e.printStackTrace();
                            // When the asset cannot be opened no task runs; the lookup state is
                            // cleared and Audio186903ShowTrackInfoTask is posted for the item
                            // instead.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio186903ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                // With no pending item, for example after it was cleared,
                // Audio186903UnableToGetInfoTask is posted instead of starting a lookup.
                handler.post(new Audio186903UnableToGetInfoTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                // The checked entries follow the saved modes each time the menu opens, so changes
                // made with the indicator buttons show up here too.
                MenuItem modeItem = shuffleMenu.findItem(
                    getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on
                );
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu menuRepeat = repeatMenuItem.getSubMenu();
            if (menuRepeat != null) {
                int repeatModeId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // An unexpected mode checks the OFF entry, matching the default of getRepeatMode.
                switch (repeatMode) {
                    case OFF: {
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem modeItem = menuRepeat.findItem(repeatModeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 match the sound groups; the row comes from pendingItemPosition because the
     * system callback carries only the request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending state is cleared for every code, whether granted, refused or passed to super.
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * For expandable playlists, catches up on manager results that were broadcast while the
     * receivers were unregistered in onStop: EXPANDED starts a new expansion and SAVED reloads the
     * file with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Continue an expansion in progress (if any)
            AdManager.refresh();
            // Other statuses leave the current playlist in place.
            PlaylistStatus result = Audio186903_PlaylistManager.getStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (result == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a retained instance exists until the next onPause clears the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes what onCreate reads back, under the same keys; "LastBad7Html" must stay identical in
     * both places.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Persist track info state
        if (pendingTrackItem != null) {
            // Only a waiting item is stored, so a missing key after restore means no lookup was
            // open.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is written only while dialog 2 is showing; otherwise the key is
        // missing and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Strings are written even when null, and a null restores as null, which onPrepareDialog
        // treats as empty.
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
     * Binds AudioService with BIND_AUTO_CREATE, registering each receiver only if it is not
     * already held, then calls updateSeekBar; with audioService still null that call does nothing
     * and onServiceConnected repeats it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Establish a connection with the audio service
        playerType = PodcastPreferences.getPlayerType(this);
        // The START action and PLAYER_TYPE extra ride on the bind intent; binding alone does not
        // start a play request.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.jalterix.meditasimusikaudio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running, so the first onStart both
            // starts and binds it.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive messages from the audio service
        if (audioReceiver == null) {
            // The service's five broadcasts arrive only between onStart and onStop, which is why
            // onRestart checks the manager status for anything missed.
            IntentFilter audioFilter = new IntentFilter("com.jalterix.meditasimusikaudio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.jalterix.meditasimusikaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.jalterix.meditasimusikaudio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.jalterix.meditasimusikaudio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.jalterix.meditasimusikaudio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        // Register to receive ringtone messages from the SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jalterix.meditasimusikaudio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register to receive messages from the Audio186903-specific playlist manager service
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Start updating the progress meter
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the cache pass, releases
     * the binding and the receivers taken in onStart, and drops cached views so the progress loop
     * ends.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No save is started while the manager reports saving or expanding, so its running job is
        // not overlapped by a second one.
        if (playlistExpandable && !Audio186903_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Break the connection with the audio service
        if (serviceBound || serviceStarting) {
            // Unbinding is needed even when only serviceStarting is set, because bindService was
            // already called.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Unregister for messages from the audio service
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister for messages from the SetRingtoneService
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister for messages from the playlist manager service
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling seekBar stops progressUpdater from rescheduling, and a null trackTitleView lets
        // the next updateSeekBar set the title again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Applies the palette result from the toolbar image to the control bar and the tint of its
     * controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        // -1 means no swatch, so the control bar keeps its background; the tint is reapplied in
        // every case.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // color -1 here also makes applyThemeColors read the tint from the toolbar theme.
        applyThemeColors(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Settings.System.canWrite exists only from API 23 (M); below that the write-settings step is
     * treated as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            ? Settings.System.canWrite(this)
            : true;
    }

    /**
     * A missing TelephonyManager counts as a phone, and only an explicit PHONE_TYPE_NONE returns
     * false; ringtone entries and ringtone setting both need true here.
     */
    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws, and
     * callers here pass only the three handled types.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return result;
    }

    /**
     * Starts an expansion through the manager, which gets a playlist carrying the file name and
     * modes but not filled from resources, plus the resource ids of the track arrays in the
     * intent; the spinner shows until the receiver hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio186903_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.fileName = "Audio186903/playlist_661809_517578_186903";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        // The playlist goes through the manager's static setter, not the intent, so it must be set
        // before startService below.
        Audio186903_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio186903_track_files);
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio186903_track_titles);
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio186903_track_descriptions);
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio186903_track_types);
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", "Audio186903_playlist.json");
        // The manager is asked to save after expanding, so the next start can load the file
        // instead of expanding again.
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Display rotation recorded in onCreate; -1 until a display has been read.
     */
    private int lastRotation = -1;
    /**
     * Sets tintColor from the given color or, for -1, from the toolbar theme's text color, derives
     * inactiveTintColor and tints every control.
     */
    private void applyThemeColors(int themeColor) {
        // A theme lookup result of 0 means the attribute is not set, and tintColor then keeps its
        // previous value.
        if (themeColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        else {
            tintColor = themeColor;
        }
        // inactiveTintColor starts equal to tintColor, so without a toolbar theme the indicators
        // show no difference between on and off.
        inactiveTintColor = tintColor;

        // inactiveTintColor comes from the same style with tintColor as the fallback. The indicators
        // use it for their off state and tintColor for their on state.
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveTintColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeRes), tintColor);
        }

        // Set the play button and playing song
        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(tintColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(tintColor);
        }

        btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start dimmed here; updateShuffleIndicator and updateRepeatIndicator
        // switch them to tintColor when their mode is on.
        btn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(tintColor);
        }
    }

    /**
     * True only when the service's playlist matches this screen's; buttons, broadcasts and the
     * seek bar use it so that another screen's playback does not change these controls.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * False for a null URL, so a URL-less live stream shows empty metadata without fetching.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private void updatePlayPauseButtons(boolean showPauseButton) {
        // A paused track on another screen's playlist still shows Play here; whenever both buttons
        // exist, exactly one of them is visible.
        showPauseButton = showPauseButton && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starting is left to BlinkTimer, so calling it while already blinking goes to the timer.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The time text is forced visible after stopping because a blink tick may have left it hidden;
     * with currentTimeView still null the timer is not stopped either.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * track is not a live stream and, for ringtones, the device has a phone radio; the first
     * failing check shows its own toast.
     */
    private void setAsSound(int itemPosition, int type) {
        // The storage check comes first because the toast names the sound type through
        // getSoundTypeName.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        // Notification and alarm sounds are allowed on any device; only the
                        // ringtone needs a phone radio.
                        if (isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The work runs in SetRingtoneService, which gets the item, the
                            // playlist folder for asset paths and the RingtoneManager type;
                            // results come back to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the code and row first because every branch below may finish in a later callback.
     * Without WRITE_EXTERNAL_STORAGE a rationale dialog may come before the system request; with
     * the permission already granted the sound is set at once.
     */
    private void requestStoragePermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        // ContextCompat performs this check on every API level, where older systems report
        // install-time permissions as granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system request waits until the user presses OK in the
            // explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Uses pendingRequestCode rather than the parameter, since the
                                    // listener runs later; the answer arrives in
                                    // onRequestPermissionsResult.
                                    ActivityCompat.requestPermissions(Audio186903.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel and any other button drop the pending request so a later
                                // settings return does not resume it.
                                default: {
                                    pendingRequestCode = -1;
                                    pendingItemPosition = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemPosition = -1;
                        }
                    }
                );
            }
            else {
                // The request code is the sound type, which onRequestPermissionsResult maps back
                // to a RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Codes outside 1 to 3 set nothing, but the pending state is still cleared below.
            switch (requestCode) {
                case 1: {
                    setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Explains the need for write-settings access, then opens the system screen for it; the answer
     * continues in onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;
        showChoiceDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // ACTION_MANAGE_WRITE_SETTINGS is the screen where the user grants
                            // write-settings access to one app.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // entry.
                            intent.setData(Uri.parse("package:com.jalterix.meditasimusikaudio"));
                            // 50 must match the case in onActivityResult, which resumes the stored
                            // request with the storage step.
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingItemPosition = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
            }
        );
    }

    /**
     * Also stores the text in statusText, which is saved across rotation and compared with
     * no_track by the receivers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * An empty or unchanged screen is tolerated: without a time view the text is simply not shown.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it; SEQUENTIAL and any other mode reset
     * the drawable and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF dims the plain repeat icon, ONE_TRACK tints the repeat-one icon and ALL_TRACKS tints the
     * plain icon, so the icon shape tells one track from all tracks.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Syncs the seek bar with the service when it is playing this screen's playlist, and disables
     * it otherwise.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // A prepared track gets its real duration as the maximum; an unprepared one only
            // resets progress to 0.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                 if (audioService.isPrepared()) {
                     int max = audioService.getDuration();
                     seekBar.setMax(max);
                     // The title is taken from the service only while the title view is not
                     // cached, which is the case after onStop or playTrackAt cleared it.
                     if (trackTitleView == null) {
                         setTrackTitle(audioService.getNowPlayingText());
                     }
                     // -1 means no position yet, shown as 0:00 with the bar at 0.
                     int currentPosition = audioService.getPosition();
                     if (currentPosition != -1) {
                         seekBar.setProgress(currentPosition);
                         setCurrentTimeText(TimeFormatter.format(currentPosition));
                     }
                     else {
                         seekBar.setProgress(0);
                         setCurrentTimeText("0:00");
                     }
                     int duration = audioService.getDuration();
                     if (duration != -1) {
                         setTotalTimeText(TimeFormatter.format(duration));
                     }
                     else {
                         setTotalTimeText("0:00");
                     }
                     // The once-per-second loop starts only for a playing track; a paused track
                     // shows its position once.
                     if (audioService.isPlaying()) {
                         seekBar.postDelayed(progressUpdater, 1000);
                     }
                }
                else {
                    seekBar.setProgress(0);
                }
                 // A new listener replaces the old one on each call; only user drags seek, and
                 // only while this playlist is playing, while the time text follows the drag in
                 // either case.
                 seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                     @Override
                     public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                         if (fromUser && audioService != null) {
                             if (isPlayingPlaylist()) {
                                 audioService.seekTo(progress);
                             }
                             setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // The buttons follow the service's playing state, and updatePlayPauseButtons
                // checks the playlist match once more.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // The bar is disabled but keeps its last values when the service is not on this
                // playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        // Set the user-selected shuffle mode that will be used when a new
        // playlist is created. This is persisted through application restarts.
        if (playlist != null) {
            // The mode is set on the local playlist first, so the hasSameOrder check below sees
            // the shuffled order.
            playlist.shuffleMode = playlistMode;

            // Shuffling is applied at once; switching back to SEQUENTIAL only changes the mode
            // field and leaves the order as it is.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Apply the mode to the playlist used by the audio service too
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;

            // Shuffle it unless it is the playlist that was already shuffled above
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                // When the service holds the very same object as playlist, it was shuffled above
                // already and hasSameOrder keeps it from being shuffled a second time.
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);

        // Save the shuffle mode in case of an app restart
        SharedPreferences prefs = getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", MODE_PRIVATE);
        // Stored in the shared file that getPlaylistMode and getRepeatMode read, not in this
        // activity's private preferences.
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Set the user-selected repeat mode that will be used when a new
        // playlist is created. This is persisted through application restarts.
        if (audioService != null) {
            // Unlike shuffle, repeat is passed to the service through its setter rather than by
            // changing its playlist directly.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save the repeat mode in case of an app restart
        SharedPreferences prefs = getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the saved name from the shared preferences, defaulting to OFF; the playlist and the
     * service are asked only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // A stored name must match an enum constant, since Enum.valueOf throws
            // IllegalArgumentException for any other name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Same rule as getRepeatMode: the stored name must match a ShuffleMode constant, and a
            // missing key gives SEQUENTIAL.
            playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Asks the manager to read Audio186903_playlist.json if it is no older than maxFileAge; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxFileAge) {
        Intent intent = new Intent("com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.action.LOAD", null, this, Audio186903_PlaylistManager.class);
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", "Audio186903_playlist.json");
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.action.SAVE", null, this, Audio186903_PlaylistManager.class);
        intent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME", "Audio186903_playlist.json");
        // The playlist goes through the manager's static slot, not the intent, so it is set before
        // startService; PLAYLIST_SAVED arrives when the write is done.
        Audio186903_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row and the playlist's playback state in this activity's
     * private preferences, separate from the shared mode preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0 so
            // refreshList scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // The state is stored by enum name, and the current index may be -1 when
                        // nothing is selected.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and otherwise swaps the playlist into the existing
     * one, then scrolls to the row saved by savePlaylistState and gives a fresh start its chance
     * to play.
     */
    private void refreshList() {
        if (recyclerView != null) {
            // The activity passes itself three times: as context, row click listener and context
            // menu listener.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio186903));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the last list index (for example, if changing from landscape to portrait mode)
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Must come after the adapter is set, because playTrackAt reads the item through the
            // adapter.
            playFirstTrackOnFreshStart();
        }
    }

    /**
     * Called from refreshList and from onServiceConnected, whichever first has both a playlist and
     * a service; refreshOnResume makes it act once.
     */
    private void playFirstTrackOnFreshStart() {
        // If a new startup was requested...
        if (refreshOnResume && playlist != null && audioService != null) {
            // ...check for existing playback and start this playlist from the beginning if necessary
            boolean matchingPlaylists = playlist.matches(audioService.getPlaylist());
            // Starts row 0 when the service is stopped, or paused on a different playlist; a
            // playing service, or one paused on this playlist, is left alone.
            if (audioService.isStopped() ||
                (audioService.isPaused() && !matchingPlaylists)) {
                playTrackAt(0);
            }
            // Cleared even when nothing was started, so a later reconnect cannot restart playback.
            refreshOnResume = false;
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist at all, newPlaylist is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist state is initialised before the comparisons below.
                Playlist.ensureInitialized();
                // When the service already holds this screen's playlist, the index search is
                // skipped and only the playback state is carried over.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playlist that does not match the new one makes the method return
                    // without handing anything over, so the service keeps playing its own list.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if the new playlist's track at that index is
                    // the one playing. Otherwise the current item is searched for in that playlist,
                    // first by item and then by URL.
                    if (currentTrack == -1 ||
                        !AudioItem.areSameTrack(newPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        // For example, with the service at index 3 and the reloaded list holding
                        // the playing track at 5, index 5 is chosen; if the track is not found at
                        // all, newPlaylist keeps its own index.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or one outside the list is not applied.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Keep the service's playback state in the new playlist
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startPosition 0 follows every hand-over, as in the play paths.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * With metadata, the title gets the stream's current song two line breaks below the item
     * title, so item "Radio" with song "Tune" gives "Radio", a blank line, then "Tune". The status
     * block lists online state, listeners, peak, maximum and bitrate one per line; without
     * metadata both fall back to the item title and empty text.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata result) {
        // The shared empty instance is compared by reference, so it counts as no metadata.
        if (result != null && result != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            // A status of 0 reads as offline and any other value as online.
            trackInfoShoutcast = new StringBuilder()
                .append(result.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                .append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                .append(newline)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                .append(newline)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                .append(newline)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                .toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always emptied here, so their dialog sections stay hidden for
        // these results.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        // The lookup state is cleared at once, before the posted work runs, so a rotation in
        // between does not restart the lookup.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Posting to the handler runs the dialog work on the main thread, whichever thread
            // calls this method.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the progress dialog is removed first, the fields are filled
                    // and the scroll reset, and only then does showDialog(2) run onPrepareDialog
                    // with the new values.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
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

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created with empty text once and later only its text changes.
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
     * Both buttons share clickListener, which tells them apart by the which argument; a cancel
     * such as the back key goes to cancelListener.
     */
    private void showChoiceDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Replaces the refresh item with an indeterminate progress view; before the menu exists it
     * only sets progressPending for onCreateOptionsMenu to replay.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared in every case, so a spinner requested earlier is not replayed by
     * a later menu creation.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Sets the local current index first and reads the item through the adapter; nothing is sent
     * unless both an item and the service exist.
     */
    private void playTrackAt(int listIndex) {
        if (playlist != null) {
            // The index is set even when no service is there, so the list still marks the chosen
            // row.
            playlist.setCurrentIndex(listIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null
            ? adapter.getItem(listIndex)
            : null;
        // An index outside the list gives a null item here and the request is dropped.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalterix.meditasimusikaudio.extra.TRACK_INDEX", listIndex);
            startService(intent);

            // Clearing the cached title view lets the next updateSeekBar copy the new now-playing
            // text.
            trackTitleView = null;

            // When not bound, the play intent also serves as the bind intent and
            // onServiceConnected refreshes the controls; when bound, updateSeekBar runs at once,
            // often before the track is prepared.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    @Override // PlaylistAdapter.ItemClickListener
    public void onItemClick(int itemPosition) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (itemPosition >= 0) {
            playTrackAt(itemPosition);
        }
    }

    /**
     * Each entry uses its action as group id and the row as item id, which onContextItemSelected
     * reads back; an invalid row adds nothing, and track info is offered only when the row has an
     * item.
     */
    @Override // PlaylistAdapter.ContextMenuListener
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone menu
            if (ringtoneMenuEnabled && isCellularPhone()) {
                // The ringtone entry is also hidden on devices without a phone radio, matching the
                // check in setAsSound.
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            // Notification menu
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            // Alarm menu
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            // Share menu
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    // SetRingtoneService receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives both ringtone results registered in onStart; neither branch changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.jalterix.meditasimusikaudio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from the playlist manager to this screen and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces the current one, takes the saved modes, is merged into
            // the service, shown, saved again and, when paused on this playlist, blinks.
            if ("com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the audio service is playing the same playlist
                // before doing anything that could change or restart it.
                boolean playingSame = (
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));
                // Modes are read from preferences before the switch, so the modes stored in the
                // loaded file are replaced by the user's current choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // Switch to the stored playlist
                Playlist loadedPlaylist = Audio186903_PlaylistManager.getCurrentPlaylist();
                // A null result changes nothing, and the previous playlist stays on screen.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set the user-selected repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // The merge runs before refreshList, so playFirstTrackOnFreshStart sees the
                    // service already holding the new list when it matched.
                    syncServicePlaylist(playlist);

                    // Refresh the layout
                    refreshList();

                    // Make sure the shuffle and repeat mode indicators are correct
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist
                    savePlaylist();

                    // playingSame was computed against the old playlist, so a service that had no
                    // playlist or was on the old copy moves to the new one even when
                    // syncServicePlaylist returned early.
                    if (playingSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // Paused playback of this playlist blinks again after the switch.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the default playlist
                expandPlaylist();
            }
            else if ("com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if the audio service is playing the same playlist
                // before doing anything that could change or restart it.
                boolean playingSame = (
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist)));
                // Expansion follows the load path, except that the playlist is not saved here
                // because the manager was asked to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // Switch to the stored playlist
                Playlist expandedPlaylist = Audio186903_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // Set the user-selected repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // Merged into the service before the list is refreshed, as in the load path.
                    syncServicePlaylist(playlist);

                    // Refresh the layout
                    refreshList();

                    // Make sure the shuffle and repeat mode indicators are correct
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Same reasoning as the load path: playingSame reflects the playlist before
                    // the switch.
                    if (playingSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Only the expansion result and an ERROR_EXPANDING status end the spinner; a load
                // leaves it as it is.
                hideRefreshProgress();
            }
            else if ("com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            }
            else if ("com.jalterix.meditasimusikaudio.Audio186903.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must be a PlaylistStatus name, since valueOf throws for any other; a
                // missing extra skips the switch.
                String message = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // Only ERROR_EXPANDING is acted on; other error statuses leave the screen
                    // unchanged.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    // AudioCacheService receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Has no registration and no handling in this class.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // AudioService receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service plays this screen's playlist, so another
         * screen's playback does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check runs per broadcast, so a playlist switch takes effect for the next
            // message.
            if (isPlayingPlaylist()) {
                if ("com.jalterix.meditasimusikaudio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateMessage = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.STATE");
                    intent.getIntExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant: valueOf throws
                    // IllegalArgumentException for other names and NullPointerException for a
                    // missing extra.
                    switch (AudioService.PlaybackState.valueOf(stateMessage)) {
                        // Preparing shows Pause early, resets the bar to 0 and sets the new title
                        // before any position exists.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing restarts the progress loop through updateSeekBar, which also
                        // sets the duration.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows Play and blinks the time; the progress loop has already
                        // stopped because isPlaying is false.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        // Stopped resets the bar and time and stops blinking; the seek bar is
                        // looked up again because onStop may have nulled it.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // The title is blanked unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // The list redraws after every state change so its rows can reflect the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.jalterix.meditasimusikaudio.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0, and nothing changes while the seek bar is
                    // not looked up.
                    if (seekBar != null) {
                        int currentPosition = intent.getIntExtra("com.jalterix.meditasimusikaudio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                }
                else if ("com.jalterix.meditasimusikaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while stopped, any other text is blanked unless
                    // the title already shows no_track, the same rule as the Stopped branch.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                }
                else if ("com.jalterix.meditasimusikaudio.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.jalterix.meditasimusikaudio.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title; a missing message leaves the
                    // title as it was.
                    String message = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and the playing track in the background and
     * returns whether any entry changed, so onPostExecute redraws the list only then. activity
     * must be set before execute, since doInBackground reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio186903 activity;

        @Override
        @SuppressWarnings("cast")
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service the pass changes nothing and returns
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();

                // With the service known, each row is also checked for stale playing or streaming
                // states and the current track is marked; without it only the unpin pass runs.
                if (activity.audioService != null) {
                    boolean playingSame = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() is the comparison item when the service plays another
                    // playlist, so no row counts as the current track.
                    AudioItem currentItem = playingSame
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on every row, so onStop's cancel(true) ends the loop
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean matchesCurrentTrack = playlistItem.isSameTrack(currentItem);
                            // Rows without a cache entry skip the cleanup but can still be marked
                            // as current below.
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Unpin files that cannot be kept
                                if (cacheItem.complete) {
                                    // A pin stays only while caching is enabled and the cached file
                                    // exists for a non-empty URL.
                                    boolean pinFile = cacheEnabled && activity.cacheService != null &&
                                        url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists();
                                    // A complete entry whose file is gone, or with caching
                                    // disabled, is marked incomplete so it is not treated as kept.
                                    if (!pinFile) {
                                        activity.cacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are sent to download only when downloads are
                                // allowed; live streams and items that are not downloadable stay
                                // queued.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    // Add items to the queue if they are allowed to download
                                    if (playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
                                        activity.cacheService.download(playlistItem.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!playingSame || (!matchesCurrentTrack))) {
                                    // Fix files that are stuck in a playing or streaming state
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mark the current track as playing, streaming or paused
                            if (playingSame) {
                                if (matchesCurrentTrack) {
                                    // A paused current track is marked PAUSED; a stopped current
                                    // track keeps its state.
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        }
                                        else {
                                            activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }

                // Still unpin files that cannot be kept
                else {
                    // Same unpin rule as above, applied to every row when the service is not
                    // known.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String url = playlistItem.uri;

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.complete) {
                                    boolean pinFile = cacheEnabled && activity.cacheService != null &&
                                        url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists();
                                    if (!pinFile) {
                                        activity.cacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because the task uses the raw AsyncTask types.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A changed cache redraws the list once on the main thread.
            boolean changed = ((Boolean)result).booleanValue();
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
}
