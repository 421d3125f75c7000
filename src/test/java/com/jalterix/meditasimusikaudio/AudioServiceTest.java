/*
 * Tests AudioService playback using a real asset playlist and Robolectric's MediaPlayer shadow.
 * setUp registers the track durations, captures each MediaPlayer the service creates, builds the
 * Audio186874 playlist from resources and gives it to a started service. command sends a playback
 * action and a track index to onStartCommand, then idles the main looper. The tests read the
 * newest STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED or ERROR broadcast, plus the playlist's index and
 * state.
 */
package com.jalterix.meditasimusikaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Robolectric's MediaPlayer decodes nothing: each asset is registered with a duration. setDataSource(fd, offset,
 * length) records toDataSource(fd, offset, length), keyed by default on the descriptor object, which openFd makes
 * anew each time; keyed on the offset instead, the test's descriptor and the service's match.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String PREFIX = "com.jalterix.meditasimusikaudio.";

	private final Application context = RuntimeEnvironment.getApplication();
	private AudioService service;
	private Playlist playlist;
	private MediaPlayer player;

	@Before
	public void setUp() throws IOException {
		// Set before addMediaInfo so the keys registered below use the same offset-based transform
		// the service's calls will produce.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// MediaInfo takes a duration and a preparation delay. track01 lasts 1000 ms, track02 lasts
		// 2000 ms, and both are prepared at once.
		ShadowMediaPlayer.addMediaInfo(asset("track01.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(asset("track02.wav"), new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Keeps the latest player created, so the tests can inspect or fail the one the service is
		// using.
		ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		// The resource arrays must list track01.wav before track02.wav, so index 0 lasts 1000 ms
		// and index 1 lasts 2000 ms.
		builder.fileName = "Audio186874/playlist_661809_517578_186874";
		playlist = builder.fromResources(context, R.array.Audio186874_track_files, R.array.Audio186874_track_titles,
				R.array.Audio186874_track_descriptions, R.array.Audio186874_track_types).build();
		service = Robolectric.setupService(AudioService.class);
		service.setPlaylist(playlist);
	}

	private DataSource asset(String name) throws IOException {
		AssetFileDescriptor afd = context.getAssets().openFd("Audio186874/" + name);
		return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	}

	private void command(String action, int trackIndex) {
		Intent intent = new Intent(PREFIX + "audio.action." + action);
		// Commands that select no track pass -1.
		intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(context).getBroadcastIntents();
		// Scans from the end so the newest broadcast with that action is returned.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ((PREFIX + "broadcast." + action).equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	private String lastState() {
		// The state name as broadcast, such as Playing, Paused or Stopped. This throws if no state
		// change has been sent yet.
		return lastBroadcast("STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE");
	}

	@Test
	public void playNextPauseStop() {
		command("PLAY", 0);
		assertEquals("Playing", lastState());
		assertEquals("Meditasi Pagi 186874", lastBroadcast("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
		// The duration comes from the MediaInfo registered for track01.
		assertEquals(1000, service.getDuration());

		command("NEXT", -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Playing", lastState());
		assertEquals("Meditasi Malam 186874", service.getNowPlayingText());

		command("PAUSE", -1);
		assertEquals("Paused", lastState());
		assertFalse(player.isPlaying());

		// After STOP the playlist itself holds Stopped and the now-playing text is empty.
		command("STOP", -1);
		assertEquals("Stopped", lastState());
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
		assertEquals("", service.getNowPlayingText());
	}

	@Test
	public void trackEndFollowsTheRepeatMode() {
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		command("PLAY", 1);
		// Idling just past track02's 2000 ms makes it complete. With ALL_TRACKS the last track
		// wraps around to index 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Playing", lastState());

		// ONE_TRACK repeats track01: after its 1000 ms the index stays 0 and playback goes on.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("Playing", lastState());

		// With OFF, finishing the last track stops playback instead of wrapping.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		command("PLAY", 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
		assertEquals("Stopped", lastState());
	}

	@Test
	public void unplayableSourceAndPlayerErrorAreReported() throws IOException {
		// setDataSource for track02 now throws, so PLAY 1 must report ERROR with a message and end
		// Stopped.
		ShadowMediaPlayer.addException(asset("track02.wav"), new IOException("cannot decode"));
		command("PLAY", 1);
		assertNotNull(lastBroadcast("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		assertEquals("Stopped", lastState());

		command("PLAY", 0);
		// A runtime error from track01's player gives a second ERROR broadcast and again leaves
		// playback Stopped.
		shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals(2, shadowOf(context).getBroadcastIntents().stream().filter(i -> (PREFIX + "broadcast.ERROR").equals(i.getAction())).count());
		assertEquals("Stopped", lastState());
	}
}
