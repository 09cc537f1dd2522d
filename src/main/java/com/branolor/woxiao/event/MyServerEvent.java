/*
 * Base for events carrying an integer code in what; subclasses set it in their constructors.
 */
package com.branolor.woxiao.event;

/**
 * 服务器事件基类：what 为事件代码（ServerEvent、SocketEvent、NetworkEvent 各自定义）
 */
public class MyServerEvent {

	/**
	 * Public and mutable, so subclass constructors assign it directly.
	 */
	public int what;

	public int getWhat() {
		return what;
	}
}
