package com.mivorio.dev605259.app891864;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether downloads can run: a network connection, and mounted external storage for the audio
 * cache. init() gives it the application context that the network check needs.
 */
public final class NetworkState {
    private static Context context;

    private NetworkState() {
    }

    static void init(Context anyContext) {
        context = anyContext.getApplicationContext();
    }

    public static boolean isConnected() {
        if (context == null) {
            return false;
        }
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return (network != null) && network.isConnected();
    }

    /** True when the cached audio files on external storage can be read and written. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed() {
        return isConnected() && isStorageAvailable();
    }
}
