/*
 * Closes dialog 3 and fills the info fields from the item and the received track info. It then
 * sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev605259.app891864;

final class Radio250291$16 implements InfoCallback {
	final  Radio250291 activity;
	final AudioItem item;
	Radio250291$16(final Radio250291 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		Radio250291.access$5200(activity);
		activity.infoTitle = item.title;
		// With null track info, artist, album and year are set to empty strings, so values from a
		// previously shown track are cleared.
		if(trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		Radio250291.access$5000(activity);
		activity.showingTrackInfo = true;
		Radio250291.access$5400(activity);
		activity.showDialog(2);
	}
}
