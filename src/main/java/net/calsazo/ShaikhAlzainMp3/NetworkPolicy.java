/*
 * Every check reduces to one storage test. isAutoDownloadAllowed calls isDownloadAllowed, which
 * calls isAllowed, which calls isExternalStorageAvailable. So all four give the same answer at a
 * given moment, and a rule added at one level applies to every level above it.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.os.Environment;

/**
 * When the audio cache may fetch and keep episode files. The files live on external storage
 * (AudioCacheMap.getCacheDirectory), so the rules rest on its state. The app has no setting that
 * narrows downloads further (such as to Wi-Fi or to automatic downloads).
 */
public final class NetworkPolicy {

    private NetworkPolicy() {
    }

    /**
     * True while external storage is mounted for reading and writing.
     */
    public static boolean isExternalStorageAvailable() {
        // Comparing from the constant side gives false rather than an exception for a null state;
        // a read-only mount does not count as available.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Whether the cache may write or delete its files: only while its storage is available.
     */
    public static boolean isAllowed() {
        return isExternalStorageAvailable();
    }

    /**
     * Whether episodes may be downloaded and downloaded files used. With no download setting in
     * the app, this is the storage rule of isAllowed.
     */
    public static boolean isDownloadAllowed() {
        return isAllowed();
    }

    /**
     * Whether queued episodes are downloaded without being asked again. With no auto-download
     * setting in the app, this follows isDownloadAllowed.
     */
    public static boolean isAutoDownloadAllowed() {
        return isDownloadAllowed();
    }
}
