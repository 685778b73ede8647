package com.selvizo.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that ended after the service switched to another cache file in the file
 * it was made for (EXTRA_AUDIO_CACHE_FILENAME): marks EXTRA_KEY cached at EXTRA_PATH, writes
 * the file, and broadcasts SAVED, or ERROR when it can't.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if ((intent == null) || !"com.selvizo.com.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        final String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String action = "com.selvizo.com.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = AudioCacheMap.read(this, filename);
            }
            map.setFilename(key, new File(path).getName());
            map.setCached(key, true);
            map.write(this, filename);
            action = "com.selvizo.com.AudioCacheUpdater.broadcast.SAVED";
        }
        catch (IOException exception) {
            // broadcast ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(intent, action));
    } // onHandleIntent()

} // AudioCacheUpdater
