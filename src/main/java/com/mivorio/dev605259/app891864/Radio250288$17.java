/*
 * Opens dialog 2 for one item using only its title and description; artist, album, year and
 * Shoutcast text are set to empty strings.
 */
package com.mivorio.dev605259.app891864;

final class Radio250288$17 implements Runnable
{
   final Radio250288 radio;
   final AudioItem item;
   
   Radio250288$17(Radio250288 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public final void run()
   {
      radio.removeDialog(3);
      radio.dismissProgressTask();
   
      radio.hidePlayerView();
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      // Album art is set after every field, in the same order the lookup-result path uses.
      radio.setAlbumArt();
      radio.showingTrackInfo = true;
      radio.showDialog(2);
   }
}
