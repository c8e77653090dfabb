package com.ralsalia.magiclock;

import android.app.Application;

/**
 * Fixes the stored pictures' folder before any screen, service or receiver reads it.
 */
public class MagicLockApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Constants.checkFileDir(this, "MagicLockApplication");
    }
}
