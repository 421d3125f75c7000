/*
 * Holds the playlist, the current item and the playback state, and drives one MediaPlayer that is
 * created on first use and reset for each new track. Commands arrive through onStartCommand. play
 * loads the chosen item and prepares it asynchronously, and the prepared listener then starts it.
 * The completion listener asks the playlist for the next index, and the error listener goes
 * through fail. Every state change passes through setState, which copies the state into the
 * playlist and broadcasts it.
 */
package com.jalterix.meditasimusikaudio;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the Playlist a screen hands over, with one MediaPlayer. The screens bind it to read its
 * state and send their commands with startService, so playback goes on after they unbind. Every
 * change is broadcast (category DEFAULT, this package only); the screens ignore the broadcasts
 * unless the service plays their own playlist.
 */
public class AudioService extends Service {

	/** Sent by name in the STATE extra and saved by name; the mixed case is part of that contract. */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PLAY = "com.jalterix.meditasimusikaudio.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.jalterix.meditasimusikaudio.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.jalterix.meditasimusikaudio.audio.action.STOP";
	private static final String ACTION_NEXT = "com.jalterix.meditasimusikaudio.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "com.jalterix.meditasimusikaudio.audio.action.PREVIOUS";

	private static final String BROADCAST_STATE_CHANGED = "com.jalterix.meditasimusikaudio.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.jalterix.meditasimusikaudio.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.jalterix.meditasimusikaudio.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.jalterix.meditasimusikaudio.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.jalterix.meditasimusikaudio.broadcast.ERROR";

	private static final String EXTRA_TRACK_INDEX = "com.jalterix.meditasimusikaudio.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.jalterix.meditasimusikaudio.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "com.jalterix.meditasimusikaudio.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.jalterix.meditasimusikaudio.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.jalterix.meditasimusikaudio.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.jalterix.meditasimusikaudio.extra.ERROR_MESSAGE";

	/** Offset (ms) at which the next prepared track starts; reset to 0 once used. */
	public int startPosition;

	/**
	 * Set by a screen through setPlaylist and null until then; play, NEXT and PREVIOUS do nothing
	 * while it is null.
	 */
	private Playlist playlist;
	/**
	 * The item loaded into the player; stop sets it to null, and getNowPlayingText and isStreaming
	 * allow for that.
	 */
	private AudioItem currentItem;
	private PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * Created on the first play and reused for later tracks; only onDestroy releases it.
	 */
	private MediaPlayer player;
	/**
	 * True from onPrepared until the next reset; getDuration, getPosition and seekTo check it so
	 * they never query a player without a prepared source.
	 */
	private boolean prepared;
	/**
	 * Only setPlaylist reads this flag.
	 */
	private boolean resumePlayback;
	/** Bind intents currently bound; STOP ends the service only when there are none. */
	private int bindings;
	/** Echoed in STATE_CHANGED; the screens always send 0. */
	private int playerType = PlayerType.STREAM.ordinal();

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			prepared = true;
			// A value of 0 or less starts at the beginning, and the value is cleared after every
			// prepare, so it applies to one track only.
			if (startPosition > 0) {
				mp.seekTo(startPosition);
			}
			startPosition = 0;
			// Playing is set only here and on resume from pause, so a screen sees Preparing until
			// the source is ready.
			mp.start();
			setState(PlaybackState.Playing);
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// The playlist applies the repeat mode: ONE_TRACK stays, ALL_TRACKS wraps, OFF ends.
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
				// The index that advance chose is loaded afresh, even when repeat keeps the same
				// track, because the state at completion is not Paused.
				play(playlist.getCurrentIndex());
			}
			else {
				stop();
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			fail("MediaPlayer error " + what + " (" + extra + ")");
			// Returning true marks the error as handled, so MediaPlayer does not also call the
			// completion listener.
			return true;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind is counted once, and onRebind counts later binds because onUnbind returns
		// true.
		bindings++;
		return new ServiceBinder<>(this);
	}

	@Override
	public void onRebind(Intent intent) {
		bindings++;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		bindings--;
		// Asks for onRebind, so that a later bind is counted again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// An intent without this extra keeps the last player type.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action)) {
			// -1 means no index was given, and play treats it like any other invalid index.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		}
		else if (ACTION_PAUSE.equals(action)) {
			// In Preparing or Stopped the pause is ignored, so the player is touched only while it
			// plays.
			if (playbackState == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
			// While a screen is still bound, the service stays alive after stopping so the
			// screen's getters keep working.
			if (bindings == 0) {
				stopSelf();
			}
		}
		else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// Unlike NEXT, the result of previous is not checked: the track at whatever index
				// it leaves is played.
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		// START only binds: nothing to do.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			// Frees the player's native resources when the service ends.
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Replaces the list without stopping playback; with setResumePlayback(true) its current track starts by itself. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Playback starts only when the current index is valid; otherwise the service stays idle
		// until a PLAY command arrives.
		if (resumePlayback && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
			play(playlist.getCurrentIndex());
		}
	}

	public void setResumePlayback(boolean resume) {
		resumePlayback = resume;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	/** Length in ms; -1 before the track is prepared and for a live stream. */
	public int getDuration() {
		// For example, a prepared three-minute file gives 180000 and a prepared live stream gives
		// -1.
		return prepared && !currentItem.trackType.isLiveStream() ? player.getDuration() : -1;
	}

	/** Position in ms; -1 when no track is prepared. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public String getNowPlayingText() {
		// This never returns null, so the text can go straight into a broadcast extra.
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** Playing from the network rather than from an asset or a file. */
	public boolean isStreaming() {
		return currentItem != null && (currentItem.trackType == AudioItem.TrackType.URL || currentItem.trackType.isLiveStream());
	}

	public void seekTo(int positionMillis) {
		if (prepared) {
			// POSITION_CHANGED carries the requested position, not a position read back from the
			// player.
			player.seekTo(positionMillis);
			Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, positionMillis);
			sendBroadcast(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		// Without a playlist the change is dropped; the mode is stored on the playlist, so it
		// follows the list and not the service.
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/**
	 * Plays the track at a display index of the playlist; an invalid index means the first track
	 * of the play order. A track paused on is resumed, any other is loaded and prepared.
	 */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		// For an invalid index the playlist is set to -1 and advanced once, and the index it lands
		// on is the one played.
		if (!playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(-1);
			playlist.advance(Playlist.AdvanceReason.MANUAL);
			index = playlist.getCurrentIndex();
		}
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// Resuming happens only when paused on the same uri; any other case loads the track from
		// the start, even if it is the same track.
		if (playbackState == PlaybackState.Paused && AudioItem.areSameTrack(currentItem, item)) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}

		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(preparedListener);
			player.setOnCompletionListener(completionListener);
			player.setOnErrorListener(errorListener);
		}
		// reset puts the player back in the idle state so that setDataSource can be called again,
		// and prepared is cleared before the new source loads.
		player.reset();
		prepared = false;
		currentItem = item;
		try {
			if (item.isAsset()) {
				// An asset is opened as a descriptor with an offset and length, because it sits
				// inside the app's package file.
				AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.folder));
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally {
					// The player does not need the descriptor to stay open after setDataSource
					// returns, so it is closed at once.
					afd.close();
				}
			}
			else {
				// Files, web URLs and live streams all go through the uri string.
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		}
		catch (IOException | IllegalArgumentException | IllegalStateException e) {
			// On failure no Preparing or track broadcasts are sent; fail sends Stopped and then
			// ERROR.
			fail("Unable to play " + item.uri + ": " + e.getMessage());
			return;
		}
		// Preparing is broadcast before NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED, so receivers
		// learn the state first.
		setState(PlaybackState.Preparing);
		Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		sendBroadcast(intent);
		sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
	}

	/** Stops and resets the player; the now-playing text becomes empty. */
	private void stop() {
		if (player != null) {
			// The player is stopped only when prepared; for a player that is idle or still
			// preparing, reset alone is used.
			if (prepared) {
				player.stop();
			}
			player.reset();
		}
		prepared = false;
		// With currentItem cleared, getNowPlayingText returns "" and isStreaming returns false.
		currentItem = null;
		setState(PlaybackState.Stopped);
	}

	/** Stops, then reports the error: a screen shows the message in place of the title that Stopped clears. */
	private void fail(String message) {
		stop();
		Intent intent = newBroadcast(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}

	private void setState(PlaybackState state) {
		playbackState = state;
		// The playlist keeps its own copy of the state, so code holding the same Playlist can read
		// it without the service.
		if (playlist != null) {
			playlist.playbackState = state;
		}
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		sendBroadcast(intent);
	}

	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// setPackage limits delivery to receivers in this app.
		intent.setPackage(getPackageName());
		return intent;
	}
}
