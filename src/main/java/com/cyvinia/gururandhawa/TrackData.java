package com.cyvinia.gururandhawa;

/**
 * What TrackDataLoader found for a track: the URL to play and its MIME type.
 */
final class TrackData {

	final String url;
	final String mimeType;

	TrackData(String url, String mimeType) {
		this.url = url;
		this.mimeType = mimeType;
	}
}
