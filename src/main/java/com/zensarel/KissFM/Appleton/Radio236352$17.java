package com.zensarel.KissFM.Appleton;

/**
 * Shows dialog 2 with only the track's title and description; here prepareTrackInfoDialog runs
 * before the fields are filled.
 */
final class Radio236352$17
  implements Runnable
{
  final Radio236352 this$0;
  final AudioItem val$track;

  Radio236352$17(Radio236352 paramRadio236352, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio236352;
    this.val$track = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Radio236352.clearTrackInfoState(this.this$0);
    Radio236352.prepareTrackInfoDialog(this.this$0);
    this.this$0.trackInfoTitle = this.val$track.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    Radio236352.refreshTrackInfoView(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
