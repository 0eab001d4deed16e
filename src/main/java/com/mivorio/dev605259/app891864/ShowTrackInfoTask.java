/*
 * Runnable that closes dialog 3 on the radio, clears the pending lookup, fills the track fields
 * from the item's title and description while blanking the others, resets scrolling, and shows
 * dialog 2.
 */
package com.mivorio.dev605259.app891864;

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
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.scrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
