package net.calsazo.ShaikhAlzainMp3;

import android.widget.Toast;

final class AudioplayerActivity$19
  implements Runnable
{
  final AudioplayerActivity this$0;
  
  AudioplayerActivity$19(AudioplayerActivity activity)
  {
    this.this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG; no info dialog is shown on this path.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
