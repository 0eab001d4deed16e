package com.mivorio.dev605259.app891864;

final class TrackInfoListener implements TrackInfoTask.Callback {
	final Radio250281 radio;
	final AudioItem   item;

	TrackInfoListener(Radio250281 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	};

	@Override
	public final void onTrackInfoLoaded(String title, String artist, String album, String year) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		
		radio.infoTask = null;
		radio.pendingItem = null;
		
		radio.trackInfoTitle = item.title;
		// Tags the file lacks are null, which shows as empty. The Shoutcast field is always
		// cleared.
		radio.trackInfoArtist = artist;
		radio.trackInfoAlbum = album;
		radio.trackInfoYear = year;
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.trackInfoScrollY = 0;
		
		radio.showingTrackInfo = true;
		
		radio.showDialog(2);
	}
}
