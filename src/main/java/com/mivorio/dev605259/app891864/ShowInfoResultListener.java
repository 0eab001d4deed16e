/*
 * Forwards a stream-info result to the owner and, for some error codes, records the page URL that
 * failed.
 */
package com.mivorio.dev605259.app891864;

final class ShowInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio250292 owner;
    final AudioItem item;

    ShowInfoResultListener(Radio250292 parent, AudioItem i) {
        owner = parent;
        item = i;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        Radio250292.access$3100(owner, item, shoutcastInfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Codes -3 and -1 store s in lastBadPageUrl; -2 and any other code change nothing.
        switch(i) {
        case -3:
        case -1: 
            owner.lastBadPageUrl = s;
            break;

        case -2:
        default:
            return;
        }
    }
}
