/*
 * Runs AudioCacheService under Robolectric as a host app would, and drives it from the "commands"
 * system property. Host records every broadcast whose action is listed, creates and starts the
 * service, and binds it. send and start push one intent in and then pump the main looper. Services
 * started through the application are run too, until 300 ms pass with no new broadcast and no
 * service still running. After each command, run prints the broadcasts it caused. At the end it
 * prints each URL's status, cached flag and path as read through the bound AudioCacheApi.
 */
package com.selvizo.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The start: AudioCacheService under Robolectric, which plays Android. Each command of the system
 * property "commands" (separated by ';') becomes the intent that a client sends:
 * download URL, overwrite URL, delete URL, save FILE, load FILE, merge FILE.
 * Prints each broadcast that the service sends, then each URL's status, whether it is cached,
 * and its path, through the bound AudioCacheApi.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    /**
     * Does the host's part: mounts external storage, creates AudioCacheService, sends it
     * ACTION_START, binds it, and runs every service that the code starts as Android would.
     */
    static class Host {
        /**
         * Only broadcasts with one of these actions reach the broadcasts list.
         */
        static final String[] SERVICE_BROADCASTS = {
                AudioCacheService.ACTION_ALREADY_IN_CACHE, AudioCacheService.ACTION_CANCELLED,
                AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_DOWNLOADED,
                AudioCacheService.ACTION_DOWNLOADING, AudioCacheService.ACTION_DELETED,
                AudioCacheService.ACTION_LOADED, AudioCacheService.ACTION_SAVED,
                AudioCacheService.STATUS_CHANGE};

        final Application application = RuntimeEnvironment.getApplication();
        /**
         * Kept in arrival order; tests read it and clear it.
         */
        final List<Intent> broadcasts = new ArrayList<>();
        final ServiceController<AudioCacheService> controller;
        final AudioCacheService service;
        final AudioCacheApi api;
        /**
         * Controllers of the services started through the application that have not yet stopped
         * themselves; runUntilQuiet counts as busy while this is not empty.
         */
        private final List<ServiceController<? extends Service>> running = new ArrayList<>();
        /**
         * One counter feeds both direct onStartCommand calls and started services, so every start
         * gets a new, increasing id.
         */
        private int startId;

        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                broadcasts.add(intent);
            }
        };

        @SuppressWarnings("unchecked")
        Host() {
            // The cache directory lies on external storage, and StorageUtils.isWritable reports
            // true only in MEDIA_MOUNTED.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            final IntentFilter filter = new IntentFilter();
            for (final String action : SERVICE_BROADCASTS) {
                filter.addAction(action);
            }
            // Replies made by FileDownloader.reply carry CATEGORY_DEFAULT, so without it here none
            // of them would match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);

            // create() runs onCreate only; ACTION_START then goes through send so that its work
            // finishes before binding.
            controller = Robolectric.buildService(AudioCacheService.class).create();
            service = controller.get();
            send(new Intent(AudioCacheService.ACTION_START));
            // onBind returns an AudioCacheBinder whose generic type is lost at run time, hence the
            // unchecked cast.
            api = ((AudioCacheBinder<AudioCacheApi>) service.onBind(
                    new Intent(application, AudioCacheService.class))).getService();
        }

        /** Delivers a client's intent to AudioCacheService and runs until all is quiet. */
        void send(final Intent intent) {
            // Calling onStartCommand directly leaves no record among the application's started
            // services, so runUntil never builds a second AudioCacheService.
            service.onStartCommand(intent, 0, ++startId);
            runUntilQuiet();
        }

        /** Starts a service as a client would and runs until all is quiet. */
        void start(final Intent intent) {
            // Under Robolectric, startService only records the intent; runUntil then builds and
            // runs the service it names.
            application.startService(intent);
            runUntilQuiet();
        }

        void runUntilQuiet() {
            // One-element arrays let the lambda update these values. With one broadcast at time 0,
            // nothing after it and no running service, the condition first holds once the clock
            // passes 300 ms. If a service never stops, the wait ends only at runUntil's deadline.
            final long[] quietSince = {System.currentTimeMillis()};
            // Starting at -1 makes the first check always reset the clock.
            final int[] seen = {-1};
            runUntil(() -> {
                if ((broadcasts.size() != seen[0]) || !running.isEmpty()) {
                    seen[0] = broadcasts.size();
                    quietSince[0] = System.currentTimeMillis();
                }
                return System.currentTimeMillis() - quietSince[0] > 300;
            });
        }

        /** Runs the main looper and the started services until the condition holds (20 s at most). */
        boolean runUntil(final BooleanSupplier condition) {
            final long deadline = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < deadline) {
                // Runs what was posted to the main thread, such as LocalBroadcastManager
                // deliveries and AsyncTask completions.
                shadowOf(Looper.getMainLooper()).idle();
                final Intent started = shadowOf(application).getNextStartedService();
                if (started != null) {
                    try {
                        final Class<? extends Service> serviceClass = Class.forName(
                                started.getComponent().getClassName()).asSubclass(Service.class);
                        // startCommand calls onStartCommand, which for an IntentService queues the
                        // intent for its worker thread; the service calls stopSelf when its queue
                        // is empty.
                        running.add(Robolectric.buildService(serviceClass, started)
                                .create().startCommand(0, ++startId));
                    }
                    catch (ClassNotFoundException exception) {
                        throw new IllegalStateException(exception);
                    }
                    // Drains every queued start before anything is checked.
                    continue;
                }
                for (final Iterator<ServiceController<? extends Service>> iterator =
                             running.iterator(); iterator.hasNext(); ) {
                    final ServiceController<? extends Service> done = iterator.next();
                    // Only a service that stopped itself is destroyed and dropped, which lets
                    // runUntilQuiet see the work as done.
                    if (shadowOf(done.get()).isStoppedBySelf()) {
                        done.destroy();
                        iterator.remove();
                    }
                }
                if (condition.getAsBoolean()) {
                    return true;
                }
                try {
                    // The short sleep gives worker threads time to progress between polls.
                    Thread.sleep(10);
                }
                catch (InterruptedException exception) {
                    // Restores the interrupt flag and gives up with false.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return false;
        }

        /** Stops AudioCacheService as Android would when its clients are gone. */
        void close() {
            // After this no broadcast reaches the list; destroy then runs the service's onDestroy.
            LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
            controller.destroy();
        }
    }

    @Test
    public void run() {
        final Host host = new Host();
        // Keeps each URL once, in the order of its first download command, for the closing report.
        final Set<String> urls = new LinkedHashSet<>();
        int printed = 0;
        for (final String command : System.getProperty("commands", "").split(";")) {
            // Splits at the first run of whitespace only, so the argument keeps any inner spaces.
            // A command without an argument, including the single empty string from the default
            // "", has one word and is skipped.
            final String[] words = command.trim().split("\\s+", 2);
            if (words.length < 2) {
                continue;
            }
            System.out.println("> " + command.trim());
            final Intent intent = new Intent();
            switch (words[0]) {
                case "download":
                case "overwrite":
                    urls.add(words[1]);
                    intent.setAction(AudioCacheService.ACTION_DOWNLOAD);
                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, words[1]);
                    // overwrite is the same request as download, with EXTRA_OVERWRITE set to true.
                    intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, words[0].equals("overwrite"));
                    break;
                case "delete":
                    intent.setAction(AudioCacheService.ACTION_DELETE);
                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, words[1]);
                    break;
                case "save":
                case "load":
                    intent.setAction(words[0].equals("save") ? AudioCacheService.ACTION_SAVE_CACHE :
                            AudioCacheService.ACTION_LOAD_CACHE);
                    intent.putExtra(AudioCacheService.EXTRA_FILENAME, words[1]);
                    break;
                case "merge":
                    // merge goes straight to AudioCacheLoader as an explicit component instead of
                    // through the service.
                    intent.setClass(host.application, AudioCacheLoader.class);
                    intent.putExtra(AudioCacheService.EXTRA_FILENAME, words[1]);
                    intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
                    break;
                default:
                    System.out.println("unknown command: " + words[0]);
                    continue;
            }
            // An explicit component means a service for runUntil to build; anything else is the
            // service's own action.
            if (intent.getComponent() != null) {
                host.start(intent);
            }
            else {
                host.send(intent);
            }
            // printed is the index of the first broadcast not yet shown, so each broadcast is
            // printed once, after the command that caused it. For example, with 3 after the first
            // command, the second command prints from index 3.
            for (; printed < host.broadcasts.size(); ++printed) {
                final Intent broadcast = host.broadcasts.get(printed);
                final StringBuilder line = new StringBuilder(broadcast.getAction()
                        .replace("com.selvizo.com.AudioCache.broadcast.", ""));
                for (final String key : broadcast.getExtras().keySet()) {
                    line.append(' ').append(key.replace("com.selvizo.com.extra.", ""))
                            .append('=').append(broadcast.getExtras().get(key));
                }
                System.out.println("  " + line);
            }
        }
        for (final String url : urls) {
            // Read through the bound API, not the broadcasts, so the report shows the service's
            // final state.
            System.out.println(url + ": " + host.api.getCacheItem(url).status +
                    ", cached " + host.api.isCached(url) + ", path " + host.api.getCachePath(url));
        }
        host.close();
    }

} // AudioCacheExample
