package com.ralsalia.magiclock.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class PhotoUtils {
    private static final String TAG = "ab_PhotoUtils";
    /**
     * The FileProvider that serves the temporary image (see xml/file_paths).
     */
    private static final String FILE_AUTHORITY = "com.ralsalia.magiclock.fileprovider";

    /**
     * A width x height bitmap cut from the middle of the picture file, scaled to cover it; null
     * when the file can't be decoded.
     */
    public static Bitmap centerCropImage(int width, int height, String path) {
        Bitmap source = BitmapFactory.decodeFile(path);
        if (source == null || width <= 0 || height <= 0) {
            return null;
        }
        return ThumbnailUtils.extractThumbnail(source, width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /**
     * The dimension in pixels, or the fallback when it can't be read.
     */
    public static int getIntFromXml(Context context, int dimenId, int fallback) {
        try {
            return context.getResources().getDimensionPixelSize(dimenId);
        } catch (Exception e) {
            Log.w(TAG, "[getIntFromXml] " + e);
            return fallback;
        }
    }

    /**
     * The bitmap's PNG bytes for a blob column; null for null.
     */
    public static byte[] flattenBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * A content Uri of the temporary image /sdcard/.magiclock/.magic, which the picker and the
     * cropper write to.
     */
    public static Uri generateTempImageUri(Context context) {
        File file = new File(Environment.getExternalStorageDirectory(), ".magiclock/.magic");
        file.getParentFile().mkdirs();
        return FileProvider.getUriForFile(context, FILE_AUTHORITY, file);
    }

    public static boolean savePhotoFromUriToUri(Context context, Uri from, Uri to,
            boolean deleteAfter) {
        try (InputStream in = context.getContentResolver().openInputStream(from);
             OutputStream out = context.getContentResolver().openOutputStream(to)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Log.e(TAG, "[savePhotoFromUriToUri] " + e, e);
            return false;
        } finally {
            if (deleteAfter) {
                context.getContentResolver().delete(from, null, null);
            }
        }
        return true;
    }

    /**
     * Asks the cropper for a width x height picture written back to the intent's data Uri.
     */
    public static void addCropExtras(Intent intent, int width, int height) {
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, intent.getData());
    }

    public static Bitmap getBitmapFromUri(Context context, Uri uri) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                Log.w(TAG, "[getBitmapFromUri] " + e);
            }
        }
    }

    /**
     * A new, unique name for a stored picture.
     */
    public static String generateTempPhotoFileName() {
        return "IMG_" + UUID.randomUUID() + ".jpg";
    }
}
