package com.mivorio.dev605259.app891864;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/** Opens HTTP(S) connections and copies their content into files, reporting progress. */
final class HttpDownloader {
    interface ProgressListener {
        /** bytesSoFar is the total so far; returning true stops the download. */
        boolean reportProgress(long bytesSoFar);

        /** The content length, or -1 when it is not known. */
        void setTotalBytes(long total);

        int getBufferSize();
    }

    private HttpDownloader() {
    }

    /** Connects to url; an HTTP error status raises an IOException. */
    static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
            int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + url);
        }
        return connection;
    }

    /** True when the content's media type, without its parameters, is one of mimeTypes. */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        type = type.split(";")[0].trim().toLowerCase(Locale.US);
        for (String unacceptable : mimeTypes) {
            if (type.equals(unacceptable.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the content into to. A download that fails, or that the listener stops, leaves no
     * partial file behind.
     */
    static void download(HttpURLConnection connection, File to, ProgressListener listener) throws IOException {
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
            listener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[listener.getBufferSize()];
            long total = 0;
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                total += n;
                if (listener.reportProgress(total)) {
                    return;
                }
            }
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) {
                to.delete();
            }
        }
    }
}
