package com.ralsalia.magiclock.activity;

import android.view.View;

import com.ralsalia.magiclock.BannerAdapter;

import java.util.List;

/**
 * Pages over PicDealActivity's pictures; the activity moves to the starting page itself.
 */
public class PicDealAdapter extends BannerAdapter {
    public PicDealAdapter(List<View> views, int position) {
        super(views);
    }
}
