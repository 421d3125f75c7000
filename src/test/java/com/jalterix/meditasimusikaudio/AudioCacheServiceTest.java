/*
 * Drives AudioCacheService through onStartCommand with DOWNLOAD, DELETE, SAVE_CACHE and LOAD_CACHE
 * intents, then checks its broadcasts, cache entries and files. The services it starts are only
 * recorded. runNextStartedService takes the recorded intent, copies it through a Parcel, calls
 * onHandleIntent of FileDownloader, AudioCacheSaver or AudioCacheLoader directly, and then idles
 * the main looper. A loopback HttpServer serves one audio body and one HTML page. The receiver
 * registered in setUp collects every AudioCache broadcast in arrival order for lastBroadcast.
 */
package com.jalterix.meditasimusikaudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService driven by its own intents. The services it starts are run here the way the
 * system would run them, from a parcelled copy of the intent, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PREFIX = "com.jalterix.meditasimusikaudio.";
	/**
	 * Eight known bytes, compared byte for byte with the stored file.
	 */
	private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};

	private HttpServer server;
	private String songUri;
	private String pageUri;
	private Application app;
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back after start to build the
		// uris.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/song.mp3", exchange -> {
			// An audio content type with an exact length is the answer a download is expected to
			// store.
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO);
			}
		});
		// The same .mp3 path shape but an HTML content type, so the failure cannot come from the
		// file name.
		server.createContext("/page.mp3", exchange -> {
			byte[] html = "<html></html>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, html.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(html);
			}
		});
		server.start();
		songUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
		pageUri = "http://127.0.0.1:" + server.getAddress().getPort() + "/page.mp3";

		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// Only these six AudioCache actions are collected. CATEGORY_DEFAULT is added because every
		// category an intent carries must appear in the filter for it to match.
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
			filter.addAction(PREFIX + "AudioCache.broadcast." + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver stays registered for the whole test, so broadcasts build up in
				// order and lastBroadcast picks the newest.
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		// stop(0) closes the server without waiting, and each test then gets a fresh server and
		// port.
		server.stop(0);
	}

	@Test
	public void downloadStoresTheFileOnceAndThenReportsItAlreadyInCache() throws Exception {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();

		download(service, songUri);

		Intent downloaded = lastBroadcast("DOWNLOADED");
		assertNotNull(downloaded);
		// TO_PATH of the DOWNLOADED broadcast names the stored file, which must sit directly
		// inside the service's cache directory.
		File file = new File(downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
		assertEquals(new File(service.getDirectory()), file.getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertTrue(service.isInCache(songUri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getState(songUri));

		// A second DOWNLOAD of the same uri is answered on the main looper with ALREADY_IN_CACHE
		// and must start no new downloader. startId 2 follows the first command.
		service.onStartCommand(downloadIntent(songUri), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(lastBroadcast("ALREADY_IN_CACHE"));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void htmlAnswerIsAnErrorAndLeavesNoFile() throws Exception {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();

		download(service, pageUri);

		assertNotNull(lastBroadcast("ERROR"));
		assertNull(lastBroadcast("DOWNLOADED"));
		assertEquals(CacheItem.CacheState.ERROR, service.getState(pageUri));
		assertFalse(service.isInCache(pageUri));
		// Neither the final path nor its .part companion may be left behind after a failed
		// download.
		assertFalse(new File(service.getPath(pageUri)).exists());
		assertFalse(new File(service.getPath(pageUri) + ".part").exists());
	}

	@Test
	public void deleteRemovesTheFileAndTheItemCanBeDownloadedAgain() throws Exception {
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		download(service, songUri);
		File file = new File(service.getPath(songUri));
		// Runs AsyncTask work on the calling thread, so the DELETE work is finished by the time
		// the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		Intent delete = new Intent(PREFIX + "AudioCache.action.DELETE");
		delete.putExtra(PREFIX + "extra.FROM_URI", songUri);
		service.onStartCommand(delete, 0, 2);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(file.exists());
		assertEquals(file.getPath(), lastBroadcast("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
		assertFalse(service.isInCache(songUri));
		// After deletion the entry goes back to READY, not DOWNLOADED or gone, which lets it be
		// downloaded again.
		assertEquals(CacheItem.CacheState.READY, service.getState(songUri));
	}

	@Test
	public void savedCacheLoadsIntoANewServiceWithInterruptedDownloadsQueued() {
		AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
		// Builds cache state directly instead of downloading: one complete DOWNLOADED entry of
		// 1500 bytes and one entry caught mid-download.
		first.setPath(songUri, first.createPath(songUri));
		first.setSizeAndState(songUri, 1500, CacheItem.CacheState.DOWNLOADED);
		first.setComplete(songUri, true);
		first.setState(pageUri, CacheItem.CacheState.DOWNLOADING);

		Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE");
		save.putExtra(PREFIX + "extra.FILENAME", "test_cache.dat");
		// SAVE_CACHE only starts AudioCacheSaver. The next call runs it, and it must broadcast
		// SAVED with the same file name.
		first.onStartCommand(save, 0, 1);
		runNextStartedService();
		assertEquals("test_cache.dat", lastBroadcast("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

		// A fresh service starts with an empty cache, so everything it reports after LOAD_CACHE
		// comes from the saved file.
		AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent load = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE");
		load.putExtra(PREFIX + "extra.FILENAME", "test_cache.dat");
		second.onStartCommand(load, 0, 1);
		runNextStartedService();

		assertNotNull(lastBroadcast("LOADED"));
		CacheItem song = second.getItem(songUri);
		assertEquals(first.getPath(songUri), song.path);
		assertEquals(first.getName(songUri), song.name);
		assertEquals(1500, song.size);
		assertTrue(song.complete);
		assertEquals(CacheItem.CacheState.DOWNLOADED, song.state);
		// An entry saved while DOWNLOADING loads as QUEUED, not as DOWNLOADING.
		assertEquals(CacheItem.CacheState.QUEUED, second.getState(pageUri));
	}

	private Intent downloadIntent(String uri) {
		Intent intent = new Intent(PREFIX + "AudioCache.action.DOWNLOAD");
		intent.putExtra(PREFIX + "extra.FROM_URI", uri);
		return intent;
	}

	/** Sends DOWNLOAD and runs the FileDownloader it starts. */
	private void download(AudioCacheService service, String uri) {
		// The command itself only starts FileDownloader. The transfer happens when
		// runNextStartedService runs it.
		service.onStartCommand(downloadIntent(uri), 0, 1);
		runNextStartedService();
	}

	/**
	 * Runs the next service the app started, as the system would: on a parcelled copy of its
	 * intent. Then the broadcasts it sent are delivered.
	 */
	private void runNextStartedService() {
		// getNextStartedService removes the intent it returns, so each call handles exactly one
		// start.
		Intent started = shadowOf(app).getNextStartedService();
		Parcel parcel = Parcel.obtain();
		// Writing the intent out and reading it back makes its extras go through parcelling, as
		// they do when the system delivers an intent.
		started.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent intent = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// The copied extras are unparcelled with this class loader, which can load the app's
		// Parcelable classes.
		intent.setExtrasClassLoader(getClass().getClassLoader());

		String name = intent.getComponent().getClassName();
		if (name.equals(FileDownloader.class.getName())) {
			// create runs onCreate. onHandleIntent is then called on the test thread instead of an
			// IntentService worker, and destroy runs onDestroy.
			ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, intent).create();
			controller.get().onHandleIntent(intent);
			controller.destroy();
		} else if (name.equals(AudioCacheSaver.class.getName())) {
			ServiceController<AudioCacheSaver> controller = Robolectric.buildService(AudioCacheSaver.class, intent).create();
			controller.get().onHandleIntent(intent);
			controller.destroy();
		} else {
			// Any other component is taken to be AudioCacheLoader.
			ServiceController<AudioCacheLoader> controller = Robolectric.buildService(AudioCacheLoader.class, intent).create();
			controller.get().onHandleIntent(intent);
			controller.destroy();
		}
		// Broadcasts sent by the service reach the receiver only on the main looper, so it is
		// idled before the caller checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent lastBroadcast(String action) {
		// Returns the newest broadcast with that action, or null if none arrived.
		Intent found = null;
		for (Intent intent : broadcasts) {
			if ((PREFIX + "AudioCache.broadcast." + action).equals(intent.getAction()))
				found = intent;
		}
		return found;
	}
}
