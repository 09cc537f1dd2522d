/*
 * Builds the acknowledgement for a delivered instant message, command code 16. The constructor
 * keeps the 8 ID bytes as given, decodes them to a long for getMsg_ID, and logs the ID, sequence
 * and status at error level. getBytes writes the header, those bytes and a one-byte status.
 */
package com.branolor.woxiao.protocol;

import com.branolor.woxiao.util.BitConverter;
import com.branolor.woxiao.util.BytesConcat;
import com.branolor.woxiao.util.LogUtil;

/**
 * 异步通讯消息送达确认包定义
 */
public class IM_Deliver_Resp {
	private PacketHead head;
	/**
	 * 消息ID
	 */
	private long msg_ID;
	/**
	 * 消息ID(字节)
	 */
	private byte[] msgIDBytes = new byte[8];
	/**
	 * 响应状态
	 */
	private int status;

	public IM_Deliver_Resp(byte[] msg_ID, int status, int seqID) {
		this.msgIDBytes = msg_ID;
		// msg_ID must hold at least 8 bytes. setMsg_ID later changes only this number, not what
		// getBytes sends.
		this.msg_ID = BitConverter.bytes2Long(msg_ID, 0);
		this.status = status;
		head = new PacketHead(
				9,
				16, seqID);
		LogUtil.e("IM_Deliver_Resp",
				"MsgID:" + BitConverter.bytes2Long(msg_ID, 0) + " SeqID:"
						+ seqID + " Status:" + status);
	}

	/**
	 * 合成消息包
	 * 
	 * @return
	 */
	public byte[] getBytes() {
		BytesConcat bc = new BytesConcat(head.getPacketLength());
		bc.Concat(head.getBytes(), head.getBaseLength());
		bc.Concat(msgIDBytes, 8);
		bc.Concat(new byte[] { (byte) status }, 1);
		return bc.getBytes();
	}

	public PacketHead getHead() {
		return head;
	}

	public void setHead(PacketHead head) {
		this.head = head;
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
