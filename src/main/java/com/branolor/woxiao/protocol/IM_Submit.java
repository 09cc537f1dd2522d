/*
 * Builds an outgoing instant message, command code 13. The header is created inside getBytes
 * because its length depends on the encoded message, so each call draws a new Sequence.getOne()
 * value. The fields go in this order: source and target types, 36-byte session key, target user
 * ID, format byte, byte length, content, a 17-byte date and an 8-byte reserve.
 */
package com.branolor.woxiao.protocol;

import com.branolor.woxiao.util.BitConverter;
import com.branolor.woxiao.util.BytesConcat;

public class IM_Submit {
	private PacketHead head;
	/**
	 * 源用户类型
	 */
	private int sourceType;
	/**
	 * 目标用户类型
	 */
	private int targetType;
	/**
	 * 登陆会话标识
	 */
	private String session_Key;
	/**
	 * 目标用户ID
	 */
	private int target_UserID;
	/**
	 * 编码方式
	 */
	private MsgFMTdeclare.MessageFormate msg_Fmt;
	/**
	 * 消息内容
	 */
	private String msg;
	/**
	 * 消息发送时间
	 */
	private String sDate;

	private String reserve;

	public IM_Submit(int sourceType, int targetType, String session_Key,
			int target_UserID, MsgFMTdeclare.MessageFormate msg_Fmt, String msg,
			String sDate, String reserve) {
		this.sourceType = sourceType;
		this.targetType = targetType;
		this.session_Key = session_Key;
		this.target_UserID = target_UserID;
		this.msg_Fmt = msg_Fmt;
		this.msg = msg;
		this.sDate = sDate;
		this.reserve = reserve;
	}

	/**
	 * Leaves every field null or zero. msg, msg_Fmt, session_Key and reserve must be set before
	 * getBytes, or it throws NullPointerException.
	 */
	public IM_Submit() {

	}

	/**
	 * 合成消息包
	 * 
	 * @return
	 */
	public byte[] getBytes() {
		byte[] msgBytes = msg.getBytes(msg_Fmt.getCharset());
		// 47 is 1 + 1 + 36 + 4 + 1 + 4 for the fields before the content, so a 5-byte encoding
		// gives 5 + 47 + 17 + 8 = 77.
		head = new PacketHead(msgBytes.length + 47 + 17 + 8,
				13, Sequence.getOne());

		BytesConcat bc = new BytesConcat(head.getPacketLength());
		bc.Concat(head.getBytes(), head.getBaseLength());
		bc.Concat(new byte[] { (byte) sourceType }, 1);
		bc.Concat(new byte[] { (byte) targetType }, 1);
		// Encoded with the platform default charset, unlike the ASCII used for session keys in the
		// other builders.
		bc.Concat(session_Key.getBytes(), 36);
		bc.Concat(BitConverter.int2Bytes(target_UserID), 4);
		bc.Concat(new byte[] { (byte) msg_Fmt.getValue() }, 1);
		bc.Concat(BitConverter.int2Bytes(msgBytes.length), 4);
		bc.Concat(msgBytes, msgBytes.length);

		// 日期字段以全0填充
		bc.Concat(new byte[17], 17);

		// An empty reserve becomes 8 zero bytes.
		bc.Concat(
				"".equals(reserve) ? new byte[8] : reserve
						.getBytes(MsgFMTdeclare.MessageFormate.ASCII.getCharset()), 8);
		return bc.getBytes();
	}

	public int getSourceType() {
		return sourceType;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	public int getTargetType() {
		return targetType;
	}

	public void setTargetType(int targetType) {
		this.targetType = targetType;
	}

	public String getSession_Key() {
		return session_Key;
	}

	public void setSession_Key(String session_Key) {
		this.session_Key = session_Key;
	}

	public MsgFMTdeclare.MessageFormate getMsg_Fmt() {
		return msg_Fmt;
	}

	public void setMsg_Fmt(MsgFMTdeclare.MessageFormate msg_Fmt) {
		this.msg_Fmt = msg_Fmt;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getsDate() {
		return sDate;
	}

	public void setsDate(String sDate) {
		this.sDate = sDate;
	}

	public String getReserve() {
		return reserve;
	}

	public void setReserve(String reserve) {
		this.reserve = reserve;
	}

	public int getTarget_UserID() {
		return target_UserID;
	}

	public void setTarget_UserID(int target_UserID) {
		this.target_UserID = target_UserID;
	}
}
