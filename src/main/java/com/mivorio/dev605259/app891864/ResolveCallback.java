package com.mivorio.dev605259.app891864;

final class ResolveCallback implements TrackInfoTask.Callback {
	final Radio250290 radio;
	final AudioItem item;

	ResolveCallback(Radio250290 myRadio, AudioItem myItem) {
		radio = myRadio;
		item = myItem;
	}

	@Override
	public final void onTrackInfoReady(final ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(final String html, final int problem) {
		// Only problem codes -3 and -1 keep the returned HTML on the radio. Other errors are
		// dropped. Either way the item is shown without station status.
		if ((-3 == problem) || (-1 == problem)) {
			radio.lastHtml = html;
		}
		radio.showTrackInfo(item, ShoutcastInfo.empty());
	}
}
