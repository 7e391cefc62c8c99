package net.calsazo.ShaikhAlzainMp3;

import android.widget.Toast;

final class Audioplayer_1586687747_f382343597$19 implements Runnable {
	Audioplayer_1586687747_f382343597$19(final Audioplayer_1586687747_f382343597 outer) {
		this.outer = outer;
	}

	final Audioplayer_1586687747_f382343597 outer;

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
