/*
 * When run, removes dialog 3, clears the pending info task and item, fills track info from the
 * item alone and shows dialog 2.
 */
package com.mivorio.dev605259.app891864;

final class InfoErrorRunnable implements Runnable {
	final Radio250281 radio;
	final AudioItem   item;
		
	InfoErrorRunnable(Radio250281 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	};

	@Override
	public final void run() {
		radio.removeDialog(3);
		
		radio.infoTask = null;
		radio.pendingItem = null;
		
		
		radio.trackInfoTitle = item.title;
		// Fields the item cannot supply are blanked so no earlier track's values show.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// Reset so the info view opens at its top.
		radio.trackInfoScrollY = 0;
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
