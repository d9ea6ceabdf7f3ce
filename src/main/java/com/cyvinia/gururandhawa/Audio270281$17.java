package com.cyvinia.gururandhawa;

final class Audio270281$17 implements TrackInfoCallback {
	
	final Audio270281 activity;
	final AudioItem item;
	
	Audio270281$17(Audio270281 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
		// The progress dialog is removed before the fields are filled and track info is shown.
		activity.removeDialog(Audio270281.DIALOG_GETTING_TRACK_INFO);
		Audio270281.access$5300(activity);
		
		activity.trackInfoTitle = item.title;
		// When no track info came back, artist, album and year are blank, so only title and
		// description remain.
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio270281.access$5100(activity);
		
		// The flag is set before the track info dialog is shown, so dialog creation sees it.
		activity.showingTrackInfo = true;
		Audio270281.access$5500(activity);
		activity.showDialog(Audio270281.DIALOG_TRACK_INFO);
	}
}
