/*
 * Deletes everything under the app's cache folder depth-first, keeping the folder itself.
 */
package com.ixrirel;

import android.content.Context;

import java.io.File;

/**
 * Empties the app's cache folder.
 */
public class CacheUtils {

    public static void clearCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Children go first because File.delete fails on a non-empty folder. For a plain file
            // listFiles returns null, which ends the recursion, and failed deletes are ignored.
            deleteContents(file);
            file.delete();
        }
    }
}
