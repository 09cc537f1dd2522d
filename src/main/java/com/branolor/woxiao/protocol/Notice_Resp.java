/*
 * Encodes the client's acknowledgement of a notice: a header with command 0x00000014, the 8
 * message-ID bytes and a 1-byte status.
 */
package com.branolor.woxiao.protocol;

import com.branolor.woxiao.util.BytesConcat;

/**
 * 
 * 客户端通知服务器已经收到该通知消息，完成一定流程后，服务器将不会再重复推送该条消息。
 * 
 *
 */
public class Notice_Resp {
	/**
	 * 消息ID
	 */
	private long msg_ID;
	
	private byte[] msgIDBytes = new byte[8];
	/**
	 * 错误码
	 * 0:成功
	 * 39：非法的SessionKey
	 */
	private int status;
	
	public PacketHead head;

	public Notice_Resp(byte[] msg_ID, int status, int seqID) 
	{
		super();
		// The caller's array is stored by reference, not copied, so any later change to it shows
		// up in getBytes.
		msgIDBytes = msg_ID;
		this.status = status;
		head = new PacketHead(8+1, 0x00000014, seqID);
	}
	/**
	 * 转换成byte[]
	 */
	public byte[] getBytes(){
		BytesConcat bc = new BytesConcat(head.getPacketLength());
		bc.Concat(head.getBytes(), head.getBaseLength());
		bc.Concat(msgIDBytes, 8);
		// Only the low 8 bits of status are sent.
		bc.Concat(new byte[]{(byte) status}, 1);
		return bc.getBytes();
	}
	
	public long getMsg_ID() {
		return msg_ID;
	}

	public void setMsg_ID(long msg_ID) {
		this.msg_ID = msg_ID;
	}

	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}

	public byte[] getMsgIDBytes() {
		return msgIDBytes;
	}

	public void setMsgIDBytes(byte[] msgIDBytes) {
		this.msgIDBytes = msgIDBytes;
	}
}
