/*
 * Per-test setup shared by the Robolectric tests. The constructor resets BootCompletedService's
 * static fields, the shake sensor, FileProvider's root cache and the bundled-picture path, so no
 * state leaks from one test into the next. Helpers write JPEGs and bundled categories, start
 * BootCompletedService and wrap its binder in a Messenger, and send messages whose replies the
 * main-looper handler collects in replies. Others fake the active network and read one column from
 * the provider. await is how every test waits: it idles the main looper in a polling loop while
 * the app's threads run.
 */
package com.ralsalia.magiclock;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;

import com.ralsalia.magiclock.service.BootCompletedService;
import com.ralsalia.magiclock.utils.ShakeManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: pictures on disk, the lock screen's side of BootCompletedService, the
 * network state, and waiting for the app's background work.
 */
class Fixture {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every message the service sends to client is appended: its data bundle when what is 13, null
     * otherwise, so send can still tell that a reply came even if it has no data.
     */
    final List<Bundle> replies = new ArrayList<>();
    ServiceController<BootCompletedService> service;
    Messenger lockService;
    /**
     * The handler runs on the main looper, so replies only arrive while the looper is idled, as
     * send and await do.
     */
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(msg.what == 13 ? msg.getData() : null);
        }
    });

    Fixture() throws Exception {
        // These statics outlive a test. mList must be null until the service builds it, because
        // several await conditions test for non-null.
        BootCompletedService.mList = null;
        BootCompletedService.index = -1;
        BootCompletedService.mPin = false;
        BootCompletedService.pinName = null;
        BootCompletedService.picCurrent = null;
        BootCompletedService.mGray = false;
        com.ralsalia.magiclock.utils.Config.splitScreenPosition = 0;
        ShakeManager.unregisterSensor();
        // FileProvider keeps its roots across tests, and each test has a new external storage.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // The trailing "/" is needed because callers build paths by string concatenation onto this
        // value.
        Constants.MAGICLOCK_BBPIC_PATH = Files.createTempDirectory("bundled").toString() + "/";
    }

    /**
     * Writes a 60x90 bitmap filled with one colour as a quality-90 JPEG. Compression shifts the
     * colour a little, which is why MainScreenTest compares covers with a tolerance.
     */
    static void jpeg(File file, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Bundled pictures of one category, the author before '-'. */
    void bundled(String category, String... names) throws Exception {
        for (String name : names) {
            jpeg(new File(Constants.MAGICLOCK_BBPIC_PATH + category, name), Color.rgb(30, 140, 200));
        }
    }

    /** Two pictures of Nature (id 8) by anna, one of Animal (id 2) by bob. */
    void bundledNatureAndAnimal() throws Exception {
        bundled("Nature", "anna-1.jpg", "anna-2.jpg");
        bundled("Animal", "bob-1.jpg");
    }

    /** Creates BootCompletedService on a provisioned device, as at boot, and waits for the import. */
    void startLockService() throws Exception {
        // Sets the provisioned flag before create; the media-mounted test covers the unprovisioned
        // case.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        service = Robolectric.buildService(BootCompletedService.class).create();
        // mList turns non-null once the import has built the shown list.
        await(() -> BootCompletedService.mList != null);
        lockService = new Messenger(service.get().onBind(new Intent()));
    }

    /** Sends a message as the lock screen does and returns the reply, if any. */
    Bundle send(int what, int arg1, int arg2) throws Exception {
        // The count taken before sending is how a new reply is detected.
        int before = replies.size();
        Message msg = Message.obtain(null, what, arg1, arg2);
        msg.replyTo = client;
        lockService.send(msg);
        // Only replies the service posts during this idle are seen. The last one is returned, or
        // null when none arrived.
        shadowOf(Looper.getMainLooper()).idle();
        return replies.size() > before ? replies.get(replies.size() - 1) : null;
    }

    void network(int type) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Reports a connected, available network of the given type with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The projection is the single given column, so it can be an SQL expression such as
     * count(icon). Values come back as strings in cursor order, and a null where returns every
     * row.
     */
    List<String> column(Uri uri, String column, String where, String... args) {
        List<String> values = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, new String[] { column }, where, args, null)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    List<String> shownNames() {
        List<String> names = new ArrayList<>();
        for (Bundle b : BootCompletedService.mList) {
            names.add(b.getString("name"));
        }
        return names;
    }

    Uri insertPicture(String cat, String name, int favorite) {
        ContentValues values = new ContentValues();
        values.put("cat", cat);
        // The author is the part before the first '-': "carl-3.jpg" gives "carl", and a name with
        // no '-' gives the whole name.
        values.put("author", name.split("-")[0]);
        values.put("pic_name", name);
        values.put("favorite", favorite);
        return app.getContentResolver().insert(Uri.parse("content://com.ralsalia.magiclock/Pictures"), values);
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    static void await(BooleanSupplier condition) throws Exception {
        // 500 rounds of idle, check and a 20 ms sleep allow about 10 s before failing. The looper
        // is idled before the first check, so await(() -> true) simply drains the main looper
        // once.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
