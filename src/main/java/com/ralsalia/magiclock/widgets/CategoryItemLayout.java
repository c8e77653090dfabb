/*
 * A list-row widget that pairs a label with a checkbox and carries an integer mask identifying its
 * category. Changes to the checkbox are forwarded with that mask to a single registered listener.
 * Clicks on the row, or on its optional local-entrance child, start an activity chosen by the
 * mask. setMaskAndStatus and setText need the child views found in onFinishInflate, so they work
 * only after inflation.
 */
package com.ralsalia.magiclock.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralsalia.magiclock.R;

public class CategoryItemLayout extends RelativeLayout implements View.OnClickListener {

    private TextView mLabel;
    private CheckBox mCheck;
    /**
     * Stays 0 until setMaskAndStatus runs, so a row click before then starts nothing.
     */
    private int mask;

    public CategoryItemLayout(Context context) {
        super(context);
    }

    public CategoryItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        mLabel = (TextView) findViewById(R.id.label);
        mCheck = (CheckBox) findViewById(R.id.check);
        View localEntranceView = findViewById(R.id.local_entrance);
        // Fires for programmatic setChecked calls too, so setMaskAndStatus can notify the
        // listener.
        mCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChange(CategoryItemLayout.this, mask, isChecked);
            }
        });
        setOnClickListener(this);
        if (localEntranceView != null) {
            localEntranceView.setOnClickListener(this);
        }
    }

    // Child views keep their current state; saved state is not restored.
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {

    }

    @Override
    public void onClick(View v) {
        if (v == mCheck) {
            mCheck.setChecked(!mCheck.isChecked());
        } else if (mask == 1) {
            Intent localWallPaper = new Intent("com.ralsalia.magiclock.action.LOCAL");
            getContext().startActivity(localWallPaper);
        } else if (mask > 1) {
            Log.d("ab_db_CatPic_Activity", "the mask :" + mask);
            Intent intent = new Intent("tcl.intent.action.SET_FAVORITE_WALLPAPER");
            // The extra joins label and mask, so label "Nature" with mask 3 gives "Nature_3".
            intent.putExtra("cat", mLabel.getText().toString()+"_"+mask);
            getContext().startActivity(intent);
        }
    }

    public void setMaskAndStatus(int mask, int status) {
        // The mask is stored before setChecked so a listener fired by that call receives the new
        // mask.
        this.mask = mask;
        mCheck.setChecked(status != 0);
    }

    public void setText(String text) {
        mLabel.setText(text);
    }

    public void setCover(int res) {
        setBackgroundResource(res);
    }

    public interface OnCheckedChangeListener {
        void onCheckedChange(CategoryItemLayout view, int mask, boolean isChecked);
    }

    private CategoryItemLayout.OnCheckedChangeListener mOnCheckedChangeListener;

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.mOnCheckedChangeListener = listener;
    }

}
