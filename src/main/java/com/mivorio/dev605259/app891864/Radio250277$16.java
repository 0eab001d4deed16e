/*
 * Handles the result of a track-info lookup for one AudioItem: it fills Radio250277's trackInfo
 * fields, removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev605259.app891864;

final class Radio250277$16 implements ResultCallback {
	final Radio250277 radio;
	final AudioItem item;

	Radio250277$16(Radio250277 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio250277.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // With no trackInfo, the artist, album and year are set to empty strings so an earlier
        // item's values are not shown. Title and description always come from the item.
        if (trackInfo != null) {
        	radio.trackInfoArtist = trackInfo.artist;
        	radio.trackInfoAlbum = trackInfo.album;
        	radio.trackInfoYear = trackInfo.year;
        } else {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio250277.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio250277.access$5400(radio);
        radio.showDialog(2);
	}
}
