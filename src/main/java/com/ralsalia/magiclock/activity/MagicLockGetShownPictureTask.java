/*
 * Builds the lock screen's picture list on a background thread. It first loads the pin picture and
 * the gray flag into static fields of BootCompletedService. It then walks ShownPictureView from
 * the last row to the first and publishes a shuffled list of Bundles as
 * BootCompletedService.mList. It also sends the set of picture names to the optional Handler as
 * message 1100. Last, it restarts the alarm when needDownloadPicture asks for a download: mode 0
 * never, mode 1 whenever another category is selected, and mode 2 (the default) only when no
 * picture was collected.
 */
package com.ralsalia.magiclock.activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralsalia.magiclock.db.MagiclockProvider;
import com.ralsalia.magiclock.service.BootCompletedService;
import com.ralsalia.magiclock.util.AlarmUtil;
import com.ralsalia.magiclock.utils.SettingPref;
import com.ralsalia.magiclock.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class MagicLockGetShownPictureTask extends AsyncTask<Context, Void, Void> {
    private Handler mHandler;
    private static final String[] animations = new String[] { "water", "particle", "ball",
            "sunshine", "lightup" };
    /**
     * Volatile because the constructor sets it on the caller's thread while doInBackground reads
     * it on the worker thread.
     */
    private volatile int mDownloadMode = 2;

    public MagicLockGetShownPictureTask() {
    }

    public MagicLockGetShownPictureTask(int modeDownload) {
        mDownloadMode = modeDownload;
    }

    public MagicLockGetShownPictureTask(Handler handler, int modeDownload) {
        mHandler = handler;
        mDownloadMode = modeDownload;
    }

    @Override
    protected Void doInBackground(Context... params) {
        // Runs before the picture query, so the pin and gray statics are already set when mList is
        // replaced.
        checkedPinPicture(params[0]);
        checkGrayConfig(params[0]);
        // Stays empty if the query fails or returns no rows, which later makes needDownloadPicture
        // treat the case as "no pictures".
        HashSet<String> picSet = new HashSet<String>();
        try (final Cursor cursor = params[0].getContentResolver().query(
                MagiclockProvider.ShownPictureView.CONTENT_URI, null, null,
                null, null)) {
            if (cursor != null && cursor.moveToLast()) {

                // Limits only pictures that are neither liked nor the user's own. With 200 plain
                // rows and 10 liked rows, 160 plain plus 10 liked give 170 bundles.
                final int maxCapped = 160;
                int nameIndex = cursor.getColumnIndexOrThrow("pic_name");
                int authorIndex = cursor.getColumnIndexOrThrow("author");
                int favIndex = cursor.getColumnIndexOrThrow("favorite");
                int myPicIndex = cursor.getColumnIndexOrThrow("my_picture");
                int categoryIdIndex = cursor.getColumnIndexOrThrow("cat_data_id");
                ArrayList<Bundle> list = new ArrayList<Bundle>();
                int cappedCount = 0;
                do {
                    String name = cursor.getString(nameIndex);
                    boolean like = cursor.getInt(favIndex) == 1;
                    boolean myPic = cursor.getInt(myPicIndex) == 1;
                    // A favorite value of -1 marks a hidden picture, which is skipped on both
                    // paths.
                    boolean dislike = cursor.getInt(favIndex) == -1;
                    int categoryId = cursor.getInt(categoryIdIndex);

                    //if hide
                    if (dislike) {
                        continue;
                    }

                    // While the user is locked, only pictures that are not the user's own are
                    // listed, and the cap does not apply. cappedCount does not advance on this
                    // path, so each bundle here gets the first animation.
                    if (Utils.isUserLocked(params[0])) {
                        if (!myPic) {
                            Log.d("ab_bb_MypicBSGetShownPicture", "lock && not Mypicture--");
                            String author = myPic ? null : cursor.getString(authorIndex);
                            Bundle bundle = new Bundle();
                            bundle.putString("name", name);
                            bundle.putString("author", author);
                            bundle.putBoolean("like", like);
                            bundle.putString("animation",
                                    animations[cappedCount % animations.length]);
                            bundle.putInt("cat_data_id", categoryId);
                            list.add(bundle);
                            picSet.add(name);
                        }
                    } else {
                        if (!like && !myPic && cappedCount >= maxCapped) {
                            continue;
                        }
                        String author = myPic ? null : cursor.getString(authorIndex);
                        Bundle bundle = new Bundle();
                        bundle.putString("name", name);
                        bundle.putString("author", author);
                        bundle.putBoolean("like", like);
                        bundle.putString("animation",
                                animations[cappedCount % animations.length]);
                        bundle.putInt("cat_data_id", categoryId);
                        list.add(bundle);
                        picSet.add(name);
                        // Liked and own pictures never count toward the cap, so all of them are
                        // kept however many plain rows come first.
                        if (!like && !myPic) {
                            cappedCount++;
                        }
                    }
                } while (cursor.moveToPrevious());
                // The cursor was read newest-last-first, so the shuffle removes that order before
                // the list is shown.
                Collections.shuffle(list);
                BootCompletedService.mList = list;
            } else {
                if (null != BootCompletedService.mList) {
                    BootCompletedService.mList.clear();
                }
                // Caught by the catch below, so mList is left cleared, the handler still receives
                // an empty set and the download check still runs.
                throw new Exception("Curosr is NULL,No Pictures");
            }
        } catch (Exception e) {
            Log.e("ab_bb_MypicBSGetShownPicture", "[addPicturesToBundle] Exception: " + e, e);
        }

        if (mHandler != null) {
            Message message = mHandler.obtainMessage(1100);
            message.obj = picSet;
            mHandler.sendMessage(message);
        }
        // restart the alarm when pictures need to be downloaded
        if (needDownloadPicture(params[0], picSet.isEmpty())) {
            Log.d("ab_bb_MypicBSGetShownPicture", "startBackService!");
            AlarmUtil alarm = new AlarmUtil(params[0]);
            alarm.cancelMagicLockAlarm();
            alarm.startMagicLockAlarm();
        }
        return null;
    }

    /**
     * If the table has rows, the loop ends on the first row, so mGray reflects that row's gray
     * column. If the table is empty, it inserts a default row with gray 0 and sets mGray to false.
     */
    public void checkGrayConfig(Context context) {
        try (final Cursor cursor = context.getContentResolver().query(
                MagiclockProvider.GrayConfig.CONTENT_URI, null, null,
                null,
                null)) {
            if (cursor != null && cursor.moveToLast()) {
                boolean isGray;
                int colIndex = cursor
                        .getColumnIndexOrThrow("gray");

                do {
                    isGray = cursor.getInt(colIndex) == 1;
                } while (cursor.moveToPrevious());

                BootCompletedService.mGray = isGray;
            } else {
                ContentValues values = new ContentValues();
                values.put("gray", 0);
                context.getContentResolver().insert(
                        MagiclockProvider.GrayConfig.CONTENT_URI, values);
                BootCompletedService.mGray = false;
            }
        } catch (Exception e) {
            Log.e("ab_bb_MypicBSGetShownPicture", "[addPicturesToBundle] Exception: " + e, e);
        }
    }

    /**
     * Like checkGrayConfig, the loop ends on the first row, whose name and favorite flag become
     * the pin fields. If there are no rows, the pin statics are left unchanged.
     */
    private void checkedPinPicture(Context context) {
        try (final Cursor cursor = context.getContentResolver().query(
                MagiclockProvider.PinView.CONTENT_URI, null, null,
                null, null)) {
            if (cursor != null && cursor.moveToLast()) {
                String name;
                boolean favorite;
                int nameIndex = cursor.getColumnIndexOrThrow("pic_name");
                int favIndex = cursor.getColumnIndexOrThrow("favorite");

                do {
                    name = cursor.getString(nameIndex);
                    favorite = cursor.getInt(favIndex) == 1;
                } while (cursor.moveToPrevious());

                BootCompletedService.mPin = true;
                BootCompletedService.pinName = name;
                BootCompletedService.mPinLike = favorite;
            }
        } catch (Exception e) {
            Log.e("ab_bb_MypicBSGetShownPicture", "[addPicturesToBundle] Exception: " + e, e);
        }
    }

    private boolean needDownloadPicture(Context context, boolean isNoPic) {
        Log.d("ab_bb_MypicBSGetShownPicture", "[needDownloadPicture] isNoPic=" + isNoPic + "| mDownloadMode="
                + mDownloadMode);
        // With the feature switched off, no download is requested in any mode.
        if(!SettingPref.isMagicOn(context)){
            return false;
        }
        if (mDownloadMode == 0) {
            return false;
        } else if (1 == mDownloadMode) {
            boolean ret = isCategorySelected(context);
            if(!ret){
                Log.d("ab_bb_MypicBSGetShownPicture"," select cat count = 0 and we will delete all file except my pic and favorite.");
            }
            return ret;
        } else if (2 == mDownloadMode && isNoPic) {
            boolean ret = false;
            if (isNoPic) {
                ret = isCategorySelected(context);
            }
            Log.d("ab_bb_MypicBSGetShownPicture", "[needDownloadPicture] ret = " + ret);
            return ret;
        }

        return false;
    }

    // true if any category other than my pictures and favorites is selected
    private boolean isCategorySelected(Context context) {
        Cursor cursor = null;
        try {
            Log.d("ab_bb_MypicBSGetShownPicture", "uri:" +  MagiclockProvider.Category.CONTENT_URI);
            cursor = context.getContentResolver().query(
                    MagiclockProvider.Category.CONTENT_URI, new String[]{"cat"},
                    "selected=1 AND cat<>'Tct-Mypic' AND cat<>'Tct-Favorites'",
                    null, null);
            if (cursor == null) {
                return false;
            }
            return cursor.getCount() > 0;
        } catch (Exception e) {
            Log.e("ab_bb_MypicBSGetShownPicture", "[isCategorySelected] exception:" + e, e);
            return true;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
