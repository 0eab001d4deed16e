package com.mivorio.dev605259.app891864;

final class ResolveCallback implements StreamInfoTask.ResultListener {
	final Radio250290 radio;
	final AudioItem item;

	ResolveCallback(Radio250290 myRadio, AudioItem myItem) {
		radio = myRadio;
		item = myItem;
	}

	@Override
	public final void onResolved(final ShoutcastInfo shoutcastInfo) {
		Radio250290.access$3100(radio, item, shoutcastInfo);
	}

	@Override
	public final void onError(final String html, final int problem) {
		// Only problem codes -3 and -1 keep the returned HTML on the radio. Other errors are
		// dropped.
		if ((-3 == problem) || (-1 == problem)) {
			radio.lastBadHtml = html;
		}
	}
}
