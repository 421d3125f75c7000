/*
 * Runs the playlist screen: a RecyclerView of tracks above play, pause, previous, next, shuffle
 * and repeat controls, all driven through a bound AudioService. The playlist is built straight
 * from resource arrays, or, when expandable, comes from a PlaylistManager service that loads,
 * expands and saves a JSON file and reports back by broadcast to PlaylistManagerReceiver. onStart
 * binds the player and registers three receivers, and onStop saves, unbinds and unregisters them,
 * so service updates reach the UI only between those two calls. Shuffle and repeat choices persist
 * in a shared preferences file and are pushed into both the local and the service playlist.
 * Context menu entries run a permission chain before asking SetRingtoneService to use a track as
 * ringtone, notification or alarm sound, and a track info dialog is filled by background lookups.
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
import android.graphics.Color;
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

import com.jalterix.meditasimusikaudio.CacheItem.CacheState;
import com.jalterix.meditasimusikaudio.Playlist.AdvanceReason;
import com.jalterix.meditasimusikaudio.Playlist.ExpandMode;
import com.jalterix.meditasimusikaudio.Playlist.PlaylistBuilder;
import com.jalterix.meditasimusikaudio.Playlist.RepeatMode;
import com.jalterix.meditasimusikaudio.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio186900 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sShowHints = true;

    protected RecyclerView recyclerView;
    /**
     * Besides laying out rows, it is the source of the first fully visible row that
     * savePlaylistState stores as listIndex, and the target that refreshTrackList scrolls back to.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the string
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Compared with a stream URI in hasNewStatus, where a match means no new metadata fetch is
     * started. It is saved and restored under the key LastBad7Html, so it survives recreation.
     */
    volatile String lastBadHtml;

    /**
     * Holds whichever lookup onPrepareDialog(3) started: a MetadataFetchTask, AssetInfoTask or
     * FileInfoTask. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and nulled when a result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched. It is saved as the GettingTrackInfo parcelable, and a
     * non-null value after recreation counts as resuming in onCreate. It is cleared once a result
     * is shown or the lookup is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * True while the track info dialog (id 2) should be up. Both its OK button and its cancel
     * clear it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * True only when onCreate had no saved state. playFirstTrackOnFreshStart clears it the first
     * time both the playlist and the service exist, so auto-play happens at most once per fresh
     * start.
     */
    private boolean pendingPlaylistLoad;
    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog and onSaveInstanceState find the text
     * fields and the scroll view inside it.
     */
    private View trackInfoView;
    /**
     * These six strings feed the sections of the track info dialog. Each one is saved in
     * onSaveInstanceState and restored in onCreate, so a rotated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing. It is restored in
     * onCreate, and it is compared with the no_track string before the title is blanked on stop.
     */
    private String statusText;

    /**
     * Each receiver is null while unregistered. onStart registers only null ones and onStop
     * unregisters and nulls them, so registration never doubles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Set from cacheConnection's binder. When it is null, the download and delete menu actions
     * fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * The list shown by the adapter. It can be replaced by the loaded or expanded list from
     * PlaylistManager, or by the service's own matching playlist on connect.
     */
    private Playlist playlist;
    private AudioCacheLoader playlistTask;
    /**
     * Computed from the track type and file arrays. It decides whether the playlist goes through
     * PlaylistManager, whether onStop saves the file and whether onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * These views are looked up lazily and cached. onStop nulls seekBar and trackTitleView, so
     * they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The refresh action from the options menu. It is null until the menu is built, or when
     * needRefreshAction removes it.
     */
    private MenuItem refreshItem;
    /**
     * progressPending remembers a spinner request made before the menu existed. needRefreshAction
     * keeps the refresh item in the menu. retainingInstance is set in
     * onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean progressPending, needRefreshAction, retainingInstance;

    /**
     * The request code 1, 2 or 3 and the row index of a ringtone action while permissions are
     * being asked. -1 means nothing is pending, and every path that finishes or declines the
     * request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Vertical scroll of the description in the info dialog. It is captured in onSaveInstanceState
     * and reapplied after layout in onPrepareDialog, and a new result resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * Created on first use and reused, so each new message goes through the same Toast object.
     */
    private Toast toast = null;

    /**
     * Set in onServiceConnected and nulled only in onDestroy. Nearly every control checks it for
     * null before sending intents to the service.
     */
    private AudioService audioService;
    /**
     * Default tints, an ARGB white with alpha 0xDF, until applyThemeColors replaces them.
     * playingColor marks active controls and idleColor marks inactive shuffle and repeat icons.
     */
    private int playingColor = 0xDFFFFFFF;
    private int idleColor = 0xDFFFFFFF;
    /**
     * Resource id for the app name, used as share text when nothing is playing.
     */
    int fallbackNameRes = -1;

    /**
     * serviceBound turns true only in onServiceConnected. serviceStarted turns true as soon as a
     * bind is requested, so onStart does not bind again before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These feature switches are fixed at true here. The first three gate the ringtone,
     * notification and alarm actions, shareEnabled gates the per-row share action and
     * shareMenuEnabled gates the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Set only for swatch colors other than white; it paints the music controls bar.
     */
    private int toolbarColor;
    /**
     * Flips on every blink tick, so the label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the activity on the thread that created it, so runnables posted from background
     * lookups run on the UI thread.
     */
    private final Handler handler = new Handler();
    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // A null label means the controls are not inflated, and the tick then does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private int displayRotation = -1;

    /**
     * Polls the service once a second for the playback position and moves the seek bar and the
     * current time label to match.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, so the label shows 0:00 instead of a
                    // formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // Reposts itself only while playing. After a pause the loop ends, and it
                    // restarts only when updateSeekBar runs again with the player playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item as title, then the non-empty parts of album, artist and
     * year in parentheses, then the web URI. For example title Rain, no album, artist Band and
     * year Y give Rain (Band, Y).
     */
    private String describeNowPlaying(AudioItem item) {
        String titleArtistAlbumYear = "";
        if (item != null) {
            String audioTitle = item.title;
            // An item with no title falls to the else branch and is described by its URI alone.
            if (audioTitle != null && audioTitle.length() > 0) {
                titleArtistAlbumYear = audioTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0) ?
                    true : false;
                boolean hasArtist = (artist != null && artist.length() > 0) ?
                    true : false;
                boolean hasYear = (year != null && year.length() > 0) ?
                    true : false;
                // The first present part opens the list and later parts get a comma prefix. With
                // only a year, title T becomes T (Y).
                if (hasAlbum || hasArtist || hasYear) {
                    titleArtistAlbumYear += " (";
                    if (hasAlbum) {
                        titleArtistAlbumYear += album;
                        if (hasArtist) {
                            titleArtistAlbumYear += ", " + artist;
                        }
                        if (hasYear) {
                            titleArtistAlbumYear += ", " + year;
                        }
                    } else if (hasArtist) {
                        titleArtistAlbumYear += artist;
                        if (hasYear) {
                            titleArtistAlbumYear += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            titleArtistAlbumYear += year;
                        }
                    }
                    titleArtistAlbumYear += ")";
                }
                // A web URL is appended after a space, giving for example Rain (Band) followed by
                // the item's URI.
                if (item.hasWebUrl()) {
                    if (titleArtistAlbumYear.length() > 0) {
                        titleArtistAlbumYear += " ";
                    }
                    titleArtistAlbumYear += item.uri;
                }
            } else {
                // With no title, a non-empty URI stands alone and an empty one yields an empty
                // text, which callers replace with the app name.
                String audioUri = item.uri;
                titleArtistAlbumYear = (audioUri != null && audioUri.length() > 0) ?
                    item.uri : "";
            }
        }
        // A non-empty text is wrapped in the listening_to format string.
        return titleArtistAlbumYear.length() > 0 ? getString(R.string.listening_to, titleArtistAlbumYear) : "";
    }

    /**
     * First step of the storage permission step for ringtone actions. It records the code and row
     * so the async permission result can find them. If the permission is already granted, it
     * dispatches at once: code 1 is ringtone, 2 is notification and 3 is alarm.
     */
    private void requestStoragePermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // When the system says an explanation is due, the app's own dialog comes first. Only
            // its OK button goes on to the system request. Cancel, back or any other button clears
            // the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio186900.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                // The system request returns in onRequestPermissionsResult with this same code,
                // which picks the ringtone type there.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
                }
        } else {
            // The permission is already held, so the work runs now and the pending values are
            // cleared straight after. Any code other than 1 to 3 does nothing.
            switch (requestCode) {
            case 1:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks Audio186900_PlaylistManager to load the saved playlist JSON. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.action.LOAD",
            null, this, Audio186900_PlaylistManager.class);

        intent.putExtra(
            "com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME",
            "Audio186900_playlist.json");

        // Callers pass 86400000 ms (24 × 60 × 60 × 1000, one day) normally, and 0 when onCreate
        // restores a track info dialog or lookup.
        intent.putExtra(
            "com.jalterix.meditasimusikaudio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Called when a lookup finishes. The task fields are cleared right away, and the rest is
     * posted to the handler so the dialogs change on the UI thread even when the caller is a
     * background callback.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        infoTask = null;
        pendingInfoItem = null;
        // The progress dialog (id 3) is removed, not dismissed, so the next lookup recreates it
        // and onPrepareDialog(3) runs again.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A null or empty() result leaves only the item's title, with the Shoutcast
                    // section blank and so hidden in the dialog.
                    if (result != null && result != StreamMetadata.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A stream song title is put under the item title with a blank line
                        // between. For example the title Radio and the song Tune give Radio, an
                        // empty line, then Tune.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The following lines list current and
                        // unique listeners, peak, max and bitrate, one per line.
                        trackInfoShoutcast = (result.status != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline)) + lineSep +
                            getString(R.string.metadata_current_listeners, result.currentListeners,
                                result.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Lookups here fill only title, Shoutcast and description, so the artist,
                    // album and year sections are emptied and hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewStatus(item.uri);
                }
            });
        }
    }
    /** Forgets the finished lookup: no running task and no pending item. */
    void clearTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }
    /** Empty by design: onPrepareDialog(2), run by the showDialog(2) that follows, fills the views. */
    void updateTrackInfoViews() {
    }
    /** A new result opens at the top of the dialog. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE keeps the current drawable and only takes playingColor. Every other mode resets the
     * shuffle drawable with idleColor, so an unknown mode looks like sequential.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIcon =
            (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIcon.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIcon.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local list and the service list, redraws the icon, stores the
     * mode under PLAYLIST_MODE and optionally toasts. The options menu passes a null toast string,
     * while the shuffle button passes one.
     */
    private void setShuffleMode(ShuffleMode mode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the list at once; switching back only changes the mode
            // field here.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist =
            audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // A service list that already has the local list's order is left alone. Otherwise,
                // or when there is no local list, the service list gets its own shuffle.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // This preferences file is shared by name, so loadShuffleMode and loadRepeatMode read back
        // what is written here.
        SharedPreferences settings =
            getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a loadShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * OFF uses the plain repeat drawable in idleColor. ONE_TRACK switches to the repeat-one
     * drawable in playingColor, and ALL_TRACKS keeps the plain drawable in playingColor.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIcon =
            (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            switch (mode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIcon.setImageDrawable(getResources()
                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service's mode is set first, then the local list's, then the icon and the stored
     * REPEAT_MODE value, so all four agree after the call.
     */
    private void setRepeatMode(RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences settings =
            getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by whichButton. The cancel listener
     * covers dismissal by back or outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
        DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows pause when playing is requested and the service is on this activity's playlist, and
     * shows play otherwise. For example, a service playing another playlist still leaves play
     * visible here.
     */
    private void updatePlayButtons(boolean playing) {
        // playing alone is not enough: a service busy with a different list must not turn this
        // screen's button to pause.
        final boolean playlistPlaying = playing && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. It gates a new stream metadata fetch
     * in onPrepareDialog(3).
     */
    private boolean hasNewStatus(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Empty or null strings show nothing. Otherwise the one shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String toastString) {
        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    /**
     * Asks the user for system write settings access first. Its OK button opens the system screen
     * for this package with request code 50, and onActivityResult resumes the chain from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.jalterix.meditasimusikaudio"));
                        // The result comes back in onActivityResult under code 50, with the
                        // pending code and row still stored.
                        startActivityForResult(permissionIntent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds this activity's current playlist, no index work
                // is needed. When it holds an unrelated list, the method returns without replacing
                // anything.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service's stored index can point at a different track than the one it is
                    // playing. So this index is trusted only when the new list's item at that index
                    // is the same track as getCurrentItem(). Otherwise the playing item is sought in
                    // the new list, first as an item and then by URI.
                    int position = servicePlaylist.getCurrentIndex();
                    // Example: the service stored index 4, but the new list's item 4 is another
                    // track. The playing item is then looked up, first with indexOf and then with
                    // indexOfUri, and -1 means it was not found.
                    if (position == -1 ||
                        !AudioItem.areSameTrack(
                            loadedPlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            position = loadedPlaylist.indexOf(audioItem);
                            if (position == -1) {
                                position = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    // An invalid index, -1 included, leaves the loaded list's own current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(position)) {
                        loadedPlaylist.setCurrentIndex(position);
                    }
                }
                // The loaded list takes over the service's playback state, so the adapter shows
                // the right row state after the swap.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Runs whenever the service exists, even when it had no playlist. startPosition 0
            // makes the next play start at the beginning.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Looks up the total time label on first use and then reuses it.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Derives the playing and idle tints and paints every control. onCreate calls it with
     * Color.WHITE, and onToolbarSwatchReady calls it with the swatch's rgb.
     */
    private void applyThemeColors(int playingColor) {
        // White means use the toolbar theme's text color. If the theme attribute is absent (id 0),
        // the previous playingColor stays.
        if (playingColor == Color.WHITE) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.playingColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            this.playingColor = playingColor;
        }

        // idleColor starts equal to playingColor and is dimmed only when a toolbar theme is found.
        this.idleColor = this.playingColor;

        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            idleColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeId), this.playingColor);
        }

        // Play, pause, prev and next, the title and both time labels take playingColor. Shuffle
        // and repeat take idleColor until their update methods retint them for the active modes.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.playingColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.playingColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.playingColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.playingColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.playingColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.playingColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.playingColor);
        }
    }

    /**
     * Validates in order: storage mounted, playlist present, a valid row, not a live stream, and
     * telephony for the ringtone type. Each failure shows its own long toast, and on success
     * SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item =
                    playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    // A live stream has no fixed file, so it is refused with a message naming the
                    // sound type.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(Audio186900.this, getString(
                            R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only TYPE_RINGTONE needs a phone; notification and alarm sounds go ahead
                        // on devices without telephony.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio186900.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            // The service reports back with RINGTONE_SET or ERROR broadcasts,
                            // which SetRingtoneReceiver receives.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                "com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                "com.jalterix.meditasimusikaudio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra(
                                "com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio186900.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio186900.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage,
                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the current time label on first use and then reuses it.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Makes a row current and tells the service to play it. The item is read from the adapter, so
     * recyclerView must already hold a PlaylistAdapter; with no adapter or no service nothing is
     * sent.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ?
            adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // The service gets the whole local list, so previous and next in the service
                // follow this screen's order.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                // TRACK_INDEX tells the service which row to start. The same intent is reused
                // below for binding when no connection exists yet.
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra(
                    "com.jalterix.meditasimusikaudio.extra.TRACK_INDEX",
                    index);
                startService(intent);
                // With the cached view dropped, the next updateSeekBar call refills the title from
                // the service's now-playing text.
                trackTitleView = null;
                // Binding here covers a tap before onStart's bind has connected. When already
                // bound, the seek bar is refreshed at once.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names, for use inside toasts.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        }
        // Only the three RingtoneManager types handled above are valid; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Asks the PlaylistManager service to expand the playlist from resource arrays and save it. It
     * shows the refresh spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio186900_PlaylistManager.class);

        // The template playlist carries the current stored shuffle and repeat modes and the owner
        // class name.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.fileName = "Audio186900/playlist_661809_517578_186900";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClass = this.getClass().getName();

        // The template is handed over through a static on the manager class before the service
        // starts, since the intent carries only resource ids and the file name.
        Audio186900_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra(
            "com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio186900_track_files);
        intent.putExtra(
            "com.jalterix.meditasimusikaudio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio186900_track_titles);
        intent.putExtra(
            "com.jalterix.meditasimusikaudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio186900_track_descriptions);
        intent.putExtra(
            "com.jalterix.meditasimusikaudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio186900_track_types);

        intent.putExtra(
            "com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME",
            "Audio186900_playlist.json");

        // The manager saves after expanding, so the expanded branch of PlaylistManagerReceiver
        // does not save again.
        intent.putExtra(
            "com.jalterix.meditasimusikaudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        // If the menu is not built yet, this only sets progressPending, and onCreateOptionsMenu
        // shows the spinner later.
        showRefreshProgress();
    }

    /**
     * Sets the title label and remembers the text in statusText.
     */
    private void setTrackTitle(String title) {
        // Stored before the view lookup so the text survives even when the controls are not
        // inflated yet.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Puts the current playlist into the list view, creating the adapter once and swapping its
     * playlist afterwards. It then scrolls to the saved listIndex and may auto-play the first
     * track.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            // First call: the adapter gets this activity as click and context menu listener and
            // uses the audio186900 row layout.
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio186900);
                recyclerView.setAdapter(adapter);
            } else {
                final PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // listIndex comes from savePlaylistState. It defaults to 0 when nothing has been
            // saved.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Runs last so the list is filled before a fresh start tries to play row 0.
            playFirstTrackOnFreshStart();
        }
    }

    /**
     * Plays row 0 once after a fresh start. It fires only when the flag is set and both playlist
     * and service exist, so whichever of refreshTrackList and onServiceConnected runs last
     * triggers it.
     */
    private void playFirstTrackOnFreshStart() {
        if (pendingPlaylistLoad && playlist != null && audioService != null) {
            // matches compares against the service's list. A paused service on this same list is
            // left paused.
            boolean servicePlaying = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !servicePlaying)) {
                playTrackAt(0);
            }
            // Cleared even when nothing was played, so later list refreshes never auto-play.
            pendingPlaylistLoad = false;
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws on a stored name that is not a
     * RepeatMode constant.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings =
            getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(
                settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        // valueOf never returns null, so this fallback chain runs only when no preferences object
        // came back: the local list first, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same fallback chain as
     * loadRepeatMode when no preferences object came back.
     */
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings =
            getSharedPreferences("com.jalterix.meditasimusikaudio.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = ShuffleMode.valueOf(
                settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the scroll row and, with a playlist, its playback state name and current index in
     * this activity's private preferences. It does nothing without a layout manager.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION (no row fully visible) is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            position = (position != RecyclerView.NO_POSITION) ? position : 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * True when the service holds a playlist that matches this activity's. It gates seek bar use,
     * play button state, service-side prev and next, and every broadcast from the player.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()));
    }

    /**
     * From Android 6 (API 23, M) on, writing system settings needs the user's explicit grant.
     * Earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) : true);
    }

    /**
     * A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE marks a device that
     * cannot use a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType()
            != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh icon with an indeterminate progress view. Without a menu item it sets
     * progressPending instead, so the spinner can appear once the menu is built.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any pending spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Resyncs the seek bar, the time labels, the title and the play buttons with the service. When
     * the service is not on this playlist, the bar is only disabled.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop nulls the cached field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's range is the track duration, and the same units come back from
                    // getPosition.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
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

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second seekUpdater loop; it stops itself when playback
                        // stops.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. Only changes made by the user
                // are acted on.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Rechecked at drag time: a service that moved to another list is not
                            // sought, though the label still follows the finger.
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Runs only in the service-on-this-playlist branch; otherwise the buttons keep
                // their last state.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Asks PlaylistManager to write the current playlist to the JSON file. The list goes over
     * through the manager's static slot, so setPlaylist must come before startService.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
            "com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.action.SAVE",
            null, this, Audio186900_PlaylistManager.class);

        intent.putExtra(
            "com.jalterix.meditasimusikaudio.PlaylistManager.extra.FILENAME",
            "Audio186900_playlist.json");

        Audio186900_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Code 50 returns from the write settings screen. If access is now granted and a ringtone
     * action is pending, the chain continues with the storage permission; if not, the pending
     * values are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must be set. A result arriving after the pending request was cleared
                // does nothing.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the music control buttons by view id. Play, pause and stop are sent to the
     * service; prev and next fall back to moving the local cursor when the service is on another
     * list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    // TRACK_INDEX is the local current index, or 0 without a playlist; PLAYER_TYPE
                    // is fixed at 0.
                    intent.putExtra(
                        "com.jalterix.meditasimusikaudio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                        "com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE",
                        0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service is not on this list, only the local cursor moves and the rows
                // redraw, without starting playback.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio186900.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio186900.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The new shuffle mode comes from the stored value, not the icon, so a toggle
                // after recreation still flips the persisted mode.
                ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * The menu item's id is the row position and its group id picks the action, matching the
     * entries made in onCreateContextMenu. Groups 1 to 19 listed here report handled even when
     * their checks stop the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // An id of -1 means no row; such items go straight to the superclass.
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            Intent intent;
            switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Chain for the sound actions: write settings access first, then storage
                    // permission, then setAsRingtone with the same code and row.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                handled = true;
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                handled = true;
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                handled = true;
                break;
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            // An empty description, such as an item with neither title nor URI, is
                            // replaced with the listening_to text for the app name.
                            String titleArtistAlbumYear =
                                describeNowPlaying(selectedItem);
                            if (titleArtistAlbumYear.length() == 0) {
                                titleArtistAlbumYear = getString(
                                    R.string.listening_to, AppUtils.getAppName(this, fallbackNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, titleArtistAlbumYear);
                        } else {
                            Toast.makeText(Audio186900.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio186900.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                     }
                     if (intent != null) {
                        startActivity(intent);
                    }
                }
                handled = true;
                break;
            // Group 6 only marks the item and shows progress dialog 3; onPrepareDialog(3) starts
            // the real lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            // Group 11 downloads and autoplays, group 12 downloads only. Both call the cache
            // service directly when bound and send a DOWNLOAD intent otherwise, and both skip live
            // streams and non-downloadable items.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                        !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true);
                        } else {
                            intent = new Intent(
                                "com.jalterix.meditasimusikaudio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                "com.jalterix.meditasimusikaudio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra(
                                "com.jalterix.meditasimusikaudio.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                        !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, false);
                        } else {
                            intent = new Intent(
                                "com.jalterix.meditasimusikaudio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                "com.jalterix.meditasimusikaudio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra(
                                "com.jalterix.meditasimusikaudio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                handled = true;
                break;
            case 14:
                playTrackAt(itemIndex);
                handled = true;
                break;
            case 15:
                playTrackAt(itemIndex);
                handled = true;
                break;
            // Groups 16 and 17 act only on the row the service is currently on, and only while the
            // service holds this list. Other rows are ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean servicePlaying =
                        playlist.matches(audioService.getPlaylist());
                    if (servicePlaying && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                    }
                }
                handled = true;
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean servicePlaying =
                        playlist.matches(audioService.getPlaylist());
                    if (servicePlaying && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                    }
                }
                handled = true;
                break;
            // Group 18 rewinds the service to 0 if this row is the one playing, and in any case
            // resets the row's cache size to 0 when the cache service is bound. The list redraws
            // only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean dirty = false;
                    boolean servicePlaying =
                        playlist.matches(audioService.getPlaylist());
                    if (servicePlaying && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(
                                playlist.getUri(itemIndex), 0);
                        }
                        dirty = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(
                            playlist.getUri(itemIndex), 0);
                        dirty = true;
                    }
                    if (dirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                handled = true;
                break;
            // Group 19 deletes the cached file directly when bound, or through a DELETE intent to
            // the cache service.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent(
                                "com.jalterix.meditasimusikaudio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                "com.jalterix.meditasimusikaudio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            }
        }

        // Unhandled groups, and items with id -1, go to the superclass.
        return handled ? true : super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores dialog and title state, starts or builds the
     * playlist, and applies the theme colors. The playlist source depends on whether the manager
     * is already loading and whether the track arrays are expandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio186900_activity_title);

        // The controls live in a ViewStub. When the stub is absent, the lookups below find nothing
        // and the buttons stay unwired.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; it is used here without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean resuming = false;

        // -1 here means the app name id is not looked up yet.
        if (fallbackNameRes == -1) {
            fallbackNameRes = AppUtils.getAppNameResId(this);
        }

        // Only a recreation restores the track info fields, the status title and the menu flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // resuming is true when a lookup was in progress or the info dialog was open. For
            // example, a pending item with the dialog closed still gives true.
            resuming |= (pendingInfoItem != null) ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is put back in the label right away, before any service broadcast
            // arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                "NeedRefreshAction");
            playlistExpandable = savedInstanceState.
                getBoolean("PlaylistIsExpandable");
        }

        // A saved state means a recreation, so the first track is not auto-played.
        pendingPlaylistLoad = (savedInstanceState == null);
        // If the manager is not already loading, an expandable playlist is requested from it. A
        // plain one is built synchronously from the resource arrays and shown at once.
        if (!Audio186900_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio186900_track_types, R.array.Audio186900_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 when restoring the info dialog, otherwise one day (86400000 ms).
                startPlaylistLoad(showingTrackInfo || resuming ? 0L : 86400000L);
            } else {
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.fileName = "Audio186900/playlist_661809_517578_186900";

                PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio186900_track_files,
                    R.array.Audio186900_track_titles, R.array.Audio186900_track_descriptions,
                        R.array.Audio186900_track_types);
                resourceBuilder.expandMode = ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClass = this.getClass().getName();
                // Built before any service connects; onServiceConnected later hands it over or
                // swaps in the service's matching list.
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // A load is already running, so none is started. Its broadcast arrives once onStart
            // registers the receiver, and on a fresh start the refresh flag is recomputed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio186900_track_types, R.array.Audio186900_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is mid-expansion, the spinner is requested so it appears once the
            // menu exists.
            if (Audio186900_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout through AdManager.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE makes applyThemeColors take the tints from the toolbar theme until a swatch
        // arrives.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Creates the two managed dialogs this screen uses: 2 is the track info view and 3 is the
     * progress shown during a lookup. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        // Both closing paths clear showingTrackInfo, so a recreation does not reopen the dialog.
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
        // Cancelling the spinner stops the running lookup and removes the dialog, so the next
        // lookup builds a fresh one.
        case 3:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(3);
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
     * Builds the toolbar menu. Share is forced into the bar when enabled, and refresh is kept only
     * when the playlist can be expanded. A spinner request made before the menu existed is
     * honoured here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(
                        R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Once refreshItem exists, a pending progressPending shows the spinner.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the superclass's three-argument overload, passing the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup and drops the item and service references, so a late callback
     * finds no task.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
    }

    /**
     * Handles toolbar actions: share, stop, refresh, the shuffle and repeat submenus and
     * go-to-current.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
        case R.id.share:
            String titleArtistAlbumYear = "";
            // A prepared service gives its now-playing text, skipped when it equals no_track, plus
            // the current item's web URL. Otherwise the local current item is described.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                    titleArtistAlbumYear = getString(R.string.listening_to, title);
                }
                AudioItem urlItem = audioService.getCurrentItem();
                if (urlItem != null && urlItem.hasWebUrl()) {
                    if (titleArtistAlbumYear.length() > 0) {
                        titleArtistAlbumYear += " ";
                    }
                    titleArtistAlbumYear += urlItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    titleArtistAlbumYear = describeNowPlaying(playlist.getCurrentItem());
                }
            }

            // With no track text, the share says the user is listening to the app itself.
            if (titleArtistAlbumYear.length() == 0) {
                titleArtistAlbumYear = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackNameRes));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, titleArtistAlbumYear);
            startActivity(intent);

            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is stored before expanding, so refreshTrackList can scroll back
            // to it.
            savePlaylistState();
            expandPlaylist();
            handled = true;
            break;
        // The shuffle entries leave handled false, so the superclass is called too. The repeat
        // entries do something only with a playlist present.
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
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
        // Always answers with the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    /**
     * Stores the scroll row and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Called before each showing of a managed dialog. For 2 it fills the info sections from the
     * trackInfo fields; for 3 it starts the lookup for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section is shown only when its text is non-empty; otherwise its heading,
            // divider and text are all hidden.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                } else {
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                } else {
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                } else {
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog's layout pass;
                            // scrolling before layout would have nothing to scroll.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For a live stream, a metadata fetch runs only when hasNewStatus allows it; otherwise
            // an empty result is shown at once. Other tracks are read from assets or from a file.
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (hasNewStatus(item.uri)) {
                        pendingInfoItem = item;
                        MetadataFetchTask.Callback callback = new Audio186900DownloadCallback(this, item);
                        infoTask = new MetadataFetchTask(callback);
                        ((MetadataFetchTask)infoTask).execute(new String[] { item.uri });
                    } else {
                        // showTrackInfo treats empty() like a failed fetch and shows the title
                        // alone.
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    TrackDetailsCallback callback = new Audio186900TrackDetailsCallback(this, item);
                    if (item.isAsset()) {
                        infoTask = new AssetInfoTask(callback);
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder music and file a.mp3 give music/a.mp3. A null or
                            // empty folder leaves the file name alone.
                            String filePath = folder != null && !"".equals(folder) ?
                                (folder + "/" + filename) : filename;
                            ((AssetInfoTask)infoTask).execute(new AssetFileDescriptor[] {
                                getAssets().openFd(filePath) });
                        } catch (IOException e) {
                            // A failed openFd clears the lookup and posts a task that shows the
                            // info without file details.
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio186900ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        // Items that are not assets go to FileInfoTask with their URI.
                        infoTask = new FileInfoTask(callback);
                        ((FileInfoTask)infoTask).execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending item, for example when dialog 3 is reshown after recreation
                // without one, a task is posted that reports the info could not be read.
                if (handler != null) {
                    handler.post(new Audio186900UnableToGetInfoTask(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffleMode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem modeItem = submenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Starts at OFF so a missing case still checks a valid entry.
                int id = R.id.repeat_mode_off;
                RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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
                MenuItem modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the storage permission result. For codes 1 to 3 with a grant, the stored row is set
     * as that sound type; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending values are cleared for every code, including denials and codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * When coming back from stopped, an expandable playlist is brought up to date. EXPANDED
     * re-expands, SAVED reloads with a one day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio186900_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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

    /**
     * Marks that a configuration change is retaining this instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the info dialog state, the lookup item, the status title and the menu flags so
     * onCreate can rebuild them after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only when a lookup is running; its presence makes onCreate treat the restart as
        // resuming.
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is up; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
     * Reads the player type, binds to AudioService if no bind is pending, registers the three
     * receivers and syncs the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted is set before the bind, so a second onStart before the connection arrives
        // does not bind twice.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent(
                "com.jalterix.meditasimusikaudio.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra(
                "com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registers only when null; onStop unregisters and nulls each receiver, keeping the two
        // calls in pairs.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                "com.jalterix.meditasimusikaudio.broadcast.STATE_CHANGED");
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
            IntentFilter ringtoneFilter = new IntentFilter(
                "com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jalterix.meditasimusikaudio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                "com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Runs before the connection exists on a first start, and then only disables the bar;
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist, cancels cache syncing, unbinds the player, unregisters the
     * receivers and drops cached views. It hides the spinner because the menu may be rebuilt.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving, so two saves do not overlap.
        if (playlistExpandable && !Audio186900_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Either flag means bindService was called in onStart or playTrackAt, so unbinding here
        // matches that call.
        if (serviceBound || serviceStarted) {
            unbindService(serviceConnection);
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
        // Nulled so that updateSeekBar and setTrackTitle look the views up again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Receives the toolbar swatch. A non-white color is applied to the music controls bar, and rgb
     * always goes on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int rgb) {
        if (color != Color.WHITE) {
            toolbarColor = color;
            LinearLayout musicControls =
                (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(rgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalterix.meditasimusikaudio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.jalterix.meditasimusikaudio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to PlaylistManager results: loaded and expanded lists replace the local one, a
     * missing file triggers an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local list is replaced, since it compares the service list
                // with the old local one.
                boolean playlistPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playlistPlaying = (servicePlaylist != null) ?
                        (servicePlaylist.matches(playlist)) : true;
                }

                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist =
                    Audio186900_PlaylistManager.getPlaylist();

                // The stored modes override whatever the file held, so the screen keeps the user's
                // latest choice.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Before any refresh, the service gets the new list with its current track
                    // kept selected.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    // A loaded list is written back to the JSON file after being adjusted.
                    savePlaylistFile();
                    // A service with no playlist counts as playing here and also receives the new
                    // list.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // If the service is paused on this list, the time label starts blinking at
                    // once.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file to load, so the list is built by expanding the resource arrays.
                expandPlaylist();
            } else if ("com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, without saving or seek bar work; the manager
                // has already saved after expanding.
                boolean playlistPlaying = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playlistPlaying = (servicePlaylist != null) ?
                        (servicePlaylist.matches(playlist)) : true;
                }

                RepeatMode repeatMode = loadRepeatMode();
                ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist =
                    Audio186900_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no list came back, so the spinner never stays on.
                hideRefreshProgress();
            } else if ("com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.jalterix.meditasimusikaudio.Audio186900.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                    "com.jalterix.meditasimusikaudio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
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

    /**
     * Applies player broadcasts to the controls, and ignores all of them while the service is on
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isServicePlayingPlaylist()) {
                if ("com.jalterix.meditasimusikaudio.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra(
                        "com.jalterix.meditasimusikaudio.extra.STATE");
                    intent.getIntExtra(
                        "com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE", 0);

                    // valueOf throws on a null or unknown state extra.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Playing resyncs the seek bar, which restarts the seekUpdater loop, and stops
                    // the blink with the label left visible.
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing shows the new title and the pause button, and resets the bar and
                    // the time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar is looked up if onStop cleared it, so a stop after restart
                    // still resets the bar.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio186900.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked, unless it already shows the no_track text.
                        if (statusText != null) {
                            if (!statusText.equals(
                                    getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                    }

                    // Redrawn after any state change so the rows show the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.jalterix.meditasimusikaudio.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                            "com.jalterix.meditasimusikaudio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.jalterix.meditasimusikaudio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra(
                        "com.jalterix.meditasimusikaudio.extra.NOW_PLAYING_TEXT");
                    // Empty or null text becomes no_track. While stopped, a new text is blanked
                    // unless the title already reads no_track.
                    if (text != null && text.length() != 0) {
                        if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(
                                        getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.jalterix.meditasimusikaudio.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.jalterix.meditasimusikaudio.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title; a null message leaves the title
                    // as it is.
                    String errorText = intent.getStringExtra(
                        "com.jalterix.meditasimusikaudio.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    // Brings the cache entries' states in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist, services and list view are read and updated.
         */
        Audio186900 activity;

        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when doInBackground reported a change and the task was not
         * cancelled.
         */
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks every playlist row that has a cache entry, fixes stale flags and states, and
         * returns whether anything changed. It checks for cancellation on each row.
         */
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;

            if (activity.playlist != null &&
                activity.audioCacheService != null) {
                boolean cachingAllowed =
                    CacheSettings.isCacheEnabled();
                boolean downloadsAllowed =
                    CacheSettings.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean servicePlaying =
                        activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // A service on another list gets AudioItem.empty(). currentTrack counts only
                    // together with servicePlaying, so no row is current then.
                    AudioItem currentItem = servicePlaying ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item =
                            activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaUri = item.uri;
                            boolean currentTrack = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(mediaUri)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(mediaUri);
                                if (cacheItem.complete) {
                                    boolean cacheExists = false;
                                    // With caching disabled, cacheExists stays false, so every
                                    // complete entry is marked incomplete. For example, a finished
                                    // download is flagged as incomplete as soon as caching is off.
                                    if (cachingAllowed) {
                                        cacheExists = false;
                                        if (activity.audioCacheService != null) {
                                            if (mediaUri != null &&
                                                mediaUri.length() > 0) {
                                                cacheExists =
                                                    new File(
                                                        activity.audioCacheService.getPath(
                                                            mediaUri)).exists();
                                            }
                                        }
                                    }
                                    if (!cacheExists) {
                                        activity.audioCacheService.setComplete(mediaUri, false);
                                        changed = true;
                                    }
                                }
                                CacheState state = cacheItem.state;
                                // A queued entry starts downloading only when downloads are
                                // allowed and the item is a downloadable non-stream.
                                if (downloadsAllowed &&
                                    state == CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.trackType.isLiveStream()) {
                                            activity.audioCacheService.download(
                                                item.uri, false, false);
                                        }
                                    }
                                } else if (state == CacheState.PLAYING ||
                                    state == CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track is reset to STOPPED.
                                    if (!servicePlaying || !currentTrack) {
                                        activity.audioCacheService.setState(
                                            mediaUri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged when
                            // stopped.
                            if (servicePlaying && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(
                                            mediaUri, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setState(
                                            mediaUri, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(
                                        mediaUri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only file completeness is checked; play states are left as
                    // they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item =
                            activity.playlist.getItem(i);
                        if (item != null) {
                            String mediaUri = item.uri;
                            if (activity.audioCacheService.contains(mediaUri)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(mediaUri);
                                if (cacheItem.complete) {
                                    boolean cacheExists = false;
                                    if (cachingAllowed) {
                                        cacheExists = false;
                                        if (activity.audioCacheService != null) {
                                            if (mediaUri != null &&
                                                mediaUri.length() > 0) {
                                                cacheExists =
                                                    new File(
                                                        activity.audioCacheService.getPath(
                                                            mediaUri)).exists();
                                            }
                                        }
                                    }
                                    if (!cacheExists) {
                                        activity.audioCacheService.setComplete(mediaUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the task's raw AsyncTask types pass results as Object.
            return new Boolean(changed);
        }
    }

    /**
     * On connect, stores the service, syncs the controls and icons, and works out which playlist
     * both sides use.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is read from the binder's serviceReference, so the binder must be a
            // ServiceBinder.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A service already paused on this playlist makes the time label blink from the first
            // frame.
            if (isServicePlayingPlaylist() && audioService.getPlaybackState() ==
                AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // An empty service takes this activity's list. A matching service list replaces the
            // local one and goes into the adapter. Any other list is left to the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // As in refreshTrackList, a fresh start plays track 0 only when the service is
                // stopped, or paused on another playlist.
                playFirstTrackOnFreshStart();
            }

            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, stores the cache service and asks it for the cache stored in
     * Audio186900_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            audioCacheService.requestCache("Audio186900_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Drops playlistTask along with the bound flag.
            cacheBound = false;
            playlistTask = null;
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Builds a row's context menu. Each entry's group id is the action and its item id is the row
     * position, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info (group 6) is offered only when the row has an item; the title falls
                // back to a generic header otherwise.
                menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony, the same rule
            // setAsRingtone enforces.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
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

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static parentChecker.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio186900.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
