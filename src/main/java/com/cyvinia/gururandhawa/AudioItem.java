package com.cyvinia.gururandhawa;

/**
 * One track of a playlist.
 */
public class AudioItem {

	final String title;
	final String description;
	/** Where the track's file is, a URL or a local path. */
	final String url;
	/** The file's MIME type. */
	final String type;

	AudioItem(String title, String description, String url, String type) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.type = type;
	}
}
