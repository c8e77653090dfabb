/*
 * Shows the pictures of one category in a grid and can hand one picture back to a caller as a
 * wallpaper choice. The intent extra "cat" holds the title and category id. A CursorLoader queries
 * the Picture provider by that id, and onLoadFinished passes the rows to the inherited adapter.
 * Until that happens, a tip layout shows a loading message. After the load it shows a no-favorite
 * message, and only when the query returned no rows. A screen-off receiver hides the tip, and
 * onResume shows it again while the last load was empty. With the "isLaucherWallpaper" extra set,
 * a tap returns the picture's file URI and long presses are not consumed.
 */
package com.ralsalia.magiclock.activity;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.magiclock.Constants;
import com.ralsalia.magiclock.R;
import com.ralsalia.magiclock.db.MagiclockProvider;
import com.ralsalia.magiclock.model.ItemInfo;

import java.io.File;

public class MagiclockFavoritesActivity extends MagicLockBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private String catName;
    /**
     * When true, item clicks return a picture to the caller instead of going to the base class.
     */
    private boolean isLauncher = false;
    private View mTipsLayout = null;
    private String itemCatId = "";
    private View mTipsIcon = null;

    /**
     * Holds whether the last load was empty. onResume reads it to restore the tip after a
     * screen-off has hidden it.
     */
    private boolean isShowTips = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        catName = getIntent().getStringExtra("cat");
        // The extra must contain at least one "_". Otherwise catStr[1] throws. For "Nature_3" the
        // title is "Nature" and the id is "3". For "A_B_C" only "A" and "B" are used.
        String[] catStr = catName.split("_");
        setBarTitle(catStr[0]);
        itemCatId = catStr[1];
        catTypeId = itemCatId;
        mTipsLayout = findViewById(R.id.amf_no_favorite);
        // The tip starts visible with a loading message. onLoadFinished later swaps the text and
        // decides whether the tip stays.
        mTipsLayout.setVisibility(View.VISIBLE);
        mNoContentTips = (TextView) findViewById(R.id.amm_no_favorite_msg);
        mNoContentTips.setText(R.string.magiclock_loading);
        mTipsIcon = findViewById(R.id.amm_no_favorite_icon);
        // This must run after itemCatId is set, because onCreateLoader uses it as the selection
        // argument.
        getLoaderManager().initLoader(0, null, this);
        // This registration is paired with the unregister call in onDestroy.
        registerReceiver(mHideTipsReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        isLauncher = getIntent().getBooleanExtra("isLaucherWallpaper", false);
        Log.d("ab_db_FavoritesActivity", "[onCreate] isLauncher=" + isLauncher);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isShowTips) {
            Log.d("ab_db_FavoritesActivity", "[onResume] isShowTips=" + isShowTips);
            setTipsVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHideTipsReceiver != null) {
            unregisterReceiver(mHideTipsReceiver);
        }
    }

    private BroadcastReceiver mHideTipsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                // The tip stays hidden until the next onResume, and reappears then only if
                // isShowTips is still true.
                setTipsVisibility(View.GONE);
            }
        }
    };

    /**
     * Looks the view up again if the field is null, and changes the visibility only when it
     * differs from the current one.
     */
    private void setTipsVisibility(int visibility) {
        if (mTipsLayout == null)
            mTipsLayout = findViewById(R.id.amf_no_favorite);

        if (mTipsLayout.getVisibility() != visibility) {
            mTipsLayout.setVisibility(visibility);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_magiclock_favorites);
        mGridView = (GridView) findViewById(R.id.amf_gridview);
    }

    @Override
    protected void setTitle() {
        setTitle(R.string.magiclock_cat_favorites);
    }

    @Override
    protected void doDeleteOptions() {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the rows of this category only, through cat_data_id = itemCatId, with no sort
        // order.
        return new CursorLoader(this, MagiclockProvider.Picture.CONTENT_URI,
                new String[]{
                        "_id",
                        "pic_name",
                        "favorite",
                        "icon_path",
                        "icon"
                }, "cat_data_id=?", new String[]{itemCatId}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            mTipsIcon.setVisibility(View.VISIBLE);
            // Any row at all hides the tip. An empty cursor keeps it visible and sets isShowTips
            // for onResume.
            if (data.getCount() > 0) {
                isShowTips = false;
                setTipsVisibility(View.GONE);
            } else {
                isShowTips = true;
                setTipsVisibility(View.VISIBLE);
            }
            if (mNoContentTips != null) {
                // Replaces the loading text, so an empty category then reads as having no
                // favorites.
                mNoContentTips.setText(R.string.magiclock_no_favorite);
            }
        } catch (Exception e) {
            Log.e("ab_db_FavoritesActivity", "[onLoadFinished] Exception: " + e, e);
        }
        // A separate try block, so the adapter still receives the cursor if updating the tip
        // failed.
        try {
            // The cursor is told to watch the FavoriteView URI, so a change notified there makes
            // the loader deliver fresh rows.
            data.setNotificationUri(getContentResolver(), MagiclockProvider.FavoriteView.CONTENT_URI);
            mAdapter.changeCursor(data);
        } catch (Exception e) {
            Log.e("ab_db_FavoritesActivity", "[onLoadFinished] Exception: " + e, e);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        try {
            // Drops the adapter's cursor when the loader resets, so the grid stops reading from
            // it.
            mAdapter.changeCursor(null);
        } catch (Exception e) {
            Log.e("ab_db_FavoritesActivity", "Exception: " + e, e);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isLauncher) {
            ImageView picture = (ImageView) view.getTag();
            // The clicked view's tag is its ImageView, and that ImageView's tag carries the item's
            // ItemInfo.
            ItemInfo data = (ItemInfo) picture.getTag();
            Intent resultIntent = new Intent();
            // The file is the configured folder path plus the stored picture name, for example
            // folder + "a.jpg".
            String picturePath = Constants.getFolderPath(this, "ab_db_FavoritesActivity") + data.picName;
            File pic = new File(picturePath);
            Uri picUri = Uri.fromFile(pic);
            if (picUri != null) {
                resultIntent.setData(picUri);
                Log.d("ab_db_FavoritesActivity", "[onItemClick] picUri=" + picUri);
                // The picture URI goes back as the intent data with result code 10, and the
                // activity closes.
                setResult(10, resultIntent);
                finish();
            } else {
                Log.d("ab_db_FavoritesActivity", "[onItemClick] picUri=" + picUri);
            }
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (isLauncher) {
            Log.d("ab_db_FavoritesActivity", "[onItemLongClick] return false");
            // Returning false leaves the long press unconsumed, so the base long-press handling is
            // skipped in launcher mode.
            return false;
        } else {
            return super.onItemLongClick(parent, view, position, id);
        }
    }
}
