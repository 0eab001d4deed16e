/*
 * Forwards a MediaResolver result for one AudioItem to its Radio250276: a loaded ShoutcastInfo
 * goes to access$3100 together with the item.
 */
package com.mivorio.dev605259.app891864;

final class Radio250276$15 implements MediaResolver.LoadCallback {
    final Radio250276 radio;
    final AudioItem item;

    Radio250276$15(Radio250276 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        Radio250276.access$3100(this.radio, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the message, stored in lastBadHtml.
        switch (i) {
            case -3:
            case -1:
                this.radio.lastBadHtml = str;
                return;
            default:
                return;
        }
    }
}
