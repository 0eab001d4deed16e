package station;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * STAND-IN, not part of the app: a small Shoutcast-style radio station for this machine, so the
 * app's live-stream and remote-file entries have a server to talk to. It streams one MP3 file in
 * a loop to its listeners at the file's bitrate (GET /stream), serves its status page computed
 * from its state (GET /7.html: current listeners, status, peak, maximum, unique listeners,
 * bitrate, song title), and serves the file itself (GET /file-name).
 *
 * Run: java -cp target/classes station.StationServer PORT MP3-FILE [SONG-TITLE [MAX-LISTENERS]]
 */
public final class StationServer {
    private static final int[] MPEG1_LAYER3_KBPS = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
    private static final int[] MPEG2_LAYER3_KBPS = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };

    private final int requestedPort;
    private final String fileName;
    private final byte[] file;
    private final int audioStart;
    private final int bitrate;
    private final String songTitle;
    private final int maxListeners;
    private final List<Socket> listeners = new ArrayList<>();
    private int peakListeners;
    private ServerSocket server;
    private Thread acceptor;

    public StationServer(int port, File mp3, String songTitle, int maxListeners) throws IOException {
        this.requestedPort = port;
        this.fileName = mp3.getName();
        this.file = Files.readAllBytes(mp3.toPath());
        this.audioStart = audioStart(file);
        this.bitrate = bitrate(file, audioStart);
        this.songTitle = songTitle;
        this.maxListeners = maxListeners;
    }

    /** Where the audio starts: after an ID3v2 tag, whose size is a 28-bit syncsafe number. */
    private static int audioStart(byte[] data) {
        if ((data.length > 10) && (data[0] == 'I') && (data[1] == 'D') && (data[2] == '3')) {
            int size = ((data[6] & 0x7f) << 21) | ((data[7] & 0x7f) << 14) | ((data[8] & 0x7f) << 7) | (data[9] & 0x7f);
            return 10 + size + (((data[5] & 0x10) != 0) ? 10 : 0);
        }
        return 0;
    }

    /** The bitrate in kbit/s of the first MPEG Layer III frame at or after start. */
    private static int bitrate(byte[] data, int start) {
        for (int i = start; i + 2 < data.length; i++) {
            if (((data[i] & 0xff) == 0xff) && ((data[i + 1] & 0xe0) == 0xe0) && ((data[i + 1] & 0x06) == 0x02)) {
                int index = (data[i + 2] >> 4) & 0x0f;
                if ((index > 0) && (index < 15)) {
                    return (((data[i + 1] >> 3) & 0x03) == 3) ? MPEG1_LAYER3_KBPS[index] : MPEG2_LAYER3_KBPS[index];
                }
            }
        }
        throw new IllegalArgumentException("No MPEG Layer III frame found");
    }

    public void start() throws IOException {
        server = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    Thread handler = new Thread(() -> handle(client));
                    handler.setDaemon(true);
                    handler.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Stops listening; once it returns, no new request is served. */
    public void stop() throws IOException, InterruptedException {
        server.close();
        acceptor.join();
        synchronized (listeners) {
            for (Socket listener : listeners) {
                listener.close();
            }
        }
    }

    private void handle(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            // Request headers are read and dropped. So a client asking for Icy-MetaData gets no
            // in-stream titles, unlike a real Shoutcast server, which then interleaves metadata
            // every icy-metaint bytes.
            for (String header = in.readLine(); (header != null) && !header.isEmpty(); header = in.readLine()) {
                // headers are not needed
            }
            String[] parts = (request != null) ? request.split(" ") : new String[0];
            String path = (parts.length > 1) ? parts[1] : "";
            OutputStream out = socket.getOutputStream();
            if (path.equals("/7.html")) {
                byte[] page = ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.UTF_8);
                out.write(header("200 OK", "text/html", page.length));
                out.write(page);
            } else if (path.equals("/stream")) {
                stream(socket, out);
            } else if (path.equals("/" + fileName)) {
                out.write(header("200 OK", "audio/mpeg", file.length));
                out.write(file);
            } else {
                byte[] page = "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8);
                out.write(header("404 Not Found", "text/html", page.length));
                out.write(page);
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private static byte[] header(String status, String type, int length) {
        return ("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    /** The 7.html fields, from the listeners connected now. */
    String status() {
        synchronized (listeners) {
            HashSet<InetAddress> unique = new HashSet<>();
            for (Socket listener : listeners) {
                unique.add(listener.getInetAddress());
            }
            // The second field is always 1 here. A real Shoutcast server reports 0 there when no
            // source is connected.
            return listeners.size() + ",1," + peakListeners + "," + maxListeners + "," + unique.size() + ","
                    + bitrate + "," + songTitle;
        }
    }

    /** Sends the audio in a loop, a quarter second at a time, until the listener leaves. */
    private void stream(Socket socket, OutputStream out) throws IOException {
        synchronized (listeners) {
            if (listeners.size() >= maxListeners) {
                out.write(header("503 Service Unavailable", "text/html", 0));
                return;
            }
            listeners.add(socket);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + bitrate + "\r\nicy-name: "
                    + songTitle + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            int chunk = bitrate * 1000 / 8 / 4;
            // Each listener starts at the beginning of the audio and gets its own loop, unlike a
            // real station, where all listeners hear one shared live broadcast.
            int position = audioStart;
            while (true) {
                int length = Math.min(chunk, file.length - position);
                out.write(file, position, length);
                out.flush();
                position = (position + length < file.length) ? position + length : audioStart;
                Thread.sleep(250);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (listeners) {
                listeners.remove(socket);
            }
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length < 2) {
            System.err.println("usage: StationServer PORT MP3-FILE [SONG-TITLE [MAX-LISTENERS]]");
            System.exit(2);
        }
        File mp3 = new File(args[1]);
        String title = (args.length > 2) ? args[2] : mp3.getName().replaceFirst("\\.[^.]*$", "");
        int max = (args.length > 3) ? Integer.parseInt(args[3]) : 32;
        StationServer station = new StationServer(Integer.parseInt(args[0]), mp3, title, max);
        station.start();
        System.out.println("Station on http://localhost:" + station.getPort() + "/stream, status /7.html, file /" + mp3.getName());
        while (true) {
            Thread.sleep(60000);
        }
    }
}
