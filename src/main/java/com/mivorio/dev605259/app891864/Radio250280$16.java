/*
 * Callback that fills the activity's track-info fields from the captured audio item and the loaded
 * result, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev605259.app891864;

final class Radio250280$16
    implements ResultCallback
{
    
    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Radio250280.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // so nothing is left over from an earlier item.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio250280.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio250280.access$5400(this$0);
        this$0.showDialog(2);
    }

    Radio250280$16(Radio250280 activity, AudioItem audioitem)
    {
        this$0 = activity;
        val$item = audioitem;
    }

    final Radio250280 this$0;
    final AudioItem val$item; /* synthetic field */
}
