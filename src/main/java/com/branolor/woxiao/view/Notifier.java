package com.branolor.woxiao.view;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.SpannableString;
import android.widget.RemoteViews;

import com.branolor.woxiao.Constants;
import com.branolor.woxiao.MyApp;
import com.branolor.woxiao.R;
import com.branolor.woxiao.db.WoXiaoDbHelper;
import com.branolor.woxiao.ui.MainActivity;
import com.branolor.woxiao.util.DateUtils;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The static state is shared by all callers. notifyNum counts messages since the last clear().
 */
public class Notifier {
	public static NotificationManager mNotificationManager;	
	public static int notifyNum=0;
	/**
	 * Always posts under Constants.NOTIFY_ID, so each call replaces the previous notification. The
	 * third call since clear() shows "您有3条新信息".
	 */
	public static void setMessageNotification(Context ctx) {  
        Notification mNotification = new Notification(R.mipmap.notify_ico, ctx.getResources().getText(R.string.app_name),  
                System.currentTimeMillis());  
        // 通知的声音和震动效果  
        mNotification.defaults |= Notification.DEFAULT_SOUND;   
        mNotification.defaults |= Notification.DEFAULT_VIBRATE;   
        RemoteViews contentView = new RemoteViews(ctx.getPackageName(),  
                R.layout.view_notify);   
        notifyNum++;
        contentView.setTextViewText(R.id.notify_view_txttitle, "您有"+notifyNum+"条新信息");   
        contentView.setTextViewText(R.id.notify_view_txtsdate,
				DateUtils.getCurrentDateTime("yyyy-MM-dd HH:mm"));
        mNotification.contentView = contentView;   
        Intent intent = new Intent(ctx,  MainActivity.class);// MainActivity  
        intent.setAction("NOTIFICCATION");  
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification here share one
        // PendingIntent that opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,  
                intent, PendingIntent.FLAG_UPDATE_CURRENT);  
        mNotification.contentIntent = contentIntent;  
        mNotificationManager = (NotificationManager) ctx  
                .getSystemService(Context.NOTIFICATION_SERVICE);  
        mNotificationManager.notify(Constants.NOTIFY_ID, mNotification);
    }
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public static void setmNotificationManager(Context ctx,int notifyID,String title,SpannableString content) {
		// The else branch serves API levels below 16, where Notification.Builder.build() does not
		// exist.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			Intent intent = new Intent(ctx, MainActivity.class);// MainActivity
			intent.setAction("NOTIFICCATION");
			PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			Notification mNotification = new Notification.Builder(ctx)
					.setContentTitle(title)
					.setContentText(content)
					.setSmallIcon(R.mipmap.notify_ico)
					.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(),R.mipmap.applogo))
					.setContentIntent(contentIntent).setDefaults(Notification.DEFAULT_ALL).build();// 4.1+
			mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			// Callers choose notifyID, and reusing an ID replaces that notification.
			mNotificationManager.notify(notifyID, mNotification);
		} else {
			Notification mNotification = new Notification(
					R.mipmap.notify_ico, ctx
							.getResources().getText(R.string.app_name),
					System.currentTimeMillis());
			// 通知的声音和震动效果
			mNotification.defaults |= Notification.DEFAULT_SOUND;
			mNotification.defaults |= Notification.DEFAULT_VIBRATE;
			RemoteViews contentView = new RemoteViews(ctx.getPackageName(),
					R.layout.view_notify2);
			// Only this legacy branch advances notifyNum.
			notifyNum++;
			contentView.setTextViewText(R.id.notify_view_txttitle, title);
			contentView.setTextViewText(R.id.notify_view_txtsdate,
					DateUtils.getDateToString(DateUtils.getNowDate(), "yyyy-MM-dd HH:mm"));
			contentView.setTextViewText(R.id.notify_view_content,content);
			mNotification.contentView = contentView;
			Intent intent = new Intent(ctx, MainActivity.class);// MainActivity
			intent.setAction("NOTIFICCATION");
			PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotification.contentIntent = contentIntent;
			mNotificationManager = (NotificationManager) ctx
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.notify(notifyID, mNotification);
		}
		// 更新桌面图标上的未读数
		int numNotily= WoXiaoDbHelper.getInstance(ctx).getChat_ListNotifyNum(MyApp.getInstance().getMySharedPreference().getUserID());
		ShortcutBadger.applyCount(ctx, numNotily);
	}
	/**
	 * If no notification has been posted yet, the manager is null and only the counter is reset.
	 */
	public static void clear() { 
    	notifyNum=0; 
        if (mNotificationManager!=null) { 
        	mNotificationManager.cancelAll(); 
        } 
    } 
}
