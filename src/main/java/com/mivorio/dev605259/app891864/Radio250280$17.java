/*
 * Runnable that removes dialog 3 and shows dialog 2 using only the captured item's title and
 * description, with artist, album, year and shoutcast cleared.
 */
package com.mivorio.dev605259.app891864;

final class Radio250280$17
    implements Runnable
{
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Unlike Radio250280$16, access$5400 runs here before the fields are set, not after
        // showingTrackInfo.
        Radio250280.access$5200(this$0);
        Radio250280.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio250280.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio250280$17(Radio250280 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    final Radio250280 this$0;
    final AudioItem val$item; /* synthetic field */
}
