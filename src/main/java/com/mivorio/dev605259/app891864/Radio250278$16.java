package com.mivorio.dev605259.app891864;

final class Radio250278$16 implements TrackInfoTask.Callback
{
  final Radio250278 this_;
  final AudioItem item;

  Radio250278$16(Radio250278 radio, AudioItem audioItem)
  {
    this_ = radio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(String title, String artist, String album, String year)
  {
    // Dialog 3 is removed before dialog 2 is shown with the collected info.
    this_.removeDialog(3);
    this_.trackInfoTask = null;
    this_.trackInfoItem = null;
    this_.trackInfoTitle = item.title;
    // Tags the file lacks are null, and blank their lines, so nothing from an earlier track is
    // displayed.
    this_.trackInfoArtist = artist;
    this_.trackInfoAlbum = album;
    this_.trackInfoYear = year;
    this_.trackInfoShoutcast = "";
    this_.trackInfoDescription = item.description;
    this_.trackInfoScrollY = 0;
    this_.showingTrackInfo = true;
    this_.showDialog(2);
  }
}
