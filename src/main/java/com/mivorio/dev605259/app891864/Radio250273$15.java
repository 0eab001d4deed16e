/*
 * Passes a Shoutcast info fetch result for one AudioItem back to its Radio250273 owner, showing
 * the info or, for failure codes -3 and -1, keeping the HTML.
 */
package com.mivorio.dev605259.app891864;

final class Radio250273$15
  implements ShoutcastInfoFetcher.ResultListener
{
  final Radio250273 owner;
  final AudioItem item;

  Radio250273$15(Radio250273 radio250273, AudioItem item)
  {
    this.owner = radio250273;
    this.item = item;
  }

  @Override
  public final void onFailure(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.owner.lastBadHtml = html;
  }

  @Override
  public final void onInfo(ShoutcastInfo info)
  {
    this.owner.showTrackInfo(this.item, info);
  }
}
