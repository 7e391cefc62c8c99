package net.calsazo.ShaikhAlzainMp3;

/**
 * Forwards live track info results from LiveTrackInfoTask to the outer activity for the given
 * item.
 */
final class Audioplayer_1586687747_f382343597$16 implements LiveTrackInfoTask.OnDialogListener {
	Audioplayer_1586687747_f382343597$16(final Audioplayer_1586687747_f382343597 outer,
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audioplayer_1586687747_f382343597 outer;

	final AudioItem item;

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo response) {
		Audioplayer_1586687747_f382343597.handleShoutcastInfo(this.outer, this.item, response);
	}

	@Override
	public final void onMessage(final String message, final int state) {
		// Only states -3 and -1 update the status message; every other state is ignored.
		if (state == -3 || state == -1) {
			this.outer.statusMessage = message;
		}
	}
}
