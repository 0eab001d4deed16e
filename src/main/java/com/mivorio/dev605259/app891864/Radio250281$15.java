package com.mivorio.dev605259.app891864;

final class Radio250281$15 implements MediaResolver.LoadCallback {
	final Radio250281 radio;
	final AudioItem   item;

	Radio250281$15(Radio250281 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	};
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	// Keeps the received HTML for the error result codes.
	@Override
	public final void onHtmlReceived(String html, int resultCode) {
		// Only result codes -3 and -1 keep the HTML. Any other code leaves lastBadHtml unchanged.
		switch (resultCode) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}	
}
