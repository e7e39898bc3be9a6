/*
 * Stand-in for a SHOUTcast / media server, for trying and testing the app on this machine (not part
 * of the app). It serves the files of one folder (downloadable sounds, .m3u playlists), streams one
 * of them in a loop at /stream, and answers /7.html with a SHOUTcast statistics line computed from
 * its own open stream connections:
 *   current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate, song title
 *
 * Start: java stubs/server/mediaserver/MediaServer.java <port> <folder> [stream file] [song title] [max listeners]
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class MediaServer {
    private final HttpServer server;
    private final File folder;
    private final File streamFile;
    private final String songTitle;
    private final int maxListeners;
    /** Open stream connections by client address. */
    private final Map<InetAddress, Integer> listeners = new HashMap<>();
    private int peakListeners;

    public MediaServer(int port, File folder, String streamFileName, String songTitle, int maxListeners) throws IOException {
        this.folder = folder;
        this.streamFile = new File(folder, streamFileName);
        this.songTitle = songTitle;
        this.maxListeners = maxListeners;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                byte[] page = ("<html><body>" + statistics() + "</body></html>").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else {
                File file = new File(folder, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                    exchange.sendResponseHeaders(200, file.length());
                    Files.copy(file.toPath(), exchange.getResponseBody());
                }
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String statistics() {
        int current = 0;
        for (int count : listeners.values()) {
            current += count;
        }
        // Status here is 1 whenever the stream file exists, whereas a real SHOUTcast server
        // reports 1 only while a source is connected.
        int status = streamFile.isFile() ? 1 : 0;
        return current + "," + status + "," + peakListeners + "," + maxListeners + "," + listeners.size() + ","
                + bitrate() + "," + songTitle;
    }

    /** The stream's bitrate in kbps: a WAV file's byte rate, or 128 for anything else. */
    private int bitrate() {
        if (streamFile.getName().endsWith(".wav") && streamFile.length() > 32) {
            try (RandomAccessFile wav = new RandomAccessFile(streamFile, "r")) {
                wav.seek(28);
                int byteRate = Integer.reverseBytes(wav.readInt());
                return byteRate * 8 / 1000;
            } catch (IOException e) {
                return 0;
            }
        }
        return 128;
    }

    private void stream(HttpExchange exchange) throws IOException {
        if (!streamFile.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        InetAddress client = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            int current = listeners.values().stream().mapToInt(Integer::intValue).sum();
            if (current >= maxListeners) {
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            listeners.merge(client, 1, Integer::sum);
            peakListeners = Math.max(peakListeners, current + 1);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType(streamFile.getName()));
            exchange.getResponseHeaders().set("icy-name", songTitle);
            exchange.sendResponseHeaders(200, 0);
            byte[] data = Files.readAllBytes(streamFile.toPath());
            OutputStream body = exchange.getResponseBody();
            while (true) {
                body.write(data);
                body.flush();
            }
        } catch (IOException closedByListener) {
            // The listener went away.
        } finally {
            synchronized (this) {
                listeners.merge(client, -1, Integer::sum);
                listeners.remove(client, 0);
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".wav")) {
            return "audio/wav";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: MediaServer <port> <folder> [stream file] [song title] [max listeners]");
            System.exit(2);
        }
        MediaServer server = new MediaServer(Integer.parseInt(args[0]), new File(args[1]),
                args.length > 2 ? args[2] : "evening.wav", args.length > 3 ? args[3] : "Evening, Live",
                args.length > 4 ? Integer.parseInt(args[4]) : 32);
        System.out.println("Media server on http://127.0.0.1:" + server.getPort() + "/ serving " + args[1]);
    }
}
