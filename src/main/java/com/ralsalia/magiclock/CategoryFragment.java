/*
 * Shows the lock-screen category list and a picture banner. onCreate loads the saved category
 * mask, starts an UpdateCoverTask that reads cover pictures from a content provider and sets them
 * as item backgrounds, and registers a local receiver that reruns this task on the update-cover
 * broadcast. onCreateView inflates one item per category and builds the banner ViewPager from
 * BootCompletedService's current and liked pictures. It also starts a scheduler that advances the
 * page every 8 seconds through a Handler. Toggling an item saves its state and starts a
 * MagicLockGetShownPictureTask; onDestroy unregisters the receiver, cancels the tasks and clears
 * the lists.
 */
package com.ralsalia.magiclock;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralsalia.magiclock.activity.BannerActivity;
import com.ralsalia.magiclock.activity.MagicLockGetShownPictureTask;
import com.ralsalia.magiclock.service.BootCompletedService;
import com.ralsalia.magiclock.util.GrayUtil;
import com.ralsalia.magiclock.util.PhotoUtils;
import com.ralsalia.magiclock.utils.Config;
import com.ralsalia.magiclock.utils.SettingPref;
import com.ralsalia.magiclock.widgets.CategoryItemLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CategoryFragment extends Fragment implements CategoryItemLayout.OnCheckedChangeListener{
	/**
	 * Static, so it outlives any single fragment instance. The touch listener reads it to decide
	 * whether a tap opens BannerActivity, and onDestroy sets it to null.
	 */
	public static BannerAdapter bAdapter;
	private ViewPager viewPager;
	/**
	 * Banner page views. loadBanner appends to this list, so onStart clears it before rebuilding,
	 * and the scheduler uses its size as the page count for wrap-around.
	 */
	private List<View> bList;
	/**
	 * Picture bundles that loadBanner gathers alongside the banner pages: bundles named like the
	 * current picture come first, then each liked one.
	 */
	private List<Bundle> mBannerlist;
	public ArrayList<Bundle> mList;
	/**
	 * Category mask loaded in onCreate; 0xFFF is the fallback value handed to
	 * SettingPref.getCheckedCategory.
	 */
	private int checkedItem=0xFFF;
	
	private ViewGroup category;
	/**
	 * Stays 0 until the first onStart, so the banner just built in onCreateView is not rebuilt at
	 * once; every later onStart rebuilds it.
	 */
	private int mCounter = 0;
	
	/**
	 * 0 while the current touch can still count as a tap, -1 once it has become a swipe.
	 */
	private int touchFlag = 0;
	// position where the current touch on the banner started
	private float downX = 0;
	private float downY = 0;
	private UpdateCoverReceiver mReceiver;
	private ViewConfiguration configuration;
	/**
	 * The cover task started in onCreate; onDestroy cancels it.
	 */
	private AsyncTask<Void, Object, Void> mCoverTask;
	/**
	 * The latest cover task started by the receiver; a new broadcast replaces it, so onDestroy
	 * cancels only the most recent one.
	 */
	private AsyncTask<Void, Object, Void> updateCoverReceiverTask;
    
	/**
	 * Index of the banner page to show. onPageSelected, onResume and the scheduler write it, and
	 * the Handler reads it.
	 */
	private int banner_position = 0;
	private LayoutInflater mInflater;
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * The no-argument Handler binds to the Looper of the thread that creates the fragment, so page
	 * changes sent from the scheduler thread run there.
	 */
	private final CategoryHandler mHandler = new CategoryHandler(this);
	private class CategoryHandler extends Handler{
		/**
		 * Weak reference, so a pending message does not keep the fragment reachable; if the
		 * fragment has been collected, the message does nothing.
		 */
		WeakReference<CategoryFragment> mReference;

		CategoryHandler(CategoryFragment fragment) {
			mReference = new WeakReference<CategoryFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			CategoryFragment categoryFragment = mReference.get();
			if (categoryFragment != null) {
				switch (msg.what) {
				case 0:
					viewPager.setCurrentItem(banner_position);
					break;
				}
			}
		}
	}
    
    @Override 
    public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		checkedItem = SettingPref.getCheckedCategory(this.getContext(), "category_status", checkedItem);
		mCoverTask = new UpdateCoverTask(getContext());
		mCoverTask.execute();
		// Registered here and unregistered only in onDestroy, so covers refresh on the broadcast
		// for the fragment's whole life, not just while it is visible.
		mReceiver = new UpdateCoverReceiver(getContext());
		mReceiver.registerReceiver();
		Log.d("ab_cover_db_CategoryFragment", "Category--oncreate");
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	mInflater = inflater;
		View host = inflater.inflate(R.layout.settings_category, container, false);
		category = (ViewGroup) host.findViewById(R.id.category);

		// The first item is the user's own pictures, with mask 1 and the check state from
		// cateCheck index 0; child 0 therefore pairs with cat_data_id 1 in onProgressUpdate.
		CategoryItemLayout item_mypic = (CategoryItemLayout) inflater.inflate(R.layout.item_category_local, category, false);
		item_mypic.setCover(R.drawable.cover_mypic);
		item_mypic.setMaskAndStatus(1, SettingPref.cateCheck.get(0));
		item_mypic.setOnCheckedChangeListener(this);
		category.addView(item_mypic);

		String[] categorys = getResources().getStringArray(R.array.categorys);
		// Entry i gets mask i+1, cateCheck index i and label categorys[i-1]; for example, i=2
		// gives mask 3 and label categorys[1]. The categorys array needs at least
		// SettingPref.categorys.size()-1 entries, and child index stays equal to mask minus 1.
		for (int i = 1; i < SettingPref.categorys.size(); i++) {
			CategoryItemLayout item = (CategoryItemLayout) inflater.inflate(R.layout.item_category_local, category, false);
			item.setCover(R.drawable.cover_mypic);
			item.setMaskAndStatus(i+1, SettingPref.cateCheck.get(i));
			item.setText(categorys[i-1]);
			item.setOnCheckedChangeListener(this);
			category.addView(item);
		}
		// Must exist before loadBanner runs, because loadBanner appends to it.
		bList = new ArrayList<View>();
		viewPager = (ViewPager) host.findViewById(R.id.viewPager);
		loadBanner(inflater);
		configuration = ViewConfiguration.get(getContext());
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Paging touch slop scaled for this display; a horizontal move of at least this
				// distance ends tap detection.
				int mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchFlag = 0;
					downX = event.getX();
					downY = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					final float xDiff = Math.abs(event.getX() - downX);
					final float yDiff = Math.abs(event.getY() - downY);
					// a move out of the slop or mainly vertical makes the gesture a swipe until the next down
					if (!(xDiff < mTouchSlop) || xDiff < yDiff) {
						touchFlag = -1;
					}
					break;
				case MotionEvent.ACTION_UP:
					Log.d("ab_cover_db_CategoryFragment", "up--"+touchFlag);
					// Opens BannerActivity only when the touch stayed a tap and the banner has
					// pages, passing the shown page index through Config.splitScreenPosition.
					if (touchFlag == 0 && bAdapter != null && bAdapter.getCount() > 0) {
						Config.splitScreenPosition = banner_position;
						Intent bannerIntent = new Intent(getContext(),
								BannerActivity.class);
						startActivity(bannerIntent);
					}
					break;
				default:
					break;
				}
				// Returning false leaves the touch to the ViewPager as well, so swiping still
				// pages normally.
				return false;
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					
			public void onPageScrollStateChanged(int state) {				
			}
			
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			public void onPageSelected(int position) {
				Log.d("ab_cover_db_CategoryFragment", "now the position  :" + position);
				// Keeps banner_position in step with manual swipes, so the next automatic step
				// continues from the page on screen.
				banner_position = position;
			}
		});
		// After an initial 8-second wait, the banner advances every 8 seconds, until the view goes.
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleWithFixedDelay(new ViewpagerChangeTask(), 8,8, TimeUnit.SECONDS);
		
		return host;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("ab_cover_db_CategoryFragment", "onActivityCreated");
	}

	@Override 
	public void onStart() { 
		super.onStart();
		if(mCounter==0){
			mCounter = 1;
		}else{
			// Cleared first because loadBanner appends; without this, the old pages would repeat
			// after each return to the fragment.
			bList.clear();
			loadBanner(mInflater);
		}	
	}

	@Override 
	public void onResume() { 
		super.onResume();
		// After a resume, the next scheduler tick computes (0+1)%size, so it shows page 1 (or page
		// 0 for a one-page banner) whatever page was visible before.
		banner_position = 0;
	}

	@Override 
	public void onPause() { 
		super.onPause();
	}

	@Override 
	public void onStop() { 
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// shutdownNow stops further ticks once the view is gone; the next onCreateView creates a
		// new executor.
		scheduledExecutorService.shutdownNow();
	}

	private class ViewpagerChangeTask implements Runnable{
		@Override
		public void run() {
			// Runs on the scheduler thread, so the page change goes through mHandler; an empty
			// banner returns first, and the size is read once, which keeps the modulo off zero.
			int size = bList.size();
			if (size == 0) {
				return;
			}
			Message pagerChange=new Message();
			pagerChange.what=0;
			// Example: with 3 pages and position 2, (2+1)%3 = 0 wraps back to the first page.
			banner_position=(banner_position+1)%size;
			mHandler.sendMessage(pagerChange);
			// A second message 0 arrives 2000 ms later and re-applies whatever banner_position
			// holds at that moment.
			mHandler.sendEmptyMessageDelayed(0, 2000);
		}	
	}

	/**
	 * Builds the banner from the current picture and the liked pictures.
	 */
	private void loadBanner(LayoutInflater inflater) {
		// BootCompletedService holds this list statically; when it is null, the banner has only
		// the current picture.
		mList = BootCompletedService.mList;
		mBannerlist = new ArrayList<Bundle>();

		View bannerView = inflater.inflate(R.layout.item_banner, null);
		ImageView ivBanner = (ImageView) bannerView.findViewById(R.id.banner_pic);

		// The current picture becomes page 0, but only when its file decodes to a drawable.
		if(BootCompletedService.picCurrent != null){
			Drawable bg = Drawable.createFromPath(Constants.MAGICLOCK_FILE_PATH + BootCompletedService.picCurrent);
			if(bg != null){
				// The gray filter applies only to the current picture, and only when
				// on_grayscale_tip is set; liked pages are never filtered.
				if(SettingPref.getBoolean(this.getContext(), "on_grayscale_tip", false)){
					bg.setColorFilter(GrayUtil.image2Gray());
				}
				ivBanner.setImageDrawable(bg);
				bList.add(bannerView);
			}
		}

		if(mList != null){
			String pName = null;
			for(int i = 0; i < mList.size(); i++){
				Bundle pic = mList.get(i);
				pName = pic.getString("name");
				// First pass: bundles named like the current picture enter mBannerlist ahead of
				// the liked ones.
				if(pName != null && pName.equals(BootCompletedService.picCurrent)){
					mBannerlist.add(pic);
				}
			}

			for(int i = 0; i < mList.size(); i++){
				Bundle pic = mList.get(i);
				pName = pic.getString("name");
				// Second pass adds a page for each liked picture other than the current one, so
				// the current picture never appears twice; for example, liked a and b with current
				// b gives pages b, then a.
				if(pName != null && pic.getBoolean("like") && !pName.equals(BootCompletedService.picCurrent)){
					bannerView = inflater.inflate(R.layout.item_banner,null);
					ImageView ivBanner1 = (ImageView) bannerView.findViewById(R.id.banner_pic);
					Drawable bg = Drawable.createFromPath(Constants.MAGICLOCK_FILE_PATH + pName);
					ivBanner1.setImageDrawable(bg);
					bList.add(bannerView);
					mBannerlist.add(pic);
				}
			}

		}

		// A new adapter on every call; replacing the static bAdapter makes the touch listener
		// check the latest page count.
		bAdapter = new BannerAdapter(bList);
		viewPager.setAdapter(bAdapter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mReceiver != null){
			mReceiver.unregisterReceiver();
			mReceiver = null;
		}
		// Cleared so the static field no longer refers to this fragment's adapter after the
		// fragment is gone.
		bAdapter = null;
		mList = null;
		if(bList != null){
			bList.clear();
			bList = null;
		}
		if(mBannerlist != null){
			mBannerlist.clear();
			mBannerlist = null;
		}
		if(mCoverTask!=null){
			// cancel(true) may interrupt doInBackground; onProgressUpdate also checks isCancelled,
			// so progress that arrives late is dropped.
			boolean tag=mCoverTask.cancel(true);
			Log.d("ab_cover_db_CategoryFragment", "the cancle result:"+tag);
		}
		if(updateCoverReceiverTask!=null){
			updateCoverReceiverTask.cancel(true);
		}
		 // Drops pending page-change messages, including the delayed re-applies posted by the
		 // scheduler.
		 mHandler.removeCallbacksAndMessages(null);

	}

    @Override
    public void onCheckedChange(CategoryItemLayout view, int mask, boolean isChecked) {
        Log.d("ab_cover_db_CategoryFragment", "onCheckedChangeListen....." + mask);
        // Each toggle saves the state for its mask and starts a new MagicLockGetShownPictureTask,
        // so rapid toggles start one task each.
        SettingPref.saveCheckedCategory(getContext(), mask, isChecked);

        new MagicLockGetShownPictureTask(1).execute(getContext()); 

    }

	/**
	 * Reads the cover pictures from the magiclock database and updates the category items.
	 */
	private class UpdateCoverTask extends AsyncTask<Void, Object, Void> {
		private Context mContext;
		private int width;
		private int height;

		public UpdateCoverTask(Context context) {
			this.mContext = context;
			// Item size in pixels; each cover bitmap is center-cropped to this size so it fills
			// the item background.
			width = context.getResources().getDimensionPixelSize(R.dimen.item_category_width);
			height = context.getResources().getDimensionPixelSize(R.dimen.item_category_height);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if(isCancelled()){
				return null;
			}
			// try-with-resources closes the cursor even when decoding a picture throws.
			try(Cursor cursor=mContext.getContentResolver().query(Uri.parse("content://com.ralsalia.magiclock/view_cover"), null, null, null, null)
			){
			        boolean mypicExist=false;
	                // An empty view_cover posts (0, null); onProgressUpdate then calls
	                // getChildAt(-1), which returns null, so nothing changes.
	                if(cursor!=null&&(cursor.getCount()==0)){
	                    publishProgress(0,null);
	                }
	                while(cursor.moveToNext()){
						String pictureName = cursor.getString(cursor.getColumnIndex("pic_name"));
						int cat_data_id=cursor.getInt(cursor.getColumnIndex("cat_data_id"));
						// cat_data_id 1 is the own-pictures item. If no row has it, the loop ends
						// by posting (1, null), which restores that item's built-in cover.
						if(1==cat_data_id){
						    mypicExist=true;
						}
	                    // Rows with an id of 0 or below are skipped; every other row decodes its
	                    // picture off the UI thread and posts the bitmap via publishProgress.
	                    if(cat_data_id>0){
	                        Bitmap bmp = PhotoUtils.centerCropImage(width, height, Constants.MAGICLOCK_FILE_PATH+pictureName);
	                        publishProgress(cat_data_id,bmp);
	                    }
	                }
	                if(!mypicExist){
	                    publishProgress(1,null);
	                }

            } catch (Exception e) {
				// covers that cannot be read are left unchanged
			}
            return null;
        }
        
	    @Override
        protected void onProgressUpdate(Object ... values){
	        if(isCancelled()){
	            return;
	        }
	        // values[0] is the cat_data_id, which equals child index plus one; for example, id 3
	        // updates child 2.
	        int position=(Integer)values[0];
	        Bitmap bitmap=(Bitmap) values[1];
	        Log.d("ab_cover_db_CategoryFragment", position+" ==___== ");
	        View v=category.getChildAt(position-1);
	        // (1, null) restores the default own-pictures cover on child 0; any other null bitmap
	        // leaves its item unchanged.
	        if(position==1&&bitmap==null){
                View v_myPic = category.getChildAt(0);
                Drawable bg = mContext.getDrawable(R.drawable.cover_mypic);
                v_myPic.setBackground(bg);
	        }else if(v!=null&&bitmap!=null){
	           v.setBackground(new BitmapDrawable(bitmap));
	           Log.d("ab_cover_db_CategoryFragment", " ===== not null ");
	        }
	        
	    }
	}

	/**
	 * LocalBroadcastManager delivers only within this process, so only this app's code can trigger
	 * a cover reload.
	 */
	private class UpdateCoverReceiver extends BroadcastReceiver {
		private LocalBroadcastManager mLocalBroadcastManager;

		public UpdateCoverReceiver(Context context) {
			mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent == null)
			    return;
			// Each matching broadcast starts a fresh UpdateCoverTask rather than reusing one,
			// because an AsyncTask can execute only once.
			if ("com.ralsalia.magiclock.action.UPDATE_COVER".equals(intent.getAction())) {
				Log.d("ab_cover_db_CategoryFragment", "getIntnet----:" + intent.getAction());
				updateCoverReceiverTask=new UpdateCoverTask(getContext());
				updateCoverReceiverTask.execute();
			}
		}

		public void registerReceiver() {
		    IntentFilter filter = new IntentFilter("com.ralsalia.magiclock.action.UPDATE_COVER");
			mLocalBroadcastManager.registerReceiver(this, filter);
		}

		public void unregisterReceiver() {
			mLocalBroadcastManager.unregisterReceiver(this);
		}
	}

}
