package com.mivorio.dev605259.app891864;

final class Radio250278$16 implements TrackInfoListener
{
  final Radio250278 this_;
  final AudioItem item;

  Radio250278$16(Radio250278 radio, AudioItem audioItem)
  {
    this_ = radio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the collected info.
    this_.removeDialog(3);
    Radio250278.access$5200(this_);
    this_.infoTitle = item.title;
    // A null trackInfo blanks artist, album and year, so nothing from an earlier track is
    // displayed.
    if (trackInfo != null)
    {
      this_.infoArtist = trackInfo.artist;
      this_.infoAlbum = trackInfo.album;
      this_.infoYear = trackInfo.year;
    }
    else
    {
      this_.infoArtist = "";
      this_.infoAlbum = "";
      this_.infoYear = "";
    }
    this_.infoComment = "";
    this_.infoUrl = item.url;
    Radio250278.access$5000(this_);
    this_.showTrackInfo = true;
    Radio250278.access$5400(this_);
    this_.showDialog(2);
  }
}
