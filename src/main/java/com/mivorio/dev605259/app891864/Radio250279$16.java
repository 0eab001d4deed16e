/*
 * Fills the outer object's track fields from a TrackInfo result, blanking artist, album and year
 * when the result is null; the title and description always come from the captured item and the
 * Shoutcast field is cleared. It then removes dialog 3, refreshes the track views, marks track
 * info as showing and shows dialog 2.
 */
package com.mivorio.dev605259.app891864;

final class Radio250279$16 implements ResultCallback {
    final Radio250279 outer;
    final AudioItem item;


    Radio250279$16(Radio250279 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }


    @Override
    public final void onResult(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackTitle = item.title;
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshTrackViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
