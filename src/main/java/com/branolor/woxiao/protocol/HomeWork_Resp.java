/*
 * Builds the homework delivery acknowledgement with command code 18. getBytes writes the header,
 * the 8 message-ID bytes exactly as given and a one-byte status.
 */
package com.branolor.woxiao.protocol;

import com.branolor.woxiao.util.BytesConcat;

/**
 * 消息送达确认
 */
public class HomeWork_Resp {
	public PacketHead head;
	
	/**
	 * 消息ID
	 */
	private long msg_ID;
	
	private byte[] msgIDBytes = new byte[8];
	
	private int status;

	/**
	 * Takes the sequence number from the caller instead of Sequence.getOne(). 9 is the 8-byte ID
	 * plus the status byte. getMsg_ID returns 0 until setMsg_ID is called, and that field never
	 * reaches getBytes.
	 */
	public HomeWork_Resp(byte[] msg_ID,int status,int seqID) {
		this.msgIDBytes = msg_ID;
		this.status = status;
		head = new PacketHead(9,
				18,seqID);
	}
	
	public byte[] getBytes(){
		BytesConcat bc = new BytesConcat(head.getPacketLength());
		bc.Concat(head.getBytes(), head.getBaseLength());
		bc.Concat(msgIDBytes, 8);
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

}
