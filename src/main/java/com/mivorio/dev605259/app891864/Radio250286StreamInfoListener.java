package com.mivorio.dev605259.app891864;

/**
 * Passes stream info results for one audio item to the Radio250286 activity.
 */
final class Radio250286StreamInfoListener implements StreamInfoTask.ResultListener {

    final Radio250286 activity;
    final AudioItem audioItem;

    Radio250286StreamInfoListener(Radio250286 radio250286, AudioItem audioItem) {
        activity = radio250286;
        this.audioItem = audioItem;
    }

    // shows the shoutcast info when it becomes available
    @Override
    public final void onStreamInfo(ShoutcastInfo shoutcastinfo)
    {
        Radio250286.showTrackInfo(activity, audioItem, shoutcastinfo);
    }

    // keeps the HTML for error codes -3 and -1
    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 store the HTML; other codes leave lastBadHtml unchanged.
        if (errorCode  == -3 || errorCode == -1)
        {
            activity.lastBadHtml = html;
        }
    }
}
