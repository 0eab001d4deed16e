/*
 * Replaces dialog 3 with dialog 2 for the captured item, taking exactly the same steps as the
 * ResultCallback in Radio250279$16 does when its result is null.
 */
package com.mivorio.dev605259.app891864;

final class Radio250279$17 implements Runnable {
    final Radio250279 outer;
    final AudioItem item;


    Radio250279$17(Radio250279 radio, AudioItem audioItem) {
        outer = radio;
        item = audioItem;
    }


    /**
     * Shows the item's own title and description with every other track field blanked.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.refreshTrackViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
