package com.ralsalia.magiclock.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Usage counts, kept in the app's own SharedPreferences: the device has no usage-data service.
 */
public class DataCollectUtil {
    private static final String PREFS = "magiclock_data_collect";

    /**
     * With action ADD, adds each other value to its key's count.
     */
    public static void storeData(Context context, ContentValues values) {
        if (!"ADD".equals(values.getAsString("action"))) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        for (String key : values.keySet()) {
            if (!"action".equals(key)) {
                editor.putInt(key, sp.getInt(key, 0) + Integer.parseInt(values.getAsString(key)));
            }
        }
        editor.apply();
    }
}
