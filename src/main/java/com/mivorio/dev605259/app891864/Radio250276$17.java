/*
 * Shows the track-info dialog for an AudioItem using only its title and description, after
 * removing dialog 3 and blanking the other fields.
 */
package com.mivorio.dev605259.app891864;

final class Radio250276$17 implements Runnable {
    final Radio250276 radio;
    final AudioItem item;

    Radio250276$17(Radio250276 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio250276.access$5200(this.radio);
        // Here access$5400 runs before the fields are filled, not just before the dialog opens.
        Radio250276.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio250276.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
