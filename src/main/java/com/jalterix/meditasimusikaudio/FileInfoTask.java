/*
 * Reads tags with MediaMetadataRetriever on a background thread and passes the resulting
 * TrackDetails to the callback on the main thread. The result is null when the source cannot be
 * opened or read.
 */
package com.jalterix.meditasimusikaudio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the artist, album and year tags of a local file (path or file:// URI) or a remote http(s) URL. */
final class FileInfoTask extends TrackInfoTask<String, TrackDetails> {

	private final TrackDetailsCallback callback;

	FileInfoTask(TrackDetailsCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(String... params) {
		String uri = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				// Remote sources use the header-map overload; the empty map sends no extra request
				// headers.
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return TrackDetails.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		callback.onTrackDetails(details);
	}
}
