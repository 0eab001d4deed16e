/*
 * Fills the activity's track info fields from a TrackInfo result and the audio item, then swaps
 * dialog 3 for dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev605259.app891864;

final class Radio250286TrackInfoCallback implements ResultCallback {

    final Radio250286 activity;
    final AudioItem audioItem;

    Radio250286TrackInfoCallback(Radio250286 radio250286, AudioItem audioItem) {
        activity = radio250286;
        this.audioItem = audioItem;
    }

    // replaces the progress dialog with the track info dialog
    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        activity.removeDialog(3);

        Radio250286.resetTrackInfo(activity);

        activity.trackInfoTitle = audioItem.title;
        // A null result still shows the dialog, with only the title and description filled.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            // no useful trackinfo ... remove the previous stuff
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases, since this path has no stream info.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        Radio250286.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        Radio250286.prepareTrackInfo(activity);

        activity.showDialog(2);
    }
}
