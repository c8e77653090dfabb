/*
 * Keeps at most one static listener per process: registerSensor installs it once and
 * unregisterSensor removes it. Both methods are synchronized on the class, so the two fields
 * change together. Each accepted shake sends the CHANGE action to BootCompletedService.
 */
package com.ralsalia.magiclock.utils;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.ralsalia.magiclock.service.BootCompletedService;

/**
 * Listens to the accelerometer; each shake asks BootCompletedService for the next picture.
 */
public class ShakeManager {
    /**
     * Acceleration beyond gravity, in m/s², that counts as a shake.
     */
    private static final float SHAKE_THRESHOLD = 12f;
    /**
     * Shakes closer together than this count once.
     */
    private static final long SHAKE_INTERVAL_MS = 1000;

    private static SensorManager sSensorManager;
    private static SensorEventListener sListener;

    public static synchronized void registerSensor(Context context) {
        // A second call adds no listener. Without an accelerometer nothing is stored, so a later
        // call tries again.
        if (sListener != null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        SensorManager sm = appContext.getSystemService(SensorManager.class);
        Sensor sensor = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            return;
        }
        sListener = new SensorEventListener() {
            // Starts one interval in the past, so the first shake is accepted at once.
            private long mLastShake = -SHAKE_INTERVAL_MS;

            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0], y = event.values[1], z = event.values[2];
                // The magnitude minus gravity is about 0 at rest. Values (18, 12, 9.81) give
                // sqrt(564.2) ≈ 23.75, minus 9.81 ≈ 13.9, which is above 12 and counts as a shake;
                // (15, 10, 9.81) give about 10.7, which does not.
                double force = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
                long now = SystemClock.elapsedRealtime();
                // After a shake at 5000 ms, one at 5800 ms is ignored and one at 6001 ms counts.
                if (force > SHAKE_THRESHOLD && now - mLastShake > SHAKE_INTERVAL_MS) {
                    mLastShake = now;
                    Intent next = new Intent(appContext, BootCompletedService.class);
                    next.setAction("com.ralsalia.magiclock.action.CHANGE");
                    appContext.startService(next);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        sSensorManager = sm;
        sm.registerListener(sListener, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public static synchronized void unregisterSensor() {
        if (sListener != null) {
            sSensorManager.unregisterListener(sListener);
            // Both fields are cleared so that registerSensor can install a fresh listener later.
            sListener = null;
            sSensorManager = null;
        }
    }
}
