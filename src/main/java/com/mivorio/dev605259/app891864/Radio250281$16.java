package com.mivorio.dev605259.app891864;

final class Radio250281$16 implements ResultCallback {
	final Radio250281 radio;
	final AudioItem   item;

	Radio250281$16(Radio250281 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	};

	@Override
	public final void onResult(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		
		Radio250281.resetTrackInfo(radio);
		
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year. The Shoutcast
		// field is always cleared.
		if (info != null) {			
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio250281.refreshTrackInfoViews(radio);
		
		radio.showingTrackInfo = true;
		
		Radio250281.dismissTrackInfoProgress(radio);
		
		radio.showDialog(2);
	}
}
