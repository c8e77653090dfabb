/*
 * Shows the pictures of one category full-screen in a ViewPager and lets the user like or pin the
 * current one. loadTag reads the category's rows into pageTags, which holds like and pin state
 * plus name and author per page index, and into pNameList, which holds the names. onCreate builds
 * one image view per name. A tap without sliding toggles the action bar and the author line. Like
 * and pin actions update the matching TagPic, the provider rows, and BootCompletedService's static
 * pin fields. Config.splitScreenPosition carries the selected page in and out of this screen.
 */
package com.ralsalia.magiclock.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsalia.magiclock.Constants;
import com.ralsalia.magiclock.R;
import com.ralsalia.magiclock.db.MagiclockProvider;
import com.ralsalia.magiclock.model.TagPic;
import com.ralsalia.magiclock.service.BootCompletedService;
import com.ralsalia.magiclock.util.PhotoUtils;
import com.ralsalia.magiclock.utils.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PicDealActivity extends Activity {
    public static String TAG = "ab_db_Mypi";
    private MenuItem it_like;
    private MenuItem it_pin;
    /**
     * Zero until the first onResume, so the reload in onResume skips the load that onCreate has
     * just done.
     */
    private int mCounter = 0;
    /**
     * The page key of the pinned picture, or -1 when no loaded row matches
     * BootCompletedService.pinName.
     */
    private int pinPosition = -1;
    private int current_position;
    private TagPic item_tag;
    private TextView picText;
    private HashMap<Integer, TagPic> pageTags;
    private List<String> pNameList;
    private String catTypeId;
    /**
     * Tracks the tap toggle: 1 while the action bar is shown, 0 while it is hidden.
     */
    int tagBar = 1;
    List<View> pageview;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //make the status bar hide when entering this activity
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        Window mywindow = getWindow();
        mywindow.setFlags(flag, flag);
        mywindow.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        setContentView(R.layout.activity_picpager);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#43000000")));
            actionBar.setTitle("");
        }
        // Used as the cat_data_id filter in loadTag. The value "1" also turns off the author line.
        catTypeId = getIntent().getStringExtra("pic_position");
        // Opens on the page saved in Config.splitScreenPosition, which onPageSelected keeps up to
        // date.
        current_position = Config.splitScreenPosition;
        pageview = new ArrayList<View>();
        LayoutInflater inflater = getLayoutInflater();
        loadTag();
        // Traverse data to be displayed
        for (int i = pNameList.size() - 1; i >= 0; i--) {
            View picView = inflater.inflate(R.layout.item_pic, null);
            // Get imageview
            ImageView imageItem = (ImageView) picView.findViewById(R.id.item_view);
            Drawable picBackground = Drawable.createFromPath(Constants.MAGICLOCK_FILE_PATH + pNameList.get(i));
            imageItem.setImageDrawable(picBackground);
            // put in adapter
            pageview.add(picView);

        }

        PicDealAdapter adapter = new PicDealAdapter(pageview, current_position);
        final ViewPager viewPager = (ViewPager) findViewById(R.id.pic_pager);
        picText = (TextView) findViewById(R.id.pic_text);
        if (catTypeId.equals("1")) {
            picText.setVisibility(View.GONE);
        }
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(current_position);

        configuration = ViewConfiguration.get(this);
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The paging slop is the distance past which ViewPager treats the gesture as a
                // page swipe.
                int mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchFlag = 0;
                        startX = event.getX();
                        startY = event.getY();
                        break;

                    case MotionEvent.ACTION_MOVE:
                        float xDiff = Math.abs(event.getX() - startX);
                        float yDiff = Math.abs(event.getY() - startY);

                        // Each move reclassifies the gesture. With a slop of 16, xDiff 5 and yDiff
                        // 3 count as a click, while xDiff 5 and yDiff 10, or any xDiff of 16 or
                        // more, count as a slide.
                        if (xDiff < mTouchSlop && xDiff >= yDiff) {
                            touchFlag = 0; // click
                        } else {
                            touchFlag = -1; // side slip
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d(TAG, "up--" + touchFlag);
                        // A down followed by an up with no move keeps touchFlag at 0, so a plain
                        // tap toggles the bars.
                        if (touchFlag == 0) {
                            if (tagBar == 1) {
                                actionBar.hide();
                                if (!catTypeId.equals("1")) {
                                    picText.setVisibility(View.GONE);
                                }

                                tagBar = 0;
                            } else {
                                actionBar.show();
                                if (!catTypeId.equals("1")) {
                                    picText.setVisibility(View.VISIBLE);
                                }
                                tagBar = 1;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event to ViewPager, so swiping between pages still
                // works.
                return false;
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // current_position is the key into pageTags, so the state icons follow the selected
                // page.
                current_position = position;
                // Written back to the shared static so the next opening starts on this page.
                Config.splitScreenPosition = position;
                updateStateIcon();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    int touchFlag = 0;//0 click, -1 slide
    float startX = 0, startY = 0;
    ViewConfiguration configuration;

    @Override
    public void onResume() {
        super.onResume();
        if (mCounter == 0) {
            mCounter = 1;
        } else {
            // loadTag sets pinPosition only when it finds the pinned name, so the value is cleared
            // first. Only the tags and icons are refreshed here. The page views built in onCreate
            // stay as they are.
            pinPosition = -1;
            loadTag();
            updateStateIcon();
        }
    }

    private void loadTag() {
        pageTags = new HashMap<Integer, TagPic>();
        pNameList = new ArrayList<String>();
        Cursor c = null;
        try {
            c = getContentResolver().query(MagiclockProvider.Picture.CONTENT_URI,
                    new String[]{"_id",
                            "favorite",
                            "pic_name",
                            "author"
                    },
                    "cat_data_id=?",
                    new String[]{catTypeId}, null);
            // An empty or null cursor throws into the catch below. pageTags and pNameList then stay
            // empty.
            if (c != null && c.moveToLast()) {
                final int favoriteIndex = c.getColumnIndexOrThrow("favorite");
                final int nameIndex = c.getColumnIndexOrThrow("pic_name");
                final int authorIndex = c.getColumnIndexOrThrow("author");
                TagPic tp;
                // Keys run from count-1 down to 0, so pageTags key k is cursor row k.
                int pos = c.getCount() - 1;
                do {
                    boolean like = c.getInt(favoriteIndex) == 1;
                    String picName = c.getString(nameIndex);
                    String author = c.getString(authorIndex);

                    // A row counts as pinned only while the service reports an active pin and the
                    // name matches its pinName.
                    if (BootCompletedService.mPin && picName.equals(BootCompletedService.pinName)) {
                        tp = new TagPic(like, true);
                        pinPosition = pos;
                    } else {
                        tp = new TagPic(like, false);
                    }
                    tp.setPicName(picName);
                    tp.setAuthor(author);
                    pageTags.put(pos--, tp);
                    pNameList.add(picName);
                } while (c.moveToPrevious());
            } else {
                throw new Exception("Curosr is NULL");
            }
        } catch (Exception e) {
            Log.e(TAG, "[addPicturesToBundle] Exception: " + e, e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.toolbar, menu);
            // Icons are only switched to their "on" drawables here. The items are kept in it_like
            // and it_pin, which updateStateIcon and onOptionsItemSelected need later.
            item_tag = pageTags.get(current_position);
            it_like = menu.findItem(R.id.Like);
            it_like.setVisible(true);
            if (item_tag != null && item_tag.getLike()) {
                it_like.setIcon(R.drawable.like_on);
            }

            it_pin = menu.findItem(R.id.Pin);
            it_pin.setVisible(true);
            if (item_tag != null && item_tag.getPin()) {
                it_pin.setIcon(R.drawable.pin_on);
            }
            if (item_tag != null) {
                authorShow();
            }
        } catch (Exception ex) {
        }
        return true;
    }

    @Override

    public boolean onOptionsItemSelected(MenuItem item) {
        // Tapping Like or Pin while no tag exists for the current page does nothing.
        item_tag = pageTags.get(current_position);
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.Like:
                if (item_tag == null) {
                    break;
                }
                if (item_tag.getLike()) {
                    it_like.setIcon(R.drawable.like);
                    item_tag.setLike(false);
                } else {
                    it_like.setIcon(R.drawable.like_on);
                    item_tag.setLike(true);
                }
                // The service's copy of the pinned picture's like state is updated only when this
                // page is the pinned one.
                if (item_tag.getPin())
                    BootCompletedService.mPinLike = item_tag.getLike();
                updateFavourite(item_tag.getLike(), item_tag.getPicName());
                pageTags.put(current_position, item_tag);
                break;
            case R.id.Pin:
                //judge whether to set picture as pin picture
                if (item_tag == null) {
                    break;
                }
                if (item_tag.getPin()) {
                    it_pin.setIcon(R.drawable.pin);
                    item_tag.setPin(false);
                    updatePin(item_tag.getPicName(), false);
                    pinPosition = -1;
                    BootCompletedService.mPin = false;
                    BootCompletedService.pinName = null;
                } else {
                    // Clears the in-memory pin flag of the previously pinned page, so only one
                    // loaded page stays marked as pinned.
                    if (pinPosition != -1) {
                        TagPic item_tagold = pageTags.get(pinPosition);
                        item_tagold.setPin(false);
                        pageTags.put(pinPosition, item_tagold);
                    }
                    // Clears the pin column on every row where it is 1 before the new row is
                    // marked, so the provider keeps at most one pinned picture.
                    if (BootCompletedService.mPin)
                        updateOldPin();
                    pinPosition = current_position;
                    it_pin.setIcon(R.drawable.pin_on);
                    item_tag.setPin(true);
                    BootCompletedService.mPin = true;
                    BootCompletedService.pinName = item_tag.getPicName();
                    updatePin(item_tag.getPicName(), true);
                }
                // Pinning or unpinning always refreshes the service's like flag from the current
                // page.
                BootCompletedService.mPinLike = item_tag.getLike();
                pageTags.put(current_position, item_tag);
                break;
        }
        return true;
    }

    private void updateFavourite(boolean like, String picName) {
        ContentValues values = new ContentValues();
        if (like) {
            values.put("favorite", 1);
            // Liking also stores a center-cropped thumbnail, using width and height read through
            // getIntFromXml, as flattened bytes in the icon column.
            Bitmap bp = PhotoUtils.centerCropImage(PhotoUtils
                            .getIntFromXml(this, R.dimen.magiclock_fav_item_width, 171),
                    PhotoUtils.getIntFromXml(this, R.dimen.magiclock_fav_item_height, 273),
                    Constants.MAGICLOCK_FILE_PATH + picName);
            values.put("icon", PhotoUtils.flattenBitmap(bp));
            // The bitmap is recycled only after it has been flattened, because a recycled bitmap
            // can no longer be read.
            if (bp != null) {
                bp.recycle();
            }
        } else {

            // Unliking only sets favorite to 0 and leaves the stored icon in place.
            values.put("favorite", 0);
        }
        // Every row with this picture name is updated, and then MagicLockGetShownPictureTask is
        // run with this activity.
        getContentResolver().update(
                MagiclockProvider.Picture.CONTENT_URI,
                values, "pic_name=?",
                new String[]{picName});
        new MagicLockGetShownPictureTask().execute(this);
    }

    private void updatePin(String name, boolean isPin) {
        ContentValues values = new ContentValues();
        // Sets the pin column of rows with this name, whichever way isPin points.
        values.put("pin", isPin);
        getContentResolver().update(
                MagiclockProvider.Picture.CONTENT_URI,
                values, "pic_name=?",
                new String[]{name});
    }

    private void updateOldPin() {
        ContentValues values = new ContentValues();
        values.put("pin", false);
        // Matches on pin = "1" so that all currently pinned rows are reset, whatever their name.
        getContentResolver().update(
                MagiclockProvider.Picture.CONTENT_URI,
                values, "pin=?",
                new String[]{"1"});
    }

    /**
     * Called after a page change or a reload. It depends on onCreateOptionsMenu having stored
     * it_like and it_pin.
     */
    private void updateStateIcon() {
        item_tag = pageTags.get(current_position);
        if (item_tag == null) {
            return;
        }

        if (item_tag.getLike()) {
            it_like.setIcon(R.drawable.like_on);
        } else {
            it_like.setIcon(R.drawable.like);
        }

        if (item_tag.getPin()) {
            it_pin.setIcon(R.drawable.pin_on);
        } else {
            it_pin.setIcon(R.drawable.pin);
        }
        authorShow();
    }

    private void authorShow() {
        // Two non-breaking spaces indent the credit line. Html.fromHtml turns the anchor into a
        // link, and LinkMovementMethod makes it clickable. Callers must make sure item_tag is
        // non-null before calling.
        String aStr = "&#160;&#160Photo by " + item_tag.getAuthor() + " on ";
        CharSequence charSequence = Html.fromHtml(aStr + " <a href = 'https://unsplash.com/'>Unsplash</a>");
        picText.setText(charSequence);
        picText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The lists are nulled after clearing. pageview is only cleared, because it is a field
        // that other code in the package can reach.
        if (pNameList != null) {
            pNameList.clear();
            pNameList = null;
        }
        if (pageTags != null) {
            pageTags.clear();
            pageTags = null;
        }
        if (pageview != null) {
            pageview.clear();
        }
    }
}
