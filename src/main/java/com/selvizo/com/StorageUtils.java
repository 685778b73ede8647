package com.selvizo.com;

import android.os.Environment;

public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * Returns whether external storage, where the cache directory lies, is mounted writable.
     */
    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    } // isWritable()

} // StorageUtils
