/*
 * Reads the top activity of the foremost running task from the system ActivityManager and
 * classifies it for this app. getActivityStatus maps it to an ActivityStatus value and falls back
 * to ACTIVITY_NOTHING on any exception. isChatActivity only compares the class name and lets
 * exceptions reach the caller.
 */
package com.branolor.woxiao.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

public class ActivityManagerUtils {
	/** 
	 * 获取当前Activity的状态 
	 */  
	public static ActivityStatus getActivityStatus(Context context){
		ActivityStatus activityStatus = ActivityStatus.ACTIVITY_NOTHING;
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
			// getRunningTasks(1) returns at most one task, so an empty list throws here and is
			// caught below as ACTIVITY_NOTHING.
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity;  
			if(cn.getPackageName().equals("com.branolor.woxiao")){
				if(cn.getClassName().equals("com.branolor.woxiao.ui.LoginActivity")){
					activityStatus = ActivityStatus.ACTIVITY_LOGIN;
				}else{
					activityStatus = ActivityStatus.ACTIVITY_MAIN;
				}
			}
		} catch (Exception e) {
			activityStatus = ActivityStatus.ACTIVITY_NOTHING;
		}
		return activityStatus;
	}  

	public enum ActivityStatus{
		/**
		 * The numeric status does not follow declaration order: ACTIVITY_LOGIN has ordinal 0 but
		 * status 1.
		 */
		ACTIVITY_LOGIN("ACTIVITY_LOGIN",1),ACTIVITY_NOTHING("ACTIVITY_NOTHING",0),ACTIVITY_MAIN("ACTIVITY_MAIN",2);
		private String statuskeys;
		private int status;
		ActivityStatus(String statuskeys,int status){
			this.statuskeys=statuskeys;
			this.status=status;
		}
		public int getStatus(){
			return status;
		}
		public String getStatuskeys(){
			return statuskeys;
		}
	}

	public static boolean isChatActivity(Context context){  
		boolean isTrue = false;
		// There is no try block here, unlike getActivityStatus, so an empty task list or a
		// system-service failure throws to the caller.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;  
		if(cn.getClassName().equals("com.branolor.woxiao.ui.ChatActivity")){
			isTrue = true;
		}
		return isTrue;
	} 

}
