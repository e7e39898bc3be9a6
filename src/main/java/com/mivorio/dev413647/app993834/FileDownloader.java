/*
 * Downloads files one request at a time on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the source URI, target path and options from the
 * intent. downloadFile resolves the target file, holds a Wi-Fi lock and passes the transfer to
 * HttpDownloader with a DownloadProgressListener, and the result is broadcast as downloaded,
 * cancelled or error. Cancel requests arrive in onStartCommand on the main thread and set volatile
 * flags on the service and on the current listener, which the running download reads. Each
 * broadcast carries the request's original extras plus the URI and, where relevant, the path, byte
 * counts or error message.
 */
package com.mivorio.dev413647.app993834;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Action of a cancel request, checked in both onStartCommand and onHandleIntent.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev413647.app993834.FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADED = "com.mivorio.dev413647.app993834.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_DOWNLOADING = "com.mivorio.dev413647.app993834.FileDownloader.broadcast.DOWNLOADING";
    static final String EXTRA_FROM_URI = "com.mivorio.dev413647.app993834.extra.FROM_URI";
    static final String EXTRA_OVERWRITE = "com.mivorio.dev413647.app993834.extra.OVERWRITE";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev413647.app993834.extra.TIMESTAMP";
    static final String EXTRA_TO_PATH = "com.mivorio.dev413647.app993834.extra.TO_PATH";

    private static final String BROADCAST_CANCELLED = "com.mivorio.dev413647.app993834.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev413647.app993834.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev413647.app993834.FileDownloader.broadcast.PROGRESS";

    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev413647.app993834.extra.ACCEPT_HEADER";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev413647.app993834.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev413647.app993834.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev413647.app993834.extra.TOTAL_BYTES";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev413647.app993834.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Written by onStartCommand and onDestroy on the main thread and read by onHandleIntent on the
     * worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI of the request being processed; a cancel naming a different URI is ignored.
     */
    private volatile String currentUri;
    /**
     * Listener of the current transfer, kept so that a cancel can reach the running download.
     */
    volatile DownloadProgressListener progressListener;
    /**
     * Timestamp of the current request, or 0 when the intent carried none.
     */
    private volatile long requestTimestamp;

    /**
     * Set in onCreate, which runs before any command is delivered, so every send method can use
     * it.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, whether downloaded or already present. Returns null when from or to
     * is null, or when the download failed with an IOException, in which case an error has already
     * been broadcast.
     */
    private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        File result = null;
        if (from != null && to != null) {
            File toFile = new File(to);
            if (toFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(from, null, null);
                if (fileName == null) {
                    // Only IOException is caught below, so this exception propagates out of
                    // onHandleIntent.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                toFile = new File(toFile, fileName);
            }
            // With overwrite false, an existing file is returned without any network access, and
            // onHandleIntent still reports it as downloaded.
            if (overwrite || !toFile.exists()) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = null;
                try {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees it however
                        // many times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // If acquiring is unsupported, the download still proceeds without the
                            // lock.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String toPath = toFile.getAbsolutePath();
                    sendDownloading(from, toPath, originalIntent);
                    // Assigned before the transfer starts so onStartCommand or onDestroy can flag
                    // this listener; it carries its own copy of the intent.
                    progressListener = new DownloadProgressListener(from, new Intent(originalIntent));
                    HttpDownloader.download(from, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    result = toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    // result stays null, so onHandleIntent sends no downloaded broadcast for this
                    // request.
                    sendError(from, e.getMessage(), originalIntent);
                } finally {
                    if (wifiLock != null) {
                        // The lock is not held if acquire threw.
                        if (wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                    }
                }
            } else {
                result = toFile;
            }
        }
        return result;
    }

    /**
     * Like the other send methods, this copies all of the request's extras first and then sets its
     * own keys. A caller extra under the same key is overwritten, while every other extra reaches
     * the receiver unchanged.
     */
    private void sendCancelled(String uri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(BROADCAST_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            cancelledIntent.putExtras(originalIntent.getExtras());
        }
        cancelledIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * uri is null here when the request lacked one, and errorMessage may be null if the
     * IOException had no message.
     */
    private void sendError(String uri, String errorMessage, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            errorIntent.putExtras(originalIntent.getExtras());
        }
        errorIntent.putExtra(EXTRA_FROM_URI, uri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * totalBytes is whatever the listener last received, or 0 if setTotalBytes was never called.
     */
    private void sendProgress(String uri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction(BROADCAST_PROGRESS);
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            progressIntent.putExtras(originalIntent.getExtras());
        }
        progressIntent.putExtra(EXTRA_FROM_URI, uri);
        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener so that a transfer still in progress on
        // the worker thread sees the cancel.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are handled in onStartCommand; their queued copies are not downloads.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields so cancel requests handled on the main thread can compare themselves
        // against the request being processed.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp becomes 0, which turns off the staleness check for cancels.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        requestTimestamp = timestamp;
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true, so a request without this extra replaces any existing file.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (currentUri == null || toPath == null) {
            sendError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a cancelled request never reports downloaded, even if
        // a file was returned.
        if (cancelled) {
            sendCancelled(currentUri, intent);
        } else if (downloadedFile != null) {
            sendDownloaded(currentUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the current download does not apply to it
                boolean validTimes = true;
                if (timestamp != 0 && requestTimestamp != 0) {
                    validTimes = timestamp >= requestTimestamp;
                }
                // A cancel is ignored when its URI is empty, names a URI other than the current
                // one, or carries a stale timestamp; a null URI cancels whatever is running. For
                // example, with the current request stamped 5000, a cancel stamped 4000 gives
                // validTimes false and is ignored, while one stamped 6000 applies.
                if (uri != null && uri.length() <= 0 || uri != null && (!uri.equals(currentUri) || !validTimes)) {
                    return super.onStartCommand(intent, flags, startId);
                }
                cancelled = true;
                if (progressListener != null) {
                    progressListener.cancelled = true;
                }
                // Stops the service as a whole, which also leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still queued here, which is why onHandleIntent skips ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendDownloaded(String fromPath, String toPath, Intent originalIntent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(BROADCAST_DOWNLOADED);
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            downloadedIntent.putExtras(originalIntent.getExtras());
        }
        downloadedIntent.putExtra(EXTRA_FROM_URI, fromPath);
        downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void sendDownloading(String fromPath, String toPath, Intent originalIntent) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction(BROADCAST_DOWNLOADING);
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            downloadingIntent.putExtras(originalIntent.getExtras());
        }
        downloadingIntent.putExtra(EXTRA_FROM_URI, fromPath);
        downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    /**
     * Turns HttpDownloader callbacks into progress broadcasts and holds the cancel flag for one
     * download.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Report progress every 5% of the total size, but at least every 2 MiB
        @Override
        public final int getChunkSize() {
            // Before setTotalBytes is called, or for totals under about 40 MiB, this yields
            // 2097152; a total of 100000000 bytes yields 5000000.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            // Returns the cancel flag to HttpDownloader after every report, even when no broadcast
            // was sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
