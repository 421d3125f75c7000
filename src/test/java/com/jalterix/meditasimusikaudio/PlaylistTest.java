/*
 * Exercises Playlist and AudioItem: stepping through tracks under each repeat mode, shuffling,
 * lookups by index, URI and id, and an AudioItem round trip through a Parcel. Each test builds its
 * own playlist through the helper, so no state is shared between tests, and the Robolectric runner
 * supplies the Android Parcel that the last test needs.
 */
package com.jalterix.meditasimusikaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Builds a playlist with the given id, a fixed title and one file per track, named by
	 * position. For example, 3 gives track0.wav, track1.wav and track2.wav.
	 */
	private static Playlist playlist(String id, int tracks) {
		String[] files = new String[tracks];
		String[] texts = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "track" + i + ".wav";
			// One array of empty strings is passed for all three text columns, and none of the
			// assertions read those columns.
			texts[i] = "";
		}
		return new Playlist.PlaylistBuilder(id, "T").addTracks(files, texts, texts, texts).build();
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode() {
		Playlist p = playlist("a/p", 3);
		// The first manual step on a new playlist lands on index 0.
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(-1);
		// Stepping back from -1 wraps to the last track: index 2 of three.
		p.previous();
		assertEquals(2, p.getCurrentIndex());

		// OFF: a manual step wraps, the end of the last track stops
		assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		// In the default mode, completion of the last track returns false instead of wrapping.
		assertFalse(p.advance(Playlist.AdvanceReason.COMPLETED));

		// With repeatMode set to ALL_TRACKS, completion of track 2 wraps to 0.
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());

		// ONE_TRACK replays index 0 on completion, yet a manual step still moves on to 1.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(0, p.getCurrentIndex());
		p.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, p.getCurrentIndex());
	}

	@Test
	public void shuffleChangesOnlyThePlayOrderAndStartsAtTheCurrentTrack() {
		// With twelve tracks, a shuffle is very unlikely to leave the natural order, and the
		// hasSameOrder check below depends on that.
		Playlist p = playlist("a/p", 12);
		AudioItem third = p.getItem(2);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The current index is set before shuffle() so that the shuffled order begins at track 2.
		p.setCurrentIndex(2);
		p.shuffle();

		assertTrue(p.hasSameOrder(p));
		assertFalse(p.hasSameOrder(playlist("a/p", 12)));
		// Shuffling changes only the play order, so getItem still returns the same object for the
		// same index.
		assertSame(third, p.getItem(2));
		Set<Integer> visited = new HashSet<>();
		for (int i = 0; i < 12; i++) {
			p.advance(Playlist.AdvanceReason.MANUAL);
			visited.add(p.getCurrentIndex());
		}
		// Twelve manual steps visit every index once and end back on 2, so the play order is one
		// cycle through all tracks.
		assertEquals(12, visited.size());
		assertEquals(2, p.getCurrentIndex());
	}

	@Test
	public void lookupsOutOfRangeOrOfOtherListsFindNothing() {
		Playlist p = playlist("a/p", 2);
		// An index equal to the size, or a negative one, gives null rather than throwing.
		assertNull(p.getItem(2));
		assertNull(p.getItem(-1));
		// URIs are matched against the file names the helper generated; an unknown name gives -1.
		assertEquals(-1, p.indexOfUri("other.wav"));
		assertEquals(1, p.indexOfUri("track1.wav"));
		assertFalse(p.matches(null));
		assertFalse(p.matches(playlist("b/p", 2)));
		// matches compares only the id: "a/p" with one track still matches, while "b/p" does not.
		assertTrue(p.matches(playlist("a/p", 1)));
		assertFalse(p.hasSameOrder(playlist("b/p", 2)));
		assertFalse(AudioItem.areSameTrack(null, p.getItem(0)));
		// Two empty items never count as the same track.
		assertFalse(AudioItem.empty().isSameTrack(AudioItem.empty()));
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = new AudioItem("http://h/a.mp3", "Title", "Desc", AudioItem.TrackType.URL);
		item.artist = "Artist";
		item.year = "1999";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinding is needed before reading; otherwise the read would start at the end of the
		// written data.
		parcel.setDataPosition(0);

		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);

		assertEquals("http://h/a.mp3", copy.uri);
		assertEquals("Title", copy.title);
		assertEquals("Desc", copy.description);
		assertEquals("Artist", copy.artist);
		// album was never set, and its null value survives the round trip.
		assertNull(copy.album);
		assertEquals("1999", copy.year);
		assertEquals(AudioItem.TrackType.URL, copy.trackType);
		parcel.recycle();
	}
}
