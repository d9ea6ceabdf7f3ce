package com.cyvinia.gururandhawa;

interface TrackInfoCallback {

	/** Called on the UI thread with the track's tags, or null when the file has none. */
	void onTrackInfo(TrackInfo trackInfo);
}
