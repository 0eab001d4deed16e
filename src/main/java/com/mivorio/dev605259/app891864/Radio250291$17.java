/*
 * Does the same work as Radio250291$16 when no track info is available: the title and description
 * come from the item, and the other info fields are blanked. Here access$5400 runs before the
 * fields are set rather than after.
 */
package com.mivorio.dev605259.app891864;

final class Radio250291$17 implements Runnable {
	final  Radio250291 activity;
    final AudioItem item;
	Radio250291$17(final Radio250291 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		Radio250291.access$5200(activity);
		Radio250291.access$5400(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		Radio250291.access$5000(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
