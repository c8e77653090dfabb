/*
 * Serves lock-screen pictures to a bound client over a Messenger whose handler keeps the rotation
 * and like/pin state in static fields. Message 10 stores the client's replyTo and falls through to
 * 12 and then 13. Message 13 advances the index cyclically and replies with what=13 carrying the
 * next Bundle, or the pinned picture instead. Messages 14 and 15 change like, pin and dislike
 * state both in the list and in MagiclockProvider's picture table, and 16 switches shake
 * detection. A started intent with the CHANGE action takes the same path as message 13.
 */
package com.ralsalia.magiclock.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.ralsalia.magiclock.Constants;
import com.ralsalia.magiclock.R;
import com.ralsalia.magiclock.activity.MagicLockGetShownPictureTask;
import com.ralsalia.magiclock.activity.MagicLockLoadPictureTask;
import com.ralsalia.magiclock.db.MagiclockProvider;
import com.ralsalia.magiclock.util.PhotoUtils;
import com.ralsalia.magiclock.utils.SettingPref;
import com.ralsalia.magiclock.utils.ShakeManager;
import com.ralsalia.magiclock.utils.Utils;

import java.util.ArrayList;

public class BootCompletedService extends Service {
	public static ArrayList<Bundle> mList;
	/**
	 * Index of the last picture sent; starting at -1 makes the first send use entry 0.
	 */
	public static int index = -1;
	public static int pinIndex = -1;
	public static boolean mPin = false;
	public static boolean mPinLike = false;
	public static String pinName;
	public static String picCurrent;
	public static boolean mGray;
	/**
	 * Reply channel to the client, set only by message 10, so replies depend on a connect message
	 * having arrived first.
	 */
	private Messenger mReply;
	private int oldIndex = -1;
	private Context mContext;
	/**
	 * Category id cached by getCatId and sent as "cat_data_id" with the pinned picture.
	 */
	private int pinTypeId = 0;
	private int pinColor = 0;
	private Handler dataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10: // client connect
				Log.d("ab_ui_pin_BCS", "client req_connect success");
				// No break here, so connecting immediately sends a picture through the case 13
				// path.
				mReply = msg.replyTo;
				// fall through: reply with the current picture
			case 12: // client update request
				Log.d("ab_ui_pin_BCS", "client req_update");
				// fall through
			case 13: // send next picture to client
				// A null list sends nothing, while an empty list sends an empty what=13 reply and
				// clears picCurrent.
				if (mList == null)
					return;
				else if (mList.isEmpty()) {
					Message result = Message.obtain();
					result.what = 13;
					picCurrent = null;
					try {
						mReply.send(result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Message result = Message.obtain();
					result.what = 13;
					// Wraps around the list: with 3 entries, index goes -1→0, 1→2, 2→0.
					index = (index + 1) % mList.size();
					Bundle data = mList.get(index);
					Log.d("ab_ui_pin_BCS", "the num of list is:" + mList.size());

					// The pinned picture replaces the rotated one only while its name is still in
					// the list with a nonzero category; getCatId also fills pinTypeId used below,
					// and index still advances.
					if (mPin && (getCatId(pinName) != 0)) {
						picCurrent = pinName;
						Bundle pinData = new Bundle();
						pinData.putBoolean("gray", mGray);
						pinData.putString("name", pinName);
						pinData.putString("author", null);
						pinData.putString("animation", null);
						pinData.putBoolean("pin", true);
						pinData.putBoolean("like", mPinLike);
						pinData.putInt("cat_data_id", pinTypeId);
						result.setData(pinData);
						try {
							mReply.send(result);
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					} else {
						// The list's own Bundle is changed in place, so it keeps the current gray
						// flag and pin=false for later sends.
						data.putBoolean("gray", mGray);
						data.putBoolean("pin", false);
						picCurrent = data.getString("name");
						result.setData(data);
						try {
							mReply.send(result);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case 14: // update favourite / pin state
				// Points index at the pinned picture so the change applies to it rather than to
				// the last rotated entry; if names repeat, the last match wins.
				if (pinName != null) {
					for (int i = 0; i < mList.size(); i++) {
						Bundle pinPic = mList.get(i);
						if (pinName.equals(pinPic.getString("name"))) {
							index = i;
						}
					}
				}
				Bundle data = mList.get(index);
				// arg1 carries the like flag and arg2 the pin flag, with 1 meaning true.
				boolean pinState = msg.arg2 == 1;
				boolean like = msg.arg1 == 1;
				// The database is written only when the like state actually changes, and a pinned
				// picture's like is mirrored into mPinLike.
				if (data.getBoolean("like") != like) {
					data.putBoolean("like", like);
					updateFavourite(like, data.getString("name"));
					if (pinState)
						mPinLike = like;
				}
				if (pinState != mPin) {
					data.putBoolean("pin", pinState);					
					// The pin row is picked by picCurrent, the name last sent, which then becomes
					// pinName or is cleared.
					updatePin(picCurrent, pinState);
					mPin = pinState;
					if (pinState) {
						pinName = picCurrent;
						mPinLike = like;
					}
					else
						pinName = null;
				}			
				break;
			case 15: // dislike current picture
				if (mList.isEmpty()) 					
					picCurrent = null;
				
				// Marks the current picture as disliked and unpinned, then queues message 13 so
				// the client receives the next picture.
				updateDisFavourite(true, picCurrent);
				mPin = false;
				dataHandler.sendEmptyMessage(13);
				break;			
			case 16: // shake listener on/off
				// Shake detection is registered only when requested and no picture is pinned;
				// every other case unregisters it.
				if (msg.arg1 == 1 && !mPin) {
					ShakeManager.registerSensor(mContext);
				} else {ShakeManager.unregisterSensor(); }
				break;			
			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		if (Utils.isDeviceProvisioned(mContext)) {
			Log.d("ab_ui_pin_BCS", "-----onCreate-----------[checkResumeMediaData]");
			new MagicLockLoadPictureTask().execute(mContext);
		}	
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind wraps the same handler, so all clients share one rotation state and the single
		// mReply.
		return (new Messenger(dataHandler)).getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every path returns START_NOT_STICKY, so the system does not restart the service to
		// redeliver an intent.
		if (intent == null)
			return START_NOT_STICKY;
		Context context = getApplicationContext();
		if (!SettingPref.isMagicOn(context))
			return START_NOT_STICKY;

		Log.d("ab_ui_pin_BCS", "[onStartCommand] intent=" + intent);
		if ("com.ralsalia.magiclock.action.CHANGE".equals(intent.getAction())) {
		    dataHandler.sendEmptyMessage(13);
		}		
		return START_NOT_STICKY;
	}

	private void updateFavourite(boolean like, String picName) {
		ContentValues values = new ContentValues();
		// Liking stores favorite=1 and a thumbnail center-cropped to the dimension resources
		// (fallback 171×273), while unliking stores 0 and leaves icon untouched.
		if (like) {
			values.put("favorite", 1);
			Bitmap bp;
			// The source file depends on the user-locked state: unlocked reads from
			// MAGICLOCK_FILE_PATH, and locked reads from a category subfolder chosen through
			// getCatId.
			if(!Utils.isUserLocked(mContext)){
				bp = PhotoUtils.centerCropImage(PhotoUtils.getIntFromXml(mContext,
						R.dimen.magiclock_fav_item_width, 171),
						PhotoUtils.getIntFromXml(mContext,
								R.dimen.magiclock_fav_item_height, 273),
						Constants.MAGICLOCK_FILE_PATH + picName);
            }else{
              int catId = getCatId(picName);
		      bp = PhotoUtils.centerCropImage(PhotoUtils.getIntFromXml(mContext,
				   R.dimen.magiclock_fav_item_width, 171),
				    PhotoUtils.getIntFromXml(mContext,
							 R.dimen.magiclock_fav_item_height, 273),
						Constants.MAGICLOCK_BBPIC_PATH + Constants.CategoryList[catId-2] + "/" + picName);
		  }
          // The bitmap is flattened into the values before recycle, since recycle releases its
          // pixels.
          values.put("icon", PhotoUtils.flattenBitmap(bp));
		  if(bp!=null)
			bp.recycle();
		} else {
			values.put("favorite", 0);
		}
		mContext.getContentResolver().update(MagiclockProvider.Picture.CONTENT_URI, values, "pic_name=?" , new String[] { picName });
	}

	private void updateDisFavourite(boolean dislike, String picName) {
		ContentValues values = new ContentValues();
		values.put("favorite", -1);
		values.put("pin", false);
		// Disliking sets favorite to -1 and clears pin in the same update, matched by pic_name.
		mContext.getContentResolver().update(MagiclockProvider.Picture.CONTENT_URI, values, "pic_name=?" , new String[] { picName });
		// Re-runs the shown-picture task with 0 after the dislike is written.
		new MagicLockGetShownPictureTask(0).execute(mContext);
	}

	private void updatePin(String picName, boolean pin) {
		ContentValues values = new ContentValues();
		values.put("pin", pin);
		
		mContext.getContentResolver().update(MagiclockProvider.Picture.CONTENT_URI, values, "pic_name=?" , new String[] { picName });
	}
		
	/**
	 * Returns the cat_data_id of the first list entry whose name matches and caches it in
	 * pinTypeId; it returns 0 when nothing matches and then leaves pinTypeId as it was.
	 */
	private int getCatId(String pinName) {
		for (int i = 0; i < mList.size(); i++) {
			Bundle pinPic = mList.get(i);
			if (pinName.equals(pinPic.getString("name"))) {
				 pinTypeId = pinPic.getInt("cat_data_id");
				return pinTypeId;
			}
		}
		return 0;
	}

}
