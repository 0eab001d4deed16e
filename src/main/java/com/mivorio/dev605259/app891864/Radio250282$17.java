/*
 * Runnable that removes dialog 3, shows track info for one AudioItem using only its title and
 * description with every other trackInfo field blank, and then shows dialog 2.
 */
package com.mivorio.dev605259.app891864;

final class Radio250282$17 implements Runnable {
	final Radio250282 val$radio;
	final AudioItem val$audioItem;

	Radio250282$17(Radio250282 radio, AudioItem audioItem) {
		val$radio = radio;
		val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		val$radio.removeDialog(3);
		val$radio.execTrackInfoResetScaleIfNecessary();
		val$radio.tryToAnnounceOrientation();
		val$radio.trackInfoTitle = val$audioItem.title;
		val$radio.trackInfoArtist = "";
		val$radio.trackInfoAlbum = "";
		val$radio.trackInfoYear = "";
		val$radio.trackInfoShoutcast = "";
		val$radio.trackInfoDescription = val$audioItem.description;

		val$radio.setTrackInfoContentView();
		val$radio.showingTrackInfo = true;
		val$radio.showDialog(2);
	}
}
