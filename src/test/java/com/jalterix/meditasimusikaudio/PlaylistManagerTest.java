/*
 * Drives the generated playlist managers by calling onHandleIntent directly and reading the
 * broadcasts Robolectric records on the application. EXPAND needs a template playlist in the
 * manager's static slot first. With SAVE_AFTER_EXPANDING it broadcasts PLAYLIST_EXPANDED, then
 * PLAYLIST_SAVED, and writes a two-line JSON file: a header line with the format, then a body with
 * id, folder and tracks. LOAD reads that file back into the static slot, or broadcasts
 * PLAYLIST_NOT_LOADED with a STATUS extra. A CANCEL start command turns the next handled intent
 * into one ERROR broadcast. The status is read back through getStatus with the application.
 */
package com.jalterix.meditasimusikaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Actions and broadcasts are prefixed per manager, Audio186874 here, while extra keys share
	 * one prefix for every manager.
	 */
	private static final String PREFIX = "com.jalterix.meditasimusikaudio.Audio186874.PlaylistManager.";
	private static final String EXTRA = "com.jalterix.meditasimusikaudio.PlaylistManager.extra.";
	private static final String FILENAME = "Audio186874_playlist.json";
	private static final String ID = "Audio186874/playlist_661809_517578_186874";

	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs one intent on the manager's worker method, as IntentService would, and returns its broadcasts. */
	private List<Intent> handle(ServiceController<Audio186874_PlaylistManager> controller, Intent intent) {
		// Clearing first makes the returned list hold only this intent's broadcasts.
		shadowOf(app).clearBroadcastIntents();
		controller.get().onHandleIntent(intent);
		return shadowOf(app).getBroadcastIntents();
	}

	private List<Intent> handle(Intent intent) {
		// A fresh service each call; the playlist slot and status outlive it, which is what lets
		// LOAD follow an earlier EXPAND.
		return handle(Robolectric.buildService(Audio186874_PlaylistManager.class).create(), intent);
	}

	/** The screen's expandPlaylist: an empty template in the static slot, then EXPAND with the four arrays. */
	private Intent expandIntent() {
		Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
		// The template's fileName becomes the playlist id, broadcast as PLAYLIST_ID and saved as
		// "id".
		template.fileName = ID;
		Audio186874_PlaylistManager.setCurrentPlaylist(template.build());
		return new Intent(PREFIX + "action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio186874_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio186874_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio186874_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio186874_track_types)
				.putExtra(EXTRA + "FILENAME", FILENAME)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent loadIntent() {
		return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILENAME);
	}

	private void writeFile(String text) throws Exception {
		// Mode 0 is Context.MODE_PRIVATE, which replaces any earlier contents of the file.
		try (FileOutputStream out = app.openFileOutput(FILENAME, 0)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void expandBroadcastsAndSavesTheTracksAsJson() throws Exception {
		List<Intent> sent = handle(expandIntent());

		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
		assertEquals(ID, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
		assertEquals(PlaylistStatus.SAVED, Audio186874_PlaylistManager.getStatus(app));
		List<String> lines = Files.readAllLines(new File(app.getFilesDir(), FILENAME).toPath(), StandardCharsets.UTF_8);
		assertEquals("com.jalterix.meditasimusikaudio.playlist", new JSONObject(lines.get(0)).getString("format"));
		JSONObject body = new JSONObject(lines.get(1));
		assertEquals(ID, body.getString("id"));
		assertEquals("Audio186874", body.getString("folder"));
		JSONArray tracks = body.getJSONArray("tracks");
		// Both resource tracks are saved; index 1 is checked as the second asset track.
		assertEquals(2, tracks.length());
		assertEquals("track02.wav", tracks.getJSONObject(1).getString("uri"));
		assertEquals("Meditasi Malam 186874", tracks.getJSONObject(1).getString("title"));
		assertEquals("ASSET", tracks.getJSONObject(1).getString("type"));
	}

	@Test
	public void loadBroadcastsTheSavedTracks() {
		handle(expandIntent());
		Playlist expanded = Audio186874_PlaylistManager.getCurrentPlaylist();
		// Emptying the slot ensures the playlist checked below comes from the file, not from the
		// expand.
		Audio186874_PlaylistManager.setCurrentPlaylist(null);

		List<Intent> sent = handle(loadIntent());

		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", sent.get(0).getAction());
		// A file saved moments ago loads as FRESH, not SAVED.
		assertEquals(PlaylistStatus.FRESH, Audio186874_PlaylistManager.getStatus(app));
		Playlist loaded = Audio186874_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.matches(expanded));
		assertEquals("Audio186874", loaded.folder);
		assertEquals(expanded.size(), loaded.size());
		for (int i = 0; i < loaded.size(); i++) {
			assertEquals(expanded.getItem(i).uri, loaded.getItem(i).uri);
			assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
			assertEquals(expanded.getItem(i).description, loaded.getItem(i).description);
			// Asset tracks come back as ASSET, so the type string survives the round trip.
			assertEquals(AudioItem.TrackType.ASSET, loaded.getItem(i).trackType);
		}
	}

	@Test
	public void loadReportsMissingStaleAndMalformedFiles() throws Exception {
		// No file has been written yet in this test, giving NOT_FOUND.
		Intent missing = handle(loadIntent()).get(0);
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		// 90,000,000 ms is 25 hours, so this savedAt is old enough to be STALE, even though the
		// file is otherwise well formed.
		long dayAndAnHourAgo = System.currentTimeMillis() - 90000000L;
		writeFile("{\"format\":\"com.jalterix.meditasimusikaudio.playlist\",\"version\":1,\"savedAt\":" + dayAndAnHourAgo + "}\n"
				+ "{\"id\":\"" + ID + "\",\"tracks\":[]}\n");
		Intent stale = handle(loadIntent()).get(0);
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

		// open fails without an exception, and that is reported as ERROR_LOADING
		writeFile("not a playlist\n");
		Intent malformed = handle(loadIntent()).get(0);
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", malformed.getAction());
		assertEquals("ERROR_LOADING", malformed.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void loadOfAnEmptyFileIsNotLoadedWithErrorLoading() throws Exception {
		// An empty file goes through the Audio186877 manager and must give exactly one broadcast,
		// with the stored status also ERROR_LOADING.
		writeFile("");
		String prefix = "com.jalterix.meditasimusikaudio.Audio186877.PlaylistManager.";
		Robolectric.buildService(Audio186877_PlaylistManager.class).create().get()
				.onHandleIntent(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILENAME));

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", sent.get(0).getAction());
		assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio186877_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadThatFailsWithoutThrowingEndsLoading() throws Exception {
		writeFile("not a playlist\n");
		Robolectric.buildService(Audio186900_PlaylistManager.class).create().get()
				.onHandleIntent(new Intent(Audio186900_PlaylistManager.ACTION_LOAD).putExtra(EXTRA + "FILENAME", FILENAME));

		Intent sent = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Audio186900_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, sent.getAction());
		assertEquals("ERROR_LOADING", sent.getStringExtra(EXTRA + "STATUS"));
		// A load that fails without throwing must still clear the loading flag.
		assertFalse(Audio186900_PlaylistManager.isLoading(app));
	}

	@Test
	public void cancelEndsInCancelledStatus() {
		handle(expandIntent());
		// Starting the service with CANCEL sets the cancel state before LOAD is handled on the
		// same instance.
		ServiceController<Audio186874_PlaylistManager> controller =
				Robolectric.buildService(Audio186874_PlaylistManager.class, new Intent(PREFIX + "action.CANCEL")).create().startCommand(0, 1);

		List<Intent> sent = handle(controller, loadIntent());

		// Only the ERROR broadcast is sent; no PLAYLIST_NOT_LOADED follows it.
		assertEquals(1, sent.size());
		assertEquals(PREFIX + "broadcast.ERROR", sent.get(0).getAction());
		assertEquals("CANCELLED_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio186874_PlaylistManager.getStatus(app));
	}

	@Test
	public void cancelBeforeExpandEndsInOneCancelledBroadcast() {
		// EXPAND needs a playlist in the slot; an empty builder's playlist is enough, since
		// cancellation stops it before any work.
		Audio186900_PlaylistManager.setPlaylist(new Playlist.PlaylistBuilder(app).build());
		Robolectric.buildService(Audio186900_PlaylistManager.class, new Intent(Audio186900_PlaylistManager.ACTION_CANCEL))
				.create().startCommand(0, 1).get().onHandleIntent(new Intent(Audio186900_PlaylistManager.ACTION_EXPAND));

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals(Audio186900_PlaylistManager.BROADCAST_ERROR, sent.get(0).getAction());
		assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio186900_PlaylistManager.getStatus(app));
	}
}
