/*
 * Reads the FILENAME extra on the IntentService worker thread, parses the JSON into an
 * AudioCacheMap and broadcasts the outcome. While loading, transient states are rewritten, so an
 * entry never comes back as DOWNLOADING, PLAYING, STREAMING or PAUSED.
 */
package com.jalterix.meditasimusikaudio;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the private cache file FILENAME written by AudioCacheSaver and sends the map in a LOADED
 * broadcast. A missing file loads as an empty map, so the service still gets a loaded name to
 * save under; an unreadable one gives ERROR. FILENAME is echoed in either case.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.FILENAME");

		// This stays null only when reading or parsing fails, and that selects the ERROR broadcast
		// below.
		AudioCacheMap cache = null;
		try {
			cache = load(fileName);
		} catch (FileNotFoundException e) {
			cache = new AudioCacheMap();
		} catch (IOException | JSONException | IllegalArgumentException e) {
			// IllegalArgumentException: a state name that is not a CacheState
			e.printStackTrace();
		}

		Intent resultIntent = new Intent();
		if (cache != null) {
			resultIntent.setAction("com.jalterix.meditasimusikaudio.AudioCacheLoader.broadcast.LOADED");
			resultIntent.putExtra("com.jalterix.meditasimusikaudio.extra.AUDIO_CACHE", cache);
		} else {
			resultIntent.setAction("com.jalterix.meditasimusikaudio.AudioCacheLoader.broadcast.ERROR");
		}
		// Every category on the intent must appear in a receiver's filter, so listeners must
		// declare DEFAULT to get this broadcast.
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FILENAME", fileName);
		sendBroadcast(resultIntent);
	}

	private AudioCacheMap load(String fileName) throws IOException, JSONException {
		// The whole file is read into memory 8 KB at a time before parsing, and the finally block
		// closes the stream even when a read fails.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = openFileInput(fileName);
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				bytes.write(buffer, 0, count);
		} finally {
			in.close();
		}

		AudioCacheMap cache = new AudioCacheMap();
		// Only the "items" array is read, and the "version" field that the saver writes is
		// ignored. A missing key or a wrong type throws JSONException, which fails the whole load
		// instead of skipping that entry.
		JSONArray items = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject json = items.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.path = json.getString("path");
			item.name = json.getString("name");
			item.size = json.getInt("size");
			item.complete = json.getBoolean("complete");
			item.state = CacheItem.CacheState.valueOf(json.getString("state"));
			// Nothing is downloading or playing in a new process: an interrupted download is
			// queued again and a track that was playing is stopped.
			if (item.state == CacheItem.CacheState.DOWNLOADING) {
				item.state = CacheItem.CacheState.QUEUED;
			} else if (item.state == CacheItem.CacheState.PLAYING || item.state == CacheItem.CacheState.STREAMING
					|| item.state == CacheItem.CacheState.PAUSED) {
				item.state = CacheItem.CacheState.STOPPED;
			}
			// The uri becomes the map key. If the file repeats a uri, put keeps the last entry's
			// values at the position of the first.
			cache.items.put(json.getString("uri"), item);
		}
		return cache;
	}
}
