/*
 * Shows the track info dialog for an audio item using only its own title and description, and
 * blanks the artist, album, year and Shoutcast fields. It removes dialog 3 before opening dialog
 * 2.
 */
package com.mivorio.dev605259.app891864;

final class ShowTrackInfoRunnable
  implements Runnable
{
  private final Radio250274 radio;
  private final AudioItem item;

  ShowTrackInfoRunnable(Radio250274 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    this.radio.clearTrackInfoState();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.prepareTrackInfo();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
