package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import station.StationServer;

/** A test of the app with the station stand-in on the address the app's resources name. */
@RunWith(RobolectricTestRunner.class)
public abstract class StationTest {
    Host host;
    StationServer station;

    @Before
    public void startStation() throws Exception {
        station = Screens.startStation();
        host = new Host();
    }

    @After
    public void stopStation() throws Exception {
        station.stop();
    }

    /** The stream's row shows the station's status in the track-info dialog. */
    static void assertStationStatus(View info) {
        assertTrue(Screens.shownText(info, R.id.shoutcast_text).startsWith("On the air\nListeners: 0 (0 unique)"));
    }

    /** The dialog shows the track with no station status. */
    static void assertNoStatus(View info, String title) {
        assertEquals(title, Screens.shownText(info, R.id.title_text));
        assertNull(Screens.shownText(info, R.id.shoutcast_text));
    }

    /** The bundled tone's dialog shows its tags, under the tag title or the track's own. */
    static void assertTags(View info, String title) {
        assertEquals(title, Screens.shownText(info, R.id.title_text));
        assertEquals("Mivorio", Screens.shownText(info, R.id.artist_text));
        assertEquals("Test Tones", Screens.shownText(info, R.id.album_text));
        assertEquals("2024", Screens.shownText(info, R.id.year_text));
    }
}
