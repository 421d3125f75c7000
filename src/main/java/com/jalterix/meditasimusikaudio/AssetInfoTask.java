/*
 * Reads the tags of one bundled asset on a background thread and hands the TrackDetails, or null
 * on failure, to the callback on the UI thread. The descriptor passed to execute is owned and
 * closed here.
 */
package com.jalterix.meditasimusikaudio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the artist, album and year tags of a bundled asset; the descriptor is closed afterwards. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {

	private final TrackDetailsCallback callback;

	AssetInfoTask(TrackDetailsCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// An asset's descriptor can point into a larger file, so the start offset and length
			// select only this asset's bytes.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackDetails.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				throw new RuntimeException(e);
			} finally {
				try {
					afd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails details) {
		callback.onTrackDetails(details);
	}
}
