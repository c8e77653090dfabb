/*
 * Copies pictures bundled in per-category folders under MAGICLOCK_BBPIC_PATH into the app's
 * external files directory and records each one as a Picture row. After the background copy
 * finishes, onPostExecute runs MagicLockGetShownPictureTask with mode 0, so the shown list is
 * rebuilt without scheduling a download.
 */
package com.ralsalia.magiclock.activity;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.ralsalia.magiclock.Constants;
import com.ralsalia.magiclock.db.MagiclockProvider;
import com.ralsalia.magiclock.util.PhotoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class MagicLockLoadPictureTask extends AsyncTask<Context, Void, Context> {
    @Override
    protected Context doInBackground(Context... params) {
        importBundledPictures(params[0]);
        return params[0];
    }

    @Override
    protected void onPostExecute(Context context) {
        new MagicLockGetShownPictureTask(0).execute(context);
    }

    public boolean importBundledPictures(Context context) {
        String picName;
        for (int i = 0; i < Constants.CategoryList.length; i++) {
            // listFiles returns null when the folder does not exist or cannot be read.
            File[] files = new File(Constants.MAGICLOCK_BBPIC_PATH + Constants.CategoryList[i] + "/").listFiles();
            // directory missing or unreadable
            if (files == null) {
                continue;
            }
            for (File file : files) {
                picName = file.getName();
                File stored = new File(Constants.MAGICLOCK_FILE_PATH + picName);
                // The first file of a category already present under MAGICLOCK_FILE_PATH ends the
                // scan of that category; the remaining files in its folder are not checked, and
                // the outer loop moves to the next category.
                if (stored.exists()) {
                    break;
                }else {
                    Bitmap bitmap = BitmapFactory.decodeFile(Constants.MAGICLOCK_BBPIC_PATH + Constants.CategoryList[i] + "/" + picName);
                    // not a picture (or a folder): nothing to import
                    if (bitmap == null) {
                        continue;
                    }
                    savePicInfo(bitmap, Constants.CategoryList[i], picName, context);
                    // Frees the full-size pixels right after saving, since one bitmap is decoded
                    // per file.
                    bitmap.recycle();
                }
            }
        }
        // The result does not depend on whether any savePicInfo call succeeded.
        return true;
    }

    //save Pic information to database
    private boolean savePicInfo(Bitmap bm, String catName, String fileName, Context context) {
        boolean ret = false;
        try {
            File fileDir = context.getExternalFilesDir(Constants.getFileDir());
            File file = new File(fileDir, fileName);
            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                // Re-encodes every picture as JPEG at quality 80, whatever its source format.
                bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
            }
            Log.d("ab_bb_MagicLockLoadPictureTask",
                    "[savePicInfo---[checkResumeMediaData]] set readable result: " + file.setReadable(true, false));
            ContentValues values = new ContentValues();
            // The author is the text before the first hyphen, for example "artist-sunset.jpg"
            // gives "artist". A name without a hyphen gives the whole file name.
            String[] authorStr = fileName.split("-");


            values.put("cat", catName);
            values.put("author", authorStr[0]);
            values.put("pic_name", fileName);
            values.put("favorite", "0");
            values.put("times",
                    System.currentTimeMillis());
            values.put("icon_path",
                    Constants.getFolderPath(null, "ab_bb_MagicLockLoadPictureTask"));
            // The 200 by 300 thumbnail is cropped from the bundled source file, not from the JPEG
            // copy, and is stored flattened in the icon column.
            Bitmap bp = PhotoUtils.centerCropImage(200, 300, Constants.MAGICLOCK_BBPIC_PATH + catName + "/" + fileName);
            values.put("icon",
                    PhotoUtils.flattenBitmap(bp));
            if (bp != null) bp.recycle();

            final Uri result = context.getContentResolver().insert(
                    MagiclockProvider.Picture.CONTENT_URI, values);
            // Reports success only when the provider returned a Uri for the new row.
            ret = result != null;

        } catch (Exception e) {
            Log.e("ab_bb_MagicLockLoadPictureTask", "[savePicInfo]Exception:" + e, e);
            return false;
        }
        Log.d("ab_bb_MagicLockLoadPictureTask", "testSaveFile ret = " + ret);
        return ret;
    }
}
