package com.selvizo.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME into a new map, puts it under that name, and broadcasts
 * LOADED, FILE_NOT_FOUND (also for a merge of a file merged and deleted before) or ERROR,
 * each with the extras it was started with.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String action = "com.selvizo.com.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (!intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false) ||
                !AudioCacheService.isNotFound(this, filename)) {
            try {
                AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
                action = "com.selvizo.com.AudioCacheLoader.broadcast.LOADED";
            }
            catch (FileNotFoundException exception) {
                // the file isn't there: FILE_NOT_FOUND
            }
            catch (IOException exception) {
                action = "com.selvizo.com.AudioCacheLoader.broadcast.ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(intent, action));
    } // onHandleIntent()

} // AudioCacheLoader
