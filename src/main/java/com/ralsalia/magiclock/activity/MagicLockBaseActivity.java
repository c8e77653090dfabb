/*
 * Subclasses supply the layout, title and deletion, and onCreate then binds a MagicLockBaseAdapter
 * to their grid and routes its clicks here. The mSelecting flag switches taps between opening the
 * picture pager and toggling selection. Each change of that flag rebuilds the options menu, so the
 * Delete item shows only while selecting. Selected ids collect in the adapter's list, where
 * doDeleteOptions can read them.
 */
package com.ralsalia.magiclock.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.ralsalia.magiclock.R;
import com.ralsalia.magiclock.model.ItemInfo;
import com.ralsalia.magiclock.utils.Config;

import java.util.ArrayList;

/**
 * The picture grid that My pictures and a category's screen share. A tap opens PicDealActivity;
 * a long-press starts selecting, after which taps toggle items and a delete action shows.
 */
public abstract class MagicLockBaseActivity extends Activity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    protected String catTypeId;
    protected TextView mNoContentTips;
    protected GridView mGridView;
    protected MagicLockBaseAdapter mAdapter;
    private boolean mSelecting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's setContentView must assign mGridView here, because the next lines
        // dereference it.
        setContentView();
        mAdapter = new MagicLockBaseAdapter(this, null, false);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnItemLongClickListener(this);
        setTitle();
    }

    protected abstract void setContentView();

    protected abstract void setTitle();

    protected abstract void doDeleteOptions();

    /**
     * Only My pictures has an add button.
     */
    protected void setAddBtnVisibility(int value) {
    }

    protected void setBarTitle(String title) {
        setTitle(title);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mSelecting) {
            toggleSelected(view);
            return;
        }
        // Tells the pager screen which page to open on, through the shared Config field.
        Config.splitScreenPosition = position;
        Intent intent = new Intent(this, PicDealActivity.class);
        intent.putExtra("pic_position", catTypeId);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the first long-press enters selection mode; later ones toggle another item, as a
        // tap would.
        if (!mSelecting) {
            mSelecting = true;
            setAddBtnVisibility(View.GONE);
            invalidateOptionsMenu();
        }
        toggleSelected(view);
        // Returning true consumes the long-press, so the same gesture is not also delivered to
        // onItemClick.
        return true;
    }

    /**
     * Marks or unmarks the item: its ItemInfo is the tag of the selected flag, the item's tag.
     */
    private void toggleSelected(View view) {
        // Relies on the adapter's tag chain from item view to flag view to ItemInfo; a view
        // without those tags fails here with a cast or null error.
        View flag = (View) view.getTag();
        ItemInfo data = (ItemInfo) flag.getTag();
        data.isSelected = !data.isSelected;
        ArrayList<String> ids = mAdapter.getSelectedIdlist();
        if (data.isSelected) {
            // Adding and removing follow the flag, so the id list stays in step with the items
            // marked selected; remove takes the id object, not an index.
            ids.add(data.id);
        } else {
            ids.remove(data.id);
        }
        flag.setVisibility(data.isSelected ? View.VISIBLE : View.GONE);
    }

    private void endSelecting() {
        mAdapter.clearAll(mGridView);
        mSelecting = false;
        setAddBtnVisibility(View.VISIBLE);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mSelecting) {
            getMenuInflater().inflate(R.menu.select, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.Delete) {
            // Deletion runs first, while the selection is still held, and only then does
            // endSelecting leave selection mode.
            doDeleteOptions();
            endSelecting();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While selecting, Back cancels the selection instead of leaving the screen.
        if (mSelecting) {
            endSelecting();
        } else {
            super.onBackPressed();
        }
    }
}
