/*
 * Load callback bound to one Radio250275 and one AudioItem that passes resolved ShoutcastInfo to
 * Radio250275.access$3100 and keeps the error message for codes -3 and -1.
 */
package com.mivorio.dev605259.app891864;

final class Radio250275$15 implements MediaResolver.LoadCallback {
	final AudioItem item;
	final Radio250275 radio;
	
	
	Radio250275$15(Radio250275 radio, AudioItem audioitem) {
		this.radio = radio;
		item = audioitem;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo shoutcastinfo) {
		Radio250275.access$3100(radio, item, shoutcastinfo);
	}
	
	@Override
	public final void onError(String s, int i) {
		// Any other code is ignored and leaves lastErrorMessage unchanged.
		switch (i) {
			case -3:
			case -1:
				radio.lastErrorMessage = s;
				break;
		}
	}
}
