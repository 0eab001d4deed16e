package com.mivorio.dev605259.app891864;

final class TrackInfoFailedRunnable implements Runnable
{
  final Radio250278 this_;
  final AudioItem item;

  TrackInfoFailedRunnable(Radio250278 radio, AudioItem audioItem)
  {
    this_ = radio;
    item = audioItem;
  }

  /**
   * Shows dialog 2 without track info: only title and description are filled, and every other field is
   * blanked.
   */
  @Override
  public final void run()
  {
    this_.removeDialog(3);
    this_.trackInfoTask = null;
    this_.trackInfoItem = null;
    this_.trackInfoTitle = item.title;
    this_.trackInfoArtist = "";
    this_.trackInfoAlbum = "";
    this_.trackInfoYear = "";
    this_.trackInfoShoutcast = "";
    this_.trackInfoDescription = item.description;
    this_.trackInfoScrollY = 0;
    this_.showingTrackInfo = true;
    this_.showDialog(2);
  }
}
