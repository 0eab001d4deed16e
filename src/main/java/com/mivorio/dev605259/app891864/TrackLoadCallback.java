/*
 * On success, hands the Shoutcast info and the item to showTrackInfo. On error, keeps the returned
 * HTML in lastBadHtml only for codes -3 and -1 and ignores all other codes.
 */
package com.mivorio.dev605259.app891864;

final class TrackLoadCallback
  implements MediaResolver.LoadCallback
{
  private final Radio250274 radio;
  private final AudioItem item;

  TrackLoadCallback(Radio250274 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(ShoutcastInfo shoutcastInfo)
  {
    this.radio.showTrackInfo(this.item, shoutcastInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = html;
  }
}
