/*
 * Shows the track-info dialog for an item without lookup data: dialog 3 is removed, title and
 * description come from the item, and the artist, album, year and Shoutcast fields are blanked
 * before dialog 2 appears.
 */
package com.mivorio.dev605259.app891864;

final class TrackInfoRunnable implements Runnable {
    final Radio250292 owner;
    final AudioItem item;

    TrackInfoRunnable(Radio250292 parent, AudioItem i) {
        owner = parent;
        item = i;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio250292.access$5200(owner);
        Radio250292.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio250292.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
