/*
 * Shows one stored picture full screen. The file name comes from the "picName" intent extra, and a
 * background task reads the picture's author from the provider and center-crops the file to the
 * screen size. Tapping the image switches between immersive full screen and visible system bars,
 * and the author line appears only when an author is found.
 */
package com.ralsalia.magiclock.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.magiclock.Constants;
import com.ralsalia.magiclock.R;
import com.ralsalia.magiclock.db.MagiclockProvider;
import com.ralsalia.magiclock.util.PhotoUtils;

import java.lang.ref.WeakReference;

public class MagicLockPictureDetailActivity extends Activity implements View.OnClickListener {
    private final static String TAG = "ab_db_Mypic_PictureDetail";
    private View mPictureInfo = null;
    private ImageView mPictureDetail = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which otherwise return null.
        setContentView(R.layout.magiclock_picture_detail_activity);
        try {
            mPictureDetail = (ImageView) findViewById(R.id.mpda_picture_detail);
            mPictureInfo = findViewById(R.id.magiclock_info);
            mPictureDetail.setOnClickListener(MagicLockPictureDetailActivity.this);
            // The info panel stays hidden unless the background task finds an author.
            setPicInfoVisibility(false);
            loadingPicture(getIntent());
        } catch (Exception e) {
            Log.w(TAG, "[onCreate] init picture exception!", e);
        }
    }

    private void loadingPicture(Intent intent) {
        String pictureName = intent.getStringExtra("picName");
        LoadPictureTask pictureTask =
                new LoadPictureTask(MagicLockPictureDetailActivity.this, mPictureDetail);
        pictureTask.execute(pictureName);
    }

    /**
     * Applies exactly the flag set that isFullScreen compares against, so the next tap shows the
     * bars again.
     */
    public void hideSystemUI(View view) {
        try {
            view.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch (Exception e) {
            Log.e(TAG, "[hideSystemUI] view=" + view, e);
        }
    }

    /**
     * Keeps the layout flags while clearing the hide flags, so the content stays laid out behind
     * the bars and does not shift when they reappear.
     */
    public void showSystemUI(View view) {
        try {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } catch (Exception e) {
            Log.e(TAG, "[showSystemUI] view=" + view, e);
        }
    }

    private void toggleStatusBarAndNav(View view) {
        if (isFullScreen(view)) {
            showSystemUI(view);
        } else {
            hideSystemUI(view);
        }
    }

    /**
     * Requires an exact match of the whole flag value, so any extra or missing bit counts as not
     * full screen and the next tap hides the bars. If reading the flags throws, true is returned
     * and the toggle shows the bars.
     */
    private boolean isFullScreen(View view) {
        try {
        Log.d(TAG, "[isFullScreen] getSystemUiVisibility="+view.getSystemUiVisibility());
            return view.getSystemUiVisibility() == 
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE 
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 
                    | View.SYSTEM_UI_FLAG_FULLSCREEN 
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } catch (Exception e) {
            Log.e(TAG, "[isFullScreen] view=" + view, e);
        }
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        // Sets the exit animation after finishing.
        overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mpda_picture_detail:
                toggleStatusBarAndNav(view);
                break;
            default:
                break;
        }
    }

    private void setPicInfoVisibility(boolean flag) {
        mPictureInfo.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * Holds the ImageView through a WeakReference, so a pending task does not keep the view alive.
     */
    public class LoadPictureTask extends AsyncTask<String, Object, Bitmap> {

        private String mImageAuthor = null;
        private WeakReference<ImageView> mImageViewReference;
        private Context mContext;

        public LoadPictureTask(Context context, ImageView imageview) {
            mContext = context;
            mImageViewReference = new WeakReference<ImageView>(imageview);
        }

        @Override
        protected Bitmap doInBackground(String... datas) {
            // The screen size is computed here if nothing has cached it yet, since it is the crop
            // target for the picture.
            if (Constants.MAGICLOCK_SCREEN_HEIGHT <= 0) {
                Constants.getScreenSize(mContext, TAG);
            }

            try {
                // Cleared before the background load; loadPictureFromStorage sets it, and
                // onPostExecute reads it on the main thread after the background work completes.
                mImageAuthor = null;
                return loadPictureFromStorage(mContext, datas[0]);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e, e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                Log.d(TAG, "bitmap//");
                ImageView imageview = mImageViewReference.get();
                imageview.setImageBitmap(result);
                imageview.setVisibility(View.VISIBLE);
                // The author line is filled in and the info panel shown only when an author was
                // found; otherwise the panel stays hidden.
                if (mImageAuthor != null) {
                    TextView magiclockName =
                            (TextView) MagicLockPictureDetailActivity.this.findViewById(R.id.magiclock_name);
                    String strDis = "@ by " + mImageAuthor + " ";
                    magiclockName.setText(strDis);
                    setPicInfoVisibility(true);
                }
            } catch (Exception e) {
                Log.e(TAG, "[onPostExecute] result=" + result, e);
            }

        }

        /**
         * Looks up the author in FavoriteView by pic_name, passing the name as a bound argument.
         * If several rows match, the last row's value is returned; no rows or an error returns
         * null.
         */
        private String loadAuthorInfo(Context context, String name) {
            ContentResolver cr = context.getContentResolver();
            String selection = "pic_name=?";
            String[] selectionArgs = new String[] {
                name
            };
            String[] projection = new String[] {
                "author"
            };
            Cursor cursor = null;
            String author = null;
            try {
                cursor =
                        cr.query(MagiclockProvider.FavoriteView.CONTENT_URI, projection,
                                selection, selectionArgs, null);
                if (cursor != null && cursor.getCount() > 0) {
                    int index =
                            cursor.getColumnIndexOrThrow("author");
                    while (cursor.moveToNext()) {
                        author = cursor.getString(index);
                    }
                } else {
                    Log.e(TAG, "loadAuthorInfo NULL cursor");
                }
            } catch (Exception e) {
                Log.e(TAG, "loadAuthorInfo " + e, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return author;
        }

        private Bitmap loadPictureFromStorage(Context c, String path) {
            // The file path is the app folder path with the name appended directly.
            String file = Constants.getFolderPath(c, TAG) + path;
            Bitmap bm = null;
            try {
                int requireWidth = Constants.MAGICLOCK_SCREEN_WIDTH;
                int requireHeight = Constants.MAGICLOCK_SCREEN_HEIGHT;
                mImageAuthor = loadAuthorInfo(c, path);
                Log.d(TAG, "loadPictureFromStorage file = " + file + " | authot = " + mImageAuthor);
                // The stored file is center-cropped to the screen size. On an exception bm stays
                // null, and onPostExecute then sets a null bitmap.
                bm = PhotoUtils.centerCropImage(requireWidth, requireHeight, file);
            } catch (Exception e) {
                Log.e(TAG, " Error getLoacalBitmap, e: " + e, e);
            }
            return bm;
        }
    }
}
