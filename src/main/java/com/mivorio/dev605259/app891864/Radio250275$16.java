/*
 * Track-info result callback that closes dialog 3, fills the radio's info fields from the item and
 * the returned TrackInfo, marks the info dialog as shown and opens dialog 2.
 */
package com.mivorio.dev605259.app891864;

final class Radio250275$16 implements ResultCallback {
	final AudioItem item;
	final Radio250275 radio;
	
	
	Radio250275$16(Radio250275 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}
	
	@Override
	public final void onResult(TrackInfo trackinfo) {
		radio.removeDialog(3);
		Radio250275.access$5200(radio);
		radio.infoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if (trackinfo != null) {
			radio.infoArtist = trackinfo.artist;
			radio.infoAlbum = trackinfo.album;
			radio.infoYear = trackinfo.year;
		} else {
			radio.infoArtist = "";
			radio.infoAlbum = "";
			radio.infoYear = "";
		}
		radio.infoComment = "";
		radio.infoSource = item.source;
		Radio250275.access$5000(radio);
		radio.trackInfoDialogShown = true;
		Radio250275.access$5400(radio);
		radio.showDialog(2);
	}
}
