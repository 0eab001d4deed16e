/*
 * Fills the radio's track-info fields from a lookup result for one item, then hides the player
 * view and opens dialog 2; a null result leaves artist, album and year as empty strings.
 */
package com.mivorio.dev605259.app891864;

final class Radio250288$16 implements ResultCallback
{
   final Radio250288 radio;
   final AudioItem item;
   
   Radio250288$16(Radio250288 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }
   
	@Override
   public final void onResult(TrackInfo trackInfo)
   {
      // Dialog 3 and the progress task are closed first, so they are gone before dialog 2 opens.
      radio.removeDialog(3);
      radio.dismissProgressTask();
   
      radio.trackInfoTitle = item.title;
      if (trackInfo != null)
      {
         radio.trackInfoArtist = trackInfo.artist;
         radio.trackInfoAlbum = trackInfo.album;
         radio.trackInfoYear = trackInfo.year;
      }
      else
      {
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      // Cleared on both branches, so a value from an earlier track is not left behind.
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
   
      radio.setAlbumArt();
      radio.showingTrackInfo = true;
      radio.hidePlayerView();
      radio.showDialog(2);
   }
}
