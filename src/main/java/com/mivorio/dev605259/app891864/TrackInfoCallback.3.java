package com.mivorio.dev605259.app891864;

final class TrackInfoCallback implements ResultCallback {
	final Radio250290 radio;
	final AudioItem item;

	TrackInfoCallback(Radio250290 myRadio, AudioItem myItem) {
		radio = myRadio;
		item = myItem;
	}

	@Override
	public final void onResult(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio250290.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null result still opens dialog 2. Artist, album and year are blanked so no earlier
		// values stay visible.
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
		Radio250290.access$5000(radio);
		radio.showingTrackInfo = true;
		Radio250290.access$5400(radio);
		radio.showDialog(2);
	}
}
