/*
 * Lets the user add their own pictures and shows them in a grid. Tapping the add button checks a
 * 30-picture cap and opens a content picker. The picked image is copied into a temporary URI and
 * sent to a crop activity, and the crop result is decoded on a background task. That task saves
 * the image as a JPEG in the app folder and inserts a provider row with a thumbnail. A
 * CursorLoader on the MypicView URI feeds the grid adapter, and mTempPhotoUri carries the
 * temporary image through picking, cropping, saving and the cleanup paths.
 */
package com.ralsalia.magiclock.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsalia.magiclock.Constants;
import com.ralsalia.magiclock.R;
import com.ralsalia.magiclock.db.MagiclockProvider;
import com.ralsalia.magiclock.util.DataCollectUtil;
import com.ralsalia.magiclock.util.PhotoUtils;
import com.ralsalia.magiclock.utils.SettingPref;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 *
 * This class is the activity of 'MY Picture' which use to add and show favorite picture
 *
 */
public class MagicLockMypicActivity extends MagicLockBaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private final static String TAG = "ab_db_Mypic_Activity";
    private Context mContext;
    private View mAddBtn = null;
    /**
     * mTempPhotoUri is created just before the picker opens, is the copy target and crop input,
     * and is set back to null whenever it is deleted, so null means there is nothing left to clean
     * up.
     */
    private Uri mTempPhotoUri, mCroppedPhotoUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        catTypeId = "1";
        // mAddBtn is assigned in setContentView(), so that method must already have run by this
        // point or this call throws.
        mAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPickFromGalleryActivity();
            }
        });
        mNoContentTips = (TextView) findViewById(R.id.amm_no_mypicture);
        // The loading text shows until onLoadFinished replaces it with the empty-list message.
        mNoContentTips.setText(R.string.magiclock_loading);
        mNoContentTips.setVisibility(View.VISIBLE);
        getLoaderManager().initLoader(0, null, this);

        // The screen size is cached in static fields on Constants and is computed only while the
        // height is unset; it is needed later as the crop size.
        if (Constants.MAGICLOCK_SCREEN_HEIGHT <= 0) {
            Constants.getScreenSize(mContext, TAG);
        }
        // Records a usage event through DataCollectUtil each time this screen is created.
        ContentValues values = new ContentValues();
        values.put("action", "ADD");
        values.put("MAGICLOCK_MYPICTURE_NUM", "1");
        DataCollectUtil.storeData(this, values);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Same cleanup as the cancelled-result path: deletes the temporary URI and the fixed
        // .magic file. After a successful save the URI is already null, so nothing is deleted
        // here.
        if (mTempPhotoUri != null) {
            try {
                mContext.getContentResolver().delete(mTempPhotoUri, null, null);
                mTempPhotoUri = null;
                File tempFile = new File("/sdcard/.magiclock/.magic");
                if (tempFile.exists()) {
                    Log.d(TAG, "delete .magic file,");
                    tempFile.delete();
                }
            } catch (Exception e) {
                Log.e(TAG, "[loadImageTask] onPostExecute exception:" + e);
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_magiclock_mypic);
        mGridView = (GridView) findViewById(R.id.amm_gridview);
        mAddBtn = findViewById(R.id.amm_add_mypicture);
    }

    @Override
    protected void setAddBtnVisibility(int value) {
        mAddBtn.setVisibility(value);
    }

    @Override
    protected void doDeleteOptions() {
        // After deleting, a local UPDATE_COVER broadcast tells in-app receivers to refresh their
        // cover image.
        mAdapter.deleteMyPictures(this, getTitle());
        Intent i = new Intent("com.ralsalia.magiclock.action.UPDATE_COVER");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    /**
     * Update the title and the empty-list tip
     */
    @Override
    protected void setTitle() {
        // Once loading has finished, the empty-list tip shows the "no picture" text instead of the
        // loading text.
        setTitle(R.string.magiclock_cat_mypic);
        if (mNoContentTips != null) {
            mNoContentTips.setText(R.string.magiclock_no_my_picture);
        }
    }

    /**
     * Counts provider rows with my_picture=1 and reports whether the cap is reached: 29 rows gives
     * false and adding is allowed, 30 or more gives true. A null cursor or an exception also gives
     * false, so the cap is not applied in those cases.
     */
    private boolean checkMyPictureNum() {
        Cursor cursor = null;
        int num = 0;
        try {
            cursor = getContentResolver().query(MagiclockProvider.Picture.CONTENT_URI,
                    new String[] {
                        "_id"
                    }, "my_picture=1", null,
                    null);
            if (cursor == null) {
                return false;
            } else {
                num = cursor.getCount();
            }
        } catch (Exception e) {
            Log.e(TAG, "[checkMyPictureNum] Exception: " + e, e);
            return false;
        } finally {
            // Closed in finally so the cursor is released on the early return and on the exception
            // path as well.
            if (cursor != null)
                cursor.close();
        }
        return num >= 30;
    }

    private void startPickFromGalleryActivity() {
        // At the cap, a toast is shown and no temporary URI is created, so there is nothing to
        // clean up.
        if (checkMyPictureNum()) {
            Toast.makeText(this, R.string.magiclock_mypicture_limit, Toast.LENGTH_SHORT).show();
            return;
        }
        // A new temporary URI is made on every pick, replacing any reference left from an earlier
        // attempt.
        mTempPhotoUri = PhotoUtils.generateTempImageUri(mContext);
        Log.d(TAG, "the mTempPhotoUri:" + mTempPhotoUri + " ");
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempPhotoUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // 1001 marks the pick request and 1002 the crop request; onActivityResult switches on
        // these values.
        startActivityForResult(intent, 1001);
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode:" + requestCode + "; resultCode=" + resultCode);
        // Any result other than OK deletes the temporary image and returns without looking at the
        // request code. If the URI is already null, the result still falls through to the switch
        // below.
        if (Activity.RESULT_OK != resultCode && mTempPhotoUri != null) {
            try {
                mContext.getContentResolver().delete(mTempPhotoUri, null, null);
                mTempPhotoUri = null;
                File tempFile = new File("/sdcard/.magiclock/.magic");
                if (tempFile.exists()) {
                    Log.d(TAG, "delete .magic file,");
                    tempFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.e(TAG, "onActivityResult. result not OK!");
            return;
        }

        switch (requestCode) {
            case 1001:
                // Continues only when the picker returned a URI. Otherwise nothing happens, and
                // the temporary URI is left for onDestroy to delete.
                if (data != null && data.getData() != null) {
                    try {
                        Uri uri = data.getData();
                        Log.d(TAG, "onActivityResult. uri=" + uri + "; mTempPhotoUri="
                                + mTempPhotoUri + "; mCroppedPhotoUri=" + mCroppedPhotoUri);
                        // The picked image is copied into the temporary URI so the crop activity
                        // works on that copy; the read and write grants below let it open and
                        // overwrite the copy.
                        PhotoUtils.savePhotoFromUriToUri(mContext, uri, mTempPhotoUri,
                                false);
                        final Intent intent = new Intent("com.android.camera.action.CROP");
                        intent.setDataAndType(mTempPhotoUri, "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // The cached screen size, for example 1080 by 1920, is passed to
                        // addCropExtras as the crop target.
                        int width = Constants.MAGICLOCK_SCREEN_WIDTH;
                        int height = Constants.MAGICLOCK_SCREEN_HEIGHT;
                        Log.d(TAG, "width=" + width + "; height=" + height);
                        PhotoUtils.addCropExtras(intent, width, height);
                        startActivityForResult(intent, 1002);
                    } catch (Exception e) {
                        Log.e(TAG, "PICKED WITH DATA exception:" + e, e);
                    }
                }
                break;
            case 1002:
                // The crop result defaults to the temporary URI and is replaced only when the crop
                // activity returns its own data URI.
                Uri uri = mTempPhotoUri;
                if (data != null) {
                    if (data.getData() != null) {
                        uri = data.getData();
                    }
                }

                try {
                    loadPicFromStorage(uri);
                } catch (Exception e) {
                    Log.e(TAG, "REQUEST_CROP_PHOTO exception" + e);
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null URI shows the cannot-load toast instead of starting the background task.
     */
    private void loadPicFromStorage(Uri uri) {
        if (uri != null) {
            loadImageTask loadPicTask = new loadImageTask();
            loadPicTask.execute(uri);
        } else {
            cannotLoadImage();
        }
    }

    protected void cannotLoadImage() {
        final CharSequence text = getString(R.string.magiclock_cannot_load_image);
        final Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Decodes the URI off the main thread, saves it through savePicInfo, and returns the new file
     * name, or null if saving failed or the URI could not be opened.
     */
    private class loadImageTask extends AsyncTask<Uri, Void, String> {
        @Override
        protected String doInBackground(Uri... params) {
            Uri uri = params[0];
            try {
                Bitmap bitmap = PhotoUtils.getBitmapFromUri(mContext, uri);
                String filename = PhotoUtils.generateTempPhotoFileName();
                boolean isOK = savePicInfo(bitmap, filename);
                // The full-size bitmap is recycled once savePicInfo has written the JPEG and built
                // the thumbnail from that file.
                bitmap.recycle();
                return isOK == true ? filename : null;
            } catch (FileNotFoundException e) {
                Log.e(TAG, "[loadImageTask] exception:" + e);
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String filename) {
            Log.d(TAG, "onPostExecute, path:" + String.valueOf(mTempPhotoUri) + filename);
            if (filename != null && mContext != null) {
                try {
                    // Notifies MypicView so that the loader's cursor, registered on that URI in
                    // onLoadFinished, reloads and the grid shows the new picture.
                    mContext.getContentResolver().notifyChange(
                            MagiclockProvider.MypicView.CONTENT_URI, null);
                    // The temporary image is deleted only after a successful save; on failure it
                    // stays until the next cancelled result or onDestroy.
                    mContext.getContentResolver().delete(mTempPhotoUri, null, null);
                    mTempPhotoUri = null;
                    File tempFile = new File("/sdcard/.magiclock/.magic");
                    if (tempFile.exists()) {
                        tempFile.delete();
                        Log.d(TAG, "delete .magic file,");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "[loadImageTask] onPostExecute exception:" + e);
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "start_creteLoader..");
        return new CursorLoader(this, MagiclockProvider.MypicView.CONTENT_URI, new String[] {
                "_id", "pic_name",
                "favorite", "icon_path",
                "icon"
        }, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {
            // Shows the empty tip when there are no rows and hides it otherwise. In both cases its
            // text switches from the loading message to the empty message.
            if (data.getCount() > 0) {
                Log.d(TAG, "the num = " + data.getCount());
                if (mNoContentTips == null) {
                    mNoContentTips = (TextView) findViewById(R.id.amm_no_mypicture);
                }
                mNoContentTips.setVisibility(View.GONE);
            } else {
                if (mNoContentTips == null) {
                    mNoContentTips = (TextView) findViewById(R.id.amm_no_mypicture);
                }
                mNoContentTips.setVisibility(View.VISIBLE);
            }
            mNoContentTips.setText(R.string.magiclock_no_my_picture);
        } catch (Exception e) {
            Log.e(TAG, "[onLoadFinished] Exception: " + e, e);
        }
        try {
            // Registering MypicView on the cursor is what lets the notifyChange in loadImageTask
            // trigger a reload.
            data.setNotificationUri(this.getContentResolver(),
                    MagiclockProvider.MypicView.CONTENT_URI);
            mAdapter.changeCursor(data);

        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e, e);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        try {
            // Detaches the adapter from the cursor the loader is about to release.
            mAdapter.changeCursor(null);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Runs only when SettingPref reports the feature on. It reads the selected flag of the
     * "Tct-Mypic" category row; if that value is 1, it starts MagicLockGetShownPictureTask on the
     * thread pool so the shown picture is recomputed.
     */
    private void notifyKeyGuardChange(String fileName) {
        if (!SettingPref.isMagicOn(mContext)) {
            return;
        }
        String select = "cat = 'Tct-Mypic'";
        String[] projection = new String[] {
            "selected"
        };
        Uri uri = MagiclockProvider.Category.CONTENT_URI;
        Cursor cursor = null;
        int mypic = 0;
        try {
            cursor = mContext.getContentResolver().query(uri, projection, select, null, null);
            // If several rows match, the value from the last one is kept; no rows or an error
            // leaves mypic at 0 and skips the refresh.
            while (cursor.moveToNext()) {
                int index = cursor.getColumnIndexOrThrow("selected");
                Log.d(TAG, "index=" + index);
                mypic = cursor.getInt(index);
                Log.d(TAG, "is Mypic Selected = " + mypic);
            }
        } catch (Exception e) {
            Log.e(TAG, "[notifyKeyGuardChange]" + e, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (1 == mypic) {
            Log.d(TAG, "notifyKeyGuardChange!");
            new MagicLockGetShownPictureTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, mContext);
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 80 to the app folder under picName, then inserts a
     * Picture row holding the metadata and a thumbnail. Returns true only when the insert returns
     * a URI; any exception gives false.
     */
    private boolean savePicInfo(Bitmap bm, String picName) {
        Constants.checkFileDir(this, TAG);
        File file;
        boolean ret = false;
        try {
            file = new File(Constants.getFolderPath(this, TAG) + picName);
            Log.d(TAG, "savePicInfo:" + file);
            // try-with-resources closes the file stream even if compress throws, and closing it
            // before centerCropImage reads the file back below.
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
            }
            ContentResolver resolver = this.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("cat", "Tct-Mypic");
            values.put("author", "TCT-Mypic");
            values.put("pic_name", picName);
            values.put("favorite", "0");
            values.put("times", System.currentTimeMillis());
            values.put("icon_path", Constants.getFolderPath(this, TAG));
            // my_picture=1 is the flag checkMyPictureNum counts against the 30-picture cap.
            values.put("my_picture", 1);
            // The thumbnail is decoded from the file just written, not from bm, and is sized from
            // the favourite-item dimensions, with 171 and 273 passed to getIntFromXml as
            // fallbacks.
            Bitmap bp = PhotoUtils.centerCropImage(
                    PhotoUtils.getIntFromXml(mContext, R.dimen.magiclock_fav_item_width, 171),
                    PhotoUtils.getIntFromXml(mContext, R.dimen.magiclock_fav_item_height, 273),
                    Constants.getFolderPath(this, TAG) + picName);
            Log.d(TAG, "require--width and height:"
                    + PhotoUtils.getIntFromXml(mContext, R.dimen.magiclock_fav_item_width, 171)
                    + "---" +
                    PhotoUtils.getIntFromXml(mContext, R.dimen.magiclock_fav_item_height, 273));
            values.put("icon", PhotoUtils.flattenBitmap(bp));
            // Recycled only after flattenBitmap has produced the icon value from it.
            if (bp != null)
                bp.recycle();
            Uri result = resolver.insert(MagiclockProvider.Picture.CONTENT_URI, values);

            if (result != null) {
                ret = true;
                // Only a successful insert triggers the refresh of the shown picture.
                notifyKeyGuardChange(picName);
            }
            // The cover-update broadcast is sent even when the insert returned null.
            Intent i = new Intent("com.ralsalia.magiclock.action.UPDATE_COVER");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);

        } catch (Exception e) {
            Log.e(TAG, "[savePicInfo]Exception:" + e, e);
            return false;
        }

        Log.d(TAG, "testSaveFile ret = " + ret);
        return ret;
    }
}
