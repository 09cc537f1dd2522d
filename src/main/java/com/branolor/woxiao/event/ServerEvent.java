/*
 * Event that carries a numeric code in the inherited what field plus an optional payload. The
 * one-argument constructor leaves obj null.
 */
package com.branolor.woxiao.event;

public class ServerEvent extends MyServerEvent{

	/**
	 * The codes are not contiguous, so compare against these constants rather than against ranges.
	 */
	public final static int SERVER_LOGIN = 0;
	public final static int SERVER_CONNECT = 1;
	public final static int SERVER_EXIT = 2;
	public final static int SERVER_HOMEWORK = 3;
	public final static int SERVER_NOTICE = 4;
	public final static int SERVER_CHAT = 8;
	public final static int SERVER_CONTACTS = 9;
	public final static int SERVER_SUBSCRIPTION = 11;
	public Object obj;


	public ServerEvent(int what,Object obj) {
		this.what = what;
		this.obj = obj;
	}

	public ServerEvent(int what) {
		this.what = what;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

}
