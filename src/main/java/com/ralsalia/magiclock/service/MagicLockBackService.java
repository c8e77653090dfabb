/*
 * onStartCommand checks that the feature is on and the network allowed, then starts a worker
 * thread unless one is still running. The worker sets the resume flag and lists the selected
 * categories from the provider. For each category it runs a Flickr search, then fetches each new
 * picture into memory, writes it under a temporary name, renames it into the pictures' folder and
 * records it as a Picture row with a thumbnail. Whether the downloads succeed or fail, the worker
 * then hands back to the main thread to refresh the shown picture, announce a cover update and
 * stop the service.
 */
package com.ralsalia.magiclock.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralsalia.magiclock.Constants;
import com.ralsalia.magiclock.activity.MagicLockGetShownPictureTask;
import com.ralsalia.magiclock.db.MagiclockProvider;
import com.ralsalia.magiclock.util.PhotoUtils;
import com.ralsalia.magiclock.utils.SettingPref;
import com.ralsalia.magiclock.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the selected categories' pictures from the Flickr REST API, started by the download
 * alarm or, after an interruption, with NEED_RESUME. "down_resume" in mglk-flickr-pref stays
 * true from the start of a download until it completes.
 */
public class MagicLockBackService extends Service {
    private static final String TAG = "ab_bb_BackService";
    public static final String PREFS = "mglk-flickr-pref";
    /**
     * The setting that names the API's address.
     */
    public static final String KEY_API_URL = "api_url";
    public static final String DEFAULT_API_URL = "https://api.flickr.com/services/rest/";
    private static final String KEY_API_KEY = "api_key";
    private static final String KEY_RESUME = "down_resume";

    private Thread mWorker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = getApplicationContext();
        // With the feature off or no allowed network, this start request is dropped and, being not
        // sticky, is not redelivered.
        if (!SettingPref.isMagicOn(context) || !Utils.isNetworkOkForDownload(context)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Repeated starts while a download is still running do not start a second worker.
        if (mWorker == null || !mWorker.isAlive()) {
            mWorker = new Thread(() -> download(context), TAG);
            mWorker.start();
        }
        return START_NOT_STICKY;
    }

    private void download(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // commit, not apply, writes the flag before any download begins, so a process killed
        // mid-download still finds it true.
        sp.edit().putBoolean(KEY_RESUME, true).commit();
        Constants.checkFileDir(context, TAG);
        try {
            for (String cat : selectedCategories(context)) {
                downloadCategory(context, sp, cat);
            }
            // Reached only after every category has finished; any exception skips this line and
            // the remaining categories, leaving the flag true.
            sp.edit().putBoolean(KEY_RESUME, false).commit();
        } catch (Exception e) {
            Log.e(TAG, "[download] interrupted, resumes later: " + e, e);
        }
        // Runs on the main thread after both success and failure, so the shown picture and the
        // cover refresh with whatever was stored.
        new Handler(Looper.getMainLooper()).post(() -> {
            new MagicLockGetShownPictureTask(0).execute(context);
            LocalBroadcastManager.getInstance(context).sendBroadcast(
                    new Intent("com.ralsalia.magiclock.action.UPDATE_COVER"));
            stopSelf();
        });
    }

    private List<String> selectedCategories(Context context) {
        List<String> cats = new ArrayList<String>();
        // Rows for My pictures and Favorites are never searched. A null cursor gives an empty
        // list, so download fetches nothing and clears the flag.
        try (Cursor cursor = context.getContentResolver().query(
                MagiclockProvider.Category.CONTENT_URI, new String[] { "cat" },
                "selected=1 AND cat<>'Tct-Mypic' AND cat<>'Tct-Favorites'", null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                cats.add(cursor.getString(0));
            }
        }
        return cats;
    }

    /**
     * Searches the category's tag and stores each picture named in the answer that isn't stored
     * yet.
     */
    private void downloadCategory(Context context, SharedPreferences sp, String cat)
            throws Exception {
        // The category name goes in as the search tag. The request asks for a plain JSON body,
        // with no callback wrapper, and for each photo's owner name and url_l.
        Uri search = Uri.parse(sp.getString(KEY_API_URL, DEFAULT_API_URL)).buildUpon()
                .appendQueryParameter("method", "flickr.photos.search")
                .appendQueryParameter("api_key", sp.getString(KEY_API_KEY, ""))
                .appendQueryParameter("tags", cat)
                .appendQueryParameter("extras", "owner_name,url_l")
                .appendQueryParameter("format", "json")
                .appendQueryParameter("nojsoncallback", "1")
                .build();
        JSONObject answer = new JSONObject(new String(fetch(search.toString()), "UTF-8"));
        // An answer whose stat is not "ok" aborts this category and every one after it.
        if (!"ok".equals(answer.optString("stat"))) {
            throw new IOException("search " + cat + ": " + answer.optString("message"));
        }
        JSONArray photos = answer.getJSONObject("photos").getJSONArray("photo");
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.getJSONObject(i);
            String url = photo.optString("url_l", null);
            if (url == null) {
                continue;
            }
            // The stored name is the URL's last path segment, so .../123_ab_b.jpg is stored at
            // MAGICLOCK_FILE_PATH + "123_ab_b.jpg". Files that already exist are skipped, so a
            // resumed download fetches only what is missing.
            String name = Uri.parse(url).getLastPathSegment();
            File file = new File(Constants.MAGICLOCK_FILE_PATH + name);
            if (file.exists()) {
                continue;
            }
            // Writing to name.part and renaming afterwards means a cut-off write never leaves a
            // file under the final name, which the exists check would then skip for good. A
            // leftover .part is overwritten on the next try.
            File part = new File(file.getPath() + ".part");
            try (OutputStream out = new FileOutputStream(part)) {
                out.write(fetch(url));
            }
            if (!part.renameTo(file)) {
                throw new IOException("cannot store " + file);
            }
            // The row is inserted only after the file is in place, because savePicInfo decodes
            // that file for the thumbnail.
            savePicInfo(context, cat, name, photo.optString("ownername"));
        }
    }

    private void savePicInfo(Context context, String cat, String name, String author) {
        ContentValues values = new ContentValues();
        values.put("cat", cat);
        values.put("author", author);
        values.put("pic_name", name);
        values.put("favorite", "0");
        values.put("times", System.currentTimeMillis());
        values.put("icon_path", Constants.MAGICLOCK_FILE_PATH);
        // A 200x300 center-crop of the stored file; if the file can't be decoded, bp and the icon
        // value are both null. Recycling right after flattening frees the pixels at once.
        Bitmap bp = PhotoUtils.centerCropImage(200, 300, Constants.MAGICLOCK_FILE_PATH + name);
        values.put("icon", PhotoUtils.flattenBitmap(bp));
        if (bp != null) bp.recycle();
        context.getContentResolver().insert(MagiclockProvider.Picture.CONTENT_URI, values);
    }

    private static byte[] fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Allows 15 s to connect and 30 s for each read; a stalled server ends in an exception
        // that aborts the download.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + conn.getResponseCode());
            }
            // -1 when the server sends no length, which skips the completeness check below.
            int length = conn.getContentLength();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            // Catches a body cut short: with a length of 50000 and only 32768 bytes read, it
            // throws instead of returning a partial picture.
            if (length >= 0 && out.size() != length) {
                throw new IOException(url + ": cut off after " + out.size() + " bytes");
            }
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
}
