/*
 * Holds an ordered list of AudioItems with its metadata and a current-track cursor. It steps
 * forward or back through either display order or a shuffled order that is built lazily.
 * PlaylistFile saves and reloads the list as a two-line JSON file, written through a temp file and
 * a rename. PlaylistBuilder assembles a list either from resource arrays or by downloading .pls
 * and .m3u entries into live streams. Both nested classes expose volatile cancel, pending and
 * running flags, so a worker thread can run them while the main thread cancels and polls. Mode and
 * track types are stored by enum name, so renaming a constant makes saved files fall back to
 * defaults.
 */
package com.jalterix.meditasimusikaudio;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The track list one screen shows and hands to AudioService; one instance is shared by both.
 * Rows and all indexes are display order; shuffling only changes the play order that advance and
 * previous follow.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL: the next button. COMPLETED: the end of a track, reported by the service. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	public enum ExpandMode { AUTOMATIC }

	/**
	 * One charset for both reading and writing, so the file round-trips regardless of the platform
	 * default.
	 */
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public String id, title, description, author, image, category, folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Not saved by PlaylistFile or set by PlaylistBuilder; it only lives in memory.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final ArrayList<AudioItem> items = new ArrayList<>();
	/**
	 * -1 means no current track; advance and previous treat any index that is not in the play
	 * order like -1.
	 */
	private int currentIndex = -1;
	/** Display indexes in shuffled play order; only followed while shuffleMode is SHUFFLE. */
	private int[] order;

	private Playlist() {
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		// An out-of-range index, including -1, gives null instead of throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public void setCurrentIndex(int index) {
		// Stored unchecked; getCurrentItem returns null for an out-of-range value.
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares by identity, so it finds this very object, not an equal copy loaded from a
			// file.
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches nothing; with duplicate URIs the first match wins.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/** Same logical playlist: template, expanded and loaded copies of one screen match. */
	public boolean matches(Playlist other) {
		// TextUtils.equals treats two null ids as equal, so two playlists without an id match.
		return other != null && TextUtils.equals(id, other.id);
	}

	/** Lets a list shared with the service be shuffled only once. */
	public boolean hasSameOrder(Playlist other) {
		// For example, two copies with the same id, both SEQUENTIAL with three items, each give
		// [0,1,2] and so compare equal.
		return other == this || (matches(other) && Arrays.equals(playOrder(), other.playOrder()));
	}

	/** New random play order with the current item first; display order and indexes stay. */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		// Example: four items with current index 2, shuffled to [3,0,2,1], end as [2,3,0,1].
		Collections.shuffle(indexes);
		if (isValidIndex(currentIndex)) {
			// Boxing forces remove(Object), which drops the value; remove(int) would drop whatever
			// sits at that position.
			indexes.remove(Integer.valueOf(currentIndex));
			indexes.add(0, currentIndex);
		}
		order = new int[indexes.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	/** One step back in play order, wrapping; from no current track to the last one. */
	public void previous() {
		int[] playOrder = preparePlayOrder();
		if (playOrder.length == 0) {
			return;
		}
		int position = positionOf(playOrder, currentIndex);
		// Example: with order [0,1,2], both current 0 (position 0) and current -1 (position -1)
		// move to index 2.
		currentIndex = playOrder[position <= 0 ? playOrder.length - 1 : position - 1];
	}

	/**
	 * One step forward in play order; from no current track to the first one. A manual step wraps
	 * in every repeat mode. At the end of a track ONE_TRACK stays on it, ALL_TRACKS wraps and OFF
	 * returns false after the last track.
	 */
	public boolean advance(AdvanceReason reason) {
		int[] playOrder = preparePlayOrder();
		if (playOrder.length == 0) {
			return false;
		}
		int position = positionOf(playOrder, currentIndex);
		// A current index that is not in the order, including -1, jumps to the first track and
		// counts as a move.
		if (position == -1) {
			currentIndex = playOrder[0];
			return true;
		}
		// Returning true without moving makes the caller replay the same track.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		position++;
		if (position == playOrder.length) {
			// Example: three tracks, current at position 2, COMPLETED with OFF: position becomes
			// 3, which equals the length, so the method returns false and currentIndex stays on
			// the last track.
			if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = playOrder[position];
		return true;
	}

	private int[] preparePlayOrder() {
		// Rebuilds when no order exists or the item count changed, so a stale order never points
		// past the items.
		if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.length != items.size())) {
			shuffle();
		}
		return playOrder();
	}

	private int[] playOrder() {
		// In SEQUENTIAL mode a saved shuffle is ignored but kept, so switching back to SHUFFLE
		// resumes it; the sequential array is new on every call.
		if (shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size()) {
			return order;
		}
		int[] sequential = new int[items.size()];
		for (int i = 0; i < sequential.length; i++) {
			sequential[i] = i;
		}
		return sequential;
	}

	private static int positionOf(int[] playOrder, int index) {
		// Linear search; returns -1 when the index does not occur.
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/** Nothing to initialise; kept for the screens' existing calls. */
	public static void ensureInitialized() {
	}

	/** True when any entry is of type playlist, which the screen's PlaylistManager must expand. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		String[] types = context.getResources().getStringArray(typesResId);
		String[] files = context.getResources().getStringArray(filesResId);
		// The types array sets the length; a type with no matching file entry is checked with a
		// null file.
		for (int i = 0; i < types.length; i++) {
			if (AudioItem.TrackType.fromString(types[i], i < files.length ? files[i] : null).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The JSON file of one playlist in app-private storage: a header line (format, version,
	 * savedAt) that open reads alone, then the playlist on a second line. The PlaylistManagers use
	 * it on their worker thread; state is set to CANCELLED from the main thread.
	 */
	public static class PlaylistFile {

		public enum CancelMode { NONE, CANCELLED }

		/**
		 * open rejects a header whose format differs; VERSION is written but never checked on
		 * read.
		 */
		private static final String FORMAT = "com.jalterix.meditasimusikaudio.playlist";
		private static final int VERSION = 1;

		/**
		 * Volatile so the worker sees a CANCELLED set on the main thread; nothing here resets it
		 * to NONE.
		 */
		public volatile CancelMode state = CancelMode.NONE;
		/**
		 * savedAt from the header, in milliseconds as written by System.currentTimeMillis; open
		 * sets it only on success.
		 */
		public long timestamp;

		private final Playlist playlist;
		private String fileName;
		private volatile boolean failed;
		private volatile boolean pending;
		private volatile boolean running;

		public PlaylistFile() {
			this(null);
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the header; a missing file throws FileNotFoundException. */
		public void open(Context context, String fileName) throws IOException {
			// pending covers the whole read and is cleared in finally, even on an exception or an
			// early return.
			pending = true;
			this.fileName = fileName;
			BufferedReader reader = null;
			try {
				// A file cancelled before opening returns with failed still false and timestamp
				// unchanged.
				if (isCancelled()) {
					return;
				}
				reader = openReader(context, fileName);
				String header = reader.readLine();
				if (isCancelled()) {
					return;
				}
				// An empty file gives a null header; parsing "" then throws JSONException, which
				// marks the file failed.
				JSONObject json = new JSONObject(header == null ? "" : header);
				// optString gives "" for a missing format, so a foreign header marks the file
				// failed instead of throwing.
				if (!FORMAT.equals(json.optString("format"))) {
					failed = true;
					return;
				}
				// getLong throws JSONException when savedAt is missing, which also marks the file
				// failed.
				timestamp = json.getLong("savedAt");
			} catch (JSONException e) {
				failed = true;
			} finally {
				if (reader != null) {
					reader.close();
				}
				pending = false;
			}
		}

		/** Reads the body of the file given to open; null when cancelled or unreadable. */
		public Playlist readPlaylist(Context context) throws IOException {
			running = true;
			BufferedReader reader = null;
			try {
				// Reuses the name recorded by open, so open must run first.
				reader = openReader(context, fileName);
				// Skips the header line that open already parsed.
				reader.readLine();
				String body = reader.readLine();
				JSONObject json = new JSONObject(body == null ? "" : body);
				Playlist result = new Playlist();
				// The null fallback matters because save's put drops keys whose value is null; an
				// absent key reads back as null.
				result.id = json.optString("id", null);
				result.title = json.optString("title", null);
				result.description = json.optString("description", null);
				result.author = json.optString("author", null);
				result.image = json.optString("image", null);
				result.category = json.optString("category", null);
				// folder falls back to "" rather than null, matching what build produces.
				result.folder = json.optString("folder", "");
				result.shuffleMode = parse(ShuffleMode.class, json.optString("shuffleMode"), ShuffleMode.SEQUENTIAL);
				result.repeatMode = parse(RepeatMode.class, json.optString("repeatMode"), RepeatMode.OFF);
				// A missing tracks array throws JSONException, which marks the file failed and
				// returns null.
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					// Cancellation is checked before each track; a partly built list is discarded.
					if (isCancelled()) {
						return null;
					}
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
							track.optString("description", null),
							parse(AudioItem.TrackType.class, track.optString("type"), AudioItem.TrackType.FILE));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					result.items.add(item);
				}
				return result;
			} catch (JSONException e) {
				failed = true;
				return null;
			} finally {
				if (reader != null) {
					reader.close();
				}
				running = false;
			}
		}

		/** Writes fileName.tmp, then renames it over fileName. */
		public void save(Context context, String fileName) throws IOException {
			running = true;
			try {
				JSONObject header = new JSONObject();
				header.put("format", FORMAT);
				header.put("version", VERSION);
				header.put("savedAt", System.currentTimeMillis());
				JSONObject json = new JSONObject();
				// JSONObject.put with a null value removes the key, so null fields are simply
				// absent from the file.
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("description", playlist.description);
				json.put("author", playlist.author);
				json.put("image", playlist.image);
				json.put("category", playlist.category);
				json.put("folder", playlist.folder);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("type", item.trackType.name());
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					tracks.put(track);
				}
				json.put("tracks", tracks);
				// Writing a temp file first means a failure mid-write leaves the previous file
				// whole.
				String tmpName = fileName + ".tmp";
				OutputStream out = context.openFileOutput(tmpName, Context.MODE_PRIVATE);
				try {
					// JSONObject.toString without indentation emits no newlines, so each object
					// fits the one line that readLine expects.
					out.write((header.toString() + "\n" + json.toString() + "\n").getBytes(UTF_8));
				} finally {
					out.close();
				}
				// openFileOutput writes into getFilesDir, so both File objects name the same
				// directory.
				if (!new File(context.getFilesDir(), tmpName).renameTo(new File(context.getFilesDir(), fileName))) {
					throw new IOException("Cannot rename " + tmpName + " to " + fileName);
				}
			} catch (JSONException e) {
				// JSON errors are wrapped so callers handle a single IOException type.
				throw new IOException(e);
			} finally {
				running = false;
			}
		}

		public boolean isCancelled() {
			return state == CancelMode.CANCELLED;
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}

		private static BufferedReader openReader(Context context, String fileName) throws IOException {
			return new BufferedReader(new InputStreamReader(context.openFileInput(fileName), UTF_8));
		}

		private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
			try {
				// Unknown names, including the "" that optString returns for a missing key, throw
				// IllegalArgumentException and take the fallback.
				return Enum.valueOf(type, name);
			} catch (IllegalArgumentException e) {
				return fallback;
			}
		}
	}

	/**
	 * Builds a Playlist. Screens use PlaylistBuilder(Context) and fromResources; the
	 * PlaylistManagers use PlaylistBuilder(id, title) and addTracks, which fetches each playlist
	 * entry (.pls or .m3u) and adds one live stream per address in it.
	 */
	public static class PlaylistBuilder {

		private static final int TIMEOUT_MILLIS = 15000;
		/**
		 * Example: "file2=abc" matches case-insensitively, giving kind "file", number "2" and
		 * value "abc".
		 */
		private static final Pattern PLS_LINE = Pattern.compile("(?i)^(File|Title)(\\d+)=(.*)$");

		public String fileName, ownerClass, description, author, image, category;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final String title;
		/** Manager side: a build with no tracks means the expansion failed. */
		private final boolean expanding;
		private final ArrayList<AudioItem> items = new ArrayList<>();
		private volatile boolean cancelled;
		private volatile boolean pending;
		private volatile boolean running;
		/**
		 * Volatile so cancel, on another thread, sees and disconnects the request in flight.
		 */
		private volatile HttpURLConnection connection;

		/**
		 * The context is not used; the builder is not expanding, so build never returns null for
		 * it.
		 */
		public PlaylistBuilder(Context context) {
			this.title = null;
			this.expanding = false;
		}

		public PlaylistBuilder(String id, String title) {
			// The id is kept in fileName, which build copies into the playlist's id and folder.
			this.fileName = id;
			this.title = title;
			this.expanding = true;
		}

		/** Appends the tracks of the four arrays as they are, without expanding. */
		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			String[] files = context.getResources().getStringArray(filesResId);
			String[] titles = context.getResources().getStringArray(titlesResId);
			String[] descriptions = context.getResources().getStringArray(descriptionsResId);
			String[] types = context.getResources().getStringArray(typesResId);
			// The length of files drives the loop, so titles, descriptions and types must be at
			// least as long.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromString(types[i], files[i])));
			}
			return this;
		}

		/** Appends the tracks, expanding playlist entries over HTTP; stops when cancelled. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			pending = true;
			try {
				// Cancellation is checked before each entry; entries after it are skipped, and
				// items already added stay.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i], files[i]);
					if (type.isExpandable()) {
						expand(files[i], titles[i], descriptions[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} finally {
				pending = false;
			}
			return this;
		}

		/** Fetches a .pls or .m3u and adds one LIVE_STREAM item per address; a failure adds nothing. */
		private void expand(String url, String entryTitle, String entryDescription) {
			List<String> lines = new ArrayList<>();
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
				// Published before the request is sent so cancel can disconnect it; the resulting
				// IOException is then swallowed below.
				connection = c;
				try {
					c.setConnectTimeout(TIMEOUT_MILLIS);
					c.setReadTimeout(TIMEOUT_MILLIS);
					InputStream in = c.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, UTF_8));
					try {
						String line;
						while (!cancelled && (line = reader.readLine()) != null) {
							lines.add(line.trim());
						}
					} finally {
						reader.close();
					}
				} finally {
					// Cleared before disconnecting so a later cancel does not reach a finished
					// connection.
					connection = null;
					c.disconnect();
				}
			} catch (IOException e) {
				// Only real failures are printed, not the IOException caused by cancel's
				// disconnect.
				if (!cancelled) {
					e.printStackTrace();
				}
				return;
			}
			if (cancelled) {
				return;
			}
			// TreeMap orders entries by number, so File1, File2, File10 come out in numeric order
			// whatever their order in the file.
			TreeMap<Integer, String> plsFiles = new TreeMap<>();
			TreeMap<Integer, String> plsTitles = new TreeMap<>();
			for (String line : lines) {
				Matcher m = PLS_LINE.matcher(line);
				if (m.matches()) {
					(m.group(1).equalsIgnoreCase("File") ? plsFiles : plsTitles).put(Integer.valueOf(m.group(2)), m.group(3).trim());
				}
			}
			// Any File line marks the body as .pls; otherwise it is read as .m3u.
			if (!plsFiles.isEmpty()) {
				for (Integer n : plsFiles.keySet()) {
					// Titles are paired with files by the same number; a missing Title gives null,
					// which addStream replaces with the entry title.
					addStream(plsFiles.get(n), plsTitles.get(n), entryTitle, entryDescription);
				}
				return;
			}
			String extinfTitle = null;
			for (String line : lines) {
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					// Example: "#EXTINF:-1,Jazz Radio" gives "Jazz Radio" for the next address
					// line only.
					extinfTitle = comma == -1 ? null : line.substring(comma + 1).trim();
				} else if (line.length() > 0 && !line.startsWith("#")) {
					addStream(line, extinfTitle, entryTitle, entryDescription);
					// Reset so a title never carries over to later addresses.
					extinfTitle = null;
				}
			}
		}

		private void addStream(String uri, String streamTitle, String entryTitle, String entryDescription) {
			// An empty or missing stream title falls back to the entry's title; the description is
			// always the entry's.
			String trackTitle = TextUtils.isEmpty(streamTitle) ? entryTitle : streamTitle;
			items.add(new AudioItem(uri, trackTitle, entryDescription, AudioItem.TrackType.LIVE_STREAM));
		}

		/** id = fileName, folder = the part of it before '/'. Null when an expansion added no track. */
		public Playlist build() {
			running = true;
			try {
				// Only the expanding builder returns null; a resource builder with no tracks still
				// yields an empty playlist.
				if (expanding && items.isEmpty()) {
					return null;
				}
				Playlist playlist = new Playlist();
				playlist.id = fileName;
				// Example: "radio/jazz" gives folder "radio"; a name without a slash, or a null
				// name, gives "".
				int slash = fileName == null ? -1 : fileName.indexOf('/');
				playlist.folder = slash == -1 ? "" : fileName.substring(0, slash);
				playlist.title = title;
				playlist.description = description;
				playlist.author = author;
				playlist.image = image;
				playlist.category = category;
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				// Items are copied into the new list, so the playlist does not share the builder's
				// list.
				playlist.items.addAll(items);
				return playlist;
			} finally {
				running = false;
			}
		}

		/** Thread-safe; closes a running download. Stays true after build returned. */
		public void cancel() {
			// The flag is set first so the read loops stop even when no connection is open at this
			// moment.
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}
	}
}
