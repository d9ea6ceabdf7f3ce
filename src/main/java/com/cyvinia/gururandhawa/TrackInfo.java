package com.cyvinia.gururandhawa;

/**
 * The tags found in a track's file.
 */
final class TrackInfo {

	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
