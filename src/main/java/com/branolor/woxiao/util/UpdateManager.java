package com.branolor.woxiao.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.squareup.okhttp.Request;
import com.branolor.woxiao.Constants;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.MySharedPreference;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.entity.Chat_ListEntity;
import com.branolor.woxiao.entity.NoticeEntity;
import com.branolor.woxiao.event.ServerEvent;
import com.branolor.woxiao.module.MyServerHandler;
import com.branolor.woxiao.util.okhttp.OkHttpClientManager;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the server's version info. A higher remote version code shows the download dialog.
 * Otherwise the handler gets -1, so the caller continues unless the user picks 下载.
 */
public class UpdateManager {
	/* 下载中 */
	private static final int DOWN_UPDATE = 1;
	/* 下载结束 */
	private static final int DOWN_OVER = 2;
	private Context mContext;
	private Dialog noticeDialog;
	private String newVersion = "";
	private String updateMsg = "有最新的软件包哦，亲快下载吧~";
	private String apkUrl = "";
	private MySharedPreference sp;

	/**
	 * Must be set before checkUpdateInfo or showNoticeDialog, because every exit path calls the
	 * handler without a null check.
	 */
	public void setUpEventHandler(UpdateEventHandler upEventHandler) {
		this.upEventHandler = upEventHandler;
	}

	private UpdateEventHandler upEventHandler;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	// 显示更新程序对话框
	public void showNoticeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				mContext);
		builder.setTitle("软件版本更新");
		builder.setMessage(updateMsg);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Reacts only to the first back press, ignoring repeats. Returning false keeps the
				// dialog's normal back handling.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getRepeatCount() == 0) {
					upEventHandler.onUpdateHandler(-1);
				}
				return false;
			}

		});
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 用浏览器打开安装包地址
				dialog.dismiss();
				// Opens apkUrl with ACTION_VIEW, usually in a browser. The handler is not called
				// on this path.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(apkUrl));
				mContext.startActivity(intent);
			}
		});
		builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 执行进入操作
				dialog.dismiss();
				upEventHandler.onUpdateHandler(-1);
			}
		});
		noticeDialog = builder.create();
		noticeDialog.show();
	}

	// 调用获取服务器端更新信息
	public void checkUpdateInfo() {
		OkHttpClientManager.getAsyn(Constants.UPDATEAPKURL, new OkHttpClientManager.ResultCallback<String>() {
			@Override
			public void onError(Request request, Exception e) {
				upEventHandler.onUpdateHandler(-1);
			}
			@Override
			public void onResponse(String response) {
				JSONObject obj;
				// An empty body, a parse failure or any error all end with onUpdateHandler(-1).
				if (response.length() > 0) {
					try {
						obj = new JSONObject(response);
						obj = obj.getJSONObject("WoXiao");
						newVersion = obj.optString("VersionCode");
						// With VersionName "2.1" and no memo, the text is "最新版本：2.1\r\n" followed
						// by the default message. A non-empty VersionMemo replaces the default
						// message.
						updateMsg = "最新版本：" + obj.getString("VersionName")
								+ "\r\n" + updateMsg;
						if (!obj.optString("VersionMemo").equals("")) {
							updateMsg = "最新版本：" + obj.getString("VersionName")
									+ "\r\n" + obj.optString("VersionMemo");
						}
						// Both versions are compared as integers. An empty or non-numeric
						// VersionCode throws NumberFormatException, which the catch below turns
						// into -1. For example, local 12 and remote 13 show the dialog.
						if (Integer.valueOf(ToolUtils.getAPPVersion(mContext)) < Integer
								.valueOf(newVersion)) {
							apkUrl = obj.optString("apk");
							showNoticeDialog();
						} else {
							//Chat_list中添加最新版本推送
							if(MyApp.getInstance().getMySharedPreference().getLastAppVersion()<Integer.valueOf(newVersion)){
								NoticeEntity noticeEntity=new NoticeEntity();
								noticeEntity.setMsg_ID(0);
								Date now = new Date();
								noticeEntity.setsDate2(now.getTime());
								noticeEntity.setsDate(DateUtils.getDateToString(now, "yyyy-MM-dd HH:mm:ss"));
								noticeEntity.setOwn_User_ID(MyApp.getInstance().getMySharedPreference().getUserID());
								noticeEntity.setSend_UserName("系统通知");
								noticeEntity.setContent("软件版本更新\r\n"+updateMsg);
								noticeEntity.setReaded(0);						 
								WoXiaoDbHelper.getInstance(mContext).addNotice(noticeEntity);
								//加入chat_list
								Chat_ListEntity chatListEntity = new Chat_ListEntity();
								chatListEntity.setOwn_User_ID(noticeEntity.getOwn_User_ID());
								chatListEntity.setTarget_User_ID(noticeEntity.getOwn_User_ID());
								chatListEntity.setTargetType(2);
								chatListEntity.setHaveNew(1);
								chatListEntity.setPreviewMSG(noticeEntity.getContent());								
								chatListEntity.setLastDateTime(DateUtils.getDateToString(noticeEntity.getsDate(), "yyyy-MM-dd HH:mm:ss"));
								chatListEntity.setsDate2(noticeEntity.getsDate2());
								 
								// Keeps a single chat-list row of type 2 per user for system
								// notices, updating it if present, otherwise inserting it.
								if(WoXiaoDbHelper.getInstance(mContext).CheckChat_List(noticeEntity.getOwn_User_ID(),noticeEntity.getOwn_User_ID(), 2)>0){ 
		                            	WoXiaoDbHelper.getInstance(mContext).updateChat_List(chatListEntity);
								}else{
									WoXiaoDbHelper.getInstance(mContext).addChat_List(chatListEntity);
								}
								// The version is stored only after both database writes, so a
								// failure before this point lets the notice be retried next time.
								MyApp.getInstance().getMySharedPreference().setLastAppVersion(Integer.valueOf(newVersion));
								MyServerHandler.getInstance(mContext).onEventBusHelper(new ServerEvent(ServerEvent.SERVER_NOTICE, noticeEntity));
							}
							
							upEventHandler.onUpdateHandler(-1);
						}
					} catch (JSONException | NumberFormatException e) {
						e.printStackTrace();
						upEventHandler.onUpdateHandler(-1);
					}
				} else {
					upEventHandler.onUpdateHandler(-1);
				}
			}

		});
	}
	/**
	 * In the code here, -1 is the only value passed.
	 */
	public interface UpdateEventHandler {
		public void onUpdateHandler(int success);
	}
}
