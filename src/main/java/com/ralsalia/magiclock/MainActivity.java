/*
 * Shows the launcher layout and adds no behavior beyond setting it in onCreate.
 */
package com.ralsalia.magiclock;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher screen: WallShuffleSettings above CategoryFragment.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }
}
