/*
 * Runs HTTP downloads one at a time on the service's worker thread, while the main thread counts
 * the requests queued per uri and marks uris to cancel. onStartCommand records each request or
 * cancel under the pending lock before passing the intent on to the queue. onHandleIntent
 * downloads into a ".part" file, renames it to the target only after a full read, and then drops
 * one count for the uri. A cancel is checked before the connection opens and after each buffer
 * read.
 */
package com.valmelia.maknin.algerie;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports by local broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR), each carrying the request's extras.
 * The CANCEL action, with FROM_URI, stops that download whether it is queued or running.
 */
public class FileDownloader extends IntentService {

    /**
     * PREFIX also builds every extra key (FROM_URI, TO_PATH, ACCEPT_HEADER, PROGRESS_BYTES and so
     * on), so senders and receivers must use the same prefixed names.
     */
    private static final String PREFIX = "com.valmelia.maknin.algerie.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    /**
     * Keeps PROGRESS broadcasts to at most one per 250 ms during the read loop, plus one final
     * report.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;

    /** Uris with a download queued or running, with how many requests each. Main thread writes too. */
    private final Map<String, Integer> pending = new HashMap<>();
    /** Uris whose pending download is to stop. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a cancel takes effect while earlier requests are still being
     * handled. Every intent still goes to the queue, so the service stops once the queue is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            if (fromUri != null) {
                // The lock makes each count change and cancel check atomic with the worker's
                // finally block, which updates the same map.
                synchronized (pending) {
                    if (ACTION_CANCEL.equals(intent.getAction())) {
                        // A cancel for a uri with nothing queued or running is dropped, so it
                        // cannot stop a request sent later.
                        if (pending.containsKey(fromUri)) {
                            cancelled.add(fromUri);
                        }
                    }
                    else {
                        Integer count = pending.get(fromUri);
                        pending.put(fromUri, (count == null) ? 1 : count + 1);
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel intent has already done its work in onStartCommand, so it only passes through
        // the queue here.
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        try {
            download(intent, fromUri, intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        }
        finally {
            // This runs in finally, so the count drops even when download throws an unchecked
            // exception.
            synchronized (pending) {
                Integer count = pending.remove(fromUri);
                // With two requests for a uri, the count goes from 2 to 1 and any cancel mark
                // stays in place for the one left.
                if ((count != null) && (count > 1)) {
                    pending.put(fromUri, count - 1);
                }
                else {
                    // The last request for the uri is done, so a leftover cancel is cleared and
                    // cannot stop a later request.
                    cancelled.remove(fromUri);
                }
            }
        }
    }

    private void download(Intent request, String fromUri, String toPath) {
        // remove uses up the cancel, so a request cancelled before it starts reports CANCELLED
        // without opening a connection.
        if (cancelled.remove(fromUri)) {
            broadcast(request, "CANCELLED");
            return;
        }
        broadcast(request, "DOWNLOADING");

        File target = new File(toPath);
        // "/x/a.mp3" downloads into "/x/a.mp3.part", so the target is replaced only by a complete
        // file.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // A timeout shows up as an IOException, which the catch below reports as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx codes pass; a 404 sends ERROR with a message such as "HTTP 404 Not Found".
            if ((code < 200) || (code > 299)) {
                broadcastError(request, getString(R.string.audio_cache_download_failed, fromUri,
                                                  "HTTP " + code + " " + connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            // "Audio/MPEG; charset=x" gives "audio/mpeg"; with no header, mime is "".
            String mime = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(mime)) {
                broadcastError(request, getString(R.string.audio_cache_refused_type, fromUri, mime));
                return;
            }

            // getContentLength gives -1 when the length is unknown, and that value goes out as
            // TOTAL_BYTES in progress reports.
            long total = connection.getContentLength();
            File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            boolean stopped = false;
            try {
                byte[] buffer = new byte[16384];
                long done = 0;
                long lastReport = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel stops the download within one 16 KiB
                    // buffer, although a stalled read can take up to the read timeout.
                    if (cancelled.contains(fromUri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastReport starts at 0, so the first chunk is always reported.
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        broadcastProgress(request, done, total);
                    }
                }
                if (!stopped) {
                    // With an unknown length, total becomes the byte count: 5000 bytes read and a
                    // total of -1 give 5000 of 5000.
                    broadcastProgress(request, done, (total > 0) ? total : done);
                }
            }
            finally {
                // Both streams are closed before the part file is deleted or renamed.
                out.close();
                in.close();
            }
            if (stopped) {
                part.delete();
                broadcast(request, "CANCELLED");
                return;
            }
            // If the rename fails, the IOException it throws is caught below, which deletes the
            // part file and sends ERROR.
            target.delete();
            if (!part.renameTo(target)) {
                throw new IOException("cannot rename " + part + " to " + target);
            }
            broadcast(request, "DOWNLOADED");
        }
        catch (IOException e) {
            // String.valueOf turns a null message into the text "null".
            part.delete();
            broadcastError(request, getString(R.string.audio_cache_download_failed, fromUri, String.valueOf(e.getMessage())));
        }
        finally {
            if (connection != null) {
                // In finally, so every return path disconnects, including HTTP errors and refused
                // types.
                connection.disconnect();
            }
        }
    }

    private Intent reply(Intent request, String name) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries all the request's extras, so receivers can match it by FROM_URI
        // or by any other extra the sender added.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void broadcast(Intent request, String name) {
        broadcaster.sendBroadcast(reply(request, name));
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent broadcast = reply(request, "PROGRESS");
        broadcast.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
        broadcast.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcast = reply(request, "ERROR");
        broadcast.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(broadcast);
    }
}
