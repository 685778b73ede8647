package com.selvizo.com;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that stands under EXTRA_FILENAME to the file of that name, and broadcasts
 * SAVED, ERROR when it can't write, or CANCELLED when no map stands under that name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shows the notification that a service started with startForegroundService() owes.
     */
    static void goForeground(final Service service) {
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    } // goForeground()

    @Override
    public void onCreate() {
        super.onCreate();
        goForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.selvizo.com.AudioCacheSaver.broadcast.CANCELLED";
        if (map != null) {
            try {
                map.write(this, filename);
                action = "com.selvizo.com.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException exception) {
                action = "com.selvizo.com.AudioCacheSaver.broadcast.ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(intent, action));
    } // onHandleIntent()

} // AudioCacheSaver
