package com.ralsalia.magiclock;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;

/**
 * Paths, category names and the cached screen size shared by the screens, the tasks and the
 * services.
 */
public class Constants {
    /**
     * Folder of the stored pictures, ending in "/"; filled by getFolderPath from the app's
     * external files (MagicLockApplication does it at start).
     */
    public static String MAGICLOCK_FILE_PATH;
    /**
     * Folder of the bundled pictures, with one sub-folder per CategoryList name.
     */
    public static String MAGICLOCK_BBPIC_PATH = "/system/media/magiclock/";
    /**
     * Category names with Category ids 2, 3, ... in id order.
     */
    public static final String[] CategoryList = {
            "Animal", "blackandwhite", "Architecture", "foodanddrink",
            "Landscape", "Minimalism", "Nature", "Travel"
    };
    public static int MAGICLOCK_SCREEN_WIDTH = 0;
    public static int MAGICLOCK_SCREEN_HEIGHT = 0;

    public static String getFileDir() {
        return "magiclock";
    }

    /**
     * The stored pictures' folder with a trailing "/"; a null context gives the path known so far.
     */
    public static String getFolderPath(Context context, String tag) {
        if (context != null) {
            File dir = context.getExternalFilesDir(getFileDir());
            if (dir != null) {
                MAGICLOCK_FILE_PATH = dir.getPath() + "/";
            }
        }
        Log.d(tag, "[getFolderPath] " + MAGICLOCK_FILE_PATH);
        return MAGICLOCK_FILE_PATH;
    }

    public static void checkFileDir(Context context, String tag) {
        File dir = new File(getFolderPath(context, tag));
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(tag, "[checkFileDir] cannot create " + dir);
        }
    }

    public static boolean isFileExist(String path, String tag) {
        return path != null && new File(path).exists();
    }

    public static void getScreenSize(Context context, String tag) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        MAGICLOCK_SCREEN_WIDTH = metrics.widthPixels;
        MAGICLOCK_SCREEN_HEIGHT = metrics.heightPixels;
        Log.d(tag, "[getScreenSize] " + MAGICLOCK_SCREEN_WIDTH + "x" + MAGICLOCK_SCREEN_HEIGHT);
    }
}
