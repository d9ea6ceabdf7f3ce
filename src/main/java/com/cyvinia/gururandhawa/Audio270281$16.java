/*
 * Callback that passes loaded track data for one audio item to its activity through access$3300.
 */
package com.cyvinia.gururandhawa;

final class Audio270281$16 implements TrackDataLoader.Callback {

	final Audio270281 activity;
	final AudioItem item;

	Audio270281$16(Audio270281 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackData trackData) {
		Audio270281.access$3300(activity, item, trackData);
	}

	@Override
	public final void onStatus(String msg, int code) {
		// Only status codes -1 and -3 keep the message; any other code is ignored.
		switch (code) {
		case -1:
		case -3:
			activity.lastBadHtml = msg;
			break;
		}
	}
}
