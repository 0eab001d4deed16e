/*
 * Fills the track-info fields of this$0 for val$item from a TrackInfo result, then removes dialog
 * 3 and shows dialog 2.
 */
package com.mivorio.dev605259.app891864;

final class Radio250285$16 implements InfoCallback {

    final /* synthetic */ Radio250285 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio250285$16(Radio250285 loadradioactivity, AudioItem audioitem)
    {
        this$0 = loadradioactivity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        // A null result sets artist, album and year to empty strings; title and description still
        // come from val$item.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast text is cleared in both cases.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoView();
        this$0.showDialog(2);
    }
}
