/*
 * Handles a track lookup result by filling the owning Radio250289's track-info fields, from the
 * AudioItem for title and description, then closing dialog 3 and showing dialog 2.
 */
package com.mivorio.dev605259.app891864;

final class TrackInfoResultCallback implements ResultCallback {
	private final Radio250289 owner;
	private final AudioItem item;

	TrackInfoResultCallback(Radio250289 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Radio250289.access$5200(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and year blank; the Shoutcast
		// field is cleared in both cases.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio250289.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		Radio250289.access$5400(this.owner);
		this.owner.showDialog(2);
	}
}
