package com.mivorio.dev605259.app891864;

final class StreamInfoListener implements TrackInfoTask.Callback {
	final Radio250281 radio;
	final AudioItem   item;

	StreamInfoListener(Radio250281 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	};
	
	@Override
	public final void onTrackInfoReady(ShoutcastInfo info) {
		Radio250281.onTrackInfoReady(radio, item, info);
	}

	// Keeps the received HTML for the error result codes, and shows the item without status.
	@Override
	public final void onError(String html, int resultCode) {
		// Only result codes -3 and -1 keep the HTML. Any other code leaves lastBadHtml unchanged.
		switch (resultCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
		Radio250281.onTrackInfoReady(radio, item, ShoutcastInfo.empty());
	}	
}
