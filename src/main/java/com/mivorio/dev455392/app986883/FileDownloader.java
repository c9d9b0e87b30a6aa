/*
 * Downloads one URI per queued intent on the IntentService worker thread and sends local
 * broadcasts for the stages DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR. Each broadcast
 * carries the request's extras plus the source URI. onHandleIntent reads the request and calls
 * downloadFile. downloadFile holds a Wi-Fi lock and gives DownloadHelper a
 * DownloadProgressCallback, which broadcasts progress and returns the stop flag. Cancel intents
 * are matched in onStartCommand on the main thread against the running download's URI and
 * timestamp, then set cancelled and the callback's stopped flag. onDestroy sets the same two
 * flags.
 */
package com.mivorio.dev455392.app986883;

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
     * These actions go out through LocalBroadcastManager, so only receivers in this process see
     * them. ACTION_CANCEL is the one incoming action, sent to this service to stop a download.
     */
    public static final String ACTION_DOWNLOADING = "com.mivorio.dev455392.app986883.FileDownloader.broadcast.DOWNLOADING";
    public static final String ACTION_PROGRESS = "com.mivorio.dev455392.app986883.FileDownloader.broadcast.PROGRESS";
    public static final String ACTION_DOWNLOADED = "com.mivorio.dev455392.app986883.FileDownloader.broadcast.DOWNLOADED";
    public static final String ACTION_CANCELLED = "com.mivorio.dev455392.app986883.FileDownloader.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.mivorio.dev455392.app986883.FileDownloader.broadcast.ERROR";
    public static final String ACTION_CANCEL = "com.mivorio.dev455392.app986883.FileDownloader.action.CANCEL";

    /**
     * FROM_URI and TIMESTAMP identify a request. A cancel intent is matched against both.
     */
    public static final String EXTRA_FROM_URI = "com.mivorio.dev455392.app986883.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev455392.app986883.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev455392.app986883.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev455392.app986883.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev455392.app986883.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev455392.app986883.extra.OVERWRITE";

    /**
     * TOTAL_BYTES is the value last passed to setTotalBytes, or 0 if it was never called.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev455392.app986883.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev455392.app986883.extra.TOTAL_BYTES";

    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev455392.app986883.extra.ERROR_MESSAGE";

    /**
     * These fields, and the callback's stop flag, are shared by the worker thread and
     * onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Set in onCreate. Every send* path and the callback depend on it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download. Between downloads it still refers to the previous one.
     */
    volatile DownloadProgressCallback progressCallback;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting stopped makes the next onProgress call return true, which tells DownloadHelper
        // to stop the transfer still on the worker thread.
        cancelled = true;
        if (progressCallback != null) progressCallback.stopped = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    boolean timestampOK = true;
                    // The check is skipped when either timestamp is 0. Example: a cancel stamped
                    // 100 against a running request stamped 200 gives 100 >= 200, false, so a
                    // cancel older than the current request is ignored.
                    if (timestamp != 0 && this.timestamp != 0) {
                        timestampOK = (timestamp >= this.timestamp);
                    }
                    // A null URI cancels whatever is running. An empty URI matches nothing. Any
                    // other URI must equal the running one.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOK)) {
                        cancelled = true;
                        if (progressCallback != null) progressCallback.stopped = true;
                    }
                }
            }
        }

        // Every intent is queued for onHandleIntent, which skips a cancel, so that the service
        // stops only after the last one.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents reach the queue only so the service stays alive until the last one. Their
        // work was already done in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // The flag is reset for each request, so a cancel that arrived while this request was
        // still queued does not carry over to it.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // On missing parameters, ERROR is sent with a string resource message. fromUri may be null
        // in it.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File savedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancelled download reports CANCELLED, once, even if a file came back.
            if (cancelled) {
                sendCancelled(fromUri, intent);
            } else if (savedFile != null) {
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(ACTION_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) downloadedIntent.putExtras(intent.getExtras());
                // The request extras are copied first, so these puts overwrite them. TO_PATH
                // reports the resolved file, such as a directory plus a guessed name.
                downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadedIntent.putExtra(EXTRA_TO_PATH, savedFile.getAbsolutePath());
                localBroadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    /**
     * Returns the target file on success. It also returns the file, without downloading, when
     * overwrite is false and the file exists, which still leads to DOWNLOADED. Returns null after
     * an IOException. The IllegalArgumentException below is not caught here and leaves
     * onHandleIntent without any broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File toFile = null;
        if (fromUri != null && toPath != null) {
            toFile = new File(toPath);
            if (toFile.isDirectory()) {
                // With no Content-Disposition and no MIME type, the name comes from the URL path.
                // For example, ".../files/report.pdf" gives "report.pdf".
                final String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    toFile = new File(toFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            if (overwrite || !toFile.exists()) {
                WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // WIFI_MODE_FULL keeps the Wi-Fi radio active while the transfer runs.
                WifiManager.WifiLock lock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (lock != null) {
                        // Without reference counting, one release frees the lock however often it
                        // was acquired. The finally block also checks isHeld before releasing.
                        lock.setReferenceCounted(false);
                        try {
                            lock.acquire();
                        } catch (UnsupportedOperationException ex) {
                            // Acquiring the Wi-Fi lock may be unsupported; download anyway
                            ex.printStackTrace();
                        }
                    }

                    try {
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(ACTION_DOWNLOADING);
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (sourceIntent != null) downloadingIntent.putExtras(sourceIntent.getExtras());
                        downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadingIntent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
                        localBroadcastManager.sendBroadcast(downloadingIntent);

                        // The callback gets its own copy of the request intent to take extras
                        // from.
                        progressCallback = new DownloadProgressCallback(fromUri, new Intent(sourceIntent));
                        DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressCallback);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        String errorMessage = ex.getMessage();
                        sendError(fromUri, errorMessage, sourceIntent);
                        // Null stops onHandleIntent from sending DOWNLOADED. If the download was
                        // also cancelled, CANCELLED still follows this ERROR.
                        toFile = null;
                    }
                } finally {
                    // Runs on both the IOException path and the success path, so the lock is not
                    // left held.
                    if (lock != null && lock.isHeld()) lock.release();
                }
            }
        }

        return toFile;
    }

    private void sendCancelled(String fromUri, Intent sourceIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(ACTION_CANCELLED);
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) cancelledIntent.putExtras(sourceIntent.getExtras());
        cancelledIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * The message can be null when the exception had no message.
     */
    private void sendError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) errorIntent.putExtras(sourceIntent.getExtras());
        errorIntent.putExtra(EXTRA_FROM_URI, fromUri);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Feeds DownloadHelper a buffer size and receives progress from it. The value onProgress
     * returns is how a cancel reaches the transfer.
     */
    final class DownloadProgressCallback implements DownloadHelper.ProgressListener {
        volatile boolean stopped;
        private Intent requestIntent;
        private String fromUri;
        private long totalBytes;

        DownloadProgressCallback(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total, but at least 2 MiB. For a 100 MiB total, 0.05 ×
            // 104857600 = 5242880, so 5 MiB. For 10 MiB, 5% is 524288, so 2097152 is used. Before
            // setTotalBytes is called, totalBytes is 0, so the result is 2 MiB.
            return Math.max((int) (totalBytes * 0.05d), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // Once stopped, no more PROGRESS broadcasts go out, and true is returned so the caller
            // stops.
            if (!stopped) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(ACTION_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) progressIntent.putExtras(requestIntent.getExtras());
                progressIntent.putExtra(EXTRA_FROM_URI, fromUri);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                localBroadcastManager.sendBroadcast(progressIntent);
            }
            return stopped;
        }
    }
}
