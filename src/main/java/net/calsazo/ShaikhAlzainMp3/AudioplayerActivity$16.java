package net.calsazo.ShaikhAlzainMp3;

final class AudioplayerActivity$16
  implements LiveTrackInfoTask.OnDialogListener
{
  final AudioplayerActivity this$0;
  final AudioItem val$a;
  
  AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$a = item;
  }
  
  @Override
  public final void onMessage(String message, int code)
  {
    // Only codes -3 and -1 keep the message in shoutcastError; any other error is dropped.
    if ((code == -3) || (code == -1)) {
      this.this$0.shoutcastError = message;
    }
  }
  
  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    AudioplayerActivity.access$3300(this.this$0, this.val$a, info);
  }
}
