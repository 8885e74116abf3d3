package com.zensarel.KissFM.Appleton;

import android.widget.Toast;

final class Radio236352$18
  implements Runnable
{
  final Radio236352 this$0;

  Radio236352$18(Radio236352 paramRadio236352)
  {
    this.this$0 = paramRadio236352;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dialog 3 goes first, then a long toast; duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
