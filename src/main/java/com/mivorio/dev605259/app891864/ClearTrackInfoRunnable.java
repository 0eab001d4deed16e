/*
 * Fills a Radio250287's track info from the given item alone: it removes dialog 3, resets the
 * track fields, takes title and description from the item, blanks artist, album, year and comment,
 * rebuilds the info text, then shows dialog 2.
 */
package com.mivorio.dev605259.app891864;

final class ClearTrackInfoRunnable
  implements Runnable
{
  final Radio250287 radio;
  final AudioItem item;

  ClearTrackInfoRunnable(Radio250287 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio250287.resetTrackInfo(this.radio);
    this.radio.trackTitle = this.item.title;
    this.radio.trackArtist = "";
    this.radio.trackAlbum = "";
    this.radio.trackYear = "";
    this.radio.trackComment = "";
    this.radio.trackDescription = this.item.description;
    Radio250287.updateTrackInfoText(this.radio);
    this.radio.showingTrackInfo = true;
    Radio250287.prepareTrackInfoDialog(this.radio);
    this.radio.showDialog(2);
  }
}
