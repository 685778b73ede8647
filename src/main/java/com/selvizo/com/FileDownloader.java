/*
 * Downloads one URL into one file on the IntentService's worker thread and reports each stage by
 * local broadcast. Every broadcast is built by reply, which copies all extras of the starting
 * intent, so a receiver can tell which request it belongs to. A request sends DOWNLOADING first,
 * then passes the HTTP status, content type and existing-file checks. It then streams the body
 * with one PROGRESS per read and ends with DOWNLOADED or with ERROR. Any IOException on the way
 * deletes whatever was written, and an HTTP connection is always disconnected at the end.
 */
package com.selvizo.com;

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
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads EXTRA_FROM_URI into the file EXTRA_TO_PATH on a thread of its own, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED or ERROR, each with the extras it was started with.
 */
public class FileDownloader extends IntentService {

    /**
     * The string names the worker thread that runs onHandleIntent.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent carries no URL, so nothing is done and nothing is broadcast.
        if (intent == null) {
            return;
        }
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final File toFile = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Stays null until writing starts, so an error before then deletes nothing, and in
        // particular leaves alone a file that stopped the download by already existing.
        File partialFile = null;
        URLConnection connection = null;

        // Sent before any network work, so even an unparsable URL such as "not a url" gets
        // DOWNLOADING and then ERROR, since MalformedURLException is an IOException.
        broadcast(intent, "com.selvizo.com.FileDownloader.broadcast.DOWNLOADING");
        try {
            connection = new URL(fromUri).openConnection();
            final String acceptHeader = intent.getStringExtra("com.selvizo.com.extra.ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (connection instanceof HttpURLConnection) {
                final HttpURLConnection httpConnection = (HttpURLConnection) connection;
                // Reading the response code sends the request; any code from 400 up, for example a
                // 404, ends the download before a byte is written.
                if (httpConnection.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + httpConnection.getResponseCode() + " " +
                            httpConnection.getResponseMessage() + ": " + fromUri);
                }
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra(
                    "com.selvizo.com.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "text/html; charset=utf-8" is cut at ';', trimmed
            // and lowercased to "text/html" before the lookup. A missing type or missing list
            // skips the check.
            if ((contentType != null) && (unacceptableTypes != null) &&
                    unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
            }
            // EXTRA_OVERWRITE defaults to false, so without it an existing file ends the request.
            if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && toFile.exists()) {
                throw new IOException("File already exists: " + toFile);
            }

            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            final long totalBytes = connection.getContentLengthLong();
            long bytesTransferred = 0;
            // From here on, an error deletes toFile, because FileOutputStream has created or
            // emptied it.
            partialFile = toFile;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(toFile)) {
                final byte[] buffer = new byte[8192];
                // read returns -1 at the end of the body. Each chunk adds to the running total,
                // for example 10000 and then 20000 for a body sent in two halves.
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, count);
                    bytesTransferred += count;
                    LocalBroadcastManager.getInstance(this).sendBroadcast(
                            reply(intent, "com.selvizo.com.FileDownloader.broadcast.PROGRESS")
                                    .putExtra("com.selvizo.com.extra.PROGRESS_BYTES", bytesTransferred)
                                    .putExtra("com.selvizo.com.extra.TOTAL_BYTES", totalBytes));
                }
            }
            // This is reached only after both streams are closed, so the whole body is in the
            // file.
            broadcast(intent, "com.selvizo.com.FileDownloader.broadcast.DOWNLOADED");
        }
        catch (IOException exception) {
            if (partialFile != null) {
                partialFile.delete();
            }
            // The message is the exception's toString, for example "java.io.IOException: File
            // already exists: " followed by the path.
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    reply(intent, "com.selvizo.com.FileDownloader.broadcast.ERROR")
                            .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(exception)));
        }
        finally {
            // This runs on success and on failure alike.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    } // onHandleIntent()

    /**
     * Returns a broadcast of the action carrying the extras the service was started with.
     */
    static Intent reply(final Intent intent, final String action) {
        final Intent reply = new Intent(action);
        // An IntentFilter matches only when it lists every category of the intent, so receivers of
        // these replies must declare CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        return reply;
    } // reply()

    /**
     * Used for the stages that add no extras of their own.
     */
    private void broadcast(final Intent intent, final String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(intent, action));
    } // broadcast()

} // FileDownloader
