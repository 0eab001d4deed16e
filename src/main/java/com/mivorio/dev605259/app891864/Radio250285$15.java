/*
 * Receives the result of a ShoutcastInfoLoader request for one item: on success it shows the info
 * for val$item through this$0, and on error codes -1 or -3 it keeps the error string in
 * this$0.lastBadHtml.
 */
package com.mivorio.dev605259.app891864;

final class Radio250285$15 implements ShoutcastInfoLoader.LoadCallback {

    final /* synthetic */ Radio250285 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio250285$15(Radio250285 loadradioactivity, AudioItem audioitem)
    {
        this$0 = loadradioactivity;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other error code is ignored.
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            this$0.lastBadHtml = s;
            break;
        }
    }
}
