package com.mivorio.dev605259.app891864;

final class Radio250278$15 implements AudioItemTask.Listener
{
  final Radio250278 this_;
  final AudioItem item;

  Radio250278$15(Radio250278 radio, AudioItem audioItem)
  {
    this_ = radio;
    item = audioItem;
  }

  @Override
  public final void onResult(AudioItemResult result)
  {
    Radio250278.access$3100(this_, item, result);
  }

  @Override
  public final void onMessage(String message, int code)
  {
    // Only codes -3 and -1 store the message. Code -2 and every other code leave lastMessage
    // unchanged.
    switch (code)
    {
    case -2:
    default:
      return;
    case -3:
    case -1:
    }
    this_.lastMessage = message;
  }
}
