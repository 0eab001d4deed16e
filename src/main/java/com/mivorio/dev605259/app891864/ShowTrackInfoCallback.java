/*
 * Hands a resolved ShoutcastInfo to Radio250287.showTrackInfo for its item; on an error with
 * reason -3 or -1 it stores the bad stream text in lastBadHtml and ignores other reasons.
 */
package com.mivorio.dev605259.app891864;

final class ShowTrackInfoCallback implements MediaResolver.LoadCallback
{
  final Radio250287 radio;
  final AudioItem item;

  ShowTrackInfoCallback(Radio250287 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onLoaded(ShoutcastInfo info)
  {
    Radio250287.showTrackInfo(this.radio, this.item, info);
  }

  @Override
  public final void onError(String badStream, int reason)
  {
    if ((reason != -3) && (reason != -1)) {
      return;
    }
    this.radio.lastBadHtml = badStream;
  }
}
