package net.calsazo.ShaikhAlzainMp3;

final class AudioplayerActivity$17
  implements OnTrackInfoListener
{
  final AudioplayerActivity this$0;
  final AudioItem val$a;
  
  AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    AudioplayerActivity.access$5400(this.this$0);
    this.this$0.infoTitle = this.val$a.title;
    // Without track info, artist, album and genre are blanked rather than left over from an
    // earlier item.
    if (trackInfo != null)
    {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoGenre = trackInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    // The comment is always cleared, and title and location always come from the item.
    this.this$0.infoComment = "";
    this.this$0.infoLocation = this.val$a.uri;
    AudioplayerActivity.access$5100(this.this$0);
    this.this$0.infoDialogShown = true;
    AudioplayerActivity.access$5600(this.this$0);
    this.this$0.showDialog(2);
  }
}
