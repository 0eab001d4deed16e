/*
 * Callback for an iTunes track lookup on one AudioItem: it removes dialog 3, fills Radio250282's
 * trackInfo fields from the result and the item, and then shows dialog 2.
 */
package com.mivorio.dev605259.app891864;

final class Radio250282$16 implements ItunesTrackCallback {
	final Radio250282 val$radio;
	final AudioItem val$audioItem;

	Radio250282$16(Radio250282 radio, AudioItem audioItem) {
		val$radio = radio;
		val$audioItem = audioItem;
	}

	@Override
	public final void onItunesTrack(ItunesTrack itunesTrack) {
		val$radio.removeDialog(3);

		val$radio.execTrackInfoResetScaleIfNecessary();
		val$radio.trackInfoTitle = val$audioItem.title;

		// A null result blanks artist, album and year, so values from an earlier track are not
		// shown.
		if(itunesTrack != null) {
            val$radio.trackInfoArtist = itunesTrack.artist;
            val$radio.trackInfoAlbum = itunesTrack.album;
            val$radio.trackInfoYear = itunesTrack.year;
        } else {
            val$radio.trackInfoArtist = "";
            val$radio.trackInfoAlbum = "";
            val$radio.trackInfoYear = "";
        }
		val$radio.trackInfoShoutcast = "";
		val$radio.trackInfoDescription = val$audioItem.description;

		val$radio.setTrackInfoContentView();
		val$radio.showingTrackInfo = true;
		val$radio.tryToAnnounceOrientation();
		val$radio.showDialog(2);
	}
}
