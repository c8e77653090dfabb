package com.ralsalia.magiclock.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class Utils {
    /**
     * True while the user's credential-encrypted storage is still locked.
     */
    public static boolean isUserLocked(Context context) {
        UserManager um = context.getSystemService(UserManager.class);
        return um != null && !um.isUserUnlocked();
    }

    /**
     * True once the device has finished its setup.
     */
    public static boolean isDeviceProvisioned(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 0) != 0;
    }

    /**
     * True on a connected network that the wifi_only setting (on by default) allows.
     */
    public static boolean isNetworkOkForDownload(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        boolean wifiOnly = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("wifi_only", true);
        return !wifiOnly || info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
