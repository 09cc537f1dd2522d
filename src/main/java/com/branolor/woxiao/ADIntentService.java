/*
 * Refreshes the cached welcome-screen ad in the background. updateAD starts the service with the
 * currently cached ad ID, and onHandleIntent asks the server for the current welcome ad. mHandler
 * then reconciles the reply with the local image folder and the database. The image for ad N lives
 * at adPath/welcome/ad_N.png, the same path the welcome screen loads from, so the file and the
 * database row are replaced together when the ID changes.
 */
package com.branolor.woxiao;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.ADListEntity;
import com.branolor.woxiao.module.MyHttpHandler;
import com.branolor.woxiao.util.LogUtil;
import com.branolor.woxiao.util.ToolUtils;

import java.io.File;

public class ADIntentService extends IntentService {

	private WoXiaoDbHelper dbHelper;
	private MyHttpHandler httpHandler;
	private int adID = 0;
	private final int AD_WELCOME = 0;
	private final int AD_WELCOME_DOWN = 90;
	/**
	 * Callers pass 0 when no ad is cached; the ID travels as the ADID extra, which onHandleIntent
	 * reads back with the same default.
	 */
	public static void updateAD(Context context,int adID) {
		// 启动本服务
		Intent intent = new Intent(context, ADIntentService.class);
		intent.putExtra("ADID", adID);
		context.startService(intent);
	}

	public ADIntentService() {
		// 设置服务名
		super("ADIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// 1.获取数据
			// 2.处理业务逻辑
			dbHelper = WoXiaoDbHelper.getInstance(MyApp.getInstance().getApplicationContext());
			httpHandler = new MyHttpHandler(MyApp.getInstance().getApplicationContext());
			adID = intent.getIntExtra("ADID",0);
			updateADHandler();
		}

	}

	private void updateADHandler() {
		String url = Constants.HTTPURL + "AD?CommandID=1&CType=0&ADType=0&ADID="
				+ adID;
		// The reply arrives at mHandler as a message whose what is AD_WELCOME and whose data
		// bundle carries the body under the key JSON.
		httpHandler.getHttpJson(url, mHandler, AD_WELCOME);
		LogUtil.e("ADIntentService", "updateADHandler:" + url);
	}

	/**
	 * Created when the service object is constructed, so it is bound to that thread's Looper; it
	 * uses dbHelper and httpHandler, which are only set in onHandleIntent.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LogUtil.e("ADIntentService", "json:" + msg.getData().getString("JSON"));
			if (msg.what == AD_WELCOME) {
				// A literal null body in any letter case means the server has no welcome ad, so
				// every welcome image and every ad row of type 0 is dropped.
				if("null".equals(msg.getData().getString("JSON").toLowerCase())){
					ToolUtils.deleteAllPhoto(MyApp.getInstance().getMySharedPreference().getAdPath()+"/welcome/");
					dbHelper.delADListOfADType(0);
					LogUtil.e("ADIntentService", "删除广告ao");
				}else{
					Gson gson = new Gson();
					ADListEntity ad = gson.fromJson(msg.getData().getString("JSON").trim(), ADListEntity.class);
					// Example: with cached adID 3, a server reply of 5 deletes ad_3.png and row 3,
					// downloads ad_5.png and adds row 5; with 5 and 5, only a missing file
					// triggers a new download.
					if(adID != ad.getAdID()){
						ToolUtils.deletePhotoAtPathAndName(MyApp.getInstance().getMySharedPreference().getAdPath()+"/welcome/", "ad_"+adID+".png");
						dbHelper.delADList(adID);
						httpHandler.downloadFile(ad.getAdImageURL(), MyApp.getInstance().getMySharedPreference().getAdPath()+"/welcome/", "ad_"+ ad.getAdID() + ".png", mHandler, AD_WELCOME_DOWN);
						dbHelper.addADList(ad);
					}else{
						File adfile = new File(MyApp.getInstance().getMySharedPreference().getAdPath() + "/welcome/ad_" + adID + ".png");
						if(!adfile.exists())
							httpHandler.downloadFile(ad.getAdImageURL(), MyApp.getInstance().getMySharedPreference().getAdPath()+"/welcome/", "ad_"+ adID + ".png", mHandler, AD_WELCOME_DOWN);
					}
					LogUtil.e("ADIntentService", "广告：" + adID + " " + ad.getAdID());
				}

			}else if(msg.what == AD_WELCOME_DOWN){
				LogUtil.e("ADIntentService", "90");
			}

		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.e("ADIntentService", "onCreate");
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.e("ADIntentService", "onDestroy");
	}


}
