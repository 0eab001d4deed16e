/*
 * Receives stream info for one AudioItem and passes the item and the info to
 * Radio250277.access$3100. On error codes -3 or -1 it keeps the returned HTML in
 * radio.lastBadHtml, and it ignores any other code.
 */
package com.mivorio.dev605259.app891864;

final class Radio250277$15 implements StreamInfoTask.ResultListener {
	final Radio250277 radio;
	final AudioItem item;

	Radio250277$15(Radio250277 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
		Radio250277.access$3100(radio, item, shoutcastInfo);
	}
	
	@Override
	public final void onError(String badHtml, int errorCode) {
		if (errorCode == -3) {
	        radio.lastBadHtml = badHtml;
		} else if (errorCode == -1) {
	        radio.lastBadHtml = badHtml;
		}
		
	}
}
