/*
 * Shows the track-info dialog for val$item with only its title and description, and blanks artist,
 * album, year and Shoutcast text, the same steps the TrackInfo callback takes for a null result.
 */
package com.mivorio.dev605259.app891864;

final class Radio250285$17 implements Runnable {

    final /* synthetic */ Radio250285 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio250285$17(Radio250285 loadradioactivity, AudioItem audioitem)
    {
        this$0 = loadradioactivity;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoView();
        this$0.showDialog(2);
    }
}
