/*
 * Robolectric UI tests of the launcher screen, the category screens and BannerActivity on a
 * 360x760 dp screen, with setUp writing the bundled Nature and Animal pictures. launch starts
 * whatever activity the manifest names as launcher and drains the main looper. The tests then
 * click views and check SettingPref, the provider tables and BootCompletedService's static shown
 * list. Several start the lock service through Fixture first, so that the shown list and message
 * replies exist.
 */
package com.ralsalia.magiclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsalia.magiclock.activity.BannerActivity;
import com.ralsalia.magiclock.activity.MagicLockGetShownPictureTask;
import com.ralsalia.magiclock.activity.MagicLockMypicActivity;
import com.ralsalia.magiclock.activity.MagiclockFavoritesActivity;
import com.ralsalia.magiclock.db.MagiclockProvider;
import com.ralsalia.magiclock.service.BootCompletedService;
import com.ralsalia.magiclock.utils.SettingPref;
import com.ralsalia.magiclock.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class MainScreenTest {
    private Fixture f;

    @Before
    public void setUp() throws Exception {
        f = new Fixture();
        f.bundledNatureAndAnimal();
    }

    /** Starts the launcher activity that the manifest names, as the launcher does. */
    private ActivityController<Activity> launch() throws Exception {
        // The intent comes from the package manager, so the test follows the manifest's launcher
        // entry instead of naming a class.
        Intent launch = f.app.getPackageManager().getLaunchIntentForPackage(f.app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> cls = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        // A condition that is already true makes await idle the main looper exactly once, running
        // work posted during setup.
        Fixture.await(() -> true);
        return controller;
    }

    /** README's start command runs this test: it writes target/launcher.png. */
    @Test
    public void launcherShowsSwitchBarGrayscaleCategoriesAndBanner() throws Exception {
        Activity activity = launch().get();
        ViewGroup category = activity.findViewById(R.id.category);
        // Nine category items, "My pictures" first and "Travel" last, and two preference rows in
        // the list.
        assertEquals(9, category.getChildCount());
        assertEquals("My pictures", ((TextView) category.getChildAt(0).findViewById(R.id.label)).getText());
        assertEquals("Travel", ((TextView) category.getChildAt(8).findViewById(R.id.label)).getText());
        assertEquals(2, ((ListView) activity.findViewById(android.R.id.list)).getCount());
        assertNotNull(activity.findViewById(R.id.viewPager));
        View decor = activity.getWindow().getDecorView();
        // The bitmap is the size of the laid-out window, and the target folder is created if it is
        // missing.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void switchBarOffShowsTipsAndHoldsAfterRestart() throws Exception {
        Activity activity = launch().get();
        View list = activity.findViewById(android.R.id.list);
        View tips = activity.findViewById(R.id.empty_tips);
        // Turning the switch off must store magic-on false, show the tips and hide the list. A
        // fresh launch must read that state back, and a second click reverses all three.
        activity.findViewById(R.id.switch_bar).performClick();
        assertFalse(SettingPref.isMagicOn(f.app));
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertFalse(list.isShown());

        activity = launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_tips).getVisibility());
        activity.findViewById(R.id.switch_bar).performClick();
        assertTrue(SettingPref.isMagicOn(f.app));
        assertEquals(View.GONE, activity.findViewById(R.id.empty_tips).getVisibility());
        assertTrue(activity.findViewById(android.R.id.list).isShown());
    }

    @Test
    public void wifiOnlyTurnsOffThroughItsDialogAndThenAllowsMobileDownloads() throws Exception {
        Activity activity = launch().get();
        ListView prefs = activity.findViewById(android.R.id.list);
        // On a mobile network with Wi-Fi-only set, downloads are refused. Clicking the first row
        // opens a dialog, and the setting only changes once its positive button is pressed.
        f.network(ConnectivityManager.TYPE_MOBILE);
        assertFalse(Utils.isNetworkOkForDownload(f.app));
        prefs.performItemClick(prefs.getChildAt(0), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(Utils.isNetworkOkForDownload(f.app));
        ((CheckBox) dialog.findViewById(R.id.not_remind)).setChecked(true);
        dialog.findViewById(R.id.btn_positive).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(Utils.isNetworkOkForDownload(f.app));

        // Two more clicks turn Wi-Fi-only on and off again. The latest dialog must still be the
        // old one, so with not_remind ticked no new dialog appears, and mobile downloads stay
        // allowed.
        prefs.performItemClick(prefs.getChildAt(0), 0, 0);
        prefs.performItemClick(prefs.getChildAt(0), 0, 0);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(Utils.isNetworkOkForDownload(f.app));
    }

    @Test
    public void bannerTimerEndsWithTheScreen() throws Exception {
        // The count of executor threads is taken before launching; after destroy it must drop back
        // to that number.
        long before = bannerTimers();
        launch().pause().stop().destroy();
        Fixture.await(() -> bannerTimers() == before);
    }

    /** Threads waiting on a scheduled executor's queue, as the banner's auto-advance does. */
    private static long bannerTimers() {
        // A thread counts if any frame's class name ends with DelayedWorkQueue, the queue that
        // ScheduledThreadPoolExecutor workers wait on.
        return Thread.getAllStackTraces().entrySet().stream().filter(e -> java.util.Arrays.stream(e.getValue())
                .anyMatch(frame -> frame.getClassName().endsWith("DelayedWorkQueue"))).count();
    }

    @Test
    public void grayscaleStoresGrayAndGraysTheBanner() throws Exception {
        Activity activity = launch().get();
        ListView prefs = activity.findViewById(android.R.id.list);
        // The second row turns on grayscale. The service must then flag gray in its reply and
        // store "1" in GrayConfig, and a relaunched banner's image must carry a colour filter.
        prefs.performItemClick(prefs.getChildAt(1), 1, 0);
        assertTrue(SettingPref.getBoolean(f.app, "on_grayscale_tip", false));
        f.startLockService();
        assertTrue(f.send(10, 0, 0).getBoolean("gray"));
        assertTrue(BootCompletedService.mGray);
        assertEquals("1", f.column(MagiclockProvider.GrayConfig.CONTENT_URI, "gray", null).get(0));

        activity = launch().get();
        ViewPager banner = activity.findViewById(R.id.viewPager);
        Drawable current = ((ImageView) banner.getChildAt(0).findViewById(R.id.banner_pic)).getDrawable();
        assertNotNull(current.getColorFilter());
    }

    @Test
    public void untickingACategoryLeavesItsPicturesOutUntilTickedAgain() throws Exception {
        f.startLockService();
        Activity activity = launch().get();
        ViewGroup category = activity.findViewById(R.id.category);
        // Child 7 is Nature: it opens "Nature_8" in categoryItemsOpenTheirScreens. Unticking it
        // must set cateCheck[7] to 0 and Category row 8 to "0", and shrink the shown list to
        // bob-1.jpg.
        CheckBox nature = category.getChildAt(7).findViewById(R.id.check);
        nature.performClick();
        assertEquals(0, SettingPref.cateCheck.get(7).intValue());
        assertEquals("0", f.column(MagiclockProvider.Category.CONTENT_URI, "selected", "_id=8").get(0));
        Fixture.await(() -> f.shownNames().equals(java.util.Arrays.asList("bob-1.jpg")));

        // A relaunch must show Nature unticked, and ticking it again brings the list back to
        // three.
        activity = launch().get();
        nature = ((ViewGroup) activity.findViewById(R.id.category)).getChildAt(7).findViewById(R.id.check);
        assertFalse(nature.isChecked());
        nature.performClick();
        Fixture.await(() -> f.shownNames().size() == 3);
    }

    @Test
    public void coversComeFromEachCategoryAndRefreshOnUpdateCover() throws Exception {
        f.startLockService();
        Activity activity = launch().get();
        ViewGroup category = activity.findViewById(R.id.category);
        // cover is the colour item 0 is expected to show while no own picture exists; bundled is
        // the colour Fixture.bundled writes, seen on Animal (child 1) and Nature (child 7).
        int cover = Color.rgb(255, 202, 40), bundled = Color.rgb(30, 140, 200);
        Fixture.await(() -> near(bundled, category.getChildAt(7)));
        assertTrue(near(bundled, category.getChildAt(1)));
        assertTrue(near(cover, category.getChildAt(0)));

        // A green own picture and its Tct-Mypic row, then the UPDATE_COVER local broadcast, must
        // turn item 0's cover green.
        Fixture.jpeg(new File(Constants.MAGICLOCK_FILE_PATH + "mine.jpg"), 0xFF00FF00);
        f.insertPicture("Tct-Mypic", "mine.jpg", 0);
        LocalBroadcastManager.getInstance(f.app).sendBroadcast(
                new Intent("com.ralsalia.magiclock.action.UPDATE_COVER"));
        Fixture.await(() -> near(Color.GREEN, category.getChildAt(0)));
    }

    /** Whether the middle of the view's background is about that colour (JPEG shifts it). */
    private static boolean near(int color, View view) {
        // Samples the centre pixel and sums the channel differences. For example, (35,138,205)
        // against (30,140,200) gives 5+2+5 = 12, under 30, so it counts as near.
        Bitmap bitmap = ((BitmapDrawable) view.getBackground()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                + Math.abs(Color.blue(pixel) - Color.blue(color)) < 30;
    }

    @Test
    public void categoryItemsOpenTheirScreens() throws Exception {
        Activity activity = launch().get();
        ViewGroup category = activity.findViewById(R.id.category);
        // Resolving through the package manager checks that the manifest's intent filters send
        // LOCAL to MagicLockMypicActivity and the category intent to MagiclockFavoritesActivity.
        category.getChildAt(0).performClick();
        Intent local = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.ralsalia.magiclock.action.LOCAL", local.getAction());
        assertEquals(MagicLockMypicActivity.class.getName(),
                f.app.getPackageManager().resolveActivity(local, 0).activityInfo.name);

        category.getChildAt(7).performClick();
        Intent cat = shadowOf(activity).getNextStartedActivity();
        assertEquals("Nature_8", cat.getStringExtra("cat"));
        assertEquals(MagiclockFavoritesActivity.class.getName(),
                f.app.getPackageManager().resolveActivity(cat, 0).activityInfo.name);
    }

    /**
     * Starts the lock service and takes its first picture; stores the values on another picture
     * and rebuilds the shown list. Returns the two names.
     */
    private String[] currentAndAnother(ContentValues values) throws Exception {
        f.startLockService();
        String current = f.send(10, 0, 0).getString("name");
        // Whichever picture came first, the other name is a different imported picture. The task
        // then rebuilds the shown list so the stored values take effect.
        String other = current.equals("bob-1.jpg") ? "anna-1.jpg" : "bob-1.jpg";
        f.app.getContentResolver().update(MagiclockProvider.Picture.CONTENT_URI, values, "pic_name=?", new String[] { other });
        new MagicLockGetShownPictureTask(0).execute(f.app).get();
        return new String[] { current, other };
    }

    @Test
    public void bannerShowsCurrentThenLikedAndOpensBannerActivity() throws Exception {
        ContentValues like = new ContentValues();
        like.put("favorite", 1);
        String[] names = currentAndAnother(like);
        String current = names[0], liked = names[1];

        Activity activity = launch().get();
        ViewPager banner = activity.findViewById(R.id.viewPager);
        // The banner holds the current and the liked picture. A down and up at the same point 50
        // ms apart on page 1 acts as a tap, opening BannerActivity and setting splitScreenPosition
        // to 1.
        assertEquals(2, banner.getAdapter().getCount());
        banner.setCurrentItem(1);
        long t = SystemClock.uptimeMillis();
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(BannerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, com.ralsalia.magiclock.utils.Config.splitScreenPosition);

        // Opened with the banner's intent, the pager must start on page 1 with the liked picture's
        // author. Like then sets its favorite to "0", and Pin makes it the only name in PinView.
        ActivityController<BannerActivity> controller = Robolectric.buildActivity(BannerActivity.class, open).setup();
        BannerActivity pager = controller.get();
        Fixture.await(() -> true);
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.magic_pager)).getCurrentItem());
        assertTrue(((TextView) pager.findViewById(R.id.magic_text)).getText().toString()
                .contains("Photo by " + liked.split("-")[0]));
        Menu menu = new RoboMenu(pager);
        pager.onCreateOptionsMenu(menu);
        pager.onOptionsItemSelected(menu.findItem(R.id.Like));
        assertEquals("0", f.column(MagiclockProvider.Picture.CONTENT_URI, "favorite", "pic_name=?", liked).get(0));
        pager.onOptionsItemSelected(menu.findItem(R.id.Pin));
        assertEquals(liked, BootCompletedService.pinName);
        assertEquals(java.util.Arrays.asList(liked), f.column(MagiclockProvider.PinView.CONTENT_URI, "pic_name", null));

        // Back from elsewhere once the unliked page has left the list: only the current page is left.
        Fixture.await(() -> BootCompletedService.mList.stream().noneMatch(b -> b.getBoolean("like")));
        // Pausing and resuming makes the pager face the shrunken list. Pinning page 0 must replace
        // the pin with the current picture, leaving one PinView row.
        controller.pause().resume();
        ((ViewPager) pager.findViewById(R.id.magic_pager)).setCurrentItem(0);
        pager.onOptionsItemSelected(menu.findItem(R.id.Pin));
        assertEquals(current, BootCompletedService.pinName);
        assertEquals(java.util.Arrays.asList(current), f.column(MagiclockProvider.PinView.CONTENT_URI, "pic_name", null));
    }

    @Test
    public void bannerActivitySkipsAnUndecodableCurrentPictureAndKnowsTheLikedPin() throws Exception {
        ContentValues values = new ContentValues();
        values.put("favorite", 1);
        values.put("pin", 1);
        String[] names = currentAndAnother(values);
        String current = names[0], liked = names[1];
        // The current picture's file is overwritten with text, so it cannot be decoded.
        try (FileOutputStream out = new FileOutputStream(Constants.MAGICLOCK_FILE_PATH + current)) {
            out.write("not a picture".getBytes());
        }

        BannerActivity pager = Robolectric.buildActivity(BannerActivity.class).setup().get();
        // Only the liked page remains. It is already pinned, so choosing Pin there clears the pin
        // and empties PinView.
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.magic_pager)).getAdapter().getCount());
        Menu menu = new RoboMenu(pager);
        pager.onCreateOptionsMenu(menu);
        assertTrue(((TextView) pager.findViewById(R.id.magic_text)).getText().toString()
                .contains("Photo by " + liked.split("-")[0]));
        pager.onOptionsItemSelected(menu.findItem(R.id.Pin));
        assertFalse(BootCompletedService.mPin);
        assertTrue(f.column(MagiclockProvider.PinView.CONTENT_URI, "pic_name", null).isEmpty());
    }
}
