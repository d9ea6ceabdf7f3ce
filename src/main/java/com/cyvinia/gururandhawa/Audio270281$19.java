package com.cyvinia.gururandhawa;

import android.widget.Toast;

final class Audio270281$19 implements Runnable {
	
	final /* synthetic */ Audio270281 this$0;
	
	Audio270281$19(Audio270281 audio270281) {
		this$0 = audio270281;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is dismissed first, then the failure is reported with a long toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
