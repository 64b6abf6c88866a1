/*
 * Resolves the app's working directories. It prefers Android/data/<package> on mounted external
 * storage and otherwise falls back to a data/data/<package>/ path. The subdirectory getters only
 * build File objects under that root and create nothing. Only the external root is created on
 * demand, together with a .nomedia marker.
 */
package com.beldeza.Utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;

public class StorageUtils {


    private StorageUtils() {
    }

    /**
     * Always prefers external storage when it is mounted.
     */
    public static File getRootDirectory(Context context) {
        return getRootDirectory(context, true);
    }

    public static String getRootDirectoryPath(Context context) {
        return getRootDirectory(context).getPath();
    }

    /**
     * These getters only compose paths; callers must create the directories themselves.
     */
    public static File getTaskDirectory(Context context) {
        return new File(getRootDirectory(context), "tasks");
    }

    public static File getTaskDataDirectory(Context context) {
        return new File(getTaskDirectory(context), "data");
    }

    public static File getCheckerDirectory(Context context) {
        return new File(getTaskDirectory(context), "checker");
    }

    public static File getTaskCheckerDirectory(Context context) {
        return new File(getTaskDirectory(context), "tasks_checker");
    }

    public static File getImagesDirectory(Context context) {
        return new File(getRootDirectory(context), "images");
    }

    public static File getCacheDirectory(Context context) {
        return new File(getRootDirectory(context), "cache");
    }


    /**
     * Falls back to the package path when external storage is not preferred, not mounted, or its
     * directory could not be created.
     */
    public static File getRootDirectory(Context context, boolean preferExternal) {
        File appCacheDir = null;
        String externalStorageState = "";
        try {
            // A NullPointerException leaves the state empty, which counts as not mounted.
            externalStorageState = Environment.getExternalStorageState();
        } catch (NullPointerException ignored) {
        }
        if (preferExternal && (Environment.MEDIA_MOUNTED.equals(externalStorageState))) {
            appCacheDir = getExternalRootDir(context);
        }
        if (appCacheDir == null) {
            // This path is built from the package name alone, and its existence is not checked.
            String cacheDirPath = "data/data/" + context.getPackageName() + "/";
            appCacheDir = new File(cacheDirPath);
        }
        return appCacheDir;
    }

    public static long getAvailableSize(Context context) {
        long avail = -1;
        try {
            StatFs stat = new StatFs(getRootDirectoryPath(context));
            // Casting to long before multiplying avoids int overflow: 4096-byte blocks times
            // 1,000,000 available blocks is 4,096,000,000, beyond the int range. Any failure
            // leaves the result at -1.
            avail = (long) stat.getBlockSize() * stat.getAvailableBlocks();
        } catch (Exception ignored) {
        }
        return avail;
    }

    private static File getExternalRootDir(Context context) {
        File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        File appCacheDir = new File(dataDir, context.getPackageName());
        // An existing directory is returned as is. A failed mkdirs returns null so the caller
        // falls back, and .nomedia is written only for a directory just created.
        if (!appCacheDir.exists()) {
            if (!appCacheDir.mkdirs()) {
                Logger.i("Unable to create external cache directory");
                return null;
            }
            try {
                // A failure here is only logged; the new directory is still returned.
                new File(appCacheDir, ".nomedia").createNewFile();
            } catch (IOException e) {
                Logger.i("Can't create \".nomedia\" file in application external cache directory");
            }
        }
        return appCacheDir;
    }

}
