package net.calsazo.ShaikhAlzainMp3;

final class Audioplayer_1586687747_f382343597$17 implements OnTrackInfoListener {
	Audioplayer_1586687747_f382343597$17(final Audioplayer_1586687747_f382343597 outer,
			final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	final Audioplayer_1586687747_f382343597 outer;

	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dismisses dialog 3 before dialog 2 is shown with the new details.
		this.outer.removeDialog(3);
		Audioplayer_1586687747_f382343597.clearTrackState(this.outer);
		this.outer.detailTitle = this.item.title;
		if (info != null) {
			this.outer.detailArtist = info.artist;
			this.outer.detailSong = info.song;
			this.outer.detailAlbum = info.album;
		}
		else {
			// Without track info, the fields are blanked so values from a previous track do not
			// stay on screen.
			this.outer.detailArtist = "";
			this.outer.detailSong = "";
			this.outer.detailAlbum = "";
		}
		// The comment is always cleared, even when track info is present.
		this.outer.detailComment = "";
		this.outer.detailUrl = this.item.uri;
		Audioplayer_1586687747_f382343597.updateTrackViews(this.outer);
		this.outer.detailsShown = true;
		Audioplayer_1586687747_f382343597.resetPlaybackState(this.outer);
		this.outer.showDialog(2);
	}
}
