package com.zensarel.KissFM.Appleton;

final class Radio236352$15
  implements ShoutcastInfoLoader.ResultListener
{
  final Radio236352 this$0;
  final AudioItem val$track;

  Radio236352$15(Radio236352 paramRadio236352, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio236352;
    this.val$track = paramAudioItem;
  }

  @Override
  public final void onTrackLoaded(ShoutcastInfoLoader.TrackResult paramTrackResult)
  {
    Radio236352.showTrackInfo(this.this$0, this.val$track, paramTrackResult);
  }

  @Override
  public final void onStatusChanged(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 store the message text in lastBadHtml; every other code leaves
    // it untouched.
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.lastBadHtml = paramString;
  }
}
