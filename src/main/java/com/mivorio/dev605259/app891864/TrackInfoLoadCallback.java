/*
 * Passes MediaResolver load results to the owning Radio250289, forwarding Shoutcast info together
 * with the item.
 */
package com.mivorio.dev605259.app891864;

final class TrackInfoLoadCallback implements MediaResolver.LoadCallback {
	private final Radio250289 owner;
	private final AudioItem item;

	TrackInfoLoadCallback(Radio250289 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(ShoutcastInfo info) {
		Radio250289.access$3100(owner, item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -1 and -3 store the returned HTML in lastBadHtml; other codes are
		// ignored.
		switch (errorCode) {
		case -1: 
		case -3:
			this.owner.lastBadHtml = html;
			break;
		}
	}
}
