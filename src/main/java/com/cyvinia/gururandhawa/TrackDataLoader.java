package com.cyvinia.gururandhawa;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Finds out what a track's URL serves before it is played. An http(s) URL is requested: an HTML
 * page is reported with status -1, an HTTP error with -3 and a failed connection with -2, each
 * with the page, body or message. Anything else, and a local file, is a result. The callback runs
 * on the UI thread.
 */
final class TrackDataLoader extends AsyncTask<String, Void, TrackData> {

	interface Callback {
		void onResult(TrackData trackData);

		void onStatus(String msg, int code);
	}

	private final Callback callback;
	private String statusMessage;
	private int statusCode;

	TrackDataLoader(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackData doInBackground(String... urls) {
		String url = urls[0];
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			return new TrackData(url, URLConnection.guessContentTypeFromName(url));
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			if (code >= 400) {
				statusCode = -3;
				statusMessage = read(connection.getErrorStream());
			} else if (type != null && type.toLowerCase().startsWith("text/html")) {
				statusCode = -1;
				statusMessage = read(connection.getInputStream());
			} else {
				return new TrackData(url, type);
			}
		} catch (IOException e) {
			statusCode = -2;
			statusMessage = e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		try {
			while ((n = in.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}

	@Override
	protected void onPostExecute(TrackData trackData) {
		if (trackData != null) {
			callback.onResult(trackData);
		} else {
			callback.onStatus(statusMessage, statusCode);
		}
	}
}
