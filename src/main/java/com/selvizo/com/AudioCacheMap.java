package com.selvizo.com;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each key (the URL a file was downloaded from) to its {@link CacheItem}.
 * A map goes to and from the app's private file of a given name through
 * {@link #write(Context, String)} and {@link #read(Context, String)}.
 */
public class AudioCacheMap {

    /**
     * Told whether the deletion of a cached file that a new file name replaced succeeded.
     */
    public interface OnFileDeletedListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    AudioCacheApi.AudioCacheListener statusListener;
    OnFileDeletedListener deleteListener;

    // read by the saver's thread while the service changes it
    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(final OnFileDeletedListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem find(final String key) {
        return (key != null) ? items.get(key) : null;
    } // find()

    private CacheItem track(final String key) {
        return items.computeIfAbsent(key, newKey -> new CacheItem());
    } // track()

    public boolean isTracked(final String key) {
        return find(key) != null;
    }

    public boolean isCached(final String key) {
        final CacheItem item = find(key);
        return (item != null) && item.cached;
    }

    public CacheItem getItem(final String key) {
        final CacheItem item = find(key);
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * Returns the path of the key's file in the cache directory, or "" when it has none.
     */
    public String getPath(final String key) {
        final CacheItem item = find(key);
        return ((item == null) || (item.filename.length() == 0)) ? "" :
                new File(getCacheDirectory(), item.filename).getPath();
    } // getPath()

    /**
     * Returns the cache folder on external storage.
     */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    } // getCacheDirectory()

    /**
     * Returns a file name made from the URL that no file in the cache directory has yet.
     */
    public String createFilename(final String url) {
        final String segment = Uri.parse(url).getLastPathSegment();
        final String name = ((segment == null) || (segment.length() == 0)) ? "audio" :
                segment.replaceAll("[^A-Za-z0-9._-]", "_");
        final int dotPos = name.lastIndexOf('.');
        final String base = (dotPos > 0) ? name.substring(0, dotPos) : name;
        final String extension = (dotPos > 0) ? name.substring(dotPos) : "";

        String filename = name;
        for (int i = 1; new File(getCacheDirectory(), filename).exists(); ++i) {
            filename = base + "-" + i + extension;
        }
        return filename;
    } // createFilename()

    /**
     * Gives the key the file of that name. A cached file that the new name replaces is deleted,
     * and the result goes to the delete listener.
     */
    public void setFilename(final String key, final String filename) {
        final CacheItem item = track(key);
        if (!filename.equals(item.filename)) {
            final String oldPath = getPath(key);
            if (item.cached && new File(oldPath).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onComplete(final boolean success) {
                        final OnFileDeletedListener listener = deleteListener;
                        if (listener != null) {
                            listener.onFileDeleted(key, oldPath, success);
                        }
                    }
                }).execute(oldPath);
            }
            item.filename = filename;
            item.cached = false;
        }
    } // setFilename()

    public void setCached(final String key, final boolean isCached) {
        track(key).cached = isCached;
    }

    /**
     * Sets the key's status, tracking a key it did not know, and tells the status listener.
     */
    public void setStatus(final String key, final CacheItem.Status status) {
        track(key).status = status;
        final AudioCacheApi.AudioCacheListener listener = statusListener;
        if (listener != null) {
            listener.setStatus(key, status);
        }
    } // setStatus()

    public void setProgress(final String key, final int percent) {
        track(key).progress = percent;
    }

    /**
     * Takes in the other map's entries that this one lacks.
     */
    public void merge(final AudioCacheMap other) {
        for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            items.putIfAbsent(entry.getKey(), entry.getValue());
        }
    } // merge()

    /**
     * Writes the map to the app's private file of that name.
     */
    public void write(final Context context, final String filename) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeObject(items);
        }
    } // write()

    /**
     * Reads a new map from the app's private file of that name.
     * @throws java.io.FileNotFoundException when there is no such file
     */
    @SuppressWarnings("unchecked")
    public static AudioCacheMap read(final Context context, final String filename) throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            map.items.putAll((Map<String, CacheItem>) in.readObject());
        }
        catch (ClassNotFoundException | ClassCastException exception) {
            throw new IOException(exception);
        }
        return map;
    } // read()

} // AudioCacheMap
