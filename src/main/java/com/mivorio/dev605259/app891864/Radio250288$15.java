/*
 * Sends stream info for one audio item to the radio's track-info display; on some errors it keeps
 * the returned HTML instead.
 */
package com.mivorio.dev605259.app891864;

final class Radio250288$15 implements StreamInfoTask.ResultListener
{
   final Radio250288 radio;
   final AudioItem item;
   
   Radio250288$15(Radio250288 radio, AudioItem item)
   {
      this.radio = radio;
      this.item = item;
   }
   
	@Override
   public final void onInfoReceived(ShoutcastInfo info)
   {
      radio.showTrackInfo(item, info);
   }
   
   @Override
   public final void onError(String html, int errorCode)
   {
      // Only codes -3 and -1 store the HTML; any other error is ignored.
      if (errorCode == -3 || errorCode == -1)
         radio.lastBadHtml = html;
   }
}
