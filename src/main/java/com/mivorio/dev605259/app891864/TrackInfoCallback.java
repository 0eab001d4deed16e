/*
 * Fills in track info from a lookup result and shows it. Title and description come from the item;
 * artist, album and year come from the TrackInfo, or are empty strings when the result is null.
 * Unlike ShowTrackInfoRunnable, it calls clearTrackInfoState after prepareTrackInfo rather than
 * before.
 */
package com.mivorio.dev605259.app891864;

final class TrackInfoCallback
  implements ResultCallback
{
  private final Radio250274 radio;
  private final AudioItem item;

  TrackInfoCallback(Radio250274 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    this.radio.resetTrackInfo();
    this.radio.trackInfoTitle = this.item.title;
    // Both branches assign all three fields, so no earlier track's values are left behind.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.prepareTrackInfo();
    this.radio.showingTrackInfo = true;
    this.radio.clearTrackInfoState();
    this.radio.showDialog(2);
  }
}
