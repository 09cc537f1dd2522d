package com.branolor.woxiao.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * Holds one partial CPU wake lock and one high-performance Wi-Fi lock. Neither is
 * reference-counted, so a single release frees each lock.
 */
public class WakeLockManager {
    private PowerManager.WakeLock wakeLock = null;//电源管理锁
    private WifiManager.WifiLock wifiLock = null;//wifi锁
    public static    WakeLockManager instance = null;	
    private Context mContext;
    public WakeLockManager(Context context) {
		mContext = context;	
	} 
	/**
	 * Keeps the context from the first call. Later callers' contexts are ignored.
	 */
	public static WakeLockManager getInstance(Context context) {
		if ( instance == null ) {
			synchronized (WakeLockManager.class) {
				if (instance == null) {
					instance = new WakeLockManager(context);
				}
			}
		}
		return instance;
	}	
	//申请设备电源锁和wifi锁,防止设备休眠
	@SuppressWarnings("deprecation")
	public void acquireWakeLock()
	{
		// Each lock is created and acquired only while its field is null, so repeated calls do not
		// re-acquire.
		if (null == wakeLock)
		{
			LogUtil.d("WakeLockManager", "Acquiring wake lock");
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			//PARTIAL_WAKE_LOCK:保持CPU 运转，屏幕和键盘灯可能是关闭的。
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, getClass().getCanonicalName());
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
		}
		if(null == wifiLock)
		{
			WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getClass().getCanonicalName());
			wifiLock.setReferenceCounted(false);
			wifiLock.acquire();
		}
	}
	
	//释放设备电源锁和wifi锁
	public void releaseWakeLock()
	{
		// A field is cleared only when its lock is still held.
		if (null != wakeLock && wakeLock.isHeld())
		{
			LogUtil.d("WakeLockManager", "release wake lock");
			wakeLock.release();
			wakeLock = null;
		}
		if(null != wifiLock && wifiLock.isHeld() )
		{
			wifiLock.release();
			wifiLock = null;
		}
	}
}
