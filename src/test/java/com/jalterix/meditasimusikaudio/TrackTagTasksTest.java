/*
 * Checks that AssetInfoTask and FileInfoTask read artist, album and year, and hand one
 * TrackDetails to the callback, or null when the source cannot be read. Each task is started with
 * execute. finish then waits for the background result and drains the main looper, so the callback
 * has run before the assertions read results.
 */
package com.jalterix.meditasimusikaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Robolectric's MediaMetadataRetriever decodes nothing: the tags a decoder would find are registered per data source. */
@RunWith(RobolectricTestRunner.class)
public class TrackTagTasksTest {

	/**
	 * JUnit makes a new instance for each test, so this list starts empty every time.
	 */
	private final List<TrackDetails> results = new ArrayList<>();
	private final TrackDetailsCallback callback = details -> results.add(details);

	/**
	 * Returns the tags in the same order as the expected lists: artist, album, year.
	 */
	private static List<String> tags(TrackDetails details) {
		return Arrays.asList(details.artist, details.album, details.year);
	}

	private static void finish(TrackInfoTask<?, ?> task) throws Exception {
		task.get();
		// Idling the main looper runs whatever the task posted there, including the callback.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void assetTagsAreReadAndTheDescriptorClosed() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AssetFileDescriptor afd = context.getAssets().openFd("Audio186874/track01.wav");
		// The source key must match the descriptor, offset and length the retriever is given for
		// this asset; otherwise the registered tags are not found.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
		AssetInfoTask task = new AssetInfoTask(callback);
		task.execute(afd);
		finish(task);

		assertEquals(Arrays.asList("Artist", "Album", "2015"), tags(results.get(0)));
		// After the task finishes, the asset's descriptor is no longer valid, so the task closed
		// it.
		assertFalse(afd.getParcelFileDescriptor().getFileDescriptor().valid());
	}

	@Test
	public void fileTagsFallBackToAlbumArtistAndLeaveMissingTagsNull() throws Exception {
		// The file need not exist, because the shadow looks up tags by the path string.
		String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "track.wav").getPath();
		// Only the album artist is registered: artist falls back to it, while album and year stay
		// null.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
		FileInfoTask task = new FileInfoTask(callback);
		task.execute(path);
		finish(task);

		assertEquals(Arrays.asList("Band", null, null), tags(results.get(0)));
	}

	@Test
	public void unreadableSourceGivesNullDetails() throws Exception {
		String url = "http://127.0.0.1:9/track.mp3";
		// The registered exception makes the retriever fail on this URL, and the task then reports
		// a single null result.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
		FileInfoTask task = new FileInfoTask(callback);
		task.execute(url);
		finish(task);

		assertEquals(1, results.size());
		assertNull(results.get(0));
	}
}
