/*
 * Encodes a read receipt for a message: a 12-byte header with command 0x00000044, then the 8-byte
 * message ID and a 1-byte message type.
 */
package com.branolor.woxiao.protocol;

import com.branolor.woxiao.util.BitConverter;
import com.branolor.woxiao.util.BytesConcat;

/** 
 * 通知消息阅读反馈
 * 
*/
public class Message_Readed {
	/**
	 * 消息ID
	 */
	private long msg_ID;
	/**
	 * 消息类型
	 */
	private int messageType;
	/**
	 * 报文头信息
	 */
	public PacketHead head;
	
	public Message_Readed(long msg_ID, int messageType, int seqID) {
		super();
		this.msg_ID = msg_ID;
		this.messageType = messageType;
		// The sequence ID comes from the caller rather than Sequence.getOne(). The 9-byte body
		// holds the ID and the type.
		head = new PacketHead(8 + 1, 0x00000044, seqID);
	}
	/**
	 * 将数据转成byte[]
	 */
	public byte[] getBytes(){
		BytesConcat bc = new BytesConcat(head.getPacketLength());
		bc.Concat(head.getBytes(), head.getBaseLength());
		bc.Concat(BitConverter.long2Bytes(msg_ID), 8);
		// Only the low 8 bits of messageType are sent.
		bc.Concat(new byte[]{(byte) messageType}, 1);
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

	public int getMessageType() {
		return messageType;
	}
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
}
