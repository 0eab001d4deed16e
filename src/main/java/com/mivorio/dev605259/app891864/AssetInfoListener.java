package com.mivorio.dev605259.app891864;

final class AssetInfoListener implements TrackInfoTask.Callback {
	final Radio250290 radio;
	final AudioItem item;

	AssetInfoListener(Radio250290 myRadio, AudioItem myItem) {
		radio = myRadio;
		item = myItem;
	}

	@Override
	public final void onTrackInfoLoaded(final String title, final String artist, final String album, final String year) {
		radio.removeDialog(3);
		radio.infoTask = null;
		radio.pendingItem = null;
		radio.trackTitle = item.title;
		// Tags the file lacks are null, which blanks them, so no earlier values stay visible.
		radio.trackArtist = artist;
		radio.trackAlbum = album;
		radio.trackYear = year;
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.scrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
