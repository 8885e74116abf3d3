package com.zensarel.KissFM.Appleton;

/**
 * Fills the track info fields from the loaded result and shows dialog 2 after removing dialog 3.
 */
final class Radio236352$16
  implements TrackInfoLoader.InfoListener
{
  final Radio236352 this$0;
  final AudioItem val$track;

  Radio236352$16(Radio236352 paramRadio236352, AudioItem paramAudioItem)
  {
    this.this$0 = paramRadio236352;
    this.val$track = paramAudioItem;
  }

  @Override
  public final void onInfoReady(TrackInfoLoader.TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Radio236352.clearTrackInfoState(this.this$0);
    this.this$0.trackInfoTitle = this.val$track.title;
    // A null result still opens the dialog, with artist, album and year blanked.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$track.description;
    Radio236352.refreshTrackInfoView(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio236352.prepareTrackInfoDialog(this.this$0);
    this.this$0.showDialog(2);
  }
}
