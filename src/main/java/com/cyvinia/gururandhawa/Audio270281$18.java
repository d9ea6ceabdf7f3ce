/*
 * Runnable that closes the track-info progress dialog and shows the track info dialog for one
 * item, with only its title and description filled and the artist, album, year and shoutcast
 * fields blanked.
 */
package com.cyvinia.gururandhawa;

final class Audio270281$18 implements Runnable {
	
	final Audio270281 activity;
	final AudioItem item;
	
	Audio270281$18(Audio270281 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio270281.DIALOG_GETTING_TRACK_INFO);
		Audio270281.access$5300(activity);
		Audio270281.access$5500(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio270281.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio270281.DIALOG_TRACK_INFO);
	}
}
