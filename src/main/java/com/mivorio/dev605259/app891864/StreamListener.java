package com.mivorio.dev605259.app891864;

final class StreamListener implements TrackInfoTask.Callback
{
  final Radio250278 this_;
  final AudioItem item;

  StreamListener(Radio250278 radio, AudioItem audioItem)
  {
    this_ = radio;
    item = audioItem;
  }

  @Override
  public final void onTrackInfoReady(ShoutcastInfo result)
  {
    this_.showTrackInfoDialog(item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message. Code -2 and every other code leave lastBadHtml
    // unchanged. Either way the track is shown without station status.
    switch (code)
    {
    case -2:
    default:
      this_.showTrackInfoDialog(item, ShoutcastInfo.empty());
      return;
    case -3:
    case -1:
    }
    this_.lastBadHtml = message;
    this_.showTrackInfoDialog(item, ShoutcastInfo.empty());
  }
}
