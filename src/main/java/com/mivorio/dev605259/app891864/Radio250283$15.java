/*
 * Callback for resolving one audio item's media: on success it passes the Shoutcast info to
 * Radio250283.showTrackInfo, and on error codes -3 or -1 it stores the response body in
 * lastBadHtml.
 */
package com.mivorio.dev605259.app891864;

final class Radio250283$15
implements MediaResolver.LoadCallback {
    final /* synthetic */ Radio250283 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio250283$15(Radio250283 radio250283, AudioItem audioItem) {
        this.this$0 = radio250283;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo info) {
        Radio250283.showTrackInfo(this.this$0, this.val$item, info);
    }

    @Override
    public final void onLoadError(String responseBody, int errorCode) {
        switch (errorCode) {
            // The -3 case has no break, so it falls into the -1 case; any other code is ignored.
            case -3: {
            }
            case -1: {
                this.this$0.lastBadHtml = responseBody;
            }
        }
    }
}
