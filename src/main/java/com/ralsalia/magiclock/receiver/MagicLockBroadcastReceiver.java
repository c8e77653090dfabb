/*
 * Reacts to connectivity changes and media mounts, but only while the setting checked by
 * SettingPref.isMagicOn is on. Each action is handled on its own new thread. That thread reads the
 * "down_resume" flag from the "mglk-flickr-pref" preferences and, when it is set, starts
 * MagicLockBackService with the NEED_RESUME action. A media mount also starts a picture task, and
 * which one depends on network state, the picture folder, the provisioning state and that flag.
 */
package com.ralsalia.magiclock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.Log;

import com.ralsalia.magiclock.Constants;
import com.ralsalia.magiclock.activity.MagicLockGetShownPictureTask;
import com.ralsalia.magiclock.activity.MagicLockLoadPictureTask;
import com.ralsalia.magiclock.service.MagicLockBackService;
import com.ralsalia.magiclock.utils.SettingPref;
import com.ralsalia.magiclock.utils.Utils;

public class MagicLockBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "ab_bb_Receiver";

	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
		// The setting is checked before the action, so while it is off no action is handled or
		// logged.
		if (!SettingPref.isMagicOn(context)) {
			return;
		}
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			Log.d(TAG, "onReceive action__:" + ConnectivityManager.CONNECTIVITY_ACTION);
			checkResumeStatus(context);
		} else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
			Log.d(TAG, "onReceive action----:" + Intent.ACTION_MEDIA_MOUNTED);
			checkResumeMediaData(context);
		} else {
			Log.d(TAG, "[onReceive] unknown action = " + action);
			return;
		}
		
	}

	private void checkResumeMediaData(final Context context) {
		// The network check, file check and preference read run off the receiver's thread, and
		// onReceive returns without waiting for them.
		new Thread(new Runnable(){

			@Override
			public void run() {
				// If the network is unfit for download or the picture folder is absent, the resume
				// flag is not read at all, but the shown picture is still refreshed below.
				if (!Utils.isNetworkOkForDownload(context)
						|| !Constants.isFileExist(
								Constants.getFolderPath(context, TAG), TAG)) {
					// Network not ok or folder missing, no need to resume

					Log.d(TAG, "[checkResumeMediaData] no need check download service.");
					
					// An unprovisioned device gets the load task, and a provisioned one gets the
					// shown-picture task.
					if (!Utils.isDeviceProvisioned(context)) {
						new MagicLockLoadPictureTask().execute(context);
					}else{
						new MagicLockGetShownPictureTask().execute(context);
					}
					
				} else {
					SharedPreferences sp = context.getSharedPreferences(
							"mglk-flickr-pref",
							Context.MODE_PRIVATE);
					// The flag defaults to false, so a key that was never written means no resume.
					boolean isDownloadResume = sp.getBoolean(
							"down_resume", false);
					Log.d(TAG, "[checkResumeMediaData].isDownloadResume = "+isDownloadResume);
					if(isDownloadResume){
						// When resuming, the shown-picture task is built with 0 before the service
						// starts, whereas the no-resume branch uses the no-argument constructor.
						new MagicLockGetShownPictureTask(0).execute(context);
						//start magiclock service to resume download
						Intent it = new Intent(context, MagicLockBackService.class);
						it.setAction("com.ralsalia.magiclock.NEED_RESUME");
						context.startService(it);
					}else{
						new MagicLockGetShownPictureTask().execute(context);
					}
				}
			}
			
		}).start();
	}
	
	private void checkResumeStatus(final Context context) {
		new Thread(){
			public void run() {
				// A connectivity change only resumes downloads: it starts no picture task, and
				// nothing happens when the network is unfit.
				if (Utils.isNetworkOkForDownload(context)) {
					SharedPreferences sp = context.getSharedPreferences(
							"mglk-flickr-pref",
							Context.MODE_PRIVATE);
					boolean isDownloadResume = sp.getBoolean(
							"down_resume", false);
					Log.d(TAG, "[checkResumeStatus].isDownloadResume="+isDownloadResume);
					if(isDownloadResume){
						//start magiclock service to resume download
						Intent it = new Intent(context, MagicLockBackService.class);
						it.setAction("com.ralsalia.magiclock.NEED_RESUME");
						context.startService(it);
					}
				}
			};
		}.start();
	}
}
