/*
 * Decodes a delivered instant message whose body after the header has fixed widths, except for the
 * content. The content's length field shifts the date, reserve and image-ID offsets. The send type
 * decides how the content is kept: type 0 becomes trimmed text in the charset named by the format
 * byte, and type 1 becomes a raw byte copy plus a 36-byte image ID read after the reserve.
 */
package com.branolor.woxiao.protocol;

import com.branolor.woxiao.util.BitConverter;

public class IM_Deliver {

	private PacketHead head;

	/**
	 * 消息体包的包ID
	 */
	private long msg_ID;
	/**
	 * 用于消息返回校验 返回校验必须原样返回
	 */
	private byte[] msgIDBytes = new byte[8];
	/**
	 * 源用户类型
	 */
	private int sourceType;
	/**
	 * 目标用户类型
	 */
	private int targetType;
	/**
	 * 0：文字， 1：图片，该字段对本次消息内容格式进行说明
	 */
	private int msg_SendType;
	/**
	 * 源用户ID
	 */
	private int from_UserID;
	/**
	 * 目标用户ID
	 */
	private int target_UserID;

	/**
	 * 编码方式
	 */
	private MsgFMTdeclare.MessageFormate msg_Fmt;
	/**
	 * 图片（二进制）或者文本消息的长度
	 */
	private int msg_Length;
	/**
	 * 文本消息内容
	 */
	private String msg;
	/**
	 * 接收时间
	 */
	private String sDate;
	/**
	 * 保留字段
	 */
	private String reserve;

	// 图片二进制内容
	private byte[] imageMSG;

	// 图片id
	private String imageID;

	public IM_Deliver(byte[] buf) {
		// 头部信息
		head = new PacketHead(buf);
		// The 8 ID bytes are decoded once as a long and also copied raw into msgIDBytes.
		msg_ID = BitConverter.bytes2Long(buf, head.getBaseLength());
		System.arraycopy(buf, head.getBaseLength(), msgIDBytes, 0, 8);
		// These type bytes are sign-extended, so 0x80 and above read as negative.
		sourceType = buf[head.getBaseLength() + 8];
		targetType = buf[head.getBaseLength() + 8 + 1];
		msg_SendType = buf[head.getBaseLength() + 8 + 1 + 1];
		// 头部之后依次为：消息ID 8字节，源用户类型 1字节，目标用户类型 1字节，发送类型 1字节
		from_UserID = BitConverter.bytes2Int(buf, head.getBaseLength()
				+ 8 + 1 + 1 + 1);
		target_UserID = BitConverter.bytes2Int(buf, head.getBaseLength()
				+ 8 + 1 + 1 + 1 + 4);
		msg_Fmt = MsgFMTdeclare.MessageFormate.getMessageFormate(buf[head.getBaseLength()
				+ 8 + 1 + 1 + 1 + 4 + 4]);
		// 接着为：源用户ID 4字节，目标用户ID 4字节，消息格式 1字节，消息长度 4字节
		msg_Length = BitConverter.bytes2Int(
				buf,
				head.getBaseLength()
						+ 8 + 1 + 1 + 1
						+ 4 + 4 + 1);
		// With base B the content starts at B+24. For a 5-byte content the date is at B+29, the
		// reserve at B+46 and, for images, the ID at B+54.
		if (msg_SendType == 0) {
			// 文本消息
			msg = new String(
					buf,
					head.getBaseLength()
							+ 8 + 1 + 1
							+ 1 + 4 + 4 + 1 + 4, msg_Length,
					msg_Fmt.getCharset()).trim();
		} else if (msg_SendType == 1) {
			// 图片消息
			imageMSG = new byte[msg_Length];
			// imageMSG gets its own copy of the bytes; a negative msg_Length has already thrown
			// NegativeArraySizeException at the allocation above.
			System.arraycopy(
					buf,
					head.getBaseLength()
							+ 8 + 1 + 1
							+ 1 + 4 + 4 + 1 + 4, imageMSG, 0, msg_Length);

		}
		// A send type other than 0 or 1 leaves msg and imageMSG null, yet the date and reserve
		// offsets still skip msg_Length bytes.
		sDate = new String(buf, head.getBaseLength()
				+ 8 + 1 + 1 + 1 + 4 + 4
				+ 1 + 4 + msg_Length, 17, MsgFMTdeclare.MessageFormate.ASCII.getCharset())
				.trim();
		// The date and reserve are always decoded as ASCII, whatever msg_Fmt says.
		reserve = new String(buf, head.getBaseLength()
				+ 8 + 1 + 1 + 1 + 4 + 4
				+ 1 + 4 + msg_Length + 17, 8, MsgFMTdeclare.MessageFormate.ASCII.getCharset())
				.trim();

		if (msg_SendType == 1) {
			// Only image messages carry this ID, so a text packet can end at the reserve field.
			imageID = new String(buf, head.getBaseLength()
					+ 8 + 1 + 1 + 1 + 4
					+ 4 + 1 + 4 + msg_Length + 17 + 8, 36,
					MsgFMTdeclare.MessageFormate.ASCII.getCharset()).trim();
		}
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

	public int getMsg_SendType() {
		return msg_SendType;
	}

	public void setMsg_SendType(int msg_SendType) {
		this.msg_SendType = msg_SendType;
	}

	public int getFrom_UserID() {
		return from_UserID;
	}

	public void setFrom_UserID(int from_UserID) {
		this.from_UserID = from_UserID;
	}

	public MsgFMTdeclare.MessageFormate getMsg_Fmt() {
		return msg_Fmt;
	}

	public void setMsg_Fmt(MsgFMTdeclare.MessageFormate msg_Fmt) {
		this.msg_Fmt = msg_Fmt;
	}

	public int getTarget_UserID() {
		return target_UserID;
	}

	public void setTarget_UserID(int target_UserID) {
		this.target_UserID = target_UserID;
	}

	public int getMsg_Length() {
		return msg_Length;
	}

	public void setMsg_Length(int msg_Length) {
		this.msg_Length = msg_Length;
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

	public byte[] getImageMSG() {
		return imageMSG;
	}

	public void setImageMSG(byte[] imageMSG) {
		this.imageMSG = imageMSG;
	}

	public String getImageID() {
		return imageID;
	}

	public void setImageID(String imageID) {
		this.imageID = imageID;
	}

	public byte[] getMsgIDBytes() {
		return msgIDBytes;
	}

	public void setMsgIDBytes(byte[] msgIDBytes) {
		this.msgIDBytes = msgIDBytes;
	}
}
