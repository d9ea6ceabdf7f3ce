package com.cyvinia.gururandhawa;

final class Audio270281$17 implements TrackInfoCallback {
	
	final /* synthetic */ Audio270281 this$0;
	final AudioItem val$item;
	
	Audio270281$17(Audio270281 audio270281, AudioItem audioItem) {
		this$0 = audio270281;
		val$item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		Audio270281.access$5300(this$0);
		
		this$0.trackInfoTitle = val$item.title;
		// When no track info came back, artist, album and year are blank, so only title and
		// description remain.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio270281.access$5100(this$0);
		
		// The flag is set before showDialog(2), so dialog creation sees it.
		this$0.showingTrackInfo = true;
		Audio270281.access$5500(this$0);
		this$0.showDialog(2);
	}
}
