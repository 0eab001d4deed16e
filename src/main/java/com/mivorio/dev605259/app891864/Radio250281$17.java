package com.mivorio.dev605259.app891864;

final class Radio250281$17 implements Runnable {
	final Radio250281 radio;
	final AudioItem   item;
		
	Radio250281$17(Radio250281 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	};

	@Override
	public final void run() {
		radio.removeDialog(3);
		
		Radio250281.resetTrackInfo(radio);
		
		// This shows the item's own title and description with no lookup result. Every other field
		// is blank.
		Radio250281.dismissTrackInfoProgress(radio);
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio250281.refreshTrackInfoViews(radio);
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
