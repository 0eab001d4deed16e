/*
 * Passes the resolved ShoutcastInfo to the outer object's showTrackInfo for the captured item; for
 * error codes -3 and -1 it stores the returned HTML in lastBadHtml and ignores other codes.
 */
package com.mivorio.dev605259.app891864;

final class Radio250279$15 implements MediaResolver.LoadCallback {
    final Radio250279 outer;
    final AudioItem item;


    Radio250279$15(Radio250279 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }


    @Override
    public final void onLoaded(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String badHtml, int errorCode) {

        if ((errorCode == -3)
                || (errorCode == -1)) {
            outer.lastBadHtml = badHtml;
        }
    }
}
