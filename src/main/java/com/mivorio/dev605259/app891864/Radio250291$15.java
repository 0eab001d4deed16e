/*
 * Passes a loaded result for its item to Radio250291.access$3100; on error it stores the URL in
 * lastBadUrl only for positions -1 and -3, and ignores other errors.
 */
package com.mivorio.dev605259.app891864;

final class Radio250291$15 implements MediaResolver.LoadCallback {
	final  Radio250291 activity;
    final AudioItem item;
	Radio250291$15(final Radio250291 activity, final AudioItem item) { this.activity = activity; this.item = item; }
	@Override
	public final void onLoaded(final LoadedData ld) { Radio250291.access$3100(activity, item, ld);	}
	@Override
	public final void onError(final String url, final int position) {
		switch(position) {
			case -1:
			case -3:
				activity.lastBadUrl = url;
				break;
		}
	}
}
