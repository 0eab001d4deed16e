/*
 * Tests the ringtone service through the Host. A valid bundled tone is started with the
 * RINGTONE_TYPE extra and must become the default ringtone, stored in the external audio store
 * with the whole file, and announced by a RINGTONE_SET broadcast and a toast. A missing asset must
 * then send ERROR and leave the default untouched.
 */
package com.mivorio.dev605259.app891864;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The prefix shared by the service's extra names and broadcast actions.
     */
    private static final String P = "com.mivorio.dev605259.app891864.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent ringtone(AudioItem item) {
        // Each intent names Radio250273 as the asset folder and asks for the phone ringtone type.
        return new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Radio250273")
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void theBundledToneBecomesTheDefaultRingtoneAndAMissingOneIsAnError() throws Exception {
        Host host = new Host();
        // Records both result actions in arrival order, so the list grows from one action to two
        // across the two starts.
        List<Intent> got = Host.record(P + "RINGTONE_SET", P + "ERROR");
        Playlist list = PlaylistTest.radio250273List(app);
        // Item 0 of the Radio250273 list is the bundled tone.
        host.start(ringtone(list.getItem(0)));
        host.settle();
        assertEquals(Arrays.asList("RINGTONE_SET"), Host.actions(got));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(uri);
        assertTrue(uri.toString().startsWith("content://media/external/audio/media/"));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            // The stored ringtone's readable byte count must equal the size of the asset file.
            assertEquals(new File("src/main/assets/Radio250273/tone.mp3").length(), in.available());
        }
        assertEquals("Bundled tone is now the ringtone", ShadowToast.getTextOfLatestToast());

        // An asset entry whose file does not exist in the folder.
        host.start(ringtone(new AudioItem("gone.mp3", "Gone", "", AudioItem.TrackType.ASSET)));
        host.settle();
        assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), Host.actions(got));
        // The failed request must not change the default set by the first one.
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
