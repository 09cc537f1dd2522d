/*
 * Decodes an incoming homework message by walking fixed-width fields after the header. The message
 * length read from the packet shifts every later offset, and an eight-character flag decides
 * whether an image-ID list and a reserve field follow. The format byte picks the charset for the
 * school name, student name and message text. The date, flag, image IDs and reserve use the
 * platform default charset.
 */
package com.branolor.woxiao.protocol;

import com.branolor.woxiao.util.BitConverter;

public class HomeWork {
	public PacketHead head;

	private int sequenceID;

	/**
	 * 唯一消息ID
	 */
	private long msg_ID;

	/**
	 * Raw copy of the same 8 message-ID bytes, in the byte-array form that HomeWork_Resp's
	 * constructor takes.
	 */
	private byte[] msgIDBytes = new byte[8];

	/**
	 * 消息格式
	 */
	private int msg_FMT;

	/**
	 * 发送用户ID
	 */
	private int send_UserID;

	/**
	 * 分校
	 */
	private String schoolName;

	/**
	 * 班级
	 */
	private int sectID;

	/**
	 * 科目
	 */
	private int courseID;

	/**
	 * 学生姓名
	 */
	private String studName;

	/**
	 * 消息长度
	 */
	private int msg_length;

	/**
	 * 消息内容
	 */
	private String MSG;

	/**
	 * 日期
	 */
	private String sDate;

	/**
	 * 扩展标志位，取值 “10000000” 时带有图片ID列表
	 */
	private String ext_flag;

	/**
	 * 图片ID列表长度
	 */
	private int imageIDs_length;

	/**
	 * 图片ID列表
	 */
	private String imageIDs;

	/**
	 * 保留字段
	 */
	private String reserve;

	public HomeWork(byte[] packet) {
		head = new PacketHead(packet);
		sequenceID = head.getSequenceID();
		this.msg_ID = BitConverter.bytes2Long(packet,
				head.getBaseLength());
		// Offsets from the header's base length B are: ID at B, format at B+8, sender at B+9,
		// school at B+13, class at B+43, course at B+47, student at B+48, length at B+78 and text
		// at B+82.
		System.arraycopy(packet, head.getBaseLength(), msgIDBytes, 0, 8);
		this.msg_FMT = packet[head.getBaseLength() + 8];
		MsgFMTdeclare.MessageFormate messageFormate = MsgFMTdeclare.MessageFormate
				.getMessageFormate(msg_FMT);
		this.send_UserID = BitConverter.bytes2Int(packet,
				head.getBaseLength() + 8 + 1);
		this.schoolName = new String(packet,
				head.getBaseLength() + 8 + 1 + 4,
				30,
				messageFormate.getCharset());
		this.sectID = BitConverter.bytes2Int(packet,
				head.getBaseLength() + 8 + 1 + 4
						+ 30);
		// Only one byte is read, so course values above 127 come out negative.
		this.courseID = packet[head.getBaseLength() + 8 + 1 + 4
				+ 30 + 4];
		this.studName = new String(packet,
				head.getBaseLength() + 8 + 1 + 4
						+ 30 + 4 + 1,
				30, messageFormate.getCharset());
		this.msg_length = BitConverter
				.bytes2Int(
						packet,
						head.getBaseLength() + 8 + 1 + 4
								+ 30
								+ 4
								+ 1
								+ 30);
		this.MSG = new String(packet,
				head.getBaseLength() + 8 + 1 + 4
						+ 30 + 4 + 1
						+ 30 + 4, msg_length,
				messageFormate.getCharset());
		// With msg_length 10, the date starts at B+92 and the flag at B+109.
		this.sDate = new String(packet, head.getBaseLength() + 8 + 1
				+ 4 + 30 + 4 + 1
				+ 30 + 4 + msg_length, 17);
		this.ext_flag = new String(packet,
				head.getBaseLength() + 8 + 1 + 4
						+ 30 + 4 + 1
						+ 30 + 4 + msg_length
						+ 17, 8);
		// 如果存在扩展字段，执行下面代码
		if ("10000000".equals(ext_flag)) {
			this.imageIDs_length = BitConverter
					.bytes2Int(
							packet,
							head.getBaseLength()
									+ 8
									+ 1
									+ 4
									+ 30
									+ 4
									+ 1
									+ 30
									+ 4
									+ msg_length + 17 + 8);
			// The image IDs start at B+111+msg_length, and the 8-byte reserve follows after
			// imageIDs_length more bytes.
			this.imageIDs = new String(packet,
					head.getBaseLength() + 8 + 1 + 4
							+ 30 + 4 + 1
							+ 30 + 4
							+ msg_length + 17 + 8 + 4, imageIDs_length);
			this.reserve = new String(packet, head.getBaseLength()
					+ 8 + 1 + 4 + 30 + 4
					+ 1 + 30 + 4 + msg_length
					+ 17 + 8 + 4 + imageIDs_length, 8);
		}
	}

	public int getSequenceID() {
		return sequenceID;
	}

	public long getMsg_ID() {
		return msg_ID;
	}

	public int getSend_UserID() {
		return send_UserID;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public int getSectID() {
		return sectID;
	}

	public int getCourseID() {
		return courseID;
	}

	public String getStudName() {
		return studName;
	}

	public String getMSG() {
		return MSG;
	}

	public String getsDate() {
		return sDate;
	}

	public String getReserve() {
		return reserve;
	}

	public byte[] getMsgIDBytes() {
		return msgIDBytes;
	}

	public void setMsgIDBytes(byte[] msgIDBytes) {
		this.msgIDBytes = msgIDBytes;
	}

	public String getExt_flag() {
		return ext_flag;
	}

	public int getImageIDs_length() {
		return imageIDs_length;
	}

	public String getImageIDs() {
		return imageIDs;
	}

}
