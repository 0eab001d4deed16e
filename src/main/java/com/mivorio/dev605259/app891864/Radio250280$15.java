/*
 * Listener that passes a resolved stream info result, with the captured audio item, to the
 * activity via access$3100, and may store a path on the activity.
 */
package com.mivorio.dev605259.app891864;

final class Radio250280$15 implements StreamInfoTask.ResultListener
{
    
    @Override
    public final void onTrackResolved(ShoutcastInfo result) {
        Radio250280.access$3100(this$0, val$item, result);
    }

    @Override
    public final void onPathResult(String path, int resultType) {
        // Only result types -3 and -1 store the path in lastBadHtml; every other type is ignored.
        if (resultType != -3 && resultType != -1)
            return;
        this$0.lastBadHtml = path;
    }

    Radio250280$15(Radio250280 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    final Radio250280 this$0;
    final AudioItem val$item; /* synthetic field */
}
