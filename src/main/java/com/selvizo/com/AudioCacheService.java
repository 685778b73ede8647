/*
 * Runs an Android service that keeps an in-memory map of cached audio downloads keyed by URL,
 * starts helper services to download files and to load or save maps by filename, and reports every
 * outcome to the app through local broadcasts. Requests arrive either as intents in onStartCommand
 * or as direct calls on the binder from onBind, and both paths end in download, deleteCache,
 * loadCache or startSave. Four inner receivers are registered in onCreate and removed in
 * onDestroy; they take the helpers' replies, update the active map, re-broadcast under this
 * service's own actions, and count down activeDownloads. When that count reaches zero, the service
 * saves the map if it changed and leaves the foreground. Maps for several filenames are kept in a
 * static registry so helpers can look them up by name, while loadingFilename and savingFilename
 * make sure only replies for the request in flight are acted on.
 */
package com.selvizo.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi, so bound clients call the same download, delete and query methods that
 * the intent actions in onStartCommand use.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Filename of the cache whose map is active. It is empty until switchCache sets it. download
     * tags each request with it, so FileDownloaderReceiver can tell whether a reply belongs to the
     * active map or must be forwarded to AudioCacheUpdater.
     */
    String currentFilename = "";
    /**
     * Filename of the load now in flight. loadCache skips a repeat request for the same name, and
     * loader replies for any other name are ignored except in merge-and-delete mode. It is reset
     * to "" on registration in onCreate and after each reply.
     */
    private String loadingFilename;
    /**
     * Filename of the save now in flight. startSave refuses a second save for the same name until
     * a saver reply clears this back to "", and saver replies naming a different file are ignored.
     */
    private String savingFilename;
    /**
     * Millisecond time of the last SAVED reply; hasChangedSinceSave compares it with
     * lastActivityTime.
     */
    private long lastSaveTime;
    /**
     * Millisecond time of the last status change, load or merge. Because it starts at 0 like
     * lastSaveTime, a service that has seen no activity never triggers a save.
     */
    private long lastActivityTime;
    /**
     * Name of a load waiting for the current save to end. Each saver reply starts it with
     * loadCache and then clears it, and loadCache also clears it when it starts that same name
     * directly.
     */
    private String pendingLoadFilename = "";
    /**
     * Number of downloads this service started and has not yet seen finish, cancel or fail. It is
     * clamped at zero on the way down. Reaching zero saves the map if it changed and removes the
     * foreground notification.
     */
    private int activeDownloads;
    /**
     * Active map that every query, status and download method works on. It is set to null in
     * onDestroy, which is why each public method checks it first.
     */
    AudioCacheMap cacheMap; // cache mappings
    /**
     * Registry shared by all instances and helper services, keyed by cache filename. putCacheMap
     * creates it lazily as a ConcurrentHashMap, so it stays null until the first store.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // cache mapping for multiple filenames
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager localBroadcastManager;
    /**
     * URLs with a download in flight, used by download to return early instead of queuing the same
     * URL twice. The set is created lazily and set back to null once emptied, so every reader
     * checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Each of the four receivers is created and registered at most once in onCreate, guarded by a
     * null check, and is unregistered and set to null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver; // used to listen for broadcasts sent
    // by FileDownloader

    private AudioCacheApi.AudioCacheListener statusListener;

    /**
     * Receives the results of cached file deletions from the active {@link AudioCacheMap}.
     */
    private AudioCacheMap.OnFileDeletedListener mapListener = new AudioCacheMap.OnFileDeletedListener() {
        @Override
        public final void onFileDeleted(final String key, final String path, final boolean success) {
            // A successful deletion is announced as ACTION_DELETED with the key and path. A
            // failure goes out as ACTION_ERROR, carrying a localized message that names the path,
            // with the entry key in the file extra.
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Listener used to process cache item status changes.
     */
    private AudioCacheApi.AudioCacheListener serviceListener = new AudioCacheApi.AudioCacheListener() {

        /**
         * Broadcasts the new status of a cache entry and forwards it to the status listener.
         * @param key     key of the cache entry
         * @param status  status type
         */
        @Override
        public final void setStatus(final String key, final CacheItem.Status status) {

            // Every status change counts as activity, so the next saveIfChanged writes the map
            // even if nothing else changed.
            lastActivityTime = System.currentTimeMillis();

            // broadcast a STATUS_CHANGE message
            {
                // The status travels as the enum constant's name, for example "READY" for
                // CacheItem.Status.READY, so receivers must convert it back with valueOf.
                final Intent intent = new Intent();
                intent.setAction(AudioCacheService.STATUS_CHANGE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(AudioCacheService.EXTRA_FILE, key);
                localBroadcastManager.sendBroadcast(intent);
            }

            // The field is copied into a local so that the null check and the call use the same
            // reference.
            final AudioCacheApi.AudioCacheListener listener = statusListener;
            if (listener != null) {
                listener.setStatus(key, status);
            }
        }
    };

    /**
     * A map exists from construction, wired to mapListener, so queries work even before onCreate.
     * It has no status listener until onCreate attaches serviceListener.
     */
    public AudioCacheService() {
        super();
        cacheMap = new AudioCacheMap(mapListener);
    }

    /**
     * Null or empty filenames are ignored. A null map removes the entry instead of storing it,
     * since ConcurrentHashMap rejects null values. Storing under an existing filename replaces the
     * earlier map.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>(); // allows concurrent reads and writes
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    } // putCacheMap()

    /**
     * Reads the flag written by markNotFound from the preferences file named by TAG; filename
     * "a.map" is looked up under the key "notfound_a.map". An empty name returns false without
     * opening preferences. The name must not be null, because length() is called on it directly.
     */
    static boolean isNotFound(final Context context, final String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences(
                    TAG, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                result = sharedPreferences.getBoolean(NOT_FOUND_PREFIX + filename, false);
            }
        }
        return result;
    }

    /**
     * Called from onDestroy and whenever activeDownloads falls to zero. It writes the active map
     * under currentFilename only if there was activity after the last confirmed save.
     */
    private void saveIfChanged() {

        if (hasChangedSinceSave()) { // activity since the last save? Then save the cached file
            startSave(currentFilename, cacheMap);
        }
    } // saveIfChanged()

    /**
     * The saver intent carries only the filename, so the map is first stored in the static
     * registry under that name. A null or empty name, a null map, or a save already running for
     * the same name makes this a no-op. Otherwise savingFilename is set, and it blocks further
     * saves of that name until AudioCacheSaverReceiver clears it.
     */
    private void startSave(final String filename, final AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if ((map != null) && !filename.equals(savingFilename)) {
                final Intent intent = new Intent(this, AudioCacheSaver.class);

                AudioCacheService.putCacheMap(filename, map);
                intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     Used by thread and other interface to get one of possibly many cache maps for different
     file names.
     */
    final public static AudioCacheMap getCacheMap(final String filename) {
        // Returns null for a null or empty name, for a name never stored, or when nothing has been
        // stored yet and the registry does not exist.
        AudioCacheMap cacheMap = null;
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    } // getCacheMap()

    /**
     * Sets the key that isNotFound reads. apply() commits the change in memory at once and writes
     * it to disk in the background.
     */
    private static void markNotFound(final Context context, final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences(
                    TAG, Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean(NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    } // markNotFound()

    /**
     * For example, activity at 2000 with a save at 1500 returns true; once a save is confirmed at
     * 2100 it returns false until the next activity.
     */
    private boolean hasChangedSinceSave() {
        return (lastActivityTime > lastSaveTime);
    } // hasChangedSinceSave()

    /**
     * The builder is built once and reused. download clears the content text before going
     * foreground, and PROGRESS replies fill in the file name and progress bar. Its channel id
     * "audio_cache" matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            // Build the base notification shown in the status bar while downloading.
            // The following setOnlyAlertOnce() will allow the service to update without bringing
            // up the notification bell icon again and annoying the user with each update.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true) // don't repeat sound or vibration
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;

    } // getNotificationBuilder()

    /**
     * ArraySet ignores duplicates, so it does no harm that download and a later DOWNLOADING reply
     * both add the same URL.
     */
    private void addPendingDownload(final String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);

    } // addPendingDownload()

    /**
     * Sends broadcast to application indicating a generic error occurred.
     */
    final void broadcastError() {
        // Sends an empty file extra, unlike broadcastErrorMessage, so receivers see an error tied
        // to no particular file.
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the active map under the given name even if it differs from currentFilename; a null or
     * empty name does nothing.
     */
    final void saveCache(final String filename) {
        startSave(filename, cacheMap);
    } // saveCache()

    /**
     * Forwards to the active map; after onDestroy has cleared it, the call is ignored.
     */
    public final void setProgress(final String key, final int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, percent);
        }
    }

    /**
     * Forwards to the active map, which may pass the change on to serviceListener; the call is
     * ignored once the map is null.
     */
    public final void setStatus(final String key, final CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }
    /**
     * Used by AudioCacheUpdaterReceiver to announce downloads that another named map recorded.
     */
    final void broadcastDownloaded(final String fromUri,
                                   final String toPath) {
        // broadcast a DOWNLOADED message
        {
            final Intent intent = new Intent();
            intent.setAction(ACTION_DOWNLOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toPath);
            localBroadcastManager.sendBroadcast(intent);
        }
    } // broadcastDownloaded()

    /**
     * When no map is registered for the filename, a fresh one is created, registered and loaded
     * from its file, and the previous active map is dropped without a merge. When one is
     * registered, it is reused and, if transferContents is set, the previous active map is merged
     * into it. In both cases currentFilename changes, so later downloads are tagged with the new
     * name.
     */
    final void switchCache(final String filename, final boolean transferContents) {
        // Cut down on number of cache map objects by using filename to locate previous ones
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = serviceListener;
            AudioCacheService.putCacheMap(filename, cacheMap);
            // If this name is already loading, as when called from the LOADED handler before
            // loadingFilename is cleared, loadCache skips it and no second loader starts.
            loadCache(filename);
        }
        else {
            // A map taken from the static registry may have had its listeners cleared by
            // onDestroy, so both are pointed back at this instance.
            map.deleteListener = mapListener;
            map.statusListener = serviceListener;

            // Transferring contents to avoid losing access to
            // any cached entries from before.
            if (transferContents && (cacheMap != null) && (map != cacheMap)) {
                // Merging is skipped when the registered map already is the active one, since
                // merging a map into itself would gain nothing.
                map.merge(cacheMap);
            }

            cacheMap = map;
        }
        currentFilename = filename;
    } // switchCache()

    /**
     * Returns true if the URL is already pending, a download was started, or the file is already
     * cached. Returns false for a null or empty URL, no active map, or unwritable storage. A
     * cached entry whose file has vanished from disk is downloaded again, just as when
     * overwriteExisting is set.
     */
    public final boolean download(final String url, final boolean overwriteExisting,
                                  final boolean autoplayIfSuccessful,
                                  final PendingIntent autoplayIntent) {
        boolean result = false;
        // This check comes before the map and URL checks, so a pending URL returns true even when
        // there is no active map.
        if (isPending(url)) {
            return true;
        }
            if ((cacheMap != null) && (url != null) && (url.length() > 0)) {

                if (overwriteExisting || !cacheMap.isCached(url) ||
                        !new File(cacheMap.getPath(url)).exists()) {

                    if (StorageUtils.isWritable()) {

                        result = true;

                        // The entry is marked QUEUED before the downloader is started, so queries
                        // made meanwhile see the request.
                        cacheMap.setStatus(url, CacheItem.Status.QUEUED);

                        // mkdirs() returns false when the directory already exists, which is why
                        // its result is not used.
                        final File cacheDir = new File(cacheMap.getCacheDirectory());
                        cacheDir.mkdirs();

                        // The new filename is recorded for the URL before getPath is called, so
                        // the target path sent to the downloader reflects it.
                        final String filename = cacheMap.createFilename(url);
                        cacheMap.setFilename(url, filename);

                        final Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, url);
                        final String originalPath = cacheMap.getPath(url);
                        downloadIntent.putExtra(EXTRA_TO_PATH, originalPath);
                        downloadIntent.putExtra("com.selvizo.com.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplayIfSuccessful);
                        // This tag lets FileDownloaderReceiver match the reply to the active map.
                        // If another cache becomes active first, the tags differ and the finished
                        // download is forwarded to AudioCacheUpdater for the map it was started
                        // for.
                        downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                        downloadIntent.putExtra("com.selvizo.com.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        }
                        downloadIntent.putExtra(EXTRA_OVERWRITE, false);

                        final ArrayList<String> mimeTypes = new ArrayList<>();
                        mimeTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra(
                                "com.selvizo.com.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                        // The shared builder is built with empty text. The same notification id is
                        // reused by PROGRESS updates and removed by stopForeground once
                        // activeDownloads reaches zero.
                        final Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();

                        // Now that we're serving the request, go foreground
                        startForeground(R.id.audio_download_notification, notification);

                        startService(downloadIntent);
                        // This is the only place the counter grows. Each matching DOWNLOADED,
                        // CANCELLED or ERROR reply, or updater reply, takes one off.
                        ++activeDownloads;

                        addPendingDownload(url);
                    }
                }
                else {
                    // For an entry already cached with its file present, nothing is downloaded and
                    // the counter is unchanged. The entry is set READY, and ALREADY_IN_CACHE
                    // reports the stored path.
                    result = true;
                    cacheMap.setStatus(url, CacheItem.Status.READY);

                    final String originalPath = cacheMap.getPath(url);
                    final Intent cachedIntent = new Intent();

                    // broadcast an ALREADY_IN_CACHE message
                    cachedIntent.setAction(ACTION_ALREADY_IN_CACHE);
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra(EXTRA_FROM_URI, url);
                    cachedIntent.putExtra(EXTRA_TO_PATH, originalPath);
                    localBroadcastManager.sendBroadcast(cachedIntent);
                }
            }

        return result;
    }
    /**
     * A request for the name already loading is ignored until a loader reply clears
     * loadingFilename. The loader is started with plain startService, unlike the saver, which is
     * started as a foreground service.
     */
    final void loadCache(final String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                loadingFilename = filename;
                startService(intent);

                // A load waiting in pendingLoadFilename is dropped once that same name starts
                // here, so a saver reply won't start it a second time.
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    } // loadCache()

    /**
     Sends broadcast to indicate file was deleted.
     @param fromUri  unique key for file (should match what was used to create CacheItem)
     @param toPath   path to deleted file
     */
    final void broadcastDeleted(final String fromUri,
                                final String toPath) {
        // broadcast a DELETED message
        {
            final Intent intent = new Intent();
            intent.setAction(ACTION_DELETED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toPath);

            localBroadcastManager.sendBroadcast(intent);
        }
    } // broadcastDeleted()


    public final void setCached(final String key, final boolean isCached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, isCached);
        }
    } // setCached()


    /**
     * Sends broadcast to application indicating a failure occurred when processing
     * a file at given path.
     */
    final void broadcastErrorMessage(final String path, final String message) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, path);

        localBroadcastManager.sendBroadcast(intent);
    } // broadcastErrorMessage()


    /**
     * Returns false when no downloads are in flight, since the set is then null, and for a null
     * key.
     */
    final boolean isPending(final String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    } // isPending()

    /**
     * Same as download with no overwrite, no autoplay and no play intent.
     */
    public final boolean startDownload(final String urlOrFile) {
        return download(urlOrFile, false, false, null);
    }

    /**
     * Returns true whenever the key is cached in the active map and storage is writable, even
     * though deleting an existing file finishes later in FileDeleteTask. It returns false when
     * there is no map, the key is empty, storage is read-only, or the key is not cached.
     */
    public final boolean deleteCache(final String key) {

        boolean result = false;

        if (cacheMap != null) {

            if ((key != null) && (key.length() > 0) && StorageUtils.isWritable()) {

                if (cacheMap.isCached(key)) { // is this tracked item cached?

                    final String path = cacheMap.getPath(key);
                    if ((path != null) && (path.length() > 0)) {

                        // When the file is already gone, the entry is only unmarked and set READY,
                        // and no DELETED broadcast is sent.
                        if (!new File(path).exists()) {
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                        else {

                            // The callback reads the cacheMap field when it runs, not when the
                            // task starts, so it acts on whichever map is active at that moment.
                            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onComplete(final boolean success) {
                                    if (success) {
                                        cacheMap.setCached(key, false);
                                        cacheMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, path);
                                    }
                                    else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);

                        }
                    }
                    result = true;
                }
            }
        }

        return result;
    } // deleteCache()

    /**
     * Returns cache status for given filename (or full URL if streaming) source file.
     */
    public final CacheItem getCacheItem(final String filename) {
        // Falls back to CacheItem.empty() when there is no active map, so callers always receive
        // an item.
        return (cacheMap != null) ? cacheMap.getItem(filename) : CacheItem.empty();
    } // getCacheItem()


    /**
     * Reports false when there is no active map.
     */
    public final boolean isTracked(final String key) {
        return (cacheMap != null) ? cacheMap.isTracked(key) : false;
    }

    public final boolean isCached(final String key) {
        return (cacheMap != null) ? cacheMap.isCached(key) : false;
    }

    /**
     * Returns "" when there is no active map, so callers test for an empty path rather than null.
     */
    public final String getCachePath(final String key) {
        return (cacheMap != null) ? cacheMap.getPath(key) : "";
    }

    /**
     Sends broadcast indicating that a cache file was successfully loaded.
     */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(ACTION_LOADED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);

    } // broadcastLoaded()

    /**
     * Sent for both cancelled loads and cancelled saves, so receivers tell them apart only by the
     * filename.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(ACTION_CANCELLED);

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);

    } // broadcastCancelled()


    /**
     * Returns a binder giving clients access to this service.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder that wraps this instance, giving clients direct access to
        // the AudioCacheApi methods.
        return new AudioCacheBinder<>(this);
    } // onBind()

    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method and receiver registration uses this manager, so it must be set
        // before anything else in onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        // Note: Android 8 no longer allows apps to have their background services run as
        // easily as they used to. Therefore a notification channel is now needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel uses low importance, with no lights, vibration or badge, and is hidden
            // on the lock screen. Its id matches the one used by getNotificationBuilder.
            final CharSequence name = getString(R.string.audio_manager_notification_channel);

            // Create the channel for the notification.
            // Play quietly (this will be for the visible notification entry).
            final NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    name,
                    NotificationManager.IMPORTANCE_LOW);

            // Set the Notification Channel for the Notification Manager.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map or the shared EMPTY instance is replaced before the status listener is
        // attached, so that listener never ends up on the shared empty map.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Once attached, status changes on the active map update lastActivityTime and produce
        // STATUS_CHANGE broadcasts.
        cacheMap.statusListener = this.serviceListener;

        // Create local broadcast receiver for messages from FileDownloader.
        if (downloaderReceiver == null) {

            {
                // Listens for all five FileDownloader replies; FileDownloaderReceiver tells them
                // apart by action string.
                final IntentFilter filter = new IntentFilter(
                        "com.selvizo.com.FileDownloader.broadcast.DOWNLOADED");
                filter.addAction("com.selvizo.com.FileDownloader.broadcast.DOWNLOADING");
                filter.addAction("com.selvizo.com.FileDownloader.broadcast.PROGRESS");
                filter.addAction("com.selvizo.com.FileDownloader.broadcast.CANCELLED");
                filter.addAction("com.selvizo.com.FileDownloader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
                if (downloaderReceiver != null) {
                    localBroadcastManager.registerReceiver(downloaderReceiver, filter);
                }
            }
        } // if FileDownloader receiver is null

        // Create local broadcast receiver for messages from AudioCacheSaver.
        if (saverReceiver == null) {

            {
                final IntentFilter filter = new IntentFilter(
                        "com.selvizo.com.AudioCacheSaver.broadcast.SAVED");
                filter.addAction("com.selvizo.com.AudioCacheSaver.broadcast.CANCELLED");
                filter.addAction("com.selvizo.com.AudioCacheSaver.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
                if (saverReceiver != null) {
                    localBroadcastManager.registerReceiver(saverReceiver, filter);
                    // Cleared when the receiver is registered, so no leftover name blocks
                    // startSave.
                    savingFilename = "";
                }
            }
        } // if saver receiver is null

        // Create local broadcast receiver for messages from AudioCacheLoader.
        if (loaderReceiver == null) {

            {
                final IntentFilter filter = new IntentFilter(
                        "com.selvizo.com.AudioCacheLoader.broadcast.LOADED");
                filter.addAction("com.selvizo.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
                filter.addAction("com.selvizo.com.AudioCacheLoader.broadcast.CANCELLED");
                filter.addAction("com.selvizo.com.AudioCacheLoader.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
                if (loaderReceiver != null) {
                    localBroadcastManager.registerReceiver(loaderReceiver, filter);
                    // Cleared the same way, so loadCache is never blocked by an earlier instance's
                    // load.
                    loadingFilename = "";
                }
            }
        } // if loader receiver is null

        // Receives the outcome of downloads forwarded to AudioCacheUpdater for a cache that was
        // not active when the download finished.
        if (updaterReceiver == null) {

            {
                final IntentFilter filter = new IntentFilter(
                        "com.selvizo.com.AudioCacheUpdater.broadcast.SAVED");
                filter.addAction("com.selvizo.com.AudioCacheUpdater.broadcast.CANCELLED");
                filter.addAction("com.selvizo.com.AudioCacheUpdater.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
                if (updaterReceiver != null) {
                    localBroadcastManager.registerReceiver(updaterReceiver, filter);
                }
            }
        } // if updater receiver is null

    }

    /**
     * Called by system after service no longer needed or system decides to clean it up.
     * Setting cacheMap to null gives the larger {@link AudioCacheMap} object a good chance
     * of being cleaned up by the system.
     */
    @Override
    public void onDestroy() {
        // Receivers are removed first, so no reply arriving during teardown can reach a map that
        // is about to be cleared.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cacheMap is cleared, because startSave needs the map; startSave also puts it
        // in the static registry. The saver's reply will not reach this instance, since its
        // receiver is already gone.
        saveIfChanged();

        // try to minimize chances for memory leak of AudioCacheMap
        if (cacheMap != null) {
            // The map may stay reachable through the static registry, so its listeners are
            // detached to stop it calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Called by the system when memory is low. This implementation does nothing extra.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     Handles the actions sent to this service.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or one without an action is ignored. Because START_NOT_STICKY is returned,
        // the system does not restart the service after it is killed.
        if ((intent != null) && (intent.getAction() != null)) {
            final String action = intent.getAction();
            if (action.equals(ACTION_START)) {
                // Do nothing
            }
            else if (action.equals(ACTION_SAVE_CACHE)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The name is taken from the extra if it is non-empty, otherwise from
                // currentFilename, otherwise null. Null makes saveCache a no-op; for example, with
                // no extra and currentFilename "x", the map is saved as "x".
                final String actualFilename = ((filename != null) && (filename.length() > 0)) ? filename :
                        ((currentFilename != null) && (currentFilename.length() > 0)) ?
                                currentFilename : null;
                // With EXTRA_ONLY_IF_CHANGED set, the save is skipped unless there was activity
                // after the last confirmed save.
                final boolean mustHaveChangedSinceSave = intent.getBooleanExtra(
                        EXTRA_ONLY_IF_CHANGED, false);

                // if need not change or there was activity since the last save, go ahead and save
                if (!mustHaveChangedSinceSave || hasChangedSinceSave()) {
                    saveCache(actualFilename);
                }
            }
            else if (action.equals(ACTION_LOAD_CACHE)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Uses the same fallback as saving; a null result makes loadCache do nothing.
                final String actualFilename = ((filename != null) && (filename.length() > 0)) ? filename :
                        ((currentFilename != null) && (currentFilename.length() > 0)) ?
                                currentFilename : null;
                loadCache(actualFilename);
            }
            else if (action.equals(ACTION_SET_ITEM)) {
                // Nothing is done for this action.
            }
            else if (action.equals(ACTION_DOWNLOAD)) {
                // Missing boolean extras default to false, and the result of download is not
                // reported back to the sender.
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                final boolean overwriteExisting = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
                final boolean autoplayIfSuccessful = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                download(url, overwriteExisting, autoplayIfSuccessful, autoplayIntent);
            }
            else if (action.equals(ACTION_DELETE)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                // A null or empty URL makes deleteCache return false without touching the map.
                deleteCache(url);
            }
        }

        // If we get killed, after returning from here, don't restart
        return Service.START_NOT_STICKY;
    } // onStartCommand()

    /**
     * Called when all clients have unbound.
     * @param intent  from system
     */
    @Override
    public boolean onUnbind(final Intent intent) {

        // Returning true means onRebind, not onBind, is called when clients bind again.
        return true; // have onRebind() called when clients bind again
    } // onUnbind()

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    } // onTaskRemoved()

    /** <p>
     Responds to broadcasts (typically from FileDownloader) regarding download status
     and progress.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // True when the download was tagged with the active cache's name. Replies for other
            // caches are still handled here when the URL is tracked in the active map.
            final String audioFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean audioFilesMatch = (audioFilename != null) &&
                    audioFilename.equals(currentFilename);

            // The URL is added to the pending set, so even a download started elsewhere counts as
            // pending and later takes part in the counter logic.
            if ("com.selvizo.com.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0)) {
                    if (audioFilesMatch || cacheMap.isTracked(url)) {

                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(url);

                        // re-broadcast the downloading message together with the path
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(AudioCacheService.ACTION_DOWNLOADING);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
                            broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }

            // This starts a new if chain, but an action matches at most one string, so the
            // DOWNLOADING branch and these branches never both run.
            if ("com.selvizo.com.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0)) {

                    if (audioFilesMatch || cacheMap.isTracked(url)) {

                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        // The entry is marked cached before its status changes to DOWNLOADED, so
                        // listeners reacting to the status see it as cached.
                        cacheMap.setCached(url, true);
                        cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                        // if autoplay after download requested, then execute it now
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            final PendingIntent playIntent = intent.getParcelableExtra(
                                    EXTRA_AUTOPLAY_INTENT);
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException canceledException) {
                                    // The called process must have gone away for some reason
                                }
                            }
                        }

                        // re-broadcast the downloaded message together with the path
                        {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(AudioCacheService.ACTION_DOWNLOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
                            broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // This is worked out before the URL is removed from the pending set below,
                        // because isPending reads that set.
                        final boolean wasDownloadTask =
                                audioFilesMatch || isPending(url);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // For example, with two downloads running the counter is 2. The first
                        // DOWNLOADED lowers it to 1 and does nothing more; the second lowers it to
                        // 0, saves the map if it changed, and removes the notification.
                        if (wasDownloadTask) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true); // stop status bar icon
                            }
                        }
                    }

                    // For a download tagged with another cache's name, the result is forwarded to
                    // AudioCacheUpdater, even if the active map also tracks the URL. This requires
                    // a non-empty cache name, URL and path.
                    if (!audioFilesMatch) { // download not on behalf of mapped cache?

                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                        if ((audioFilename != null) && (audioFilename.length() > 0) &&
                                (url != null) && (url.length() > 0) &&
                                (toPath != null) && (toPath.length() > 0)) {

                            final Intent updaterIntent = new Intent(
                                    "com.selvizo.com.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras are copied, including the autoplay flag and
                                // play intent, and the key, path and cache name are then set
                                // explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, audioFilename);
                            updaterIntent.putExtra(AudioCacheService.EXTRA_KEY, url);
                            updaterIntent.putExtra(AudioCacheService.EXTRA_PATH, toPath);

                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            }
            else if ("com.selvizo.com.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0)) {

                    if (audioFilesMatch || cacheMap.isTracked(url)) {

                        // Missing byte counts default to 0. The long values are cast to int
                        // because NotificationCompat's setProgress takes ints.
                        final long bytesTransferred =
                                intent.getLongExtra("com.selvizo.com.extra.PROGRESS_BYTES", 0);
                        final long totalBytes =
                                intent.getLongExtra("com.selvizo.com.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String displayedPath = "";

                        if (toPath != null) {
                            // show only the file name part of the path
                            displayedPath = toPath;
                            // For "/a/b.mp3" the last '/' is at index 2, so "b.mp3" is shown. A
                            // backslash is searched only if there is no '/', and a path with
                            // neither is shown whole.
                            final int lastSlashPos = toPath.lastIndexOf('/');
                            final int lastSeparatorPos = (lastSlashPos >= 0) ? lastSlashPos :
                                                                     toPath.lastIndexOf('\\');
                            displayedPath = (lastSeparatorPos >= 0) ?
                                    displayedPath.substring(lastSeparatorPos+1) : displayedPath;
                        }

                        // Update the notification text
                        final Notification notification = getNotificationBuilder()
                                .setContentText(displayedPath)
                                .setProgress((int) totalBytes, (int) bytesTransferred, false)
                                .build();
                        // Uses the same id as startForeground, so each update replaces the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.selvizo.com.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0)) {

                    if (audioFilesMatch || cacheMap.isTracked(url)) {

                        // No ACTION_CANCELLED broadcast is sent for a cancelled download here;
                        // only the status changes.
                        cacheMap.setStatus(url, CacheItem.Status.CANCELLED);

                        // Pending and counter bookkeeping is done only for downloads tagged with
                        // the active cache or listed as pending.
                        final boolean wasDownloadTask =
                                audioFilesMatch || isPending(url);

                        if (wasDownloadTask) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true); // stop status bar icon
                            }
                        }
                    }
                }
            }
            else if ("com.selvizo.com.FileDownloader.broadcast.ERROR".equals(action)) {

                final String url = intent.getStringExtra(EXTRA_FROM_URI);
                if ((url != null) && (url.length() > 0)) {

                    if (audioFilesMatch || cacheMap.isTracked(url)) {

                        cacheMap.setStatus(url, CacheItem.Status.ERROR);

                        final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // If the downloader sent no message, broadcastError sends the generic
                        // error with an empty file extra instead.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            // the error message is sent as the file extra
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(AudioCacheService.ACTION_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        else {
                            broadcastError();
                        }

                        // As for DOWNLOADED and CANCELLED, only this service's own downloads lower
                        // the counter, so downloads for tracked URLs started elsewhere do not.
                        final boolean wasDownloadTask =
                                audioFilesMatch || isPending(url);

                        if (wasDownloadTask) {

                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true); // stop status bar icon
                            }
                        }
                    }
                }            }
        }
    } // FileDownloaderReceiver

    /** <p>
     Responds to broadcasts (typically from AudioCacheSaver) regarding saving cache status.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Each branch acts only when the reply names the save in flight, so a late reply from
            // an earlier save cannot clear the marker of the current one.
            final String action = intent.getAction();

            if ("com.selvizo.com.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if ((filename != null) && filename.equals(savingFilename)) {

                    // The time is taken when the reply arrives, so any activity stamped earlier,
                    // including activity during the save, counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(AudioCacheService.ACTION_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    savingFilename = "";

                    // A waiting load starts after any saver reply, whether the save succeeded, was
                    // cancelled or failed.
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }

                }
            }
            else if ("com.selvizo.com.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.selvizo.com.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

                if ((filename != null) && filename.equals(savingFilename)) {
                    // A failed save is reported as the generic error, without the filename.
                    broadcastError();
                    savingFilename = "";

                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }

        }
    } // AudioCacheSaverReceiver

    /** <p>
     Responds to broadcasts (typically from AudioCacheLoader) regarding loading cache status.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Two modes share the LOADED action. In merge-and-delete mode the loaded file is
            // folded into the active cache and then removed; otherwise the loaded map becomes the
            // active one.
            final String action = intent.getAction();

            if ("com.selvizo.com.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                if ((filename != null) && (filename.length() > 0)) {

                    final boolean mergeAndDelete = intent.getBooleanExtra(
                            EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean success = false;
                        // Merging needs a name other than the active one and a map registered
                        // under it. If either is missing, success stays false and nothing is
                        // broadcast.
                        if ((filename != null) && (filename.length() > 0) &&
                                !filename.equals(currentFilename)) {
                            final AudioCacheMap foreignMap = getCacheMap(filename);
                            if (foreignMap != null) {

                                foreignMap.deleteListener = mapListener;
                                foreignMap.statusListener = serviceListener;

                                // The active map's entries are merged into the loaded map, which
                                // then becomes active and is registered under currentFilename. The
                                // active name thus points at the combined map, and the registry
                                // entry under the loaded name is removed below.
                                if (foreignMap != cacheMap && cacheMap != null) {
                                    foreignMap.merge(cacheMap);
                                }

                                cacheMap = foreignMap;
                                AudioCacheService.putCacheMap(currentFilename, cacheMap);

                                // delete the merged cache file
                                {
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The deletion runs asynchronously, and only
                                    // a failure is reported, as an error naming the path.
                                    final File file = getFileStreamPath(filename);
                                    final String filePath = file.getAbsolutePath();

                                    if (file.exists()) {
                                        new FileDeleteTask(
                                                new FileDeleteTask.FileDeleteCallback() {
                                                    @Override
                                                    public final void onComplete(
                                                            final boolean success) {
                                                        if (!success) {
                                                            broadcastErrorMessage(filePath,
                                                                    getString(R.string.unable_to_delete_file, filePath));
                                                        }
                                                    }
                                                }).execute(filePath);
                                    }

                                    // The name is marked not found even if the file was already
                                    // missing, so isNotFound reports true for it from now on.
                                    markNotFound(AudioCacheService.this, filename);

                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }

                                } // end of delete block
                                success = true ; // intent to merge fulfilled
                            }
                        }
                        if (success) {
                            // Counting the merge as activity makes the next saveIfChanged write
                            // the combined map.
                            lastActivityTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                        } // if merged with active cacheMap
                    }
                    else if (filename.equals(loadingFilename)) {

                        // Transfer is requested, so when a map is already registered for this name
                        // the previous active map's entries are merged into it.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastActivityTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        // This is cleared only after switchCache, so a loadCache call made inside
                        // switchCache for the same name is skipped as a repeat.
                        loadingFilename = "";
                    } // else if loaded the current cache
                }
            }
            else if ("com.selvizo.com.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Only the load in flight is reported as cancelled; the active cache and
                // currentFilename stay as they were.
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.selvizo.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In merge-and-delete mode a missing file is only recorded as not found, with no
                // error and loadingFilename left unchanged. A missing file for the load in flight
                // is reported as the generic error.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(
                        EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.selvizo.com.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra(
                            EXTRA_MERGE_AND_DELETE, false);
                // Errors during merge-and-delete are not reported; errors for the load in flight
                // are reported as the generic error.
                if (!mergeAndDelete && ((filename != null) && filename.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    } // AudioCacheLoaderReceiver


    /** <p>
     Responds to broadcasts (typically from AudioCacheUpdater) regarding current cache status.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.selvizo.com.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
                final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                // A key is required, but the path is passed on as received, even when null.
                if (key != null && key.length() > 0) {
                    final boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    // The autoplay flag and play intent are read from the updater's reply, which
                    // is how a download finished for another cache can still start playback.
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException canceledException) {
                                // The called process must have gone away for some reason
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED; the pending check decides only whether
                    // the pending set and the counter change.
                    if (isPending(key)) {

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // stop status bar icon
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
               }
            }
            else if ("com.selvizo.com.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates only settle the pending set and counter and send no
                // broadcast.
                final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);

                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true); // stop status bar icon
                    }
                }
            }
            else if ("com.selvizo.com.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);

                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true); // stop status bar icon
                    }
                }
            }
        }
    } // AudioCacheUpdaterReceiver
    /**
     * Broadcast actions this service sends through LocalBroadcastManager, so only receivers
     * registered with that same manager inside the app get them.
     */
    public static final String ACTION_ALREADY_IN_CACHE = "com.selvizo.com.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_CANCELLED = "com.selvizo.com.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_ERROR = "com.selvizo.com.AudioCache.broadcast.ERROR";
    public static final String ACTION_DOWNLOADED = "com.selvizo.com.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING = "com.selvizo.com.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DELETED = "com.selvizo.com.AudioCache.broadcast.DELETED";
    public static final String ACTION_LOADED = "com.selvizo.com.AudioCache.broadcast.LOADED";
    public static final String ACTION_SAVED = "com.selvizo.com.AudioCache.broadcast.SAVED";
    public static final String STATUS_CHANGE = "com.selvizo.com.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Actions handled by onStartCommand; START only starts the service and does nothing else.
     */
    public static final String ACTION_START = "com.selvizo.com.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE =
            "com.selvizo.com.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE =
            "com.selvizo.com.AudioCache.action.SAVE_CACHE";
    /**
     * EXTRA_FILENAME names a cache file, while EXTRA_FILE carries an entry key or path in error
     * broadcasts and the key in STATUS_CHANGE.
     */
    public static final String EXTRA_FILENAME = "com.selvizo.com.extra.FILENAME";
    public static final String EXTRA_FILE = "com.selvizo.com.extra.FILE";
    public static final String EXTRA_STATUS = "com.selvizo.com.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.selvizo.com.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.selvizo.com.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_AUTOPLAY = "com.selvizo.com.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.selvizo.com.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.selvizo.com.extra.OVERWRITE";
    public static final String EXTRA_KEY  = "com.selvizo.com.extra.KEY";
    public static final String EXTRA_PATH  = "com.selvizo.com.extra.PATH";
    public static final String ACTION_DOWNLOAD = "com.selvizo.com.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE =
            "com.selvizo.com.AudioCache.action.DELETE";

    /**
     * Prefixed to a cache filename to form the preference key read by isNotFound and written by
     * markNotFound.
     */
    public static final String NOT_FOUND_PREFIX = "notfound_";
    public static final String EXTRA_FROM_URI = "com.selvizo.com.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.selvizo.com.extra.TO_PATH";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.selvizo.com.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.selvizo.com.extra.MERGE_AND_DELETE";

    /**
     * Accepted by onStartCommand but not acted on.
     */
    public static final String ACTION_SET_ITEM =
            "com.selvizo.com.AudioCache.action.SET_ITEM";

    // also used as the name of the shared preferences file
    private static final String TAG = "AudioCacheService";

} // AudioCacheService
