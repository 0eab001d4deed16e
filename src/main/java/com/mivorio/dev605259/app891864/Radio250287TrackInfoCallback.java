/*
 * Fills a Radio250287's track info once a TrackInfo arrives: it removes dialog 3, resets the
 * fields, takes title and description from the item and artist, album and year from trackInfo,
 * then shows dialog 2 with the rebuilt text.
 */
package com.mivorio.dev605259.app891864;

final class Radio250287TrackInfoCallback implements InfoCallback
{
  final Radio250287 radio;
  final AudioItem item;

  Radio250287TrackInfoCallback(Radio250287 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio250287.resetTrackInfo(this.radio);
    this.radio.trackTitle = this.item.title;
    // A null trackInfo blanks artist, album and year, the same result ClearTrackInfoRunnable
    // gives.
    if (trackInfo != null)
    {
      this.radio.trackArtist = trackInfo.artist;
      this.radio.trackAlbum = trackInfo.album;
      this.radio.trackYear = trackInfo.year;
    }
    else
    {
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackYear = "";
    }
    this.radio.trackComment = "";
    this.radio.trackDescription = this.item.description;
    Radio250287.updateTrackInfoText(this.radio);
    this.radio.showingTrackInfo = true;
    Radio250287.prepareTrackInfoDialog(this.radio);
    this.radio.showDialog(2);
  }
}
