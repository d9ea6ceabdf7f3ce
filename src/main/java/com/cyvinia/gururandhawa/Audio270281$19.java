package com.cyvinia.gururandhawa;

import android.widget.Toast;

final class Audio270281$19 implements Runnable {
	
	final Audio270281 activity;
	
	Audio270281$19(Audio270281 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// The progress dialog is dismissed first, then the failure is reported with a long toast.
		activity.removeDialog(Audio270281.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
