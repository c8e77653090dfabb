/*
 * Schedules and cancels a repeating alarm that starts MagicLockBackService. Both methods build an
 * equal PendingIntent, so cancel matches the alarm that start set, and a repeated start replaces
 * that alarm rather than adding another.
 */
package com.ralsalia.magiclock.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralsalia.magiclock.service.MagicLockBackService;

/**
 * The alarm that starts MagicLockBackService to download pictures: now, then once a day.
 */
public class AlarmUtil {
    private final Context mContext;

    public AlarmUtil(Context context) {
        mContext = context.getApplicationContext();
    }

    private PendingIntent downloadIntent() {
        Intent intent = new Intent(mContext, MagicLockBackService.class);
        return PendingIntent.getService(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void startMagicLockAlarm() {
        AlarmManager am = mContext.getSystemService(AlarmManager.class);
        // RTC_WAKEUP wakes the device. The first run is due now and later ones about a day apart,
        // and the system may shift both to batch them with other alarms.
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                AlarmManager.INTERVAL_DAY, downloadIntent());
    }

    public void cancelMagicLockAlarm() {
        AlarmManager am = mContext.getSystemService(AlarmManager.class);
        am.cancel(downloadIntent());
    }
}
