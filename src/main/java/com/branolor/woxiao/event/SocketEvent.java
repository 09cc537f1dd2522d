/*
 * Socket event with a code in what and an optional message; the one-argument constructor leaves
 * msg null.
 */
package com.branolor.woxiao.event;

/**
 * Socket连接事件：0 已连接，1 断开后重连，2 连接异常（msg 为异常信息）
 */
public class SocketEvent extends MyServerEvent {

	private String msg;

	public SocketEvent(int what) {
		this.what = what;
	}

	public SocketEvent(int what, String msg) {
		this.what = what;
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
