/*
 * Implements AudioCache over an insertion-ordered map from full URI to CacheItem. Reads never add
 * entries and return defaults for unknown URIs. Setters go through obtainItem, which creates the
 * entry on the first write, and setState and setSizeAndState then tell the listener. A parcel
 * holds the count followed by each entry's fields in a fixed order, and CREATOR reads them back in
 * that same order.
 */
package com.jalterix.meditasimusikaudio;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries keyed by full URI. The map travels in intents and broadcasts as a Parcelable;
 * the status listener stays behind.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

	/** A shared empty map; its setters do nothing, so no item or listener ever lands on it. */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	/** Read and filled directly by AudioCacheSaver and AudioCacheLoader. */
	final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	/**
	 * A copy built by CREATOR starts without a listener, so one must be set on that copy before it
	 * sends notifications.
	 */
	private StatusListener statusListener;

	public AudioCacheMap() {
	}

	/**
	 * The entry for the URI, made when missing. Null for EMPTY_CACHE, whose setters are ignored.
	 */
	private CacheItem obtainItem(String fullPath) {
		// The check is by identity: any other empty map is an ordinary map and does take items.
		if (this == EMPTY_CACHE)
			return null;

		CacheItem item = items.get(fullPath);
		if (item == null) {
			item = new CacheItem();
			items.put(fullPath, item);
		}
		return item;
	}

	private void notifyStatus(String fullPath, CacheItem.CacheState state) {
		if (statusListener != null)
			statusListener.onStatusChanged(fullPath, state);
	}

	@Override
	public void setStatusListener(StatusListener listener) {
		if (this == EMPTY_CACHE)
			return;

		statusListener = listener;
	}

	@Override
	public CacheItem getItem(String fullPath) {
		// The stored item itself is returned, so changing it changes the cache; an unknown URI
		// gets CacheItem.empty() and nothing is added.
		CacheItem item = items.get(fullPath);
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public String getDirectory() {
		// The path is computed on every call from the application context's files directory, and
		// nothing here creates the folder.
		return new File(AndromoApplication.getAppContext().getFilesDir(), "audio_cache").getPath();
	}

	@Override
	public boolean contains(String fullPath) {
		return items.containsKey(fullPath);
	}

	@Override
	public boolean isInCache(String fullPath) {
		CacheItem item = items.get(fullPath);
		// An entry whose complete flag is false, such as one still being fetched, counts as not
		// cached.
		return item != null && item.complete;
	}

	@Override
	public CacheItem.CacheState getState(String fullPath) {
		CacheItem item = items.get(fullPath);
		return (item != null) ? item.state : CacheItem.CacheState.NONE;
	}

	@Override
	public String getPath(String fullPath) {
		CacheItem item = items.get(fullPath);
		return (item != null) ? item.path : "";
	}

	@Override
	public String getName(String fullPath) {
		CacheItem item = items.get(fullPath);
		return (item != null) ? item.name : "";
	}

	@Override
	public void setSize(String fullPath, int size) {
		CacheItem item = obtainItem(fullPath);
		if (item != null)
			item.size = size;
	}

	@Override
	public void setSizeAndState(String fullPath, int size, CacheItem.CacheState state) {
		CacheItem item = obtainItem(fullPath);
		if (item != null) {
			item.size = size;
			item.state = state;
			// The listener is told about the new state even when it equals the old one, because no
			// comparison is made.
			notifyStatus(fullPath, state);
		}
	}

	@Override
	public void setState(String fullPath, CacheItem.CacheState state) {
		CacheItem item = obtainItem(fullPath);
		if (item != null) {
			item.state = state;
			notifyStatus(fullPath, state);
		}
	}

	/** Stores the path and, as the name, its last segment. */
	@Override
	public void setPath(String fullPath, String file) {
		CacheItem item = obtainItem(fullPath);
		if (item != null) {
			item.path = file;
			// For example, "/files/audio_cache/ab12.mp3" stores the name "ab12.mp3".
			item.name = new File(file).getName();
		}
	}

	/** The listener is not told: the service sets complete just before the state changes. */
	@Override
	public void setComplete(String fullPath, boolean complete) {
		CacheItem item = obtainItem(fullPath);
		if (item != null)
			item.complete = complete;
	}

	/**
	 * The directory, then the hex SHA-1 of the URI and the extension of the URI's last segment
	 * (".mp3" when it has none).
	 */
	@Override
	public String createPath(String fullPath) {
		String extension = ".mp3";
		String segment = Uri.parse(fullPath).getLastPathSegment();
		if (segment != null) {
			int dot = segment.lastIndexOf('.');
			if (dot >= 0 && dot < segment.length() - 1)
				extension = segment.substring(dot);
		}
		// The SHA-1 gives 40 hex characters and depends only on the URI, so the same URI always
		// maps to the same file name.
		return getDirectory() + "/" + sha1Hex(fullPath) + extension;
	}

	private static String sha1Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			// Masking with 0xff turns each signed byte into 0–255, so a byte of -1 formats as "ff"
			// with two digits.
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has SHA-1
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The count is written first so that CREATOR knows how many entries to read, and the field
		// order must match CREATOR exactly.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeString(item.name);
			out.writeInt(item.size);
			out.writeInt(item.complete ? 1 : 0);
			// The state is written by name, so renaming a CacheState constant stops older data
			// from reading back.
			out.writeString(item.state.name());
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				String key = in.readString();
				CacheItem item = new CacheItem();
				item.path = in.readString();
				item.name = in.readString();
				item.size = in.readInt();
				item.complete = in.readInt() != 0;
				// valueOf throws IllegalArgumentException for a name that is not a CacheState
				// constant.
				item.state = CacheItem.CacheState.valueOf(in.readString());
				map.items.put(key, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
