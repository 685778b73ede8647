/*
 * Checks AudioCacheService end to end through AudioCacheExample.Host, against a JDK HttpServer on
 * a free loopback port. The server answers every path with 20000 pattern bytes in two halves,
 * giving a content type by extension and a 404 for paths starting with /missing. Paths starting
 * with /slow hold between the halves until the gate opens, so a test can look at a download
 * midway. Each test gets a fresh server and host. taken() turns the recorded broadcasts into
 * "ACTION value" strings and clears them, so most assertions compare ordered lists.
 */
package com.selvizo.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Filled in setUp with i cast to byte, which wraps every 256 values, so a wrong offset in the
     * copied file shows up in the byte comparison.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final CountDownLatch gate = new CountDownLatch(1); // holds /slow.mp3 half way
    private HttpServer server;
    private String base;
    private AudioCacheExample.Host host;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; ++i) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            }
            else if (path.endsWith(".mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            }
            // The declared length is 20000 even for the 404 and the HTML answers.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 10000);
                // Flushing the first 10000 bytes lets the client read and report them while a
                // /slow request waits at the gate.
                out.flush();
                if (path.startsWith("/slow") && !gate.await(20, TimeUnit.SECONDS)) {
                    throw new IOException("gate never opened");
                }
                out.write(AUDIO, 10000, 10000);
            }
            catch (InterruptedException exception) {
                throw new IOException(exception);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new AudioCacheExample.Host();
    }

    @After
    public void tearDown() {
        // Opening the gate first lets a handler still waiting on /slow finish before the server
        // stops.
        gate.countDown();
        host.close();
        server.stop(0);
    }

    private static Intent download(final String url, final boolean overwrite) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_OVERWRITE, overwrite);
    }

    private static Intent withFilename(final String action, final String filename) {
        return new Intent(action).putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    }

    /** Takes the broadcasts received so far, each as its action and its main extra. */
    private List<String> taken() {
        final List<String> result = new ArrayList<>();
        for (final Intent intent : host.broadcasts) {
            String value = null;
            // The first of these extras that the broadcast carries is taken, in this order; a
            // broadcast with none of them reads "ACTION null".
            for (final String extra : new String[] {AudioCacheService.EXTRA_STATUS,
                    AudioCacheService.EXTRA_TO_PATH, AudioCacheService.EXTRA_FILENAME,
                    AudioCacheService.EXTRA_ERROR_MESSAGE, AudioCacheService.EXTRA_FILE}) {
                value = (value != null) ? value : intent.getStringExtra(extra);
            }
            result.add(intent.getAction().replace("com.selvizo.com.AudioCache.broadcast.", "")
                    + " " + value);
        }
        // Clearing means each call returns only what arrived since the previous call.
        host.broadcasts.clear();
        return result;
    }

    /** Downloads the URL, drops its broadcasts, and returns its path in the cache. */
    private String downloaded(final String url) {
        // send runs until quiet, so the download has ended before the path is read.
        host.send(download(url, false));
        taken();
        return host.api.getCachePath(url);
    }

    private String lastTaken() {
        final List<String> broadcasts = taken();
        // Expects at least one broadcast since the last taken().
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void startMakesTheNotificationChannel() {
        final NotificationManager manager = (NotificationManager)
                host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        // "audio_cache" is also the channel that AudioCacheSaver's foreground notification uses.
        assertEquals("Audio downloads", manager.getNotificationChannel("audio_cache").getName());
    }

    @Test
    public void boundApiChangesItemsAndBroadcastsStatus() {
        final String key = base + "/x.mp3";
        assertFalse(host.api.isTracked(key));
        assertEquals("", host.api.getCachePath(key));

        host.api.setStatus(key, CacheItem.Status.DOWNLOADING);
        host.api.setCached(key, true);
        host.api.setProgress(key, 40);
        // The calls run on the test thread, but the status broadcast is delivered through the main
        // looper, so it appears only after this.
        host.runUntilQuiet();

        assertEquals(key, host.broadcasts.get(0).getStringExtra(AudioCacheService.EXTRA_FILE));
        // Of the three calls only setStatus broadcasts, so there is one entry.
        assertEquals(List.of("STATUS_CHANGE DOWNLOADING"), taken());
        assertTrue(host.api.isTracked(key));
        assertTrue(host.api.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADING, host.api.getCacheItem(key).status);
        assertEquals(40, host.api.getCacheItem(key).progress);
    }

    @Test
    public void downloadCachesTheUrlWithProgressAndAutoplay() throws IOException {
        final String url = base + "/slow.mp3";
        // Called directly with start id 9 instead of through send, so the test goes on while the
        // download waits at the gate.
        host.service.onStartCommand(download(url, false)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, PendingIntent.getBroadcast(
                        host.application, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)), 0, 9);
        final NotificationManager manager = (NotificationManager)
                host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        // 10000 is the first half the server sends before the gate; the test waits for the
        // notification to show it.
        assertTrue("progress shown", host.runUntil(() -> {
            final Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
            return (shown != null) && (shown.extras.getInt(Notification.EXTRA_PROGRESS) == 10000);
        }));
        // The service stays in the foreground while the download is held.
        assertFalse(shadowOf(host.service).isForegroundStopped());
        gate.countDown();
        host.runUntilQuiet();

        final String path = host.api.getCachePath(url);
        // Expected order: queued, downloading, FileDownloader's start, downloaded, and its end.
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING " + path,
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED " + path), taken());
        assertTrue(host.api.isCached(url));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(shadowOf(host.service).isForegroundStopped());
        // The autoplay PendingIntent was sent once the download finished; Robolectric records it
        // as the application's first broadcast.
        assertEquals("play", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadOfACachedUrlAnswersFromTheCacheUnlessOverwritten() throws IOException {
        final String url = base + "/a.mp3";
        final String oldPath = downloaded(url);

        host.send(download(url, false));
        // A cached URL asked for without overwrite gets READY and ALREADY_IN_CACHE with its old
        // path, and nothing is downloaded.
        assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE " + oldPath), taken());
        assertTrue("no notification stays when nothing downloads",
                shadowOf(host.service).isForegroundStopped());

        host.send(download(url, true));
        final String newPath = host.api.getCachePath(url);
        // Overwriting gives the URL a file of another name, and the old file is deleted.
        assertNotEquals(oldPath, newPath);
        assertTrue(taken().contains("DELETED " + oldPath));
        assertFalse(new File(oldPath).exists());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(newPath).toPath()));
        assertTrue(host.api.isCached(url));
        assertTrue("the notification leaves after the last download",
                shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsBroadcastTheirErrorAndLeaveNoFile() throws IOException {
        // Three ways to fail: the HTTP status check with 404, the content type "text/html" that
        // the server sends for .html, and a URL the URL constructor rejects with "no protocol".
        final String[][] cases = {{base + "/missing.mp3", "404"},
                {base + "/page.html", "text/html"}, {"not a url", "no protocol"}};
        for (final String[] failure : cases) {
            host.send(download(failure[0], false));
            final String last = lastTaken();
            assertTrue(last, last.startsWith("ERROR ") && last.contains(failure[1]));
            assertEquals(CacheItem.Status.ERROR, host.api.getCacheItem(failure[0]).status);
            assertFalse(new File(host.api.getCachePath(failure[0])).exists());
        }

        // FileDownloader never writes over a file that is there
        final File existing = new File(host.application.getFilesDir(), "keep.mp3");
        Files.write(existing.toPath(), new byte[] {1, 2, 3});
        host.api.setStatus(base + "/b.mp3", CacheItem.Status.QUEUED);
        // FileDownloader is started directly with an explicit component and no EXTRA_OVERWRITE.
        // The existing-file check then throws before writing starts, so the file keeps its three
        // bytes.
        host.start(new Intent(host.application, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, base + "/b.mp3")
                .putExtra(AudioCacheService.EXTRA_TO_PATH, existing.getPath()));
        assertTrue(lastTaken().startsWith("ERROR java.io.IOException: File already exists"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(existing.toPath()));
    }

    @Test
    public void deleteRemovesACachedFile() throws IOException {
        final String url = base + "/a.mp3";
        // An untracked URL returns false and broadcasts nothing.
        assertFalse(host.api.deleteCache(url)); // not cached: nothing changes
        final String path = downloaded(url);

        host.send(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        assertEquals(List.of("STATUS_CHANGE READY", "DELETED " + path), taken());
        assertFalse(new File(path).exists());
        assertFalse(host.api.isCached(url));

        // a file that can't be deleted: a folder with a file in it stands at the path
        final File folder = new File(downloaded(url));
        // A non-empty folder now stands at the cached path, and File.delete fails on such a
        // folder. deleteCache still returns true, the ERROR arrives later, and the URL stays
        // cached.
        assertTrue(folder.delete() && folder.mkdir() && new File(folder, "x").createNewFile());
        assertTrue(host.api.deleteCache(url));
        host.runUntilQuiet();
        assertEquals(List.of("ERROR Unable to delete file " + folder.getPath()), taken());
        assertTrue(host.api.isCached(url));
    }

    @Test
    public void saveAndLoadInAFreshService() throws Exception {
        final String url = base + "/a.mp3";
        final String path = downloaded(url);
        host.send(withFilename(AudioCacheService.ACTION_SAVE_CACHE, "one.cache"));
        assertEquals(List.of("SAVED one.cache"), taken());

        final Intent ifChanged = withFilename(AudioCacheService.ACTION_SAVE_CACHE, "one.cache")
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true);
        // With EXTRA_ONLY_IF_CHANGED, a save with nothing changed since the last one broadcasts
        // nothing.
        host.send(ifChanged);
        assertEquals(List.of(), taken());
        Thread.sleep(5);
        host.api.setStatus(url, CacheItem.Status.READY);
        host.send(ifChanged);
        // After a change through the bound API, the same request saves again.
        assertEquals(List.of("STATUS_CHANGE READY", "SAVED one.cache"), taken());

        host.close();
        host = new AudioCacheExample.Host();
        host.api.setCached("held", true);
        // "held" is set before the load; it is still cached afterwards, so loading keeps entries
        // already present.
        host.send(withFilename(AudioCacheService.ACTION_LOAD_CACHE, "one.cache"));
        assertEquals(List.of("LOADED one.cache"), taken());
        assertTrue(host.api.isCached(url));
        assertEquals(path, host.api.getCachePath(url));
        assertTrue(host.api.isCached("held"));
        // A save without EXTRA_FILENAME writes to the file last loaded, here one.cache.
        host.send(new Intent(AudioCacheService.ACTION_SAVE_CACHE));
        assertEquals(List.of("SAVED one.cache"), taken());

        // a file that isn't there, or can't be read, leaves the cache as it was
        try (OutputStream out = host.application.openFileOutput("bad.cache", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        // A missing file and one that is not a serialized map both give ERROR, and the cache keeps
        // its entries.
        for (final String filename : new String[] {"none.cache", "bad.cache"}) {
            host.send(withFilename(AudioCacheService.ACTION_LOAD_CACHE, filename));
            assertEquals(List.of("ERROR "), taken());
            assertTrue(host.api.isCached(url));
        }
    }

    @Test
    public void mergeTakesInAFileOnceAndDeletesIt() {
        // Saved under one host and merged into a fresh one, so the two entries come from different
        // maps.
        host.api.setCached("theirs", true);
        host.send(withFilename(AudioCacheService.ACTION_SAVE_CACHE, "two.cache"));
        host.close();
        host = new AudioCacheExample.Host();
        host.api.setCached("mine", true);

        final Intent merge = new Intent(host.application, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "two.cache")
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
        host.start(merge);
        assertEquals(List.of("LOADED two.cache"), taken());
        assertTrue(host.api.isCached("theirs") && host.api.isCached("mine"));
        assertFalse(host.application.getFileStreamPath("two.cache").exists());
        // Once merged, the file is gone and is recorded as not found.
        assertTrue(AudioCacheService.isNotFound(host.application, "two.cache"));

        host.start(merge);
        // A second merge of the same file leaves no recorded broadcast.
        assertEquals(List.of(), taken());
    }

    @Test
    public void downloadEndingAfterALoadIsRecordedInItsOwnFile() throws IOException {
        final String url = base + "/slow.mp3";
        host.send(withFilename(AudioCacheService.ACTION_SAVE_CACHE, "a.cache"));
        host.send(withFilename(AudioCacheService.ACTION_SAVE_CACHE, "b.cache"));
        // a.cache is current when the download below starts.
        host.send(withFilename(AudioCacheService.ACTION_LOAD_CACHE, "a.cache"));
        taken();

        host.service.onStartCommand(download(url, false), 0, 9);
        // While the download is held at the gate, the service switches to b.cache. Note that the
        // runUntil condition below calls taken(), which clears the list on each poll.
        host.service.onStartCommand(withFilename(AudioCacheService.ACTION_LOAD_CACHE, "b.cache"), 0, 10);
        assertTrue(host.runUntil(() -> taken().contains("LOADED b.cache")));
        gate.countDown();
        host.runUntilQuiet();

        final String path = host.api.getCachePath(url);
        assertTrue(host.api.isCached(url));
        assertTrue(taken().contains("DOWNLOADED " + path));
        // Read straight from storage: the download is recorded in a.cache, the file that was
        // current when it began, with the same path as in the service.
        final AudioCacheMap mapA = AudioCacheMap.read(host.application, "a.cache");
        assertTrue(mapA.isCached(url));
        assertEquals(path, mapA.getPath(url));
    }
}
