/*
 * Robolectric tests that drive the picture screens through their intents and then check views,
 * provider rows and files. They cover the own-pictures screen (adding through the picker and
 * cropper, opening, liking, pinning and deleting), the add limit and picker cancel, a category
 * screen and its launcher-wallpaper mode, an empty category, the detail screen, and the low-memory
 * screen. Each test starts from the Fixture that setUp builds. Most screens go through open, and
 * grids are checked through awaitGrid once their cells exist.
 */
package com.ralsalia.magiclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.magiclock.activity.LowMemoryActivity;
import com.ralsalia.magiclock.activity.MagicLockPictureDetailActivity;
import com.ralsalia.magiclock.activity.PicDealActivity;
import com.ralsalia.magiclock.db.MagiclockProvider;
import com.ralsalia.magiclock.service.BootCompletedService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PictureScreensTest {
    /**
     * setUp assigns a new Fixture here before every test.
     */
    private Fixture f;

    @Before
    public void setUp() throws Exception {
        f = new Fixture();
    }

    /** Starts the activity that the manifest resolves for the intent. */
    private Activity open(Intent intent) throws Exception {
        // The manifest entry picks the class, so an action-only intent such as LOCAL opens
        // whichever activity declares that action.
        String name = f.app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setup() runs the activity through create, start and resume before the test touches its
        // views.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        // Fixture.await is given a condition that is already true.
        Fixture.await(() -> true);
        return activity;
    }

    private static void awaitGrid(GridView grid, int count) throws Exception {
        // Both counts must match because cells are laid out after the adapter changes, and later
        // getChildAt calls need the cells to exist, not just the data.
        Fixture.await(() -> grid.getAdapter().getCount() == count && grid.getChildCount() == count);
    }

    /** Plays the picker and the cropper for one add; returns the activity's next start. */
    private void addPicture(Activity activity, int color) throws Exception {
        // The add button must start the picker with request code 1001.
        activity.findViewById(R.id.amm_add_mypicture).performClick();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(1001, pick.requestCode);
        File picked = new File(f.app.getCacheDir(), "picked.jpg");
        Fixture.jpeg(picked, color);
        // The picker answers with a file URI to a JPEG of the given colour in the cache folder.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(1002, crop.requestCode);
        // The crop request must write its output to the same URI it reads from.
        assertEquals(crop.intent.getData(), crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The crop result carries no data, so the activity has to find the cropped image through
        // the URI it chose itself.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void myPicturesAddsDeletesAndOpensPictures() throws Exception {
        Activity activity = open(new Intent("com.ralsalia.magiclock.action.LOCAL"));
        // Opening this screen once must raise this counter to 1.
        assertEquals(1, f.app.getSharedPreferences("magiclock_data_collect", 0).getInt("MAGICLOCK_MYPICTURE_NUM", 0));
        TextView tips = activity.findViewById(R.id.amm_no_mypicture);
        Fixture.await(() -> tips.getText().toString().equals(f.app.getString(R.string.magiclock_no_my_picture)));
        assertEquals(View.VISIBLE, tips.getVisibility());

        GridView grid = activity.findViewById(R.id.amm_gridview);
        addPicture(activity, 0xFFFF0000);
        // Waiting after each add makes the second add start from a grid of one cell.
        awaitGrid(grid, 1);
        addPicture(activity, 0xFF0000FF);
        awaitGrid(grid, 2);
        assertEquals(View.GONE, tips.getVisibility());
        // Row order here matches grid cell order: names.get(0) is cell 0, which is deleted below,
        // and names.get(1) is cell 1.
        java.util.List<String> names = f.column(MagiclockProvider.MypicView.CONTENT_URI, "pic_name", null);
        assertEquals(Arrays.asList("1", "1"), f.column(MagiclockProvider.Picture.CONTENT_URI, "my_picture", null));
        assertEquals(2, f.column(MagiclockProvider.Picture.CONTENT_URI, "_id", "icon IS NOT NULL").size());
        for (String name : names) {
            // Each added picture must also exist as a file under MAGICLOCK_FILE_PATH.
            assertTrue(new File(Constants.MAGICLOCK_FILE_PATH + name).isFile());
        }

        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent deal = shadowOf(activity).getNextStartedActivity();
        // The position travels as a string extra, so cell 1 gives "1".
        assertEquals("1", deal.getStringExtra("pic_position"));
        PicDealActivity pager = Robolectric.buildActivity(PicDealActivity.class, deal).setup().get();
        Menu menu = new RoboMenu(pager);
        // The menu must be created first, or findItem below would return nothing to select.
        pager.onCreateOptionsMenu(menu);
        // Own pictures show no credit line, while category pictures do.
        assertEquals(View.GONE, pager.findViewById(R.id.pic_text).getVisibility());
        pager.onOptionsItemSelected(menu.findItem(R.id.Like));
        pager.onOptionsItemSelected(menu.findItem(R.id.Pin));
        assertEquals("1", f.column(MagiclockProvider.Picture.CONTENT_URI, "favorite", "pic_name=?", names.get(1)).get(0));
        // Pinning leaves only that picture in the pin view.
        assertEquals(Arrays.asList(names.get(1)), f.column(MagiclockProvider.PinView.CONTENT_URI, "pic_name", null));

        // A long click must be consumed. It turns on selection mode: the cell's selected flag
        // shows and the add button hides until the delete ends.
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0));
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.mfi_selected_flag).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.amm_add_mypicture).getVisibility());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.Delete));
        awaitGrid(grid, 1);
        // Deleting removes the stored file as well as the row.
        assertFalse(new File(Constants.MAGICLOCK_FILE_PATH + names.get(0)).exists());
        assertEquals(Arrays.asList(names.get(1)), f.column(MagiclockProvider.Picture.CONTENT_URI, "pic_name", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.amm_add_mypicture).getVisibility());
    }

    @Test
    public void addIsRefusedAtThirtyAndCancelRemovesTheTempImage() throws Exception {
        Activity activity = open(new Intent("com.ralsalia.magiclock.action.LOCAL"));
        activity.findViewById(R.id.amm_add_mypicture).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is given an output URI. One byte is written to it so that a file exists
        // before the cancel.
        Uri temp = pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = f.app.getContentResolver().openOutputStream(temp)) {
            out.write(1);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // After the cancel this path under external storage must no longer exist.
        assertFalse(new File(android.os.Environment.getExternalStorageDirectory(), ".magiclock/.magic").exists());

        for (int i = 0; i < 30; i++) {
            f.insertPicture("Tct-Mypic", "mine-" + i + ".jpg", 0);
        }
        ContentValues mine = new ContentValues();
        mine.put("my_picture", 1);
        // A null selection updates every row, so all 30 inserted pictures count as own pictures
        // and the limit is reached.
        f.app.getContentResolver().update(MagiclockProvider.Picture.CONTENT_URI, mine, null, null);
        activity.findViewById(R.id.amm_add_mypicture).performClick();
        // At the limit no picker is started, and a toast explains why.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(f.app.getString(R.string.magiclock_mypicture_limit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoryScreenListsItsPicturesAndOpensThem() throws Exception {
        f.bundled("Nature", "anna-1.jpg", "anna-2.jpg");
        f.startLockService();
        Activity activity = open(new Intent("tcl.intent.action.SET_FAVORITE_WALLPAPER").putExtra("cat", "Nature_8"));
        // The category extra "Nature_8" yields the title "Nature", the part before the underscore.
        assertEquals("Nature", activity.getTitle());
        GridView grid = activity.findViewById(R.id.amf_gridview);
        awaitGrid(grid, 2);
        assertEquals(View.GONE, activity.findViewById(R.id.amf_no_favorite).getVisibility());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        PicDealActivity pager = Robolectric.buildActivity(PicDealActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        pager.onCreateOptionsMenu(new RoboMenu(pager));
        TextView credit = pager.findViewById(R.id.pic_text);
        assertEquals(View.VISIBLE, credit.getVisibility());
        // Category pictures show a visible credit naming the author.
        assertTrue(credit.getText().toString().contains("Photo by anna"));

        Activity launcher = open(new Intent("tcl.intent.action.SET_FAVORITE_WALLPAPER")
                .putExtra("cat", "Nature_8").putExtra("isLaucherWallpaper", true));
        GridView launcherGrid = launcher.findViewById(R.id.amf_gridview);
        awaitGrid(launcherGrid, 2);
        launcherGrid.performItemClick(launcherGrid.getChildAt(1), 1, 0);
        // A tap in this mode sets result code 10, returns the file URI of the tapped picture, and
        // finishes the screen.
        assertEquals(10, shadowOf(launcher).getResultCode());
        // Row 1 corresponds to cell 1, the cell tapped above.
        String name = f.column(MagiclockProvider.Picture.CONTENT_URI, "pic_name", null).get(1);
        assertEquals(Uri.fromFile(new File(Constants.MAGICLOCK_FILE_PATH + name)),
                shadowOf(launcher).getResultIntent().getData());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void pagerOfAnEmptyCategoryTakesMenuTapsAndAResume() throws Exception {
        ActivityController<PicDealActivity> controller = Robolectric.buildActivity(PicDealActivity.class,
                new Intent().putExtra("pic_position", "9")).setup();
        Menu menu = new RoboMenu(controller.get());
        controller.get().onCreateOptionsMenu(menu);
        controller.get().onOptionsItemSelected(menu.findItem(R.id.Like));
        controller.get().onOptionsItemSelected(menu.findItem(R.id.Pin));
        // Menu taps, then a pause and resume, must not fail when the pager is empty, and they must
        // leave BootCompletedService.mPin false.
        controller.pause().resume();
        assertFalse(BootCompletedService.mPin);
    }

    @Test
    public void emptyCategoryShowsTipsUntilScreenOff() throws Exception {
        Activity activity = open(new Intent("tcl.intent.action.SET_FAVORITE_WALLPAPER").putExtra("cat", "Travel_9"));
        View tips = activity.findViewById(R.id.amf_no_favorite);
        TextView msg = activity.findViewById(R.id.amm_no_favorite_msg);
        // Travel_9 has no pictures, so the empty-state message appears.
        Fixture.await(() -> msg.getText().toString().equals(f.app.getString(R.string.magiclock_no_favorite)));
        assertEquals(View.VISIBLE, tips.getVisibility());
        // A screen-off broadcast must hide the empty-state tips.
        f.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Fixture.await(() -> tips.getVisibility() == View.GONE);
    }

    @Test
    public void detailShowsStoredPictureWithAuthorAndTapTogglesBars() throws Exception {
        f.bundled("Nature", "anna-1.jpg");
        f.startLockService();
        ContentValues like = new ContentValues();
        like.put("favorite", 1);
        // A null selection marks every row as favourite, including the bundled picture.
        f.app.getContentResolver().update(MagiclockProvider.Picture.CONTENT_URI, like, null, null);
        Intent intent = new Intent().setComponent(new ComponentName(f.app, MagicLockPictureDetailActivity.class))
                .putExtra("picName", "anna-1.jpg");
        Activity activity = open(intent);
        ImageView picture = activity.findViewById(R.id.mpda_picture_detail);
        Fixture.await(() -> picture.getDrawable() instanceof BitmapDrawable);
        // The author label must match exactly, including the trailing space.
        assertEquals("@ by anna ", ((TextView) activity.findViewById(R.id.magiclock_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.magiclock_info).getVisibility());
        // Each tap toggles the fullscreen flag: the first tap sets it and the second clears it.
        picture.performClick();
        assertTrue((picture.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        picture.performClick();
        assertEquals(0, picture.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Test
    public void lowMemoryActivityOpens() throws Exception {
        Activity activity = open(new Intent().setComponent(new ComponentName(f.app, LowMemoryActivity.class)));
        // The screen must stay open after setup instead of finishing itself.
        assertFalse(activity.isFinishing());
    }
}
