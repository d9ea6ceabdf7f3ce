package com.cyvinia.gururandhawa;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads a track's artist, album and year with MediaMetadataRetriever. The callback gets null when
 * the file has none of them; the fallback runs instead when the lookup fails. Both run on the UI
 * thread.
 */
final class TrackInfoLoader extends AsyncTask<String, Void, TrackInfo> {

	private final TrackInfoCallback callback;
	private final Runnable fallback;
	private boolean failed;

	TrackInfoLoader(TrackInfoCallback callback, Runnable fallback) {
		this.callback = callback;
		this.fallback = fallback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			String url = urls[0];
			if (url.startsWith("http://") || url.startsWith("https://")) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			if (artist == null && album == null && year == null) {
				return null;
			}
			return new TrackInfo(artist, album, year);
		} catch (RuntimeException e) {
			failed = true;
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo) {
		if (failed) {
			fallback.run();
		} else {
			callback.onTrackInfo(trackInfo);
		}
	}
}
