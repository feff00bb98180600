/*
 * Runs one worker thread per source URI, kept in a map keyed by that URI, so that a cancel request
 * can interrupt it and a second request for the same URI is ignored while the first runs. Each
 * worker fetches the body, streams it to the target file and reports progress as local broadcasts.
 * When the last worker ends it stops the service with the newest start id, which Android honours
 * only if no later start has come in.
 */
package com.bramemex.rhomairamamp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, each download on its own thread, and broadcasts
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each with the request's extras. An answer whose type is in
 * UNACCEPTABLE_MIME_TYPES is refused. Action CANCEL stops the download of FROM_URI and removes its
 * partial file. Without OVERWRITE, a file already at TO_PATH is kept as the download.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.bramemex.rhomairamamp3.extra.";
    /**
     * Concurrent because worker threads remove their entries while onStartCommand reads and adds
     * on the main thread.
     */
    private final Map<String, Thread> downloads = new ConcurrentHashMap<String, Thread>();
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        final String uri = intent.getStringExtra(PREFIX + "FROM_URI");
        Thread download = downloads.get(uri);
        if ("com.bramemex.rhomairamamp3.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (download != null)
                download.interrupt();
        } else if (download == null) {
            download = new Thread(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    downloads.remove(uri);
                    if (downloads.isEmpty())
                        stopSelf(lastStartId);
                }
            });
            downloads.put(uri, download);
            download.start();
        }
        // A cancel with nothing to cancel leaves the map empty, and this stops the service for
        // that start.
        if (downloads.isEmpty())
            stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void broadcast(Intent reply, Intent request) {
        // The request's extras are copied onto each reply, so a receiver can tell which FROM_URI
        // and TO_PATH it concerns.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }

    private static Intent reply(String what) {
        return new Intent("com.bramemex.rhomairamamp3.FileDownloader.broadcast." + what);
    }

    private void download(Intent request) {
        File file = new File(request.getStringExtra(PREFIX + "TO_PATH"));
        try {
            // Without OVERWRITE an existing file skips the fetch and goes straight to DOWNLOADED,
            // with no DOWNLOADING or PROGRESS broadcast.
            if (request.getBooleanExtra(PREFIX + "OVERWRITE", false) || !file.exists()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(PREFIX + "FROM_URI")).openConnection();
                try {
                    connection.setRequestProperty("Accept", request.getStringExtra(PREFIX + "ACCEPT_HEADER"));
                    // Any non-2xx code fails: 206 passes since 206/100 is 2, while 304 or a
                    // malformed reply (-1 gives 0) throws.
                    if (connection.getResponseCode() / 100 != 2)
                        throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                    // Parameters are cut off, so "audio/mpeg; charset=x" is compared as
                    // "audio/mpeg"; a missing type becomes the string "null".
                    String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                    ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "UNACCEPTABLE_MIME_TYPES");
                    if (refused != null && refused.contains(type))
                        throw new IOException("Unacceptable content type " + type);
                    broadcast(reply("DOWNLOADING"), request);
                    copy(connection.getInputStream(), file, connection.getContentLength(), request);
                } finally {
                    connection.disconnect();
                }
            }
            broadcast(reply("DOWNLOADED"), request);
        } catch (IOException e) {
            // isInterrupted does not clear the flag, so a copy stopped by a cancel reports
            // CANCELLED rather than ERROR.
            if (Thread.currentThread().isInterrupted())
                broadcast(reply("CANCELLED"), request);
            else
                broadcast(reply("ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.toString()), request);
        }
    }

    /**
     * Writes the body to the file, with a PROGRESS broadcast at most twice a second and at the
     * end; a download that fails or is cancelled leaves no file.
     */
    private void copy(InputStream in, File file, long total, Intent request) throws IOException {
        OutputStream out = new FileOutputStream(file);
        boolean complete = false;
        try {
            byte[] buffer = new byte[8192];
            long done = 0, sent = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException();
                out.write(buffer, 0, n);
                done += n;
                // sent starts at 0, so the first chunk is always reported; later chunks within 500
                // ms of the last report are skipped unless they complete a known length (total is
                // -1 when the server gives none).
                if (done == total || SystemClock.uptimeMillis() - sent >= 500) {
                    sent = SystemClock.uptimeMillis();
                    broadcast(reply("PROGRESS").putExtra(PREFIX + "PROGRESS_BYTES", done).putExtra(PREFIX + "TOTAL_BYTES", total), request);
                }
            }
            // An interrupt that lands after the last read still counts as a cancel.
            complete = !Thread.currentThread().isInterrupted();
        } finally {
            in.close();
            out.close();
            if (!complete)
                file.delete();
        }
        // Reached with complete false only after an interrupt, so download() reports CANCELLED.
        if (!complete)
            throw new InterruptedIOException();
    }
}
