/*
 * Runnable doing the same as Radio250275$16 without track data: title and source come from the
 * item, the other info fields are blanked, and then dialog 2 opens.
 */
package com.mivorio.dev605259.app891864;

final class Radio250275$17 implements Runnable {
	final AudioItem item;
	final Radio250275 radio;
	
	
	Radio250275$17(Radio250275 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio250275.access$5200(radio);
		Radio250275.access$5400(radio);
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoComment = "";
		radio.infoSource = item.source;
		Radio250275.access$5000(radio);
		radio.trackInfoDialogShown = true;
		radio.showDialog(2);
	}
}
