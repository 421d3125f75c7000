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

/**
 * Serves as the click listener for the control buttons and, because PlaylistAdapter is built with
 * this activity in three of its arguments, also receives row taps and row context menu requests
 * from the list.
 */
public class Audio186876
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Request codes for the set-as-media flow. They travel as pendingRequestCode through the
     * write-settings and storage permission steps, and each maps to one RingtoneManager type in
     * requestStoragePermissionThenSet and onRequestPermissionsResult.
     */
    private static final int READ_PERMISSION_CODE_FOR_RINGTONE = 1;
    private static final int READ_PERMISSION_CODE_FOR_NOTIFICATION = 2;
    private static final int READ_PERMISSION_CODE_FOR_ALARM = 3;

    /**
     * Result code of the system write-settings screen; onActivityResult matches it to resume the
     * set-as-media flow.
     */
    private static final int REQUEST_CODE_WRITE_ACCESS = 50;

    private static boolean firstRun = true;

    /**
     * Context menu group ids. A menu entry's group picks the action in onContextItemSelected and
     * its item id carries the playlist position, so a group number must not be reused for a second
     * action.
     */
    private static final int CONTEXT_MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_AS_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE_TRACK = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_CACHED_TRACK = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 13;
    private static final int CONTEXT_MENU_GROUP_GO_TO_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK_CONT = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_GROUP_GO_TO_TRACK_CONT = 18;
    private static final int CONTEXT_MENU_GROUP_CLEAN_UP_FROM_CACHE = 19;

    /**
     * Item id that stands for no playlist position; such items go straight to the superclass
     * handler.
     */
    private static final int MENU_ITEM_NONE = -1;

    // How often to poll the player for current position (in msecs)
    private static final int POLL_INTERVAL = 1000;

    /**
     * Shared by all instances of this activity; isParentReachable asks it about the "material"
     * parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * String resource id of the app name, resolved in onCreate while it is still -1 and used for
     * the fallback share text.
     */
    int sourceLabelId = -1;

    /**
     * Background color from the toolbar swatch, also applied to the music controls.
     */
    private int toolbarColor;

    /**
     * State of a set-as-media request that is waiting on a permission dialog or the settings
     * screen; -1 in both fields means nothing is pending, and every exit path of the flow resets
     * them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;

    /**
     * True only when onCreate ran without saved state; playFirstTrackOnFreshStart consumes it once
     * playlist and service both exist.
     */
    private boolean freshStart;
    private boolean retainingConfig;

    /**
     * Decides whether the playlist goes through the playlist manager (load, expand, save) or is
     * built directly from resources; kept in the saved instance state.
     */
    private boolean playlistExpandable;

    /**
     * serviceBound becomes true when the connection arrives, bindRequested as soon as bindService
     * is called, so onStart does not bind twice and onStop also releases a bind that has not
     * connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Receivers are registered in onStart and unregistered in onStop; a null field means that
     * receiver is not registered.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // BEGIN Ringtone manager settings

    private boolean showRingtoneOption = true;

    /**
     * Each flag gates both the context menu entry and its handler in onContextItemSelected.
     */
    private boolean showNotificationOption = true;

    private boolean showAlarmOption = true;

    // END Ringtone manager settings

    private boolean showShareOption = true;

    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean showShareMenu = true;

    /**
     * Keeps the refresh action in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * Tint for active controls and text, and for inactive indicators; both are replaced by
     * applyThemeColors.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    // Cache service and related fields
    private boolean cacheBound;
    /**
     * Set by cacheConnection when the cache service connects; cache actions fall back to
     * start-service intents while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // BEGIN Custom user interface fields

    private SeekBar seekBar;
    /**
     * View references are looked up lazily; onStop clears trackTitleView and seekBar so the next
     * use looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle; kept in the saved instance state and compared with the
     * no-track string when playback stops.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Whether the next blink tick shows the current time; it starts false, so the first tick hides
     * it.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so runnables posted to it run on the activity's thread, even when
     * the track info callbacks call in from elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    // Toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view can be missing until setCurrentTimeText looks it up, so a tick then does
            // nothing, and blinkOn does not flip either.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after the visibility is applied, so the ticks alternate hidden, shown,
                // hidden.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Called when playback of this playlist is paused.
     */
    private void startBlinking()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Besides stopping the timer, forces the time visible so it is not left hidden halfway through
     * a blink.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is stored even when no view is found, so the text still reaches the saved
     * instance state.
     */
    private void setTrackTitle(String newTitle)
    {
        statusText = newTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }

    }

    /**
     * Looks the view up lazily and ignores the call when the layout has no such view.
     */
    private void setCurrentTimeText(String newText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(newText);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total duration text.
     */
    private void setTotalTimeText(String newText)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(newText);
        }
    }

    /**
     * The playlist goes to the manager through the static setLoadedPlaylist, not inside the
     * intent, so the static must be set before startService. The SAVE action and the JSON file
     * name select what the manager does.
     */
    private void savePlaylist()
    {
        // save playlist
        Intent managerIntent = new Intent("com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.action.SAVE",
                null,
                this,
                Audio186876_PlaylistManager.class);
        managerIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME",
                "Audio186876_playlist.json");

        Audio186876_PlaylistManager.setLoadedPlaylist(playlist);

        startService(managerIntent);
    }

    /**
     * Stores the first fully visible row (0 when there is none) together with the playback state
     * name and current track index in this activity's private preferences; commit writes
     * synchronously. bindPlaylistToView reads listIndex back to restore the scroll.
     */
    private void savePosition()
    {
        // stash the current position for later when the activity is recreated
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }

            SharedPreferences sharedPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt   ("listIndex", currentPosition);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt   ("currentTrack", playlist.getCurrentIndex());
                    }

                    // Commit the edits!
                    prefsEditor.commit();
                }
            }
        }

    }


    /**
     * Looks the seek bar up again on every call. It is enabled only while the service plays this
     * activity's playlist; when the player is prepared it takes the duration as maximum and the
     * current position as progress, with -1 from getPosition or getDuration shown as "0:00".
     * Polling starts when the service is playing, and the listener is set again on each call.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When another playlist, or none, is in the service, the bar is disabled instead.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // playTrack and onStop clear trackTitleView, so a title is fetched here only
                    // after one of them ran.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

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

                    // Starts seekBarUpdater, which reposts itself each second while playing.
                    if (audioService.isPlaying()) {
                        // Start off polling for current position
                        seekBar.postDelayed(seekBarUpdater, POLL_INTERVAL);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // setProgress calls made by the code arrive with fromUser false, so only
                        // dragging by the user seeks and polling never feeds back into seekTo.
                        if (fromUser) {
                            if (audioService != null) {

                                // The time text follows the thumb even when nothing is sought
                                // because another playlist is in the service.
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // Buttons follow the service's real playing state, narrowed to this playlist
                // inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());

            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }


    /**
     * Sets the bar back to 0 and the time text to "0:00"; used when playback stops.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");

    }

    /**
     * Polling loop: each run copies the player position into bar and text, then schedules itself
     * POLL_INTERVAL later while the service is playing. It ends on its own once playback stops or
     * when seekBar or audioService has been cleared.
     */
    private Runnable seekBarUpdater = new Runnable() {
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
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // keep polling while playing, even while the position is invalid
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, POLL_INTERVAL);
                    }
                }
            }
        }
    };

    /**
     * Play and pause are mutually exclusive. The pause button shows only when isPlaying is true
     * and the service holds this playlist; for example, with the service playing some other
     * playlist, play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Turns a RingtoneManager type into its display name for messages; any other code throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getMediaTypeName(int typeCode)
    {
        switch (typeCode) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + typeCode);
        }
    }


    /**
     * Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as phone
     * available.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid position, not a live
     * stream, and, for ringtones, a phone. Any failure shows a long toast. Otherwise the item, the
     * playlist folder and the type go to SetRingtoneService, whose outcome comes back as a
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsMedia(int position,
                            int typeCode)
    {
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());

        if (!externalStorageAvailable) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getMediaTypeName
                            (typeCode)),
                    Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                // A live stream has no file to set as a sound, so it is refused.
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                                    getMediaTypeName(typeCode)),
                            Toast.LENGTH_LONG).show();
                }
                else if (!isPhoneAvailable() && (typeCode == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_TYPE", typeCode);

                    startService(intent);
                }
            }
            else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * SHUFFLE only tints the icon with the accent color; SEQUENTIAL and any other mode reset the
     * shuffle drawable and tint it with the dimmer secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    v.setColorFilter(
                            accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    v.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode,
                                 String message)
    {
        //
        // Apply the shuffle mode to local and service playlists, update the
        //  shuffle indicator, persist the shuffle mode, and show a temporary
        //  text message to the user if requested.
        //

        if (playlist != null) {
            // The mode is set on the local playlist first and, for SHUFFLE, its order is shuffled.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when its order differs from the local one.
                // If both are the same object, as after onServiceConnected adopts the service
                // playlist, the order already matches and is not shuffled a second time; with no
                // local playlist it is always shuffled.
                boolean equal = playlist != null ?
                        servicePlaylist.hasSameOrder(playlist) :
                        false;
                if (!equal) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Same preferences file and key that getPlaylistMode reads, so the choice survives
        // restarts.
        SharedPreferences sharedPrefs = getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity",
                MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        // The menu passes null to change the mode silently; the shuffle button passes a message.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in secondary color; ALL_TRACKS shows it in
     * accent color; ONE_TRACK switches to the repeat-one drawable in accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    v.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    v.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    v.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    v.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message)
    {
        //
        // Apply the repeat mode to service and local playlists (if one is active), update
        //  the repeat indicator, persist the repeat mode, and show a temporary
        //  text message to the user if requested.
        //

        if (audioService != null) {
            // The service gets the mode through its own setter, the local playlist by direct field
            // assignment.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Stored under REPEAT_MODE in the file getRepeatMode reads.
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.jalterix.meditasimusikaudio.AudioActivity", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service. Nothing happens without a
     * service or a playlist. When the service already has a playlist that is not equal to the
     * activity's playlist field and does not match the new one, the service keeps what it has;
     * otherwise the new playlist's current index is pointed at the track the service is on, it
     * takes over the service's playback state and it replaces the service playlist.
     */
    private void applyPlaylist(Playlist newPlaylist)
    {
        if (audioService == null) {
            return;
        }

        if (newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.ensureInitialized();

            // Equality with the activity's playlist means only options changed, so the index
            // realignment below is skipped.
            boolean isOptionsChange = servicePlaylist.equals(playlist);

            if (!isOptionsChange) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }

                //
                // The service playlist's track index should point at the service's current
                //  item in the new playlist.  If not, look the current item up there.
                //

                boolean isValidTrackIndex = false;
                // Trust the service playlist's index only while the new playlist has the item the
                // service is really on at it. Otherwise it may be stale after a shuffle or reload.
                int trackIndex = servicePlaylist.getCurrentIndex();
                // Example: the service is on track X at index 3, but in the new playlist index 3
                // holds Y and X sits at 5. The index check fails, indexOf finds X at 5, and
                // setCurrentIndex(5) follows.
                if (trackIndex != -1) {
                    AudioItem trackItem = newPlaylist.getItem(trackIndex);
                    if (AudioItem.areSameTrack(trackItem, audioService.getCurrentItem())) {
                        isValidTrackIndex = true;
                    }
                }

                if (!isValidTrackIndex) {
                    trackIndex = -1;
                    AudioItem trackItem = audioService.getCurrentItem();

                    if (trackItem != null) {
                        trackIndex = newPlaylist.indexOf(trackItem);

                        if (trackIndex == -1) {
                            // no match for the item, so try searching by its media URI
                            trackIndex = newPlaylist.indexOfUri(trackItem.uri);
                        }
                    }
                }

                // An index of -1 (track not found) leaves the new playlist's own current index
                // alone.
                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }

            // Take over the player state of the service
            newPlaylist.playbackState = audioService.getPlaybackState();

        }

        // Apply the playlist to the service
        audioService.setPlaylist(newPlaylist);
        // Every hand-off in this class also resets the service's startPosition field to 0.
        audioService.startPosition = 0;
    }

    /**
     * A foreground color other than 0xffffffff becomes the accent color; onCreate passes -1, which
     * equals 0xffffffff as an int, so it takes the theme's toolbar text color instead.
     * secondaryColor is the accent dimmed through the toolbar theme, or the accent itself when no
     * theme resolves, and both are then applied to the control views.
     */
    private void applyThemeColors(int toolbarForegroundColor)
    {
        if (toolbarForegroundColor != 0xffffffff) {
            accentColor = toolbarForegroundColor;
        }
        else {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context swatch = ThemeUtils.getThemedContext(this, theme);
                accentColor = ThemeUtils.getTextColor(swatch);
            }
        }

        // Set unselected icon colors
        secondaryColor = accentColor;

        // The toolbar theme is resolved again here because the dimming needs it even when the
        // accent came from the swatch.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context swatch = ThemeUtils.getThemedContext(this, theme);
            secondaryColor = ThemeUtils.getDimmedColor(swatch, accentColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(accentColor);
        }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(accentColor);
        }

        v = (ImageView) findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(accentColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the secondary color; updateShuffleIndicator and
        // updateRepeatIndicator later tint the active ones with the accent.
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(accentColor);
        }

    }

    /**
     * Asks the manager to load the saved JSON playlist, passing a maximum age in milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on PlaylistManagerReceiver, and
     * NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent managerIntent = new Intent(
                "com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.action.LOAD",
                null,
                this,
                Audio186876_PlaylistManager.class);
        managerIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME",
                "Audio186876_playlist.json");
        managerIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);

        startService(managerIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. A template playlist with file name, expand mode, current shuffle and repeat
     * modes and owner class is handed over first through the static setter. The refresh spinner
     * stays up until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or onStop, hides it.
     */
    private void expandPlaylist()
    {
        Intent managerIntent = new Intent(
                "com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio186876_PlaylistManager.class);

        // Create a playlist holding the parameters used for expanding
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.fileName = "Audio186876/playlist_661809_517578_186876";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        // Set the playlist to load
        Audio186876_PlaylistManager.setLoadedPlaylist(
                builder.build());

        managerIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio186876_track_files);
        managerIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio186876_track_titles);
        managerIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio186876_track_descriptions);
        managerIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio186876_track_types);

        managerIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME",
                "Audio186876_playlist.json");

        managerIntent.putExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(managerIntent);

        showRefreshIndicator();
    }

    /**
     * The first call creates the adapter and later calls only swap its playlist, so row views and
     * listeners survive reloads. The list then scrolls to the row stored by savePosition, and a
     * fresh start may begin playback.
     */
    private void bindPlaylistToView()
    {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio186876));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                int listIndex = sharedPrefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            playFirstTrackOnFreshStart();
        }
    }

    /**
     * Runs from bindPlaylistToView and from onServiceConnected, so whichever comes second, with
     * both playlist and service present, starts track 0 when the service is stopped, or paused on
     * a different playlist. freshStart is cleared once both are present, even when nothing was
     * started, so this happens at most once per fresh creation.
     */
    private void playFirstTrackOnFreshStart() {
        if (freshStart && (playlist != null) && (audioService != null)) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }

            freshStart = false;
        }
    }

    /**
     * The stored name goes through valueOf, which throws IllegalArgumentException for a name that
     * is not a RepeatMode constant; OFF is used when nothing is stored. The playlist and service
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPrefs = getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity",
                MODE_PRIVATE);

        if (sharedPrefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF
                            .name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }


    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPrefs = getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity",
                MODE_PRIVATE);

        if (sharedPrefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    sharedPrefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Redraws both indicators from the stored modes rather than from either playlist.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Keeps the activity in step with the service once binding completes: the service reference is
     * stored, the seek bar and blinking are set from its state, and the playlists are reconciled.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder baseBinder)
        {

            ServiceBinder binder = (ServiceBinder) baseBinder;

            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            updateSeekBar();

            // A service already paused on this playlist makes the time blink straight away.
            if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            //
            // Take over the service's playlist only if it matches the activity's playlist.
            //  If the service has no playlist, give it the activity's playlist.
            //

            if ((playlist != null) && (audioService != null)) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist that matches is adopted, so activity and service
                // then share one playlist object and the adapter shows it. An empty or missing
                // service playlist receives the activity's instead; a non-matching one is left
                // alone.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {

                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        // recyclerView is set in onCreate, so it exists here; only the adapter can
                        // still be missing.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // On a fresh start, begin with the first track, unless the service is playing,
                // or paused on this playlist
                playFirstTrackOnFreshStart();
            }

            updateIndicators();

        }

        // Clears only the flag; audioService keeps pointing at the old instance until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }

    };


    /**
     * Stores the cache service once it connects and asks it to use the cache file for this
     * activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder baseBinder)
        {
            ServiceBinder binder = (ServiceBinder) baseBinder;

            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.requestCache("Audio186876_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Drops any pending cache load, because the service it belongs to is gone.
            pendingLoad = null;
        }
    };

    /**
     * Answered by the shared ParentChecker for the "material" parent.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the parent activities, taken from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Label under which analytics records this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Null until the audio connection arrives and again after onDestroy; nearly every use checks
     * it first.
     */
    private AudioService audioService;

    /**
     * The activity's playlist; after onServiceConnected adopts the service's playlist both may be
     * the same object.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // BEGIN User Interface

    private MenuItem refreshItem;
    /**
     * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu shows it
     * then, and it is saved across recreation.
     */
    private boolean progressPending;

    // END User Interface

    // BEGIN Dialog support

    // Support for displaying track metadata
    AudioItem pendingItem;
    /**
     * Running lookup task; cancelled when the wait dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URI compared by isNewStatus; a live stream with this URI gets no new metadata fetch.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be visible; the dialog's OK and cancel handlers clear
     * it.
     */
    boolean showingTrackInfo;

    /**
     * Texts and scroll offset shown by the info dialog, copied into the saved instance state so
     * the dialog looks the same after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private AudioCacheLoader pendingLoad;

    // Re-used for all toast messages
    private Toast toast = null;

    /**
     * Below API 23 the check is skipped and writing settings counts as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Stores the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package and the flow resumes in onActivityResult; Cancel or backing out
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int itemPosition)
    {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalterix.meditasimusikaudio"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_ACCESS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // fall through

                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }

                });

    }

    /**
     * resultCode is ignored; the permission is checked again instead. When it is granted and a
     * request is still pending, the storage permission step follows; otherwise the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_ACCESS:
            {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingItemPosition != -1)) {
                        requestStoragePermissionThenSet(pendingRequestCode,
                                pendingItemPosition);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }

            }

        }

        // Every result, including other request codes, also reaches the superclass.
        super.onActivityResult(requestCode,
                resultCode,
                data);
    }

    /**
     * Second step of the set-as-media flow. The request is remembered before anything asynchronous
     * happens, because the permission dialog's answer arrives later in onRequestPermissionsResult
     * with only the request code.
     */
    private void requestStoragePermissionThenSet(int requestCode,
                                                 int itemPosition)
    {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the confirm dialog explains first
            // and OK then requests with the stored code; Cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio186876.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // fall through

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });
            }
            else {
                // Without a rationale the system dialog is requested directly under the same code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Success path with the permission already held. The second argument carries the
            // playlist position picked in the context menu, so setAsMedia
            // receives it as its position and the constant as the media type.
            switch (requestCode) {
                case READ_PERMISSION_CODE_FOR_RINGTONE:
                    setAsMedia(itemPosition,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case READ_PERMISSION_CODE_FOR_NOTIFICATION:
                    setAsMedia(itemPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case READ_PERMISSION_CODE_FOR_ALARM:
                    setAsMedia(itemPosition,
                            RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request is finished here, so the pending state is cleared.
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }

    }

    /**
     * An empty grantResults array or a denial does nothing except clear the pending request; other
     * codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode) {
            case READ_PERMISSION_CODE_FOR_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // pendingItemPosition holds the list position stored by
                    // requestStoragePermissionThenSet, not a RingtoneManager type. The type comes
                    // from which request code came back (1, 2 or 3).
                    setAsMedia(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case READ_PERMISSION_CODE_FOR_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsMedia(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case READ_PERMISSION_CODE_FOR_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsMedia(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including the ones the superclass handled.
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Builds share text from a track: the title, then in brackets whichever of artist, album and
     * year are present, comma-separated, then the URI for web tracks. For example title "Rain",
     * artist "Trio", album "Calm" gives "Rain (Trio, Calm)". Without a title the URI alone is
     * used, and with nothing at all the result is empty rather than a listening_to message.
     */
    private String describeTrack(AudioItem item)
    {
        String trackTitle = "";

        if (item != null) {
            if ((item.title != null) &&
                    (item.title.length() > 0)) {
                trackTitle = item.title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }

                    } else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                // Web URLs follow the title after a single space.
                if (item.hasWebUrl()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += item.uri;
                }
            }
            else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    trackTitle = item.uri;
                }
            }
        }

        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * With no metadata, or the shared empty instance (compared by reference), only the item title
     * is used and the stream section is empty. Otherwise a song title from the stream is appended
     * after two line separators, and the stream section lists status, listeners, peak, maximum and
     * bitrate on separate lines. Artist, album and year are always cleared, so those dialog
     * sections stay hidden; the description comes from the item.
     */
    private void loadTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        if (metadata == null || metadata == StreamMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator
                        + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = (metadata.status != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;

    }

    /**
     * The pending state is cleared first, then the dialog switch is posted to the handler so the
     * wait dialog is removed, the fields filled and the info dialog shown on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result)
    {

        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_WAIT);

                    loadTrackInfo(item, result);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which copies the fields filled just above
                    // into the dialog views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewStatus(item.uri);
                }
            });
        }
    }
    /** Forgets the finished lookup: no running task and no pending item. */
    void clearTrackInfo() {
        pendingTask = null;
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
     * False for a null URI or the URI stored in lastBadHtml; onPrepareDialog then shows empty
     * metadata without fetching.
     */
    private boolean isNewStatus(String uri)
    {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * True only when a service is bound and the activity's playlist matches the service's.
     * Broadcasts, the seek bar and prev/next all depend on this test.
     */
    private boolean isPlayingPlaylist()
    {
        boolean playing = audioService != null;

        if (playing) {
            Playlist playingPlaylist = audioService.getPlaylist();
            playing = (playlist != null) && playlist.matches(playingPlaylist);
        }

        return playing;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // END Dialog support

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items encode the playlist position as item id and the action as group id, so one
        // switch on the group routes every row action.
        boolean handled = false;

        int position = item.getItemId();

        if (position != MENU_ITEM_NONE) {
            handled = true;

            int groupID = item.getGroupId();

            switch (groupID) {
                case CONTEXT_MENU_GROUP_SET_AS_RINGTONE:
                    if (showRingtoneOption) {
                        // Writing settings must be allowed first; without it the settings screen
                        // is shown and the storage permission step follows later.
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(READ_PERMISSION_CODE_FOR_RINGTONE,
                                    position);
                        }
                        else {
                            requestWriteSettingsPermission(READ_PERMISSION_CODE_FOR_RINGTONE,
                                    position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(READ_PERMISSION_CODE_FOR_NOTIFICATION,
                                    position);
                        }
                        else {
                            requestWriteSettingsPermission(READ_PERMISSION_CODE_FOR_NOTIFICATION,
                                    position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SET_AS_ALARM:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(READ_PERMISSION_CODE_FOR_ALARM,
                                    position);
                        }
                        else {
                            requestWriteSettingsPermission(READ_PERMISSION_CODE_FOR_ALARM,
                                    position);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE_TRACK:
                    if (showShareOption) {
                        Intent intent = null;

                        if (playlist != null) {
                            // getItem may return null, which shows a toast instead of sharing.
                            AudioItem itemToShare = playlist.getItem(position);

                            if (itemToShare != null) {
                                String trackDescription = describeTrack(itemToShare);

                                // An empty description falls back to the app name in the
                                // listening_to text.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, sourceLabelId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT,
                                        trackDescription);
                            }
                            else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem infoPlaylistItem = playlist.getItem(position);

                        if (infoPlaylistItem != null) {
                            // Only the item is stored here; onPrepareDialog for the wait dialog
                            // starts the actual lookup.
                            pendingItem = infoPlaylistItem;
                            showDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_PLAY_CACHED_TRACK:
                    if (playlist != null) {
                        AudioItem cachePlaylistItem = playlist.getItem(position);
                        // Live streams and non-downloadable items are ignored by both cache
                        // actions.
                        if ((cachePlaylistItem != null) &&
                                (cachePlaylistItem.isDownloadable()) &&
                                (!cachePlaylistItem.trackType.isLiveStream())) {
                            // The bound service is called directly; otherwise a DOWNLOAD intent
                            // with AUTOPLAY true starts the cache service.
                            if (cacheService != null) {
                                cacheService.download(cachePlaylistItem.uri, false, true);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "com.jalterix.meditasimusikaudio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra(
                                        "com.jalterix.meditasimusikaudio.extra.FROM_URI",
                                        cachePlaylistItem.uri);
                                cacheIntent.putExtra(
                                        "com.jalterix.meditasimusikaudio.extra.AUTOPLAY",
                                        true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        AudioItem cachePlaylistItem = playlist.getItem(position);
                        if ((cachePlaylistItem != null) &&
                                (cachePlaylistItem.isDownloadable()) &&
                                (!cachePlaylistItem.trackType.isLiveStream())) {
                            // Same as playing from cache, but AUTOPLAY is false, so it only
                            // downloads.
                            if (cacheService != null) {
                                cacheService.download(cachePlaylistItem.uri, false, false);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                        "com.jalterix.meditasimusikaudio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra(
                                        "com.jalterix.meditasimusikaudio.extra.FROM_URI",
                                        cachePlaylistItem.uri);
                                cacheIntent.putExtra(
                                        "com.jalterix.meditasimusikaudio.extra.AUTOPLAY",
                                        false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        // Without a bound cache service nothing is cancelled; unlike the other
                        // cache actions there is no intent fallback.
                        if (cacheService != null) {
                            AudioItem uncachePlaylistItem = playlist.getItem(position);

                            if (uncachePlaylistItem != null) {
                                cacheService.cancelDownload(uncachePlaylistItem.uri);
                            }
                        }
                    }
                    break;

                // Both go-to and play-continue start the chosen row through playTrack.
                case CONTEXT_MENU_GROUP_GO_TO_TRACK:
                    playTrack(position);
                    break;

                case CONTEXT_MENU_GROUP_PLAY_TRACK_CONT:
                    playTrack(position);
                    break;

                case CONTEXT_MENU_GROUP_PAUSE_TRACK:
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service is playing.
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(position))) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case CONTEXT_MENU_GROUP_STOP_TRACK:
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.matches(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(position))) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case CONTEXT_MENU_GROUP_GO_TO_TRACK_CONT:
                    if ((audioService != null) && (playlist != null)) {
                        boolean refreshList;

                        // On the current track this rewinds to 0 and zeroes the cached size; on
                        // another row it only zeroes the cached size, which needs a bound cache
                        // service. Either change refreshes the list.
                        if (playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position)) {
                            // rewind the current track
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setSize(playlist.getUri(position), 0);
                            }

                            refreshList = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setSize(playlist.getUri(position), 0);
                            refreshList = true;
                        }
                        else {
                            refreshList = false;
                        }

                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_CLEAN_UP_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem uncachePlaylistItem = playlist.getItem(position);

                        if (uncachePlaylistItem != null) {
                            // Deletes the cached file through the bound service, or sends a DELETE
                            // intent when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(uncachePlaylistItem.uri);
                            } else {

                                Intent uncacheIntent = new Intent(
                                        "com.jalterix.meditasimusikaudio.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                uncacheIntent.putExtra(
                                        "com.jalterix.meditasimusikaudio.extra.FROM_URI",
                                        uncachePlaylistItem.uri);
                                startService(uncacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    // Not one of our groups, so let Android handle it.
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }


    /**
     * Moves the local cursor even when no service is bound. The item comes from the adapter, and
     * only with an item and a service is the playlist handed over and a play intent carrying the
     * index started. trackTitleView is cleared so updateSeekBar fetches the new title; when not
     * yet bound the play intent also binds, and onServiceConnected then updates the bar.
     */
    private void playTrack(final int trackIndex)
    {

        // update the track index
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if ((item != null) &&
                (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            // Construct the play intent
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio186876.this, audioService.getClass());
            playIntent.putExtra("com.jalterix.meditasimusikaudio.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }


    /**
     * Ids for showDialog and removeDialog: onCreateDialog builds these dialogs and onPrepareDialog
     * fills the info dialog or starts the lookup behind the wait dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_WAIT = 3;

    /**
     * Inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState look up its child views.
     */
    private View trackInfoView;

    /**
     * Order matters: the controls must be inflated before buttons get listeners, and the recycler
     * view and layout manager must exist before any playlist is bound. Saved state is restored
     * before choosing where the playlist comes from, because restoring track info changes the load
     * age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio186876_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list's size, so the recycler skips a relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceLabelId == -1) {
            sourceLabelId = AppUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was in progress or the info dialog was open.
            restoringTrackInfo = pendingItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        freshStart = savedInstanceState == null;

        // While the manager is idle the playlist is requested or built now; while it is already
        // loading or expanding, its broadcast will deliver the playlist later.
        if (!Audio186876_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists are loaded from the saved file; a restore with track info asks
            // for age 0 instead.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio186876_track_types,
                    R.array.Audio186876_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // a saved playlist younger than one day is loaded as is
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A fixed playlist is built at once from the four resource arrays with the stored
                // modes, then shown.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.fileName = "Audio186876/playlist_661809_517578_186876";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio186876_track_files,
                        R.array.Audio186876_track_titles,
                        R.array.Audio186876_track_descriptions,
                        R.array.Audio186876_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();

                playlist = resourceBuilder.build();

                bindPlaylistToView();
            }
        }
        else {
            // With saved state these flags were restored from the bundle, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio186876_track_types,
                        R.array.Audio186876_track_files);
            }

            // An expansion already running shows the spinner, which is deferred until the menu
            // exists.
            if (Audio186876_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // Volume keys adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 equals 0xffffffff, so the theme colors apply until onToolbarSwatchReady brings a real
        // foreground color.
        applyThemeColors(-1);
    }

    /**
     * Called each time one of the managed dialogs is shown. For the info dialog it copies the
     * stored texts into the views; for the wait dialog it starts the lookup that later calls
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id,
                                   Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The views are filled only while the dialog is meant to be visible and its view has
            // been inflated.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title string instead.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section (artist, album, year, stream, description) shows heading, line
                    // and text only when its text is non-empty and hides all three otherwise.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text is laid out;
                                // scrolling earlier would have no content height to move into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                            }

                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }

            }
        } else if (id == DIALOG_TRACK_INFO_WAIT) {
            if (pendingItem != null) {
                // Live streams get stream metadata instead of file tags.
                if (pendingItem.trackType.isLiveStream()) {
                    // A URI equal to lastBadHtml skips the network fetch and shows empty metadata.
                    if (!isNewStatus(pendingItem.uri)) {
                        showTrackInfo(pendingItem, StreamMetadata.empty());
                    } else {
                        final AudioItem item = pendingItem;
                        MetadataFetchTask.Callback callback = new Audio186876DownloadCallback(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        // Stored before execute so cancelling the wait dialog can cancel it.
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                    }
                } else {
                    final AudioItem item = pendingItem;
                    TrackDetailsCallback callback = new Audio186876TrackDetailsCallback(this, item);
                    // Assets are read through an AssetFileDescriptor, other tracks by URI in
                    // FileInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;

                        try {
                            String assetFile = item.uri;

                            // A non-empty folder is prefixed, so folder "tracks" and URI "a.mp3"
                            // open "tracks/a.mp3".
                            String folderName = playlist != null ? playlist.folder : null;

                            if ((folderName != null) && (!"".equals(folderName))) {
                                assetFile = folderName + "/" + assetFile;
                            }

                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetFile)});
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened the pending state is cleared and the
                            // dialog is still shown through a posted task for this item.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio186876ShowTrackInfoTask(this, item));
                            }
                        }
                    }
                    else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        pendingTask = fileTask;
                        fileTask.execute(new String[] {item.uri});
                    }
                }
            }
            else if (handler != null) {
                // With no pending item a task reporting that no info could be had is posted.
                handler.post(new Audio186876UnableToGetInfoTask(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {

            // Indeterminate progress dialog shown while the info lookup runs.
            case DIALOG_TRACK_INFO_WAIT:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);

                // Cancelling the dialog also cancels the pending task
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog, so the next
                        // showDialog builds a fresh one and runs onPrepareDialog again.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_TRACK_INFO_WAIT);
                        }
                    }
                });
                break;

            // The info view is inflated here and kept in trackInfoView so onPrepareDialog can fill
            // it.
            case DIALOG_TRACK_INFO:
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView) // track info layout
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both mark the dialog closed, which stops it from
                                // being restored.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }) // cancel listener
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    /* Begin Options Menu */

    @Override
    public void onSaveInstanceState(Bundle outInstanceState)
    {
        // Saves the lookup, the info dialog texts, the menu flags and the title, which onCreate
        // reads back under the same keys.
        super.onSaveInstanceState(outInstanceState);

        if (pendingItem != null) {
            outInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outInstanceState.putString("LastBad7Html", lastBadHtml);

        outInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written and onCreate uses 0.
        if (showingTrackInfo && (trackInfoView != null)) {

            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }
        outInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        outInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        outInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        outInstanceState.putString("TrackInfoYear", trackInfoYear);
        outInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        outInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        outInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        outInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Lets onCreate show the last title again before the service reports.
        outInstanceState.putString("StatusText", statusText);

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Empty and null messages are ignored. The single toast is created once with empty text and
     * then gets each message through setText.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Builds the row menu only for a valid position. Each entry gets the position as item id and
     * its action as group, which onContextItemSelected decodes; the ringtone entry also needs a
     * phone.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem menuItem = playlist.getItem(position);
            if (menuItem != null) {
                menu.setHeaderTitle(menuItem.title);

                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                // A row without an item gets the generic title and no info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && isPhoneAvailable()) {
                menu.add(CONTEXT_MENU_GROUP_SET_AS_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(CONTEXT_MENU_GROUP_SET_AS_ALARM,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(CONTEXT_MENU_GROUP_SHARE_TRACK,
                        position,
                        0,
                        R.string.audio_context_menu_share);
            }

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced into the toolbar with its icon, or removed when sharing is
        // off.
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);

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

        // The refresh item is kept and remembered only when a refresh action is needed; a spinner
        // requested before the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                showRefreshIndicator();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the submenu items matching the current modes
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                // SEQUENTIAL checks the "off" entry; any other mode checks "on".
                MenuItem shuffleModeOnMenu = shuffleModeSubMenu.findItem((
                        getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on));

                if (shuffleModeOnMenu != null) {
                    shuffleModeOnMenu.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                int repeatModeID = 0;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Unknown repeat modes check the "off" entry.
                switch (repeatMode) {
                    case OFF: {
                        repeatModeID = R.id.repeat_mode_off;
                        break;
                    }

                    case ONE_TRACK: {
                        repeatModeID = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        repeatModeID = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        repeatModeID = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem repeatModeSubItem = repeatModeSubMenu.findItem(repeatModeID);
                if (repeatModeSubItem != null) {
                    repeatModeSubItem.setChecked(true);
                }
            }

        }

        return super.onPrepareOptionsMenu(menu);

    }

    /**
     * Returns true for handled items; the shuffle entries return false, so the superclass sees
     * them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";

                // With a prepared player the share text uses the now-playing text, unless it is
                // empty or the no-track string, plus the web URL of the current item. Otherwise it
                // describes the playlist's current track.
                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasWebUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // Nothing to describe falls back to the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, sourceLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expansion.
                savePosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat entries count as handled only with a playlist; setRepeatMode still stores
                // the mode for the service when there is none, as in the else branch nothing runs.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;

            // This entry only shows a toast that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /* End Options Menu */

    private void showRefreshIndicator()
    {
        // Without a menu item the request is recorded and onCreateOptionsMenu shows the spinner
        // later.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(
                    refreshItem,
                    R.layout.actionbar_indeterminate_progress);

            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private void hideRefreshIndicator()
    {
        // progressPending is cleared in both cases, so a hidden spinner does not reappear when the
        // menu is rebuilt.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressPending = false;
    }


    @Override
    protected void onPause()
    {
        // The scroll position is saved on every pause so bindPlaylistToView can restore it.
        super.onPause();

        // stash the current position for later when the activity is recreated
        savePosition();

        retainingConfig = false;

    }


    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        // For expandable playlists the ad is refreshed and the manager's last state is followed:
        // an EXPANDED status expands again, a SAVED one reloads the file if it is younger than a
        // day.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio186876_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running info lookup and drops the service reference; unbinding already
        // happened in onStop.
        super.onDestroy();

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Routes the control buttons: play, pause and stop go to the service as intents, prev and
        // next go to the service only while it plays this playlist, and the indicators cycle the
        // modes.
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands over the local playlist and its current index, or index 0
                        // without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        // Construct the play intent
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio186876.this, audioService.getClass());

                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }

                        playIntent.putExtra("com.jalterix.meditasimusikaudio.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);

                        startService(playIntent);
                    }

                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                Audio186876.this, audioService.getClass());
                        startService(pauseIntent);
                    }

                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                Audio186876.this, audioService.getClass());

                        startService(stopIntent);
                    }

                    break;
                case R.id.prev:
                    // Without this playlist in the service, prev only moves the local cursor and
                    // redraws the rows; no playback starts.
                    if (isPlayingPlaylist()) {
                        Intent previousIntent = new Intent(audioService.getPreviousAction(), null,
                                Audio186876.this, audioService.getClass());
                        startService(previousIntent);
                    }
                    else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // Force the adapter to update the now playing indicator
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null,
                                Audio186876.this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null) {
                        // The MANUAL reason tells the playlist the move came from the user.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // Force the adapter to update the now playing indicator
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    break;
                case R.id.indicator_shuffle:
                    // The shuffle button toggles between the two modes and shows a toast.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with
                    // a toast for each step.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));

                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }

                    break;

            }

        }
    }

    /**
     * Binds to the audio service unless bound or already binding, registers the three receivers
     * that are not registered yet, and updates the seek bar. The service's own broadcasts, the
     * ringtone results and the playlist manager results each have their own filter.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if it hasn't already been bound
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent audioIntent = new Intent("com.jalterix.meditasimusikaudio.audio.action.START", null, Audio186876.this,
                    AudioService.class);
            // Player type 0 is sent with the start intent, as it is with the play button.
            audioIntent.putExtra("com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);

            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register/enable our broadcast receivers

        if (serviceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.jalterix.meditasimusikaudio.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.jalterix.meditasimusikaudio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.jalterix.meditasimusikaudio.broadcast.POSITION_CHANGED");

            audioServiceFilter.addAction("com.jalterix.meditasimusikaudio.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.jalterix.meditasimusikaudio.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();

            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, audioServiceFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.jalterix.meditasimusikaudio.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, managerFilter);
            }
        }

        // Brings the seek bar up to date when the service is already bound.
        updateSeekBar();

    }


    @Override
    protected void onStop()
    {
        // Undoes onStart: saves the playlist, stops background work, unbinds, unregisters and
        // drops cached views.
        super.onStop();

        // An expandable playlist is persisted unless the manager is already working on it.
        if (playlistExpandable && !Audio186876_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, so two writes do not overlap.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || bindRequested) {
            // A bind that was requested but has not connected yet is released too.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister/disable the broadcast receivers

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks these views up again.
        trackTitleView = null;
        seekBar = null;

        // The menu may be gone when the activity returns, so the spinner is reset.
        hideRefreshIndicator();

    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // A background of -1 leaves the controls' color unchanged; the foreground color always
        // goes to applyThemeColors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foregroundColor);
    }


    @Override
    protected void setContentView()
    {
        // Layout that onCreate expects, with the recycler, the controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reconciles cache entries with the playlist off the main thread and reports whether anything
     * changed. Complete entries whose file is missing, or whose caching is disabled, become
     * incomplete; queued entries are downloaded when downloads are allowed; entries shown as
     * playing or streaming but no longer current become STOPPED; the current track takes the
     * service's state. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio186876 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean syncNeeded;

            // Without a playlist or a bound cache service there is nothing to sync.
            if ((activity.playlist != null) && (activity.cacheService != null)) {

                boolean prefCacheEnable = CacheSettings.isCacheEnabled(), prefCacheDownload = CacheSettings.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist
                            .matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist the empty item stands in, and every
                    // current-track test is combined with isCurrentPlaylist, so no row counts as
                    // current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int playlistSize = activity.playlist.size();
                    syncNeeded = false;

                    // The loop also stops as soon as the task is cancelled.
                    for (int i = 0; (i < playlistSize) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                boolean cacheCanPlay = false;

                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A complete entry stays playable only with caching enabled, a
                                // non-empty URI and the cached file on disk.
                                if (cacheItem.complete) {
                                    if (prefCacheEnable &&
                                            (activity.cacheService != null) &&
                                            (uri != null) && (uri.length() > 0) &&
                                            new File(activity.cacheService.getPath(uri)).exists()) {
                                        cacheCanPlay = true;
                                    }

                                    if (!cacheCanPlay) {
                                        activity.cacheService.setComplete(uri, false);
                                        syncNeeded = true;
                                    }

                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading when downloads are allowed,
                                // except for live streams and non-downloadable items.
                                if (prefCacheDownload &&
                                        (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    syncNeeded = true;
                                }

                            }

                            // Update cache state for the actively playing track
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService
                                                .setState(uri,
                                                        CacheItem.CacheState.STREAMING);
                                        syncNeeded = true;
                                    }
                                    else {
                                        activity.cacheService
                                                .setState(uri,
                                                        CacheItem.CacheState.PLAYING);
                                        syncNeeded = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(
                                            uri,
                                            CacheItem.CacheState.PAUSED);
                                    syncNeeded = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without an audio service only cached files are checked for completeness.
                    syncNeeded = false;

                    for (int i = 0, size = activity.playlist.size(); (i < size)
                            && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri)) {
                                boolean cacheCanPlay = false;

                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.complete) {
                                    if (prefCacheEnable &&
                                            (activity.cacheService != null) &&
                                            (uri != null) &&
                                            ( uri.length() > 0) &&
                                            new File(
                                                    activity.cacheService.getPath(uri)).exists()) {
                                        cacheCanPlay = true;
                                    }

                                    if (!cacheCanPlay) {
                                        activity.cacheService.setComplete(uri, false);
                                        syncNeeded = true;
                                    }

                                }

                            }

                        }

                    }

                }

            }
            else {
                syncNeeded = false;
            }

            // Boxed because the raw AsyncTask passes results as Object.
            return new Boolean(syncNeeded);

        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean syncNeeded = ((Boolean) result).booleanValue();

            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && syncNeeded && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }

        }

    }


    /**
     * Turns the audio service's broadcasts into UI updates. Everything is dropped while the
     * service plays another playlist, so one screen never shows another playlist's state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                // Ignore events for other playlists
                return;
            }

            if ("com.jalterix.meditasimusikaudio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.STATE");

                // The STATE extra must be a PlaybackState constant name, as valueOf throws for
                // anything else, including null.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    // Preparing shows the new title, the pause button and a zeroed position.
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

                    // Stopped resets the position and play button and clears the title unless it
                    // already shows the no-track string; for example a finished song title is
                    // cleared, "no track" stays.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                setTrackTitle("");
                            }
                        }

                        break;
                    }

                    case Playing: {
                        // updateSeekBar reads the new duration and restarts polling.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();

                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the rows so the now-playing marker follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Force the adapter to update the now playing indicator
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.jalterix.meditasimusikaudio.broadcast.POSITION_CHANGED"
                    .equals(action)) {

                if (seekBar != null) {
                    // Jumps reported by the service update the bar, with 0 when the extra is
                    // missing.
                    int position = intent.getIntExtra(
                            "com.jalterix.meditasimusikaudio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.jalterix.meditasimusikaudio.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.NOW_PLAYING_TEXT");

                // While stopped, text other than "no track" is cleared
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    // A missing or empty text shows the no-track string.
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }

            else if ("com.jalterix.meditasimusikaudio.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // nothing for now
            } else if ("com.jalterix.meditasimusikaudio.broadcast.ERROR"
                    .equals(action)) {
                // Errors are shown in the title line; a missing message is ignored.
                String errorMessage = intent
                        .getStringExtra("com.jalterix.meditasimusikaudio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    /**
     * Receives the outcome of SetRingtoneService, but neither outcome changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                // nothing for now
            } else if ("com.jalterix.meditasimusikaudio.SetRingtoneService.ERROR"
                    .equals(action)) {
                // nothing for now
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
     * Applies the playlist manager's results. A loaded playlist is adopted, given the stored
     * modes, passed to applyPlaylist, shown, saved again and handed to the service when the
     * service had none or the old one; no saved playlist triggers an expansion; an expanded
     * playlist is handled the same way without saving, and the spinner is hidden.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service with
                // the previous playlist.
                boolean applyPlaylistToService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Audio186876_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);

                    bindPlaylistToView();
                    updateIndicators();
                    // The loaded playlist is written back through the manager.
                    savePlaylist();

                    if (applyPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // A service paused on this playlist makes the time blink.
                    if ((audioService != null) && isPlayingPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }

                }

            }
            else if ("com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so expand it
                expandPlaylist();
            }
            else if ("com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing for now
            }
            else if ("com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Again computed against the playlist held before the expansion.
                boolean applyPlaylistToService = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Audio186876_PlaylistManager.getLoadedPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    bindPlaylistToView();
                    updateIndicators();

                    if (applyPlaylistToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden whether or not an expanded playlist came back.
                hideRefreshIndicator();
            }
            else if ("com.jalterix.meditasimusikaudio.Audio186876.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING has an effect, hiding the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }

        }

    }
}
