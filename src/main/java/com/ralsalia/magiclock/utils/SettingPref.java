package com.ralsalia.magiclock.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralsalia.magiclock.Constants;
import com.ralsalia.magiclock.db.MagiclockProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's settings, kept in the app's default SharedPreferences, where the preference screen
 * keeps its own.
 */
public class SettingPref {
    private static final String KEY_MAGIC_ON = "magic_on";
    private static final String KEY_CATEGORY_STATUS = "category_status";

    /**
     * The categories the main screen lists: My pictures (mask 1), then the ones with Category ids
     * 2, 3, ... in id order. Index i belongs to mask i + 1.
     */
    public static final List<String> categorys = new ArrayList<String>();
    /**
     * The status of each entry of categorys, 1 checked or 0, by index.
     */
    public static final List<Integer> cateCheck = new ArrayList<Integer>();

    static {
        categorys.add("Tct-Mypic");
        categorys.addAll(Arrays.asList(Constants.CategoryList));
        for (int i = 0; i < categorys.size(); i++) {
            cateCheck.add(1);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * On until the user turns it off.
     */
    public static boolean isMagicOn(Context context) {
        return prefs(context).getBoolean(KEY_MAGIC_ON, true);
    }

    public static void setMagicOn(Context context, boolean on) {
        putBoolean(context, KEY_MAGIC_ON, on);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Fills cateCheck from the bit mask stored under key, bit mask - 1 for each mask, and returns
     * that bit mask.
     */
    public static int getCheckedCategory(Context context, String key, int defValue) {
        int checked = prefs(context).getInt(key, defValue);
        for (int i = 0; i < categorys.size(); i++) {
            cateCheck.set(i, (checked >> i) & 1);
        }
        return checked;
    }

    /**
     * Stores the category's bit and marks its Category row, whose _id is the mask, selected or
     * not.
     */
    public static void saveCheckedCategory(Context context, int mask, boolean isChecked) {
        int bit = 1 << (mask - 1);
        int checked = prefs(context).getInt(KEY_CATEGORY_STATUS, 0xFFF);
        checked = isChecked ? (checked | bit) : (checked & ~bit);
        prefs(context).edit().putInt(KEY_CATEGORY_STATUS, checked).apply();
        cateCheck.set(mask - 1, isChecked ? 1 : 0);

        ContentValues values = new ContentValues();
        values.put("selected", isChecked ? 1 : 0);
        context.getContentResolver().update(MagiclockProvider.Category.CONTENT_URI, values,
                "_id=?", new String[] { String.valueOf(mask) });
    }
}
