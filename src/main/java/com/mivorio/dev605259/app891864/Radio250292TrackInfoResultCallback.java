/*
 * Fills the owner's track-info fields from a lookup result, removing dialog 3 first and showing
 * dialog 2 at the end; a null result leaves artist, album and year as empty strings.
 */
package com.mivorio.dev605259.app891864;

final class Radio250292TrackInfoResultCallback
    implements ResultCallback
{

    final Radio250292 owner;
    final AudioItem item;

    Radio250292TrackInfoResultCallback(Radio250292 parent, AudioItem i)
    {
        owner = parent;
        item = i;
    }

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Radio250292.access$5200(owner);
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared on both paths, so no value from an earlier display lingers.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio250292.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio250292.access$5400(owner);
        owner.showDialog(2);
    }
}
