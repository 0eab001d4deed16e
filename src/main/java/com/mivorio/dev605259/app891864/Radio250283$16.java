/*
 * Fills the activity's track-info fields for one audio item when info arrives, then removes dialog
 * 3 and shows dialog 2.
 */
package com.mivorio.dev605259.app891864;

final class Radio250283$16
implements InfoCallback {
    final /* synthetic */ Radio250283 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio250283$16(Radio250283 radio250283, AudioItem audioItem) {
        this.this$0 = radio250283;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfoReceived(TrackInfo info) {
        this.this$0.removeDialog(3);
        Radio250283.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // With null info, artist, album and year become empty strings; the title and description
        // always come from the item.
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The order matters: fields are cleared and filled first, then prepared, then the showing
        // flag is set and the view refreshed, and only then is the dialog shown.
        Radio250283.prepareTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio250283.refreshTrackInfo(this.this$0);
        this.this$0.showDialog(2);
    }
}
