/*
 * Checks whether a service with one fixed class name is running, and starts a service by class
 * with an explicit Intent. isServiceRunning looks only at that fixed name, not at the class passed
 * to startService.
 */
package com.branolor.woxiao.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

public class ServiceStatesManager
{
	public static boolean isServiceRunning(Context context) {  
	    ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);  
	    // Only the first 200 entries returned by the system are inspected.
	    for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(200)) {  
	        if ("com.branolor.woxiao.CoreService".equals(info.service.getClassName()))  
	            return true;  
	    }  
	    return false;  
	}
	
	public static void startService(Context context ,Class<?> cls)
	{
	    Intent s=new Intent(context,cls);
	    context.startService(s);
	}
}
