/*
 * Backs a grid of pictures with a cursor, keeping one ItemInfo per row _id so a row's decoded
 * picture and selection state survive view recycling. bindView fills that cache on a row's first
 * bind, decodes the icon blob, and appends matching entries to cPic and the static tPic.
 * deleteOption drains the selected ids, drops their cached entries, and gives the ids to a
 * background task. That task changes rows through the content resolver in batches, using "_id IN
 * (?,...)" selections built by getQuestionMarkSelection.
 */
package com.ralsalia.magiclock.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.GridView;

import com.ralsalia.magiclock.Constants;
import com.ralsalia.magiclock.R;
import com.ralsalia.magiclock.db.MagiclockProvider;
import com.ralsalia.magiclock.model.ItemInfo;
import com.ralsalia.magiclock.model.TagPic;
import com.ralsalia.magiclock.utils.SettingPref;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MagicLockBaseAdapter extends CursorAdapter{

	private static final String TAG = "ab_db_Mypic_BaseAdapter";

	/**
	 * Static, so every instance shares it, and each constructor replaces it with a new empty list.
	 * Its entries are index-aligned with cPic, because deleteOption removes the same index from
	 * both lists.
	 */
	public static List<TagPic> tPic = null;
	private List<ItemInfo> cPic = null;

	/**
	 * Cache keyed by the _id string. Entries are created in bindView and removed only by
	 * deleteOption or finalize.
	 */
	private Map<String, ItemInfo> mDatas = null;
	private ArrayList<String> mSelectedIds = null;

	public MagicLockBaseAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		mDatas = new HashMap<String, ItemInfo>();
		mSelectedIds = new ArrayList<String>();

		cPic = new ArrayList<ItemInfo>();
		tPic = new ArrayList<TagPic>();
	}

	/**
	 * Returns the live list rather than a copy, so whatever a caller puts in it is exactly what
	 * deleteOption deletes and clearAll unselects.
	 */
	public ArrayList<String> getSelectedIdlist() {
		return mSelectedIds;
	}

	/**
	 * The selection-flag child is stored as the item's tag so bindView can reach it without a
	 * lookup. Any inflation failure is logged and null is returned.
	 */
	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		try {
			View itemView;
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.magiclock_base_item, parent, false);

			View selectedFlag = itemView.findViewById(R.id.mfi_selected_flag);
			itemView.setTag(selectedFlag);
			Log.d(TAG,"****** [newView] create view ******");
			return itemView;
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e, e);
			return null;
		}
	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		try {
			View selectedFlag = (View) view.getTag();
			String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
			// Using the row _id as the view id lets clearAll find this item through
			// list.findViewById. An id that is not numeric throws here and is caught below.
			view.setId(Integer.valueOf(id));
			ItemInfo data = mDatas.get(id);
			// cpData.id stays null when the row is already cached, and the condition below uses
			// that to skip decoding.
			ItemInfo cpData = new ItemInfo();
			if (data == null) {
				data = new ItemInfo();
				mDatas.put(id, data);
				data.id = id;
				data.picName = cursor.getString(cursor.getColumnIndexOrThrow("pic_name"));
				data.isSelected = mSelectedIds.contains(id);
				data.like = cursor.getInt(cursor.getColumnIndexOrThrow("favorite"))==1;

				cpData.id = id;
				cpData.like = cursor.getInt(cursor.getColumnIndexOrThrow("favorite"))==1;
				cpData.picName = cursor.getString(cursor.getColumnIndexOrThrow("pic_name"));
			}
			// Entries are appended to cPic and tPic only at the first bind of this id, with its
			// decoded picture. Rebinding a cached row adds nothing.
			if (data.picture == null && cpData.id != null) {
				// The blob is decoded twice, so cPic and mDatas hold separate Drawable objects for
				// the same picture.
				cpData.picture = getDrawable(context, cursor.getBlob(cursor.getColumnIndexOrThrow("icon")));
				data.picture = getDrawable(context, cursor.getBlob(cursor.getColumnIndexOrThrow("icon")));
				cPic.add(cpData);

				TagPic tagPic = new TagPic(false, false);
				tagPic.setPicName(cpData.picName);
				tPic.add(tagPic);
			}
			selectedFlag.setVisibility(data.isSelected ? View.VISIBLE : View.GONE);
			// Puts the cached ItemInfo on the flag view, replacing the flag's earlier empty tag.
			selectedFlag.setTag(data);
			if (data.picture != null) {
				view.setBackground(data.picture);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e, e);
		}
	}

	/**
	 * Any exception from the cursor gives 0 instead of propagating to the grid.
	 */
	@Override
	public long getItemId(int position) {
		try {
			return super.getItemId(position);
		} catch (Exception e) {
			Log.w(TAG, "[getItemId] Exception: " + e, e);
			return 0;
		}
	}

	/**
	 * The byte[] blob is converted into Bitmap, and then it is generated the Drawable object from the Bitmap.
	 */
	private Drawable getDrawable(Context context, final byte[] blob) {
		// A null blob or context yields null. BitmapFactory returns null for bytes it cannot
		// decode, which leaves a BitmapDrawable with no bitmap.
		Drawable pic = null;
		if (blob != null && context != null) {
			Bitmap image = BitmapFactory.decodeByteArray(blob, 0, blob.length, null);
			pic = new BitmapDrawable(context.getResources(), image);
		}
		return pic;
	}

	public void deleteMyPictures(final Activity context, CharSequence title) {
		deleteOption(context, title, true);
	}

	/**
	 * Snapshots the selected ids into an array before the list is cleared. For each id it removes
	 * the first cPic entry with that id and the same index in tPic. Example: with cPic ids [5,7,9]
	 * and 7 selected, index 1 is removed from both lists.
	 */
	private void deleteOption(final Activity context, CharSequence title, boolean isPicture) {
		int num = mSelectedIds.size();
		String[] ids = new String[num];
		for (int i = 0; i < num; i++) {
			String key = mSelectedIds.get(i);
			ids[i] = key;
			Log.d(TAG, "[deleteOption] id=" + key);
			mDatas.remove(key);
			for (int j = 0; j < cPic.size(); j++) {
				if (key.equals(cPic.get(j).id)) {
					Log.d(TAG, "[deleteOption] position=" + j);
					cPic.remove(j);
					tPic.remove(j);
					break;
				}
			}
		}
		mSelectedIds.clear();
		if (isPicture) {
			// The id array is wrapped as a single varargs element, so doInBackground reads it as
			// params[0].
			new DeleteMyPicture(context, title, num).execute(new String[][]{ids});
		} else {
			new DeleteFavoriteTask(context, title, num).execute(new String[][]{ids});
		}
	}

	public void clearAll(GridView list) {
		if (mSelectedIds == null) {
			return;
		}

		for (Iterator<String> iterator = mSelectedIds.iterator(); iterator.hasNext();) {
			String sId = iterator.next();
			ItemInfo data = mDatas.get(sId);
			data.isSelected = false;
			// Only items currently on screen have a view to find. For rows without one, the miss
			// is logged and just the cached flag is reset.
			View v = list.findViewById(Integer.valueOf(sId));
			if (v != null) {
				v.findViewById(R.id.mfi_selected_flag).setVisibility(View.GONE);
			} else {
				Log.e(TAG, "[clearAll] v is null");
			}
		}
		mSelectedIds.clear();
	}

	private abstract class BaseAsyncTask extends AsyncTask<String[], Integer, Boolean> {

		Activity mContext = null;
		/**
		 * Checked by the delete loops between ids. Nothing shown here sets it to true.
		 */
		boolean mCancelOperation = false;

		public BaseAsyncTask(final Activity context, CharSequence title, int num) {
			mContext = context;
		}
	}

	private class DeleteFavoriteTask extends BaseAsyncTask {

		public DeleteFavoriteTask(final Activity context, CharSequence title, int num) {
			super(context, title, num);
		}

		@Override
		protected Boolean doInBackground(String[]... params) {
			// Clears favorite and icon for each id, then reports success only if at least one row
			// changed.
			boolean ret = false;
			try {
				String[] ids = params[0];
				int totalNum = ids.length;
				Log.d(TAG,"DeleteFavoriteTask [doInBackground] ids=" +Arrays.deepToString(ids));
				ContentValues values = new ContentValues();
				values.put("favorite", 0);
				values.put("icon", (byte[])null);
				int updatedNum = 0;
				String selection = null;
				int i = 0;
				ArrayList<String> whereArgs = new ArrayList<String>();
				Log.d(TAG, "[doInBackground] totalNum=" +totalNum);
				// The 50-placeholder selection is built only when a full batch can occur. Example:
				// for 120 ids, the updates at i=50 and i=100 use it, and the remaining 20 ids are
				// sent afterwards with a 20-placeholder selection.
				if (totalNum >= 50) {
					selection = getQuestionMarkSelection(50);
					Log.d(TAG,"DeleteFavoriteTask [doInBackground] selection=" + selection);
				}
				// update in batches of 50 ids
				while ((i < totalNum) && (mCancelOperation == false)) {
					whereArgs.add(ids[i]);
					i++;
					Log.d(TAG,"DeleteFavoriteTask [doInBackground] i=" +i +"; i % NUM=" +i % 50 );
					if (i % 50 == 0) {
						updatedNum += batchUpdateFavorites(values, selection, whereArgs);
					}
				}
				int notUpdateNum = whereArgs.size();
				if (notUpdateNum > 0) {
					String restSelection = getQuestionMarkSelection(notUpdateNum);
					updatedNum += batchUpdateFavorites(values, restSelection, whereArgs);
				}
				Log.d(TAG,"[batchUpdateFavorites]updatedNum=" +updatedNum);
				if (updatedNum > 0) {
					ret = true;
					mContext.getContentResolver().notifyChange(MagiclockProvider.FavoriteView.CONTENT_URI, null);
				}
			} catch (Exception e) {
				Log.e(TAG, "[doInBackground] Exception: " + e, e);
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.d(TAG, "[DeleteFavoriteTask RESULT:" + result);
			if (result) {
				// On success, the shown-picture task is started with the activity.
				new MagicLockGetShownPictureTask().execute(mContext);
			}
			super.onPostExecute(result);
		}

		private int batchUpdateFavorites(ContentValues values, String selection, ArrayList<String> whereArgs) {

			// The arguments are copied before clearing because the same list is reused to collect
			// the next batch.
			String[] curIds = whereArgs.toArray(new String[0]);
			whereArgs.clear();
			return mContext.getContentResolver().update(MagiclockProvider.Picture.CONTENT_URI, values, selection, curIds);
		}
	}

	private class DeleteMyPicture extends BaseAsyncTask {
		public DeleteMyPicture(final Activity context, CharSequence title, int num) {
			super(context, title, num);
		}

		@Override
		protected Boolean doInBackground(String[]... params) {
			Cursor cur = null;
			try {
				String[] ids = params[0];
				int totalNum = ids.length;
				Log.d(TAG, "[doInBackground] totalNum=" +totalNum);
				// All ids are queried in one selection. Only rows that still exist are visited.
				String selection = getQuestionMarkSelection(totalNum);
				Log.d(TAG,"DeleteMyPicture [doInBackground] selection=" + selection);
				cur = mContext.getContentResolver().query(MagiclockProvider.Picture.CONTENT_URI, new String[] {"_id",
						"pic_name", "icon_path"}, selection, ids, null);
				int idIndex = cur.getColumnIndexOrThrow("_id");
				int fileIndex = cur.getColumnIndexOrThrow("pic_name");
				int i = 0;
				int updatedNum = 0;
				ArrayList<String> deleteIds = new ArrayList<String>();
				while ((cur.moveToNext() == true) && (mCancelOperation == false)) {
					String sId = cur.getString(idIndex);
					String path = Constants.getFolderPath(mContext, TAG);
					String name = cur.getString(fileIndex);
					// i counts every visited row, including those whose file failed to delete. A
					// flush at a multiple of 30 can therefore hold fewer than 30 ids.
					i++;
					boolean deleted = deleteFile(path + name);
					// If the file cannot be removed, the database row is kept, so rows are never
					// deleted while their files remain.
					if (!deleted) {
						Log.d(TAG, "DeleteMyPicture=>[doInBackground] " +path + name +" delete fail!");
						continue;
					}
					deleteIds.add(sId);
					// remove database rows in batches of 30
					if (i % 30 == 0) {
						if (deleteIds.size() > 0) {
							updatedNum += deleteRows(deleteIds);
						}
					}
				}
				// Flushes ids left over from the last partial batch.
				int notUpdateNum = deleteIds.size();
				if (notUpdateNum > 0) {
					updatedNum += deleteRows(deleteIds);
				}
				if (updatedNum > 0) {
					mContext.getContentResolver().notifyChange(MagiclockProvider.MypicView.CONTENT_URI, null);
					// The lock screen is refreshed only when rows were deleted and the setting is
					// on.
					if (SettingPref.isMagicOn(mContext)) {
						notifyLockscreen();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "[doInBackground] Exception: " + e, e);
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
			// Always returns null, and no onPostExecute is overridden here.
			return null;
		}

		private void notifyLockscreen() {
			// Counts selected category rows matching the literal category name. The shown-picture
			// task starts only when at least one row is found.
			Cursor cur = mContext.getContentResolver().query(MagiclockProvider.Category.CONTENT_URI, new String[] { "_id" },
					"cat=? AND selected=?", new String[] {"Tct-Mypic", "1"}, null);
			if (cur != null && cur.getCount() > 0) {
				// The thread pool executor lets this task run alongside other tasks instead of
				// queueing behind them on the serial executor.
				new MagicLockGetShownPictureTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContext);
			}
			if (cur != null) {
				cur.close();
			}
		}

		private int deleteRows(ArrayList<String> deleteIds) {
			// The placeholder count equals the list size, so every id binds to one "?". The list
			// is cleared afterwards to start the next batch.
			String deleteSelection = getQuestionMarkSelection(deleteIds.size());
			String[] deleteArr = deleteIds.toArray(new String[0]);
			int count = mContext.getContentResolver().delete(MagiclockProvider.Picture.CONTENT_URI, deleteSelection, deleteArr);
			deleteIds.clear();
			return count;
		}

		private boolean deleteFile(String picPath) {
			try {
				File file = new File(picPath);
				// A missing or read-only file fails canWrite and yields false without trying the
				// delete.
				if (file.canWrite()) {
					boolean deleted = file.delete();
					if (deleted) {
						return true;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "[deleteFile] Exception: " + e, e);
			}
			return false;
		}
	}

	private String getQuestionMarkSelection(int num) {
		StringBuilder whereBuilder = new StringBuilder();
		String[] questionMarks = new String[num];
		Arrays.fill(questionMarks, "?");
		// Example: num=3 gives "_id IN (?,?,?)". The id values themselves are passed as selection
		// arguments.
		whereBuilder.append("_id IN (").append(TextUtils.join(",", questionMarks)).append(")");
		return whereBuilder.toString();
	}

	@Override
	protected void finalize() {
		// Detaches each cached drawable from its callback so the drawables no longer point at the
		// views they were drawn on, then empties the cache.
		if (mDatas != null) {
			Collection<ItemInfo> collectValues = mDatas.values();
			ArrayList<ItemInfo> newList = new ArrayList<ItemInfo>(collectValues);
			for (int i = 0; i < newList.size(); i++) {
				ItemInfo data = newList.get(i);
				if (data != null) {
					Drawable picture = data.picture;
					if (picture != null) {
						picture.setCallback(null);
					}
				}
			}
			mDatas.clear();
		}

		// cPic holds its own Drawable copies, so these need the same detaching as the cache above.
		if (cPic != null) {
			for (int i = 0; i < cPic.size(); i++) {
				ItemInfo data = cPic.get(i);
				if (data != null) {
					Drawable picture = data.picture;
					if (picture != null) {
						picture.setCallback(null);
					}
				}
			}
			cPic.clear();
		}
	}
}
