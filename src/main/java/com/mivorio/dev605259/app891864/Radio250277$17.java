/*
 * Shows track details for one AudioItem using only its own title and description. It removes
 * dialog 3, blanks the artist, album, year and shoutcast fields, sets showingTrackInfo, then shows
 * dialog 2.
 */
package com.mivorio.dev605259.app891864;

final class Radio250277$17 implements Runnable {
	final Radio250277 radio;
	final AudioItem item;

	Radio250277$17(Radio250277 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
        radio.removeDialog(3);
        Radio250277.access$5200(radio);
        Radio250277.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio250277.access$5000(radio);
        radio.showingTrackInfo=true;
        radio.showDialog(2);
	}
}
