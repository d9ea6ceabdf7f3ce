package com.cyvinia.gururandhawa;

final class Audio270281$18 implements Runnable {
	
	final /* synthetic */ Audio270281 this$0;
	final AudioItem val$item;
	
	Audio270281$18(Audio270281 audio270281, AudioItem audioItem) {
		this$0 = audio270281;
		val$item = audioItem;
	}
	
	@Override
	public final void run() {
		// This is the fallback path with no lookup result. It fills the same fields as the info
		// callback, with empty strings for the looked-up values.
		this$0.removeDialog(3);
		Audio270281.access$5300(this$0);
		Audio270281.access$5500(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio270281.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
