package com.jalterix.meditasimusikaudio;

import android.widget.Toast;

final class Audio186899$19 implements Runnable {
	
	final Audio186899 this$0;

	Audio186899$19(Audio186899 audio186899) {
		this.this$0 = audio186899;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
