/*
 * Fills the Radio250276 track-info fields for one AudioItem from a TrackInfo result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev605259.app891864;

final class Radio250276$16 implements InfoCallback {
    final Radio250276 radio;
    final AudioItem item;

    Radio250276$16(Radio250276 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio250276.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blanked so values
        // from an earlier track are not shown.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio250276.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio250276.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
