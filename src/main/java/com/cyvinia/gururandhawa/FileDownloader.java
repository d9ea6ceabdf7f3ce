/*
 * Copies one URI's content to a local file on the service's worker thread and reports to local
 * listeners. Each broadcast carries the request's extras and, where relevant, an error message or
 * byte counts. ERROR covers missing arguments, HTTP status 400 or above, an unacceptable MIME type
 * or an IOException. DOWNLOADING is sent once the body is about to be read, PROGRESS follows every
 * PROGRESS_STEP bytes, and DOWNLOADED or CANCELLED comes last. A cancel intent, handled by the
 * base class, sets the CancelToken that the copy loop checks before each read. A partial file is
 * deleted after a cancel and after an IOException.
 */
package com.cyvinia.gururandhawa;

import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH on the worker thread. Each step is broadcast locally with the
 * request's extras copied in.
 */
public class FileDownloader extends CancelableIntentService {

    private static final String ACTION_CANCEL = "com.example.musicapp.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.example.musicapp.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.example.musicapp.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.musicapp.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.example.musicapp.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.example.musicapp.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.example.musicapp.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.example.musicapp.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.musicapp.extra.ERROR_MESSAGE";
    /** A PROGRESS broadcast is sent each time this many more bytes have arrived. */
    private static final int PROGRESS_STEP = 64 * 1024;

    public FileDownloader() {
        super("FileDownloader", ACTION_CANCEL);
    }

    /**
     * The request's extras are copied into every broadcast, so listeners can tell by FROM_URI or
     * TO_PATH which download it is about.
     */
    private void broadcast(Intent request, String what, String errorMessage) {
        Intent i = new Intent(BROADCAST_PREFIX + what);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            i.putExtras(request.getExtras());
        }
        if (errorMessage != null) {
            i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        broadcastManager.sendBroadcast(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel intent queued behind the work reaches this method too and ends here with no
        // broadcast.
        if (isCancel(intent)) return;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // This ERROR is sent before any token is set, so a cancel has nothing to stop.
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast(intent, "ERROR", "Nothing to download");
            return;
        }
        CacheTask task = new CancelToken();
        // Published before connecting, so a cancel that arrives during the connect is seen by the
        // first loop check.
        cancelableTask = task;
        File file = new File(toPath);
        URLConnection connection = null;
        try {
            connection = new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.connect();
            // Only HTTP connections have a status to check; other schemes go straight to the
            // content type.
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                int code = http.getResponseCode();
                if (code >= 400) {
                    broadcast(intent, "ERROR", "HTTP " + code + " " + http.getResponseMessage());
                    return;
                }
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // Drops parameters and case: "Audio/MPEG; charset=x" becomes "audio/mpeg". The
                // list entries must be lower case to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptable.contains(mimeType)) {
                    broadcast(intent, "ERROR", "Unacceptable content type " + mimeType);
                    return;
                }
            }
            broadcast(intent, "DOWNLOADING", null);
            // -1 when the server gives no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            File dir = file.getParentFile();
            if (dir != null) {
                // The mkdirs result is not checked; if the directory cannot be made, opening the
                // file throws, and the download ends as ERROR.
                dir.mkdirs();
            }
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // The cancel flag is checked before each read, and read returns -1 at the end of
                // the body.
                while (!task.isCancelled() && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // With full 8192-byte reads, the first report comes at 65536 bytes after 8
                    // reads and the next at 131072. Shorter reads move a report to the first count
                    // at least 64 KiB past the previous report.
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        // A copy of the request carries the byte counts, so they do not leak into
                        // the request's extras for later broadcasts.
                        Intent progress = new Intent(intent);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        broadcast(progress, "PROGRESS", null);
                    }
                }
            } finally {
                // Both streams are closed before the file is deleted or the result is reported.
                out.close();
                in.close();
            }
            if (task.isCancelled()) {
                // A cancelled copy leaves no partial file behind.
                file.delete();
                broadcast(intent, "CANCELLED", null);
            } else {
                broadcast(intent, "DOWNLOADED", null);
            }
        } catch (IOException e) {
            // Covers connect, read and write failures alike. The partial file is removed, and the
            // broadcast uses the exception's message or, when that is null, its string form.
            file.delete();
            broadcast(intent, "ERROR", e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Runs on every path, including the early returns for HTTP and MIME errors.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            // Cleared so a later cancel intent does not touch a finished download.
            cancelableTask = null;
        }
    }
}
