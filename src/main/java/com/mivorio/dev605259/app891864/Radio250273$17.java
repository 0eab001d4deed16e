/*
 * Runnable that shows track info for one AudioItem with only its title and description, blanking
 * the artist, album, year and Shoutcast fields; it follows the same reset, refresh, prepare and
 * show order as $16.
 */
package com.mivorio.dev605259.app891864;

final class Radio250273$17
  implements Runnable
{
  final Radio250273 owner;
  final AudioItem item;

  Radio250273$17(Radio250273 radio250273, AudioItem item)
  {
    this.owner = radio250273;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Radio250273.resetTrackInfo(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Radio250273.refreshTrackInfo(this.owner);
    this.owner.showingTrackInfo = true;
    Radio250273.prepareInfoDialog(this.owner);
    this.owner.showDialog(2);
  }
}
