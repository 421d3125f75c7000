/*
 * Runs MetadataFetchTask against a local HTTP server and records every callback in arrival order,
 * so the tests can check both the parsed statistics and the error-then-empty sequence. The server
 * answers only at /7.html and only to agents starting with Mozilla/. A passing test therefore
 * shows that the task builds the /7.html address from the stream's host and sends a browser agent.
 * Each fetch blocks until the background work ends, then drains the main looper so that callbacks
 * posted there run before the assertions.
 */
package com.jalterix.meditasimusikaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {

	private HttpServer server;
	private String host;
	/** What /7.html answers to a browser agent; null gives 404. */
	private volatile String page;
	/**
	 * Each entry is either a StreamMetadata from onResult or a "url code" string from onError, so
	 * one list can assert the full order of both kinds.
	 */
	private final List<Object> calls = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free loopback port; the port actually bound is read back
		// into host after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String agent = exchange.getRequestHeaders().getFirst("User-Agent");
			String text = page;
			// Like a v1 server: the page only at /7.html and only for browsers; other agents get the stream.
			if (!exchange.getRequestURI().toString().equals("/7.html") || text == null) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			// Any other agent gets the stream's status line instead of the page, which none of the
			// tests expect to parse.
			byte[] body = (agent != null && agent.startsWith("Mozilla/") ? text : "ICY 200 OK")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		host = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void fetch(String url) throws Exception {
		MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.Callback() {
			@Override
			public void onResult(StreamMetadata metadata) {
				calls.add(metadata);
			}

			@Override
			public void onError(String url, int code) {
				calls.add(url + " " + code);
			}
		});
		task.execute(url);
		// get() waits only for the background step; the callbacks are posted to the main looper,
		// and idle() is what runs them into calls.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsStatisticsFromSevenHtmlOfTheStreamHost() throws Exception {
		page = "<html><head></head><body>12,1,40,100,9,128,Artist - Song, live</body></html>";
		fetch(host + "/stream.mp3?id=1");

		assertEquals(1, calls.size());
		StreamMetadata metadata = (StreamMetadata) calls.get(0);
		// The first six comma-separated numbers map in order to current listeners, status, peak,
		// max, unique listeners and bitrate.
		assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(metadata.currentListeners,
				metadata.status, metadata.peakListeners, metadata.maxListeners, metadata.uniqueListeners,
				metadata.bitrate));
		// Everything after the sixth comma, including later commas, becomes the song title.
		assertEquals("Artist - Song, live", metadata.getSongTitle());
	}

	@Test
	public void reportsErrorWithTheGivenUrlThenEmptyResult() throws Exception {
		String url = host + "/stream";
		page = null;
		fetch(url);

		assertEquals(2, calls.size());
		// The error carries the URL that was passed in, not the derived /7.html address, and comes
		// before the result.
		assertEquals(url + " " + MetadataFetchTask.ERROR_NOT_SHOUTCAST, calls.get(0));
		// A failed fetch still delivers a result, the shared empty instance, so a caller always
		// gets onResult.
		assertSame(StreamMetadata.empty(), calls.get(1));
	}

	@Test
	public void classifiesFailures() throws Exception {
		page = "<html>no statistics</html>";
		fetch(host + "/a");
		page = "<body>12,1,40</body>";
		fetch(host + "/b");
		page = "<body>12,1,forty,100,9,128,Song</body>";
		fetch(host + "/c");
		// With the server stopped, the last fetch cannot connect at all.
		server.stop(0);
		fetch(host + "/d");

		// Page without statistics gives -3, too few fields or a non-numeric field gives -1, and a
		// failed connection gives -2; every error is followed by the empty result.
		assertEquals(Arrays.asList(host + "/a -3", StreamMetadata.empty(), host + "/b -1", StreamMetadata.empty(),
				host + "/c -1", StreamMetadata.empty(), host + "/d -2", StreamMetadata.empty()), calls);
	}
}
