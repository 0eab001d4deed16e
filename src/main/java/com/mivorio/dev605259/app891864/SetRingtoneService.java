/*
 * Runs on the IntentService worker thread, one request per intent. It reads the track, the folder
 * and the sound type from prefixed extras, and derives a file name from the track's URL. It
 * streams the track into a new MediaStore audio entry and sets that entry's URI as the default for
 * the type. On Q and later the entry is created first and then written. Earlier versions write the
 * file first and then register its path. Every outcome ends in report, which sends one local
 * broadcast and posts one toast.
 */
package com.mivorio.dev605259.app891864;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm: it copies the track (a bundled
 * asset under the playlist's folder, or a remote file) into the public folder for that kind of
 * sound as a MediaStore entry of that kind, and sets it through RingtoneManager. It reports
 * RINGTONE_SET or ERROR as a local broadcast, and with a toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Namespaces both the extra keys and the result actions, which are PREFIX plus "RINGTONE_SET"
     * or "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev605259.app891864.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone. Any value other than alarm or notification also gets the
        // ringtone label and folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String kind = getString((type == RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound : R.string.ringtone);
        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        String name = item.url.substring(item.url.lastIndexOf('/') + 1).replaceFirst("[?#].*$", "");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // For each of the three standard types, exactly one of these flags is true, and IS_MUSIC
        // is always false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // The input stream closes on every path. Any IOException or RuntimeException from opening,
        // copying, inserting or setting the default ends as the ERROR report.
        try (InputStream in = open(item, folder)) {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore places the file in the public folder given by its relative path.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null URI skips the write and reaches the shared null check below.
                if (uri != null) {
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        copy(in, out);
                    }
                }
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is ignored. If the folder cannot be made, FileOutputStream
                // throws and the ERROR report is sent.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath chooses the internal or external audio table from the
                // file's path.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (uri == null) {
                // Turned into an IOException so that a refused insert in either branch ends in the
                // same ERROR report.
                throw new IOException("MediaStore refused " + name);
            }
            // A SecurityException thrown here is a RuntimeException, so it is caught and reported
            // as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            report("RINGTONE_SET", getString(R.string.sound_set, item.title, kind));
        } catch (IOException | RuntimeException e) {
            report("ERROR", getString(R.string.unable_to_set_sound, kind));
        }
    }

    /** The track: a bundled asset under the playlist's folder, or a remote file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "music" and url "a.mp3" open "music/a.mp3". A null or empty
            // folder opens the url as it stands.
            return getAssets().open(((folder != null) && !folder.isEmpty()) ? folder + "/" + item.url : item.url);
        }
        return HttpDownloader.openConnection(item.url, "audio/*", null, 30 * 1000, 60 * 1000).getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB chunks until read returns -1. It does not close either stream; the
        // callers' try-with-resources blocks do.
        byte[] buffer = new byte[64 * 1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    private void report(String result, final String message) {
        Intent broadcast = new Intent(PREFIX + result);
        // Receivers must list CATEGORY_DEFAULT in their filters, because every category on an
        // intent must appear in the filter for it to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // The toast is posted to the main looper because this runs on the worker thread. It uses
        // the application context because the service may stop as soon as onHandleIntent returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
