package com.jalterix.meditasimusikaudio;

/** Receives the tags read by AssetInfoTask or FileInfoTask, on the main thread. */
interface TrackDetailsCallback {
	/** details is null when the track could not be read. */
	void onTrackDetails(TrackDetails details);
}
