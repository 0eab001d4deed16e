/*
 * Shows track info for one audio item when no details are available: artist, album, year and
 * Shoutcast text are blanked, and only the item's title and description are filled in, before the
 * same prepare, refresh and dialog steps as when info is received.
 */
package com.mivorio.dev605259.app891864;

final class Radio250283$17
implements Runnable {
    final /* synthetic */ Radio250283 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio250283$17(Radio250283 radio250283, AudioItem audioItem) {
        this.this$0 = radio250283;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio250283.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Radio250283.prepareTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio250283.refreshTrackInfo(this.this$0);
        this.this$0.showDialog(2);
    }
}
