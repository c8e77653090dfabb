/*
 * Tests BootCompletedService and the tasks, receivers and provider around it, using the two Nature
 * pictures and one Animal picture that setUp writes as bundled files. The tests cover importing
 * bundled pictures into files and Picture rows, and the message exchange the lock screen uses:
 * reply order, pin, hide and shake. They also check how MagicLockGetShownPictureTask fills
 * BootCompletedService.mList, when the connectivity receiver resumes a download, the media-mounted
 * import, and how the provider adds categories. Tests that need the service call
 * f.startLockService, which returns only after the import has built the shown list.
 */
package com.ralsalia.magiclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.UserManager;
import android.preference.PreferenceManager;

import com.ralsalia.magiclock.activity.MagicLockGetShownPictureTask;
import com.ralsalia.magiclock.activity.MagicLockLoadPictureTask;
import com.ralsalia.magiclock.db.MagiclockProvider;
import com.ralsalia.magiclock.service.BootCompletedService;
import com.ralsalia.magiclock.service.MagicLockBackService;
import com.ralsalia.magiclock.utils.SettingPref;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    private Fixture f;

    @Before
    public void setUp() throws Exception {
        f = new Fixture();
        f.bundledNatureAndAnimal();
    }

    @Test
    public void importCopiesBundledPicturesOnceWithRowsAndThumbnails() throws Exception {
        // A non-image file inside a category folder must not be copied into the pictures folder.
        Files.write(Paths.get(Constants.MAGICLOCK_BBPIC_PATH, "Nature", "notes.txt"), "not a picture".getBytes());
        f.startLockService();
        assertFalse(new File(Constants.MAGICLOCK_FILE_PATH + "notes.txt").exists());
        for (String name : Arrays.asList("anna-1.jpg", "anna-2.jpg", "bob-1.jpg")) {
            assertTrue(name, new File(Constants.MAGICLOCK_FILE_PATH + name).isFile());
        }
        // Three one-column queries on the same row: category id 8 for Nature, the author taken
        // from the name, and count(icon) equal to 1, showing a thumbnail was stored.
        assertEquals(Arrays.asList("8", "anna", "1"), Arrays.asList(
                f.column(MagiclockProvider.Picture.CONTENT_URI, "cat_data_id", "pic_name=?", "anna-1.jpg").get(0),
                f.column(MagiclockProvider.Picture.CONTENT_URI, "author", "pic_name=?", "anna-1.jpg").get(0),
                f.column(MagiclockProvider.Picture.CONTENT_URI, "count(icon)", "pic_name=?", "anna-1.jpg").get(0)));
        assertEquals(3, BootCompletedService.mList.size());

        // Running the load task after the import must leave the row count at three, so bundled
        // pictures are imported only once.
        new MagicLockLoadPictureTask().execute(f.app).get();
        assertEquals(3, f.column(MagiclockProvider.Picture.CONTENT_URI, "_id", null).size());
    }

    @Test
    public void clientGetsEachPictureInTurnAndThePinWins() throws Exception {
        f.startLockService();
        List<String> names = new ArrayList<>();
        // Each reply bundle carries a picture name. The first three replies together cover every
        // entry of the three-picture shown list, and the fourth repeats the first, so the order
        // wraps around.
        names.add(f.send(10, 0, 0).getString("name"));
        names.add(f.send(12, 0, 0).getString("name"));
        names.add(f.send(13, 0, 0).getString("name"));
        assertEquals(new HashSet<>(f.shownNames()), new HashSet<>(names));
        assertEquals(names.get(0), f.send(13, 0, 0).getString("name"));

        // picCurrent is the name last sent. After message 14 with args 1,1, that row must have pin
        // and favorite both "1".
        String pinned = BootCompletedService.picCurrent;
        f.send(14, 1, 1);
        assertEquals("1", f.column(MagiclockProvider.Picture.CONTENT_URI, "pin", "pic_name=?", pinned).get(0));
        assertEquals("1", f.column(MagiclockProvider.Picture.CONTENT_URI, "favorite", "pic_name=?", pinned).get(0));
        // While the pin is set, the next reply must be the pinned picture, flagged both pin and
        // like.
        Bundle reply = f.send(13, 0, 0);
        assertEquals(pinned, reply.getString("name"));
        assertTrue(reply.getBoolean("pin") && reply.getBoolean("like"));

        // Args 1,0 clear the pin, after which the reply moves to another picture.
        f.send(14, 1, 0);
        assertEquals("0", f.column(MagiclockProvider.Picture.CONTENT_URI, "pin", "pic_name=?", pinned).get(0));
        assertNotEquals(pinned, f.send(13, 0, 0).getString("name"));
    }

    @Test
    public void hiddenPictureIsSkipped() throws Exception {
        f.startLockService();
        String hidden = f.send(10, 0, 0).getString("name");
        // Message 15 leaves the last sent picture with favorite -1. The list is rebuilt in the
        // background, so the test waits for it to shrink to 2, and four replies, two rounds of
        // that list, must never return the hidden one.
        f.send(15, 0, 0);
        assertEquals("-1", f.column(MagiclockProvider.Picture.CONTENT_URI, "favorite", "pic_name=?", hidden).get(0));
        Fixture.await(() -> BootCompletedService.mList.size() == 2);
        for (int i = 0; i < 4; i++) {
            assertNotEquals(hidden, f.send(13, 0, 0).getString("name"));
        }
    }

    @Test
    public void changeActionAndShakeSendTheNextPicture() throws Exception {
        f.startLockService();
        f.send(10, 0, 0);
        // A start with no intent must not reply; only the CHANGE action does, so exactly one reply
        // is expected from the two starts.
        int before = f.replies.size();
        f.service.startCommand(0, 1);
        f.service.withIntent(new Intent("com.ralsalia.magiclock.action.CHANGE")).startCommand(0, 2);
        Fixture.await(() -> f.replies.size() == before + 1);

        SensorManager sm = f.app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Robolectric's SensorManager has no accelerometer until one is added, and it must exist
        // before message 16 with arg1 1 registers the listener.
        shadowOf(sm).addSensor(accelerometer);
        f.send(16, 1, 0);
        // A reading of gravity alone on z must request no service start.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] { 0, 0, SensorManager.GRAVITY_EARTH }).build());
        assertNull(shadowOf(f.app).getNextStartedService());
        // Adding 25 and 5 on x and y must request a start with the CHANGE action, and running that
        // start adds one more reply.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] { 25, 5, SensorManager.GRAVITY_EARTH }).build());
        Intent shake = shadowOf(f.app).getNextStartedService();
        assertEquals("com.ralsalia.magiclock.action.CHANGE", shake.getAction());
        f.service.withIntent(shake).startCommand(0, 3);
        assertEquals(before + 2, f.replies.size());

        // After message 16 with arg1 0 and 2 s on the clock, the same strong reading must start
        // nothing.
        f.send(16, 0, 0);
        SystemClock.sleep(2000);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] { 25, 5, SensorManager.GRAVITY_EARTH }).build());
        assertNull(shadowOf(f.app).getNextStartedService());
    }

    @Test
    public void shownListCapsOtherPicturesAndLeavesOwnOutWhileLocked() throws Exception {
        // 165 Landscape rows, with only carl-0 marked favourite, plus one Tct-Mypic row flagged
        // my_picture.
        for (int i = 0; i < 165; i++) {
            f.insertPicture("Landscape", "carl-" + i + ".jpg", i == 0 ? 1 : 0);
        }
        f.insertPicture("Tct-Mypic", "mine.jpg", 0);
        f.app.getContentResolver().update(MagiclockProvider.Picture.CONTENT_URI,
                contentValues("my_picture", 1), "pic_name=?", new String[] { "mine.jpg" });
        new MagicLockGetShownPictureTask(0).execute(f.app).get();
        List<String> shown = f.shownNames();
        // Unlocked, the list holds 162 of the 166 rows yet still keeps the liked carl-0 and the
        // own mine.jpg.
        assertEquals(162, shown.size());
        assertTrue(shown.contains("mine.jpg") && shown.contains("carl-0.jpg"));

        // With the user reported locked, every Landscape picture appears and the own picture is
        // left out.
        shadowOf(f.app.getSystemService(UserManager.class)).setUserUnlocked(false);
        new MagicLockGetShownPictureTask(0).execute(f.app).get();
        assertEquals(165, f.shownNames().size());
        assertFalse(f.shownNames().contains("mine.jpg"));
    }

    @Test
    public void shownListLoadsPinAndGrayAndRestartsTheAlarm() throws Exception {
        // The update has no where clause, so it sets pin on every row present; the task must then
        // report the pin with dan-1.jpg as its name.
        f.insertPicture("Nature", "dan-1.jpg", 0);
        f.app.getContentResolver().update(MagiclockProvider.Picture.CONTENT_URI,
                contentValues("pin", 1), null, null);
        android.app.AlarmManager am = f.app.getSystemService(android.app.AlarmManager.class);
        new MagicLockGetShownPictureTask(0).execute(f.app).get();
        assertTrue(BootCompletedService.mPin);
        assertEquals("dan-1.jpg", BootCompletedService.pinName);
        // The task also leaves one GrayConfig row. With argument 0 no alarm is scheduled, and with
        // 1 one is.
        assertEquals(1, f.column(MagiclockProvider.GrayConfig.CONTENT_URI, "gray", null).size());
        assertNull(shadowOf(am).getNextScheduledAlarm());

        new MagicLockGetShownPictureTask(1).execute(f.app).get();
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
    }

    @Test
    public void receiverResumesDownloadOnlyWhenOnWithUsableNetworkAndPendingResume() throws Exception {
        // A resume is pending. The first two broadcasts each leave one condition unmet, mobile
        // network then magic off, and each must start nothing. The fixed 300 ms sleep gives the
        // receiver's work time, because an absence can only be checked after waiting.
        f.app.getSharedPreferences("mglk-flickr-pref", 0).edit().putBoolean("down_resume", true).commit();
        f.network(ConnectivityManager.TYPE_MOBILE);
        f.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Thread.sleep(300);
        assertNull(shadowOf(f.app).getNextStartedService());

        f.network(ConnectivityManager.TYPE_WIFI);
        SettingPref.setMagicOn(f.app, false);
        f.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Thread.sleep(300);
        assertNull(shadowOf(f.app).getNextStartedService());

        SettingPref.setMagicOn(f.app, true);
        f.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent, which getNextStartedService
        // removes from the queue.
        Fixture.await(() -> (started[0] = shadowOf(f.app).getNextStartedService()) != null);
        assertEquals(MagicLockBackService.class.getName(), started[0].getComponent().getClassName());
        assertEquals("com.ralsalia.magiclock.NEED_RESUME", started[0].getAction());
    }

    @Test
    public void mediaMountedImportsOnAnUnprovisionedDevice() throws Exception {
        // Robolectric registers manifest receivers by action alone, so the intent with its file
        // data goes to the receiver that the package manager resolves from the manifest.
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard"));
        // Exactly one manifest receiver must match the mount intent. It is built by class name and
        // called directly, and the provisioned flag is never set here, unlike in startLockService.
        List<android.content.pm.ResolveInfo> receivers = f.app.getPackageManager().queryBroadcastReceivers(mounted, 0);
        assertEquals(1, receivers.size());
        ((android.content.BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
                .getDeclaredConstructor().newInstance()).onReceive(f.app, mounted);
        Fixture.await(() -> BootCompletedService.mList != null && BootCompletedService.mList.size() == 3);
    }

    @Test
    public void providerAddsUnknownCategoryOnInsert() throws Exception {
        // An unknown category name makes the provider add a Category row, id 10 here, and point
        // the picture's cat_data_id at it.
        Uri row = f.insertPicture("Space", "eve-1.jpg", 0);
        assertNotNull(row);
        assertEquals(Arrays.asList("10"), f.column(MagiclockProvider.Category.CONTENT_URI, "_id", "cat=?", "Space"));
        assertEquals("10", f.column(row, "cat_data_id", "pic_name=?", "eve-1.jpg").get(0));
        try {
            // An unknown column in the where clause must surface as SQLiteException through the
            // resolver.
            f.app.getContentResolver().delete(MagiclockProvider.Picture.CONTENT_URI, "no_such_column=1", null);
            fail();
        } catch (SQLiteException expected) {
        }
        // a write from another thread, as the app's tasks make, still gets the database
        assertEquals(1, (int) Executors.newSingleThreadExecutor().submit(() -> f.app.getContentResolver().delete(
                MagiclockProvider.Picture.CONTENT_URI, "pic_name=?", new String[] { "eve-1.jpg" }))
                .get(10, TimeUnit.SECONDS));
    }

    private static android.content.ContentValues contentValues(String key, int value) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(key, value);
        return values;
    }
}
