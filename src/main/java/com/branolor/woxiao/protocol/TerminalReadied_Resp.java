/*
 * Parses a reply whose status is the single signed byte right after the 12-byte header.
 */
package com.branolor.woxiao.protocol;

/**
 * 
 * 客户端通知服务器首条通知消息已经处理完毕 
 *
 */
public class TerminalReadied_Resp {
	public PacketHead head;
	/**
	 * 错误码
	 * 0:成功
	 */
	private int status;
	
	public TerminalReadied_Resp(byte[] bytes){
		head = new PacketHead(bytes);
		status = bytes[12];
	}
	
	public int getStatus(){
		return status;
	}
}
