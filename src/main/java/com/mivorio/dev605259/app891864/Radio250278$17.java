package com.mivorio.dev605259.app891864;

final class Radio250278$17 implements Runnable
{
  final Radio250278 this_;
  final AudioItem item;

  Radio250278$17(Radio250278 radio, AudioItem audioItem)
  {
    this_ = radio;
    item = audioItem;
  }

  /**
   * Shows dialog 2 without track info: only title and url are filled, and every other field is
   * blanked.
   */
  @Override
  public final void run()
  {
    this_.removeDialog(3);
    Radio250278.access$5200(this_);
    Radio250278.access$5400(this_);
    this_.infoTitle = item.title;
    this_.infoArtist = "";
    this_.infoAlbum = "";
    this_.infoYear = "";
    this_.infoComment = "";
    this_.infoUrl = item.url;
    Radio250278.access$5000(this_);
    this_.showTrackInfo = true;
    this_.showDialog(2);
  }
}
