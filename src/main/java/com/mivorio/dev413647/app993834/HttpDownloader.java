/*
 * Performs a blocking HTTP download on the calling thread. It checks the status and content type,
 * writes to a .part file beside the target, and renames that over the target once the body is
 * fully read. The listener sets the reporting interval and can stop the download at any report, in
 * which case the call returns normally and no file is written.
 */
package com.mivorio.dev413647.app993834;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads one address into a file over HTTP, telling a listener how far it has come. */
final class HttpDownloader {

    interface ProgressListener {
        /** How many bytes to read between two progress reports. */
        int getChunkSize();

        /** Reports the bytes read so far; returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** The size announced by the server, 0 when unknown; told before the first chunk. */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Downloads url into to. The answer must be 200 and its Content-Type must not be one of
     * unacceptableMimeTypes. The file is written aside and moved into place only when complete,
     * so a failed or stopped download leaves no partial file.
     */
    static void download(String url, File to, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters and case are dropped before the lookup, so Text/HTML; charset=utf-8
                // becomes text/html, and the set must hold lowercase types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                }
            }
            // getContentLengthLong gives -1 when the length is unknown, and that is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            File partial = new File(to.getPath() + ".part");
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                long nextReport = listener.getChunkSize();
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    // With a chunk size of 100000 and full 16384-byte reads, the first report
                    // comes at 114688 bytes and the next threshold is 214688. Each threshold
                    // counts from the last report, not in exact multiples of the chunk size.
                    if (done >= nextReport) {
                        if (listener.onProgress(done)) {
                            // Leaving here with complete still false deletes the partial file and
                            // disconnects, and the caller gets no error.
                            return;
                        }
                        nextReport = done + listener.getChunkSize();
                    }
                }
                complete = true;
            } finally {
                if (!complete) {
                    partial.delete();
                }
            }
            // An existing target is deleted first, and the rename is tried only if that works. If
            // either step fails, the partial file is removed and an IOException is thrown.
            if (to.exists() && !to.delete() || !partial.renameTo(to)) {
                partial.delete();
                throw new IOException("Unable to write " + to);
            }
        } finally {
            connection.disconnect();
        }
    }
}
