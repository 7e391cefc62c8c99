package net.calsazo.ShaikhAlzainMp3;

final class AudioplayerActivity$18
  implements Runnable
{
  final AudioplayerActivity this$0;
  final AudioItem val$a;
  
  AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    AudioplayerActivity.access$5400(this.this$0);
    AudioplayerActivity.access$5600(this.this$0);
    // Same fields as the track-info path when no info is found: only title and location are
    // filled, the rest are blank.
    this.this$0.infoTitle = this.val$a.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoLocation = this.val$a.uri;
    AudioplayerActivity.access$5100(this.this$0);
    this.this$0.infoDialogShown = true;
    this.this$0.showDialog(2);
  }
}
