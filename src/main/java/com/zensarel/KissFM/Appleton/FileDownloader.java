/*
 * Runs file downloads on the IntentService worker thread, one request at a time, while
 * onStartCommand on the main thread records each request in a shared concurrent map and flags the
 * requests a CANCEL names. The worker checks that flag before connecting and before each read. It
 * writes to a part file beside the target and renames it into place only when the copy ends
 * uncancelled. Each outcome goes out as a local broadcast whose action ends with DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR and which carries the request's extras. onHandleIntent
 * removes each request from the map once it finishes, whatever the outcome.
 */
package com.zensarel.KissFM.Appleton;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, through TO_PATH + ".part".
 * Every broadcast carries back all the extras of its request. CANCEL (handled on the main thread
 * as it arrives) ends the running or queued downloads of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.zensarel.KissFM.Appleton.FileDownloader.action.CANCEL";
    /**
     * Prefix of every result action; resultOf appends the outcome name, e.g. this prefix followed
     * by DOWNLOADED.
     */
    private static final String BROADCAST = "com.zensarel.KissFM.Appleton.FileDownloader.broadcast.";
    private static final String FROM_URI = "com.zensarel.KissFM.Appleton.extra.FROM_URI";
    /**
     * Bytes between progress broadcasts: 65536, so with full 8192-byte reads there is one report
     * per eight reads.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * Download requests not yet finished, each mapped to whether a CANCEL has reached it. The
     * IntentService hands onHandleIntent the very Intent given to onStartCommand.
     */
    private final Map<Intent, Boolean> requests = new ConcurrentHashMap<Intent, Boolean>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before the first onHandleIntent runs, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Every intent that is not CANCEL is a download request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String source = intent.getStringExtra(FROM_URI);
            // Intent does not override equals, so each request is its own key even when two carry
            // the same extras; only requests already recorded, queued or running, can be flagged.
            for (Intent request : requests.keySet()) {
                if (source != null && source.equals(request.getStringExtra(FROM_URI))) {
                    requests.put(request, true);
                }
            }
        } else if (intent != null) {
            // Recorded before it is queued, so a CANCEL that arrives while it waits can still flag
            // it.
            requests.put(intent, false);
        }
        // The CANCEL intent is still queued, so the service stops as usual; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL.equals(intent.getAction())) {
            return;
        }
        try {
            download(intent);
        } finally {
            // Removing the request in finally keeps the map to unfinished requests even when
            // download throws.
            requests.remove(intent);
        }
    }

    private boolean isCancelled(Intent request) {
        return Boolean.TRUE.equals(requests.get(request));
    }

    private void download(Intent request) {
        String source = request.getStringExtra(FROM_URI);
        String toPath = request.getStringExtra("com.zensarel.KissFM.Appleton.extra.TO_PATH");
        // Both extras are required; a missing or empty one ends in an ERROR broadcast with no
        // network access.
        if (source == null || source.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(request, "Nothing to download");
            return;
        }
        File target = new File(toPath);
        // An existing target is reported as DOWNLOADED and left untouched unless OVERWRITE is
        // true.
        if (target.exists() && !request.getBooleanExtra("com.zensarel.KissFM.Appleton.extra.OVERWRITE", false)) {
            broadcast(request, "DOWNLOADED");
            return;
        }
        // Checked here so that a request cancelled while queued never opens a connection.
        if (isCancelled(request)) {
            broadcast(request, "CANCELLED");
            return;
        }
        broadcast(request, "DOWNLOADING");
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A non-HTTP URL such as file: makes this cast throw ClassCastException, which the
            // catch below takes as a RuntimeException.
            connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.zensarel.KissFM.Appleton.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx counts as success; e.g. a 404 is broadcast as "HTTP 404" with the server's
            // message and the URL.
            if (code < 200 || code >= 300) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage() + ": " + source);
                return;
            }
            // The type is compared without its parameters, e.g. "text/html; charset=utf-8".
            String type = connection.getContentType();
            type = type != null ? type.split(";")[0].trim() : "";
            // Types are matched ignoring case; a missing Content-Type compares as the empty
            // string.
            ArrayList<String> refused = request.getStringArrayListExtra("com.zensarel.KissFM.Appleton.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null) {
                for (String mimeType : refused) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        broadcastError(request, "Unacceptable content type " + type + ": " + source);
                        return;
                    }
                }
            }
            // An unknown length is sent as 0.
            long total = Math.max(connection.getContentLength(), 0);
            long bytes = 0;
            long reported = 0;
            // Parent folders are created first so the part file can be opened in a folder that
            // does not exist yet.
            File folder = part.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel flag is checked before each read, so a CANCEL stops the copy within
                // one buffer.
                while (!isCancelled(request) && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= PROGRESS_STEP) {
                        reported = bytes;
                        broadcastProgress(request, bytes, total);
                    }
                }
            }
            // A cancelled copy leaves a partial part file, which is deleted so no incomplete data
            // stays behind.
            if (isCancelled(request)) {
                part.delete();
                broadcast(request, "CANCELLED");
                return;
            }
            // Reports the final count, which the 64 KiB steps may have missed, e.g. 70000 bytes
            // after a report at 65536.
            broadcastProgress(request, bytes, total);
            // The old target is removed first because OVERWRITE allows replacing it, so the rename
            // does not meet an existing file.
            target.delete();
            if (!part.renameTo(target)) {
                part.delete();
                broadcastError(request, "Unable to write " + toPath);
                return;
            }
            broadcast(request, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // Any failure once the connection is being set up also drops the part file.
            part.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent resultOf(Intent request, String result) {
        // Copies every extra of the request, so receivers can tell results apart by FROM_URI or
        // TO_PATH.
        return new Intent(BROADCAST + result)
                .addCategory("android.intent.category.DEFAULT")
                .putExtras(request);
    }

    private void broadcast(Intent request, String result) {
        broadcastManager.sendBroadcast(resultOf(request, result));
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        // TOTAL_BYTES is 0 when the server gave no length, so no fraction can be computed from it
        // then.
        broadcastManager.sendBroadcast(resultOf(request, "PROGRESS")
                .putExtra("com.zensarel.KissFM.Appleton.extra.PROGRESS_BYTES", bytes)
                .putExtra("com.zensarel.KissFM.Appleton.extra.TOTAL_BYTES", total));
    }

    private void broadcastError(Intent request, String message) {
        broadcastManager.sendBroadcast(resultOf(request, "ERROR")
                .putExtra("com.zensarel.KissFM.Appleton.extra.ERROR_MESSAGE", message));
    }
}
