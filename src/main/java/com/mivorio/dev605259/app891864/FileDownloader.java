/*
 * Downloads one URL into a file for each queued start intent on the IntentService worker thread,
 * and reports each stage (downloading, progress, downloaded, error, cancelled) as local broadcasts
 * that carry all extras of the starting intent. onHandleIntent reads the request extras,
 * downloadFile resolves the target path, holds a wifi lock and streams through HttpDownloader, and
 * ProgressReporter turns each progress callback into a broadcast. Cancel intents are handled in
 * onStartCommand on the main thread, which sets the shared volatile flags that the worker reads.
 * broadcastManager is set in onCreate, which must run before any broadcast.
 */
package com.mivorio.dev605259.app891864;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * A start intent with this action cancels the running download instead of queuing one;
     * EXTRA_FROM_URI and EXTRA_TIMESTAMP select which download it applies to.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev605259.app891864.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev605259.app891864.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev605259.app891864.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev605259.app891864.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.mivorio.dev605259.app891864.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev605259.app891864.FileDownloader.broadcast.CANCELLED";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev605259.app891864.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev605259.app891864.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev605259.app891864.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev605259.app891864.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev605259.app891864.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev605259.app891864.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev605259.app891864.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev605259.app891864.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev605259.app891864.extra.TIMESTAMP";

    /**
     * These three fields are written by the worker thread and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile boolean cancelled;
    private volatile long timestamp;
    /**
     * Reporter of the current download; a new one is made for each download, and cancellation sets
     * its flag to stop the transfer.
     */
    ProgressReporter progressReporter;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or when it already exists and overwrite is off; returns
     * null on missing arguments or after an IOException, once an ERROR has been broadcast. The
     * IllegalArgumentException for an unguessable name is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean toOverwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // A directory target gets a name guessed from the URL, so "/sdcard/dl" with ".../a.pdf"
        // becomes "/sdcard/dl/a.pdf".
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, filename);
        }

        // An existing file counts as success without any network request or DOWNLOADING broadcast,
        // so the caller still sends DOWNLOADED.
        if (!toOverwrite && toFile.exists()) {
            return toFile;
        }

        // Get WifiLock to prevent wifi sleeping
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock however acquisition went.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    ex.printStackTrace();
                }
            }

            String absoluteToPath = toFile.getAbsolutePath();
            broadcastDownloading(fromUri, absoluteToPath, originalIntent);

            // The reporter gets its own copy of the start intent, so progress broadcasts carry the
            // same extras as the others.
            progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));

            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            HttpURLConnection con = HttpDownloader.openConnection(fromUri, acceptHeader, null, 30 * 1000, 60 * 1000);
            // A null connection skips the transfer, yet toFile is still returned as a success.
            if (con != null) {
                // Only download if we have a connection with an Acceptable Content-Type
                if (unacceptableMimeTypes == null || !HttpDownloader.hasUnacceptableContentType(con, unacceptableMimeTypes)) {
                    HttpDownloader.download(con, toFile, progressReporter);
                } else {
                    con.disconnect();
                    // The IOException handler below turns this into an ERROR broadcast and a null
                    // result.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();

            broadcastError(fromUri, ex.getMessage(), originalIntent);

            return null;
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    private void broadcastDownloading(String fromUri, String toFile, Intent originalIntent) {
        // The start intent's extras are copied first, so the URI and path written after them take
        // precedence over any same keys.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toFile);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops an in-flight download at its next progress report when the service is torn down.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled when it arrived, in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Cleared for each new download so a cancel aimed at the previous one does not carry over.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean toOverwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        // Missing parameters produce only an ERROR broadcast, with no DOWNLOADING before it.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File filePath = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, toOverwrite, intent);

            // Cancellation is checked first, so a cancelled download reports CANCELLED even if a
            // file came back; a null result without cancel already had its ERROR broadcast.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (filePath != null) {
                // Reads the shared field again rather than the value passed to downloadFile, as
                // the broadcast payload.
                String fromUri = this.fromUri;
                String absoluteFilePath = filePath.getAbsolutePath();
                broadcastDownloaded(fromUri, absoluteFilePath, intent);
            }
        }
    }

    private void broadcastDownloaded(String fromUri, String toFile, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toFile);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long extraTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Zero on either side means no timestamp was given, so the cancel applies;
                // otherwise a cancel older than the running download is ignored. With running
                // 1000, a cancel of 999 is ignored while 1000 or 1500 applies.
                boolean cancelTimestampMatches = (extraTimestamp == 0) || (timestamp == 0) || !(extraTimestamp < timestamp);
                // A null URI cancels whatever is running, an empty one cancels nothing, and any
                // other must equal the running download's URI.
                if (fromUri == null
                        || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancelTimestampMatches)) {
                    // The running download stops at its next progress report, and
                    // onHandleIntent reports it CANCELLED; the queued downloads go on.
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                }
            }
        }

        // Cancel intents also go to super, so that the service stops once its queue is done;
        // onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges HttpDownloader callbacks to PROGRESS broadcasts and carries the cancel flag back to
     * the transfer.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            super();

            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean reportProgress(long bytesRead) {
            if (!cancelled) {
                String fromUri = this.fromUri;
                long totalBytes = this.totalBytes;
                broadcastProgress(fromUri, bytesRead, totalBytes, originalIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Buffer is 5% of the total size, but at least 2097152 bytes. A 100000000-byte file gives
         * 5000000; a 10000000-byte file gives 500000, so 2097152 is used, as it is for an unknown,
         * zero or negative total.
         */
        @Override
        public final int getBufferSize() {
            return Math.max((int)(totalBytes *.05), 2097152);
        }
    }

    /**
     * Sent on every progress callback until cancellation; the total is whatever setTotalBytes last
     * stored, 0 if never set.
     */
    private void broadcastProgress(String fromUri, long progress, long total, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progress);
        intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, total);

        broadcastManager.sendBroadcast(intent);
    }

}
