package com.cyvinia.gururandhawa;

final class Audio270281$16 implements TrackDataLoader.Callback {

	final /* synthetic */ Audio270281 this$0;
	final AudioItem val$item;

	Audio270281$16(Audio270281 audio270281, AudioItem audioItem) {
		this$0 = audio270281;
		val$item = audioItem;
	}

	@Override
	public final void onResult(TrackData trackData) {
		// The result is handed to the outer activity together with the item captured when the
		// request was made.
		Audio270281.access$3300(this$0, val$item, trackData);
	}

	@Override
	public final void onStatus(String msg, int code) {
		// Only status codes -1 and -3 keep their message, in lastBadHtml. Every other code is
		// ignored.
		switch (code) {
		case -1:
		case -3:
			this$0.lastBadHtml = msg;
			break;
		}
	}
}
