/*
 * Activity that tries to show a low-memory dialog when it is created. It returns early when the
 * shared static dialog already exists and is showing. Any Throwable from that attempt is logged as
 * a warning and not rethrown.
 */
package com.ralsalia.magiclock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class LowMemoryActivity extends Activity {
    private static final String TAG = "LowMemoryActivity";
    /**
     * Static, so every instance of the activity checks the same dialog reference.
     */
    private static AlertDialog mLowMemoryDialog = null;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            showLowMemoryDialog(this);
        } catch (Throwable e) {
            Log.w(TAG, "[onCreate] show low memory dialog.", e);
        }
    }

    private void showLowMemoryDialog(Context context) {

        if (mLowMemoryDialog != null && mLowMemoryDialog.isShowing()){
            Log.d(TAG, "[showLowMemoryDialog] mLowMemoryDialog is showing.");
            return;
        }

        Log.d(TAG, "[showLowMemoryDialog] after show mLowMemoryDialog");
    }
}
