package com.mivorio.dev605259.app891864;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import station.StationServer;

/**
 * The README's start command, not a test: it runs the app in Robolectric, its Android host
 * here, with the station stand-in on this machine. It opens the launcher and prints what it
 * lists; given -Dscreen=Radio2502NN and -Dtrack=N, it opens that screen, taps that track and
 * prints the rows, the now-playing text and the playback state. Each screen shown is saved as a
 * PNG under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StationServer station = Screens.startStation();
        try {
            Host host = new Host();
            Activity000 launcher = Screens.launcher();
            ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("Launcher lists:");
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  " + list.getItemAtPosition(i));
            }
            save(launcher, "launcher");

            String name = System.getProperty("screen");
            if ((name == null) || name.isEmpty()) {
                return;
            }
            Class<? extends Activity> screenClass = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
            Activity screen = Screens.open(host, screenClass);
            System.out.println(name + " shows: " + Screens.rows(screen));
            int track = Integer.parseInt(System.getProperty("track", "0"));
            Screens.tap(host, screen, track);
            host.advance(2000);
            AudioService service = host.service(AudioService.class);
            System.out.println("Tapped track " + track + ". Now playing: " + Screens.text(screen, R.id.track_title)
                    + " (" + service.getNowPlayingText() + "), state " + service.getState()
                    + ", time " + Screens.text(screen, R.id.time_current));
            save(screen, name);
        } finally {
            station.stop();
        }
    }

    private static void save(Activity activity, String name) throws IOException {
        Screens.layout(activity);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
