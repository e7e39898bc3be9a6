/*
 * Fetches a SHOUTcast server's /7.html page for a stream address in the background, strips its
 * markup and parses the line into ListenerStats. doInBackground records the address and an error
 * code in fields that onPostExecute reads afterwards to call back. On failure it calls onError and
 * then onLoaded with the shared empty stats; on success it calls onLoaded alone.
 */
package com.mivorio.dev413647.app993834;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the statistics of a SHOUTcast stream from its server's /7.html page, whose body is one
 * line: current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate, song title (the title may hold commas).
 */
public class BadHtmlLoader extends TrackInfoLoader<String, ListenerStats> {

    /** Told on the main thread: the statistics, or an error with the stream's address first. */
    public interface LoadCallback {
        void onLoaded(ListenerStats stats);

        void onError(String url, int code);
    }

    /** The page could not be read. */
    static final int ERROR_UNREADABLE = -1;
    /** The page is not a statistics line. */
    static final int ERROR_NOT_STATISTICS = -3;

    private final LoadCallback callback;
    private String url;
    private int error;

    public BadHtmlLoader(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // SHOUTcast answers /7.html to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reading stops when the task is cancelled, at end of stream, or once the body
                // holds 65536 bytes or more, so an endless answer is never read whole.
                for (int count; !isCancelled() && (count = in.read(buffer)) != -1 && body.size() < 65536; ) {
                    body.write(buffer, 0, count);
                }
                page = body.toString(StandardCharsets.UTF_8.name());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed address also lands here, since MalformedURLException is an IOException.
            error = ERROR_UNREADABLE;
            return null;
        }
        ListenerStats stats = parse(page);
        if (stats == null) {
            error = ERROR_NOT_STATISTICS;
        }
        return stats;
    }

    /** The statistics in a 7.html page, or null when its body is not a statistics line. */
    static ListenerStats parse(String page) {
        // Example: <html><body>12,1,40,100,9,128,Live, Loud</body></html> loses its tags, and the
        // split limit of 7 keeps the title's comma inside the last field, giving Live, Loud.
        String line = page.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // If any of the six numbers is empty or not an integer, the whole page counts as
                // not being statistics.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ListenerStats(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats == null) {
            callback.onError(url, error);
            stats = ListenerStats.empty();
        }
        callback.onLoaded(stats);
    }
}
