/*
 * Takes the AUDIO_CACHE map and the FILENAME from the intent on the IntentService worker thread.
 * It serializes every entry in map order into one JSON object, writes that to FILENAME.tmp and
 * renames it over FILENAME. Missing extras, an I/O or JSON failure, or a failed rename all end in
 * ERROR.
 */
package com.jalterix.meditasimusikaudio;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map to the private file FILENAME as JSON, through FILENAME.tmp, so a
 * failed write leaves the previous file whole. The result goes out as SAVED or ERROR with
 * FILENAME echoed.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.jalterix.meditasimusikaudio.extra.FILENAME");
		AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.jalterix.meditasimusikaudio.extra.AUDIO_CACHE");

		boolean saved = false;
		// A null or empty name, or a missing map, skips the write but still sends ERROR, so every
		// request gets exactly one reply broadcast.
		if (fileName != null && fileName.length() > 0 && cache != null) {
			try {
				saved = save(cache, fileName);
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
		}

		Intent resultIntent = new Intent();
		resultIntent.setAction(saved ? "com.jalterix.meditasimusikaudio.AudioCacheSaver.broadcast.SAVED" : "com.jalterix.meditasimusikaudio.AudioCacheSaver.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.jalterix.meditasimusikaudio.extra.FILENAME", fileName);
		sendBroadcast(resultIntent);
	}

	/**
	 * {"version":1,"items":[{"uri","path","name","size","complete","state"}]}, the state by name.
	 * Returns false when the temporary file could not be renamed.
	 */
	private boolean save(AudioCacheMap cache, String fileName) throws IOException, JSONException {
		JSONArray items = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject json = new JSONObject();
			json.put("uri", entry.getKey());
			json.put("path", item.path);
			json.put("name", item.name);
			json.put("size", item.size);
			json.put("complete", item.complete);
			json.put("state", item.state.name());
			items.put(json);
		}
		JSONObject root = new JSONObject();
		root.put("version", 1);
		root.put("items", items);

		String tmpName = fileName + ".tmp";
		// MODE_PRIVATE overwrites instead of appending, so a .tmp left over from an earlier
		// attempt is replaced.
		OutputStream out = openFileOutput(tmpName, MODE_PRIVATE);
		try {
			out.write(root.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}

		File tmpFile = getFileStreamPath(tmpName);
		// renameTo returns false instead of throwing when it cannot replace the target, and that
		// false becomes the ERROR result.
		return tmpFile.renameTo(getFileStreamPath(fileName));
	}
}
