/*
 * Drives the background picture download end to end against a local FlickrStub that serves JPEGs
 * from a temp directory. setUp writes three Nature pictures and one Animal picture, ticks only
 * category mask 8 and fakes Wi-Fi. Each test starts the stub with serve, runs the task that
 * schedules the alarm, and fires that alarm. It then runs the MagicLockBackService start the alarm
 * requests and waits on the "down_resume" preference and the shown list. tearDown stops the stub,
 * so every test must call serve before anything else.
 */
package com.ralsalia.magiclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.GridView;

import com.ralsalia.magiclock.activity.MagicLockGetShownPictureTask;
import com.ralsalia.magiclock.activity.MagiclockFavoritesActivity;
import com.ralsalia.magiclock.db.MagiclockProvider;
import com.ralsalia.magiclock.service.MagicLockBackService;
import com.ralsalia.magiclock.service.BootCompletedService;
import com.ralsalia.magiclock.utils.SettingPref;

import flickr.FlickrStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The "anna" prefix before '-' is what the author column is expected to hold for each of
     * these.
     */
    private static final String[] NATURE = { "anna-10.jpg", "anna-11.jpg", "anna-12.jpg" };
    private Fixture f;
    private File served;
    private FlickrStub stub;
    private SharedPreferences flickr;

    @Before
    public void setUp() throws Exception {
        f = new Fixture();
        served = Files.createTempDirectory("flickr").toFile();
        for (String name : NATURE) {
            Fixture.jpeg(new File(served, "Nature/" + name), 0xFF336699);
        }
        Fixture.jpeg(new File(served, "Animal/bob-10.jpg"), 0xFF996633);
        // Masks 2 through 9 are saved with only 8 (Nature) checked, so the Animal picture the stub
        // also serves must never be stored.
        for (int mask = 2; mask <= 9; mask++) {
            SettingPref.saveCheckedCategory(f.app, mask, mask == 8);
        }
        f.network(ConnectivityManager.TYPE_WIFI);
        // The tests write api_url into this store and read back the down_resume flag that marks an
        // unfinished download.
        flickr = f.app.getSharedPreferences("mglk-flickr-pref", 0);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Port 0 lets the stub pick a port, which getPort reports. The cut-off test reuses that port
     * so the saved api_url still reaches the second stub. stopAfter is passed straight to the
     * stub: 0 for a full download, 1 where one stored picture and a pending resume are expected.
     */
    private void serve(int port, int stopAfter) throws Exception {
        stub = new FlickrStub(served, port, stopAfter);
        // commit writes synchronously, so the service started next already sees the new URL.
        flickr.edit().putString("api_url", "http://127.0.0.1:" + stub.getPort() + "/services/rest/").commit();
    }

    /** Runs MagicLockBackService as Android would for the next start the app asked for. */
    private void runStartedService() throws Exception {
        // getNextStartedService removes the intent from Robolectric's queue, so each call consumes
        // exactly one requested start.
        Intent start = shadowOf(f.app).getNextStartedService();
        assertEquals(MagicLockBackService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(MagicLockBackService.class, start).create().startCommand(0, 1);
    }

    private HashSet<String> stored() {
        // A set, so row order and duplicate names do not affect the comparison.
        return new HashSet<>(f.column(MagiclockProvider.Picture.CONTENT_URI, "pic_name", null));
    }

    @Test
    public void alarmDownloadsSelectedCategoriesIntoShownListAndCategoryScreen() throws Exception {
        serve(0, 0);
        // Argument 1 makes the task schedule the alarm, as the alarm test in LockServiceTest
        // shows; the next line fires that alarm's PendingIntent.
        new MagicLockGetShownPictureTask(1).execute(f.app).get();
        shadowOf(f.app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        runStartedService();
        // The default true means a missing flag counts as not yet finished; the list size check
        // waits for the rebuild at the end of the run.
        Fixture.await(() -> !flickr.getBoolean("down_resume", true)
                && BootCompletedService.mList != null && BootCompletedService.mList.size() == 3);
        assertEquals(new HashSet<>(Arrays.asList(NATURE)), stored());
        assertEquals(new HashSet<>(Arrays.asList(NATURE)), new HashSet<>(f.shownNames()));
        assertEquals(Arrays.asList("anna", "anna", "anna"), f.column(MagiclockProvider.Picture.CONTENT_URI, "author", null));
        for (String name : NATURE) {
            assertTrue(new File(Constants.MAGICLOCK_FILE_PATH + name).isFile());
        }

        // The "cat" extra is the category name and id joined by '_', the same form the launcher's
        // category item sends.
        MagiclockFavoritesActivity screen = Robolectric.buildActivity(MagiclockFavoritesActivity.class,
                new Intent("tcl.intent.action.SET_FAVORITE_WALLPAPER").putExtra("cat", "Nature_8")).setup().get();
        GridView grid = screen.findViewById(R.id.amf_gridview);
        // The grid's adapter fills in the background, so the count is polled instead of read once.
        Fixture.await(() -> grid.getAdapter().getCount() == 3);
    }

    @Test
    public void cutOffDownloadResumesOnTheNextUsableNetwork() throws Exception {
        // With stopAfter 1 the first run stores one picture and leaves down_resume true.
        serve(0, 1);
        int port = stub.getPort();
        new MagicLockGetShownPictureTask(1).execute(f.app).get();
        shadowOf(f.app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        runStartedService();
        Fixture.await(() -> BootCompletedService.mList != null);
        assertTrue(flickr.getBoolean("down_resume", false));
        assertEquals(1, stored().size());

        // The port is the same, so the URL already saved in preferences reaches the new stub.
        serve(port, 0);
        // With Wi-Fi up and a resume pending, the connectivity receiver requests the service; peek
        // waits without consuming the intent, which runStartedService then takes.
        f.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Fixture.await(() -> shadowOf(f.app).peekNextStartedService() != null);
        runStartedService();
        Fixture.await(() -> !flickr.getBoolean("down_resume", true));
        assertEquals(new HashSet<>(Arrays.asList(NATURE)), stored());
        // the service's last step rebuilds the shown list; it ends here, not in the next test
        Fixture.await(() -> BootCompletedService.mList.size() == 3);
    }
}
