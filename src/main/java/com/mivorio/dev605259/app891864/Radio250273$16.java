/*
 * Handles a track-info lookup result for one AudioItem. It removes dialog 3, refills the owner's
 * track-info fields from the item and the TrackInfo, using empty strings when the TrackInfo is
 * null, then refreshes and shows dialog 2.
 */
package com.mivorio.dev605259.app891864;

final class Radio250273$16
  implements ResultCallback
{
  final Radio250273 owner;
  final AudioItem item;

  Radio250273$16(Radio250273 radio250273, AudioItem item)
  {
    this.owner = radio250273;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Radio250273.resetTrackInfo(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // The Shoutcast field is always blanked here, whatever the lookup returned.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Radio250273.refreshTrackInfo(this.owner);
    this.owner.showingTrackInfo = true;
    // Runs after the fields are filled, as in the Runnable in $17.
    Radio250273.prepareInfoDialog(this.owner);
    this.owner.showDialog(2);
  }
}
