/*
 * Callback for a track-info request on one AudioItem: it passes a result to
 * Radio250282.showTrackInfo, and for error codes -3 and -1 it keeps only the returned html in
 * lastBadHtml.
 */
package com.mivorio.dev605259.app891864;

final class Radio250282$15 implements TrackInfoRequest.Callback {
	final Radio250282 val$radio;
	final AudioItem val$audioItem;

	Radio250282$15(Radio250282 radio, AudioItem audioItem) {
		val$radio = radio;
		val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		val$radio.showTrackInfo(val$audioItem, trackInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if((errorCode != -3) && (errorCode != -1)) {
			return;
		}
		val$radio.lastBadHtml = html;
	}
}
