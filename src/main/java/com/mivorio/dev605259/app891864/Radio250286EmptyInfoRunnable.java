/*
 * Fills the activity's track info from the audio item alone, keeping its title and description and
 * blanking the other fields, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev605259.app891864;

final class Radio250286EmptyInfoRunnable implements Runnable {

    final Radio250286 activity;
    final AudioItem audioItem;

    Radio250286EmptyInfoRunnable(Radio250286 radio250286, AudioItem audioItem) {
        activity = radio250286;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);

        Radio250286.resetTrackInfo(activity);


        activity.trackInfoTitle = audioItem.title;
        // Empty strings rather than null clear the fields that have no source on this path.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = audioItem.description;
        Radio250286.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        Radio250286.prepareTrackInfo(activity);

        activity.showDialog(2);
    }
}
