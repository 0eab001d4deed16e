package com.mivorio.dev605259.app891864;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
 * fields are cleared first.
 */
final class ShowTrackInfoTask implements Runnable {
	final Radio250290 radio;
	final AudioItem item;

	ShowTrackInfoTask(Radio250290 myRadio, AudioItem myItem) {
		radio = myRadio;
		item = myItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio250290.access$5200(radio);
		Radio250290.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio250290.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
