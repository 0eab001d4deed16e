/*
 * Runnable for the owning Radio250289 that shows dialog 2 with only the AudioItem's title and
 * description, after closing dialog 3, blanking the other track-info fields and setting
 * showingTrackInfo.
 */
package com.mivorio.dev605259.app891864;

// Shows the track info dialog with only the item's title and description.
final class TrackInfoFallbackTask implements Runnable {
	private final Radio250289 owner;
	private final AudioItem item;

	TrackInfoFallbackTask(Radio250289 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Radio250289.access$5200(this.owner);
		Radio250289.access$5400(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio250289.access$5000(this.owner);
		// Flag set before showDialog, so it is already true when the dialog opens.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
