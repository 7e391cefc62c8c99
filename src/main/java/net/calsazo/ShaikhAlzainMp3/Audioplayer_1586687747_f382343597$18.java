package net.calsazo.ShaikhAlzainMp3;

/**
 * Shows the details dialog for the item with only its title and URL filled in.
 */
final class Audioplayer_1586687747_f382343597$18 implements Runnable {
	Audioplayer_1586687747_f382343597$18(final Audioplayer_1586687747_f382343597 outer,
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audioplayer_1586687747_f382343597 outer;

	final AudioItem item;

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audioplayer_1586687747_f382343597.clearTrackState(this.outer);
		Audioplayer_1586687747_f382343597.resetPlaybackState(this.outer);
		this.outer.detailTitle = this.item.title;
		// Artist, song, album and comment are blanked so no earlier track's values remain.
		this.outer.detailArtist = "";
		this.outer.detailSong = "";
		this.outer.detailAlbum = "";
		this.outer.detailComment = "";
		this.outer.detailUrl = this.item.uri;
		Audioplayer_1586687747_f382343597.updateTrackViews(this.outer);
		this.outer.detailsShown = true;
		this.outer.showDialog(2);
	}
}
