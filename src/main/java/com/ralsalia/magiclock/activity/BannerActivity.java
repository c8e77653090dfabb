/*
 * Full-screen pager over the current picture from BootCompletedService and each other liked
 * picture in the service's static list. A tap toggles the action bar and the author credit, and a
 * swipe moves to another page and refreshes the like and pin menu icons. The Like and Pin actions
 * change the TagPic of the current page, static fields of BootCompletedService and the Picture
 * table through the content provider. The page position is shared through
 * Config.splitScreenPosition. onResume after the first one rebuilds every page from the service
 * state.
 */
package com.ralsalia.magiclock.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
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

import com.ralsalia.magiclock.BannerAdapter;
import com.ralsalia.magiclock.Constants;
import com.ralsalia.magiclock.R;
import com.ralsalia.magiclock.db.MagiclockProvider;
import com.ralsalia.magiclock.model.TagPic;
import com.ralsalia.magiclock.service.BootCompletedService;
import com.ralsalia.magiclock.util.GrayUtil;
import com.ralsalia.magiclock.util.PhotoUtils;
import com.ralsalia.magiclock.utils.Config;
import com.ralsalia.magiclock.utils.SettingPref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Full-screen pager over the current picture and the liked pictures. The keys of pageTags are page
 * indexes and must match the order of pageview.
 */
public class BannerActivity extends Activity {
    private BannerAdapter bAdapter;
    public static String TAG ="ab_cover_db_CategoryFragment_Banner";
    private View bannerView;
    private List<View> pageview;
    private ViewPager bannerPager;
    private int current_position;
    private LayoutInflater inflater;
    public List<Bundle> mList;
    private HashMap<Integer,TagPic> pageTags;
    private MenuItem it_like;
    private MenuItem it_pin;
    private TagPic item_tag;
    private ImageView ivBanner;
    private TextView bannerText;
    /**
     * Counts resumes: 0 until the first onResume, then 1.
     */
    private int mCounter =0;
    /**
     * Next pageTags key handed out by loadTag; after loading it equals the number of pages.
     */
    private int pageCount =0;
    /**
     * Page index of the pinned picture, or -1 when no page in the pager is pinned.
     */
    private int pinPosition =-1;
    /**
     * 1 while the action bar and credit are shown, 0 while a tap has hidden them.
     */
    int tagBar = 1;
    /**
     * 0 while the current gesture still counts as a tap, -1 once it has moved too far or too much
     * vertically.
     */
    int touchFlag = 0;
    ViewConfiguration configuration;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        Window mywindow = this.getWindow();
        mywindow.setFlags(flag, flag);
        // Window features must be requested before setContentView, so this call stays above it.
        mywindow.requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.magic_banner);

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#43000000")));
            actionBar.setTitle("");
        }


        inflater = getLayoutInflater();
        // The pager opens on the page stored in Config, which loadTag passes to setCurrentItem.
        current_position = Config.splitScreenPosition;

        bannerPager = (ViewPager) findViewById(R.id.magic_pager);
        bannerText = (TextView) findViewById(R.id.magic_text);
        pageview = new ArrayList<>();
        loadTag();

        configuration = ViewConfiguration.get(this);

        bannerPager.setOnTouchListener(new View.OnTouchListener() {
            // Position of the last ACTION_DOWN, used to tell a tap from a swipe
            private float mDownCurX=0, mDownCurY=0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The paging touch slop from the system configuration, in pixels for this screen's
                // density.
                int mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        touchFlag =0;
                        mDownCurX = event.getX();
                        mDownCurY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dxAbs = Math.abs(event.getX() - mDownCurX);
                        float dyAbs = Math.abs(event.getY() - mDownCurY);
                        // Each move is measured from the down point, not from the previous move.
                        // With a slop of 16, dx 10 and dy 4 keeps a tap, dx 10 and dy 12 makes it
                        // -1, and dx 20 makes it -1. A finger that drifts back near the start
                        // before lifting counts as a tap again.
                        if(dxAbs< mTouchSlop && dxAbs>=dyAbs){
                            touchFlag = 0;
                        }else{
                            touchFlag = -1;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d(TAG, "up--" +touchFlag);
                        if(touchFlag ==0){
                            if (tagBar == 1) {
                                tagBar = 0;
                                actionBar.hide();
                                bannerText.setVisibility(View.GONE);
                            } else {
                                tagBar = 1;
                                actionBar.show();
                                // After a tap shows the bars again, the credit returns only if the
                                // picture in item_tag has an author.
                                if (item_tag != null && item_tag.getAuthor() != null) {
                                    bannerText.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        break;
                }
                // Returning false lets the ViewPager handle the same events, so swiping still
                // works.
                return false;
            }

        });
        bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                current_position = position;
                // The new page is written to Config so that the next creation of the activity
                // opens on it.
                Config.splitScreenPosition = current_position;

                updateStateIcon();

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreate has already loaded the pages, so the first resume skips the reload. Later
        // resumes rebuild from the service state and return to page 0. pageCount must go back to 0
        // because it assigns the pageTags keys.
        if (mCounter == 0) {
            mCounter = 1;
        } else {
            pageview.clear();
            current_position = 0;
            pageCount = 0;
            pinPosition = -1;
            loadTag();
            updateStateIcon();
        }
    }


    /**
     * Builds the pages and their tags together, so each view's index in pageview equals its
     * pageTags key. For example, with current picture a and a list of a (liked), b (liked) and c
     * (not liked), page 0 is a with like set, page 1 is b, c is skipped, and pageCount ends at 2.
     */
    private void loadTag(){
        mList = BootCompletedService.mList;
        pageTags = new HashMap<>();

        bannerView= inflater.inflate(R.layout.item_banner, null);
        ivBanner = (ImageView)bannerView.findViewById(R.id.banner_pic);
        if(BootCompletedService.picCurrent != null) {
            Drawable bg = Drawable.createFromPath(Constants.MAGICLOCK_FILE_PATH+ BootCompletedService.picCurrent);
            // When the current picture's file cannot be decoded, no page 0 is added and the liked
            // pictures start at index 0.
            if(bg != null){

                if(SettingPref.getBoolean(this,"on_grayscale_tip", false)){
                    bg.setColorFilter(GrayUtil.image2Gray());
                }

                ivBanner.setImageDrawable(bg);
                pageview.add(bannerView);
                TagPic tp = new TagPic(false, false);
                // The pinName comparison relies on pinName being non-null whenever mPin is true.
                if (BootCompletedService.mPin && BootCompletedService.pinName.equals(BootCompletedService.picCurrent)) {
                    tp.setPin(true);
                    pinPosition = 0;
                }
                tp.setPicName(BootCompletedService.picCurrent);
                pageTags.put(pageCount++, tp);
            }

        }

        if(mList !=null) {
            for (int i = 0; i < mList.size(); i++) {
                Bundle pic = mList.get(i);
                String pName = pic.getString("name");
                String author = pic.getString("author");
                boolean isFav = pic.getBoolean("like");
                boolean isPin = pic.getBoolean("pin");

                // The author and the like state of the current picture are copied onto the page 0
                // entry, when page 0 is the current picture.
                if(pName!= null && pName.equals(BootCompletedService.picCurrent)
                        && pageTags.get(0) != null && pName.equals(pageTags.get(0).getPicName())){
                    item_tag = pageTags.get(0);
                    item_tag.setAuthor(author);
                    if(isFav == true){
                        item_tag.setLike(true);
                    }
                    pageTags.put(0,item_tag);

                }

                // The current picture is excluded here, so it never gets a second page.
                if (pName != null && pic.getBoolean("like") && !pName.equals(BootCompletedService.picCurrent)) {
                    TagPic tp = new TagPic(true, false);
                    if (BootCompletedService.mPin && pName.equals(BootCompletedService.pinName)) {
                        tp.setPin(true);
                        pinPosition = pageCount;
                    }
                    tp.setPicName(pName);
                    tp.setAuthor(author);
                    pageTags.put(pageCount++, tp);

                    bannerView = inflater.inflate(R.layout.item_banner, null);
                    ivBanner = (ImageView) bannerView.findViewById(R.id.banner_pic);
                    Drawable bg = Drawable.createFromPath(Constants.MAGICLOCK_FILE_PATH+pName);
                    ivBanner.setImageDrawable(bg);
                    pageview.add(bannerView);
                }
            }
        }

        // A new adapter is set on each load, so the pages rebuilt on resume replace the old ones.
        bAdapter = new BannerAdapter(pageview);
        bannerPager.setAdapter(bAdapter);
        bannerPager.setCurrentItem(current_position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.toolbar, menu);
            // The icons start from the tag of the visible page. When no tag matches, the icons
            // defined in the menu resource stay.
            item_tag = pageTags.get(current_position);
            it_like = menu.findItem(R.id.Like);
            it_like.setVisible(true);
            if (item_tag != null && item_tag.getLike() == true) {
                it_like.setIcon(R.drawable.like_on);
            }
            it_pin = menu.findItem(R.id.Pin);
            it_pin.setVisible(true);
            if (item_tag != null && item_tag.getPin() == true) {
                it_pin.setIcon(R.drawable.pin_on);
            }
            if (item_tag != null) {
                authorShow();
            }
        }catch(Exception e){}
        // The menu is shown even if an exception stopped its setup partway.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The tag is read again because swipes and resumes can change the page between menu
        // actions.
        item_tag = pageTags.get(current_position);
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.Like:
                if (item_tag == null) {
                    break;
                }
                if (item_tag.getLike() == true) {
                    it_like.setIcon(R.drawable.like);
                    item_tag.setLike(false);
                } else {
                    it_like.setIcon(R.drawable.like_on);
                    item_tag.setLike(true);
                }
                // When this page is the pinned picture, the service's mPinLike follows its new
                // like state.
                if(item_tag.getPin() == true){
                    BootCompletedService.mPinLike = item_tag.getLike();
                }
                updateFavourite(item_tag.getLike(), item_tag.getPicName());
                pageTags.put(current_position, item_tag);
                break;
            case R.id.Pin:
                if (item_tag == null) {
                    break;
                }
                if (item_tag.getPin() == true) {
                    it_pin.setIcon(R.drawable.pin);
                    item_tag.setPin(false);
                    // Unpinning clears the database row, the service's pin fields and pinPosition,
                    // so no page is then marked as pinned.
                    updatePin(item_tag.getPicName(),false);
                    pinPosition = -1;
                    BootCompletedService.mPin = false;
                    BootCompletedService.pinName = null;
                } else {
                    // Only one picture is pinned at a time. The old page loses its flag in pageTags,
                    // and every pinned row is cleared in the database before the new pin is
                    // written. Writing the new pin first would let updateOldPin clear it as well.
                    if(pinPosition !=-1){
                        TagPic item_tagold = pageTags.get(pinPosition);
                        item_tagold.setPin(false);
                        pageTags.put(pinPosition,item_tagold);
                    }
                    if(BootCompletedService.mPin ==true) {
                        updateOldPin();
                    }
                    pinPosition = current_position;
                    it_pin.setIcon(R.drawable.pin_on);
                    item_tag.setPin(true);
                    BootCompletedService.mPin = true;
                    BootCompletedService.pinName = item_tag.getPicName();
                    updatePin(item_tag.getPicName(), true);
                }
                // This runs after either branch, so after unpinning the page's like state is still
                // recorded in mPinLike.
                BootCompletedService.mPinLike = item_tag.getLike();
                pageTags.put(current_position, item_tag);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Liking sets favorite to 1 on the rows with this pic_name and stores a center-cropped icon
     * sized from two dimension resources. Unliking sets favorite to 0 and leaves the icon column
     * as it is. Both cases then start MagicLockGetShownPictureTask with this activity.
     */
    private void updateFavourite(boolean like, String picName) {
        ContentValues values = new ContentValues();
        if(like) {
            values.put("favorite", 1);
            Bitmap bp = PhotoUtils.centerCropImage(PhotoUtils.getIntFromXml(this, R.dimen.magiclock_fav_item_width, 171),
                    PhotoUtils.getIntFromXml(this, R.dimen.magiclock_fav_item_height, 273), Constants.MAGICLOCK_FILE_PATH+picName);
            values.put("icon", PhotoUtils.flattenBitmap(bp));
            // The bitmap is recycled after flattenBitmap has been called on it, and only when
            // cropping returned a bitmap.
            if(bp != null)
            bp.recycle();
        } else {
            values.put("favorite", 0);
        }
        getContentResolver().update(MagiclockProvider.Picture.CONTENT_URI, values, "pic_name=?", new String[]{picName});
        new MagicLockGetShownPictureTask().execute(this);
    }

    /**
     * Updates the pin column on every row whose pic_name matches.
     */
    private void updatePin(String picName, boolean pin) {
        ContentValues values = new ContentValues();
        values.put("pin", pin);
        getContentResolver().update(MagiclockProvider.Picture.CONTENT_URI, values, "pic_name=?", new String[]{picName});
    }

    /**
     * Brings the menu icons and the credit in line with the current page. When that page has no
     * tag, the icons and credit are left unchanged.
     */
    private void updateStateIcon(){
        item_tag = pageTags.get(current_position);
        if (item_tag == null) {
            return;
        }
        if (item_tag.getLike() == true) {
            it_like.setIcon(R.drawable.like_on);
        } else {
            it_like.setIcon(R.drawable.like);
        }
        if (item_tag.getPin() == true) {
            it_pin.setIcon(R.drawable.pin_on);
        } else {
            it_pin.setIcon(R.drawable.pin);
        }
        authorShow();
    }

    /**
     * Clears pin on every row whose pin is 1, which makes room for the single new pin.
     */
    private void updateOldPin() {
        ContentValues values = new ContentValues();
        values.put("pin", false);
        getContentResolver().update(MagiclockProvider.Picture.CONTENT_URI, values, "pin=?", new String[]{"1"});
    }

    /**
     * item_tag must be non-null, and both callers check that first. The credit text is HTML with a
     * link made clickable by LinkMovementMethod. It becomes visible only when tagBar is 1, so bars
     * hidden by a tap stay hidden.
     */
    private void authorShow(){
        if(item_tag.getAuthor()== null){
            bannerText.setVisibility(View.GONE);
        }else{
            String aStr = "&#160;&#160Photo by "+ item_tag.getAuthor()+ " on ";
            final CharSequence charSequence = Html.fromHtml(aStr + " <a href = 'https://unsplash.com/'>Unsplash</a>");
            bannerText.setText(charSequence);
            bannerText.setMovementMethod(LinkMovementMethod.getInstance());
            if(tagBar ==1) {
                bannerText.setVisibility(View.VISIBLE);
            }
        }
    }

}
