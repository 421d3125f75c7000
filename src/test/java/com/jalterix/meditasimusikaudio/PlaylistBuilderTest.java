/*
 * Exercises Playlist.PlaylistBuilder against a loopback HTTP server that serves a PLS playlist, an
 * M3U playlist and a /slow.pls path that holds its connection open. The tests check three things:
 * playlist entries expand in place into live-stream items, an expansion that adds nothing builds
 * null, and cancel() from another thread ends a blocked download. Two latches coordinate the slow
 * case. The handler counts down requested when the request arrives, then waits on release.
 * stopServer always counts release down, so no handler thread outlives the test.
 */
package com.jalterix.meditasimusikaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistBuilderTest {

	private HttpServer server;
	private final CountDownLatch requested = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Only entry 1 has a Title line, so entry 2 must fall back to the parent track's title.
		serve("/radio.pls", "[playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1:1/one\nTitle1=Station One\nFile2=http://127.0.0.1:1/two\n");
		// The #EXTINF title applies to the URL right after it only; the fourth URL gets the
		// parent's title.
		serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,Station Three\nhttp://127.0.0.1:1/three\nhttp://127.0.0.1:1/four\n");
		server.createContext("/slow.pls", exchange -> {
			requested.countDown();
			try {
				// The bounded wait keeps a failing test from holding a server thread forever.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.close();
		});
		// A cached pool lets the slow handler block without stalling the other contexts.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	@After
	public void stopServer() {
		release.countDown();
		server.stop(0);
	}

	private void serve(String path, String body) {
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	@Test
	public void playlistEntriesExpandIntoLiveStreams() {
		// The type strings are matched without regard to case, as "PLAYLIST" shows. The asset
		// between the two playlists keeps its place in the expanded order.
		Playlist playlist = new Playlist.PlaylistBuilder("Audio186874/p", "T").addTracks(
				new String[] {url("/radio.pls"), "track01.wav", url("/radio.m3u")},
				new String[] {"Pls entry", "Asset", "M3u entry"},
				new String[] {"pls desc", "", "m3u desc"},
				new String[] {"playlist", "asset", "PLAYLIST"}).build();

		// Columns are uri, title and description; the description always comes from the parent
		// entry, and a missing per-entry title falls back to the parent's.
		String[][] expected = {
				{"http://127.0.0.1:1/one", "Station One", "pls desc"},
				{"http://127.0.0.1:1/two", "Pls entry", "pls desc"},
				{"track01.wav", "Asset", ""},
				{"http://127.0.0.1:1/three", "Station Three", "m3u desc"},
				{"http://127.0.0.1:1/four", "M3u entry", "m3u desc"}};
		assertEquals(expected.length, playlist.size());
		for (int i = 0; i < expected.length; i++) {
			AudioItem item = playlist.getItem(i);
			assertEquals(expected[i][0], item.uri);
			assertEquals(expected[i][1], item.title);
			assertEquals(expected[i][2], item.description);
			assertEquals(i == 2 ? AudioItem.TrackType.ASSET : AudioItem.TrackType.LIVE_STREAM, item.trackType);
		}
		// folder is the part of the builder's first argument before the slash.
		assertEquals("Audio186874", playlist.folder);
	}

	@Test
	public void expansionThatAddsNothingBuildsNull() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio186874/p", "T");
		// No context is registered for /missing.pls, so the server answers 404 and the expansion
		// yields no tracks.
		assertNull(builder.addTracks(new String[] {url("/missing.pls")}, new String[] {"x"}, new String[] {""},
				new String[] {"playlist"}).build());
	}

	@Test
	public void cancelClosesAPendingDownload() throws Exception {
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio186874/p", "T");
		Thread worker = new Thread(() -> builder.addTracks(new String[] {url("/slow.pls"), "track01.wav"},
				new String[] {"x", "y"}, new String[] {"", ""}, new String[] {"playlist", "asset"}));
		worker.start();
		// Cancelling only after the request is in flight means cancel must break an open download,
		// not just prevent one.
		assertTrue(requested.await(10, TimeUnit.SECONDS));

		builder.cancel();
		worker.join(5000);

		// Returning within the join shows that cancel closed the connection; otherwise the handler
		// would hold it for up to ten seconds.
		assertFalse("addTracks still waits for the server", worker.isAlive());
		assertTrue(builder.isCancelled());
		// A cancelled builder builds null even if some tracks were added.
		assertNull(builder.build());
	}

	@Test
	public void typeEntriesAreReadOrInferredFromTheFile() {
		// A type name that matches, in any case, wins. A blank, null or unknown name is inferred
		// from the file: an http(s) URL gives URL, an absolute path or file: URI gives FILE, and a
		// bare name gives ASSET.
		assertEquals(AudioItem.TrackType.LIVE_STREAM, AudioItem.TrackType.fromString("Live_Stream", "http://h/s"));
		assertEquals(AudioItem.TrackType.URL, AudioItem.TrackType.fromString("", "https://h/a.mp3"));
		assertEquals(AudioItem.TrackType.FILE, AudioItem.TrackType.fromString("unknown", "/sdcard/a.mp3"));
		assertEquals(AudioItem.TrackType.FILE, AudioItem.TrackType.fromString(null, "file:///a.mp3"));
		assertEquals(AudioItem.TrackType.ASSET, AudioItem.TrackType.fromString("", "track01.wav"));
	}
}
