package com.branolor.woxiao.event;

/**
 * 网络状态事件：0 断开，1 连接中，2 已恢复
 */
public class NetworkEvent extends MyServerEvent {

	/**
	 * Codes 0–2 also mean other things in SocketEvent; only the class tells them apart.
	 */
	public NetworkEvent(int what) {
		this.what = what;
	}
}
