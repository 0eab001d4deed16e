package com.mivorio.dev605259.app891864;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's station status from the Shoutcast status page on the stream's host,
 * /7.html, whose body is "current,status,peak,max,unique,bitrate,song title".
 */
public class StreamInfoTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** A page came, but it is no status page; the page is passed on. */
    public static final int ERROR_UNREADABLE_PAGE = -1;
    /** No page came: the host could not be reached or read. */
    public static final int ERROR_NO_PAGE = -2;
    /** The host answered with an HTTP error; its error page is passed on. */
    public static final int ERROR_HTTP = -3;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private String errorHtml;
    private int errorCode;

    public StreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers send the stream itself instead of the page to players.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return fail(read(connection.getErrorStream()), ERROR_HTTP);
            }
            String html = read(connection.getInputStream());
            ShoutcastInfo info = parse(html);
            return (info != null) ? info : fail(html, ERROR_UNREADABLE_PAGE);
        } catch (IOException e) {
            return fail(null, ERROR_NO_PAGE);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private ShoutcastInfo fail(String html, int code) {
        errorHtml = html;
        errorCode = code;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status in a 7.html page, or null when the page holds none. */
    static ShoutcastInfo parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            callback.onTrackInfoReady(info);
        } else {
            callback.onError(errorHtml, errorCode);
        }
    }
}
