/*
 * Parses a pushed notice from a received packet in one pass. After the 12-byte header come an
 * 8-byte message ID, a 1-byte charset code, a 40-byte sender name, a 4-byte message length, the
 * message, a 17-byte date and an 8-byte flag. When the flag reads 10000000, a length-prefixed
 * image ID list and 8 reserved bytes follow.
 */
package com.branolor.woxiao.protocol;

import com.branolor.woxiao.protocol.MsgFMTdeclare.MessageFormate;
import com.branolor.woxiao.util.BitConverter;

public class Notice {
	private int sequenceID;
	public PacketHead head;
	/** 
	  * 消息ID
	*/ 
	private long MSG_ID;  
	
	/** 
	  * 消息ID buffer
	*/ 
	private byte[] msgIDBytes = new byte[8];
	
	/** 
	 * 消息格式
	*/ 
	private MessageFormate MSG_FMT;
	
	/** 
	  * 发布者用户名
	*/ 
	private String send_UserName;
	
	/** 
	  * 消息长度
	*/ 
	private int MSG_length;
	
	/** 
	  * 消息内容
	*/ 
	private String MSG;
	
	/** 
	  * 消息发送日期
	*/ 
	private String sDate;
	
	/** 
	  * 附加数据标识
	*/ 
	private String ext_flag; //为10000000的时候，表示存在后附加数据。
	
	/** 
	  * 附加数据-图片ID列表内容的长度
	*/ 
	private int imageIDs_length;
	
	/** 
	  * 附加数据-图片ID列表内容
	*/ 
	private String imageIDs;
	
	/** 
	  * 附加数据-未定义内容
	*/ 
	private String reserve; //未定义内容
	
	public Notice(byte[] bytes)
	{
		head = new PacketHead(bytes);
		sequenceID = head.getSequenceID();
		MSG_ID = BitConverter.bytes2Long(bytes, head.getBaseLength()); 
		// These are the same 8 bytes as MSG_ID, kept raw so they can be sent back byte for byte.
		System.arraycopy(bytes, head.getBaseLength(), msgIDBytes, 0, 8);
		MSG_FMT = MessageFormate.getMessageFormate(bytes[head.getBaseLength() + 8]);
		// The sender name and the message use the charset named by the format byte. trim strips
		// leading and trailing characters up to U+0020, which removes zero or space padding.
		send_UserName = new String(bytes, head.getBaseLength() + 8 + 1, 40, MSG_FMT.getCharset()).trim();
		MSG_length = BitConverter.bytes2Int(bytes, head.getBaseLength() + 8 + 1 + 40);
		// The trailing 25 bytes leave room for the date and the flag. For example, in a 100-byte
		// packet the message starts at offset 65, so lengths above 100-65-25=10 are rejected.
		checkFieldLength(bytes, head.getBaseLength() + 8 + 1 + 40 + 4, MSG_length, 17 + 8);
		MSG = new String(bytes, head.getBaseLength() + 8 + 1 + 40 + 4, MSG_length, MSG_FMT.getCharset()).trim();
		// No charset is passed here, so the date and the flag are decoded with the platform
		// default charset.
		sDate = new String(bytes, head.getBaseLength() + 8 + 1 + 40 + 4 + MSG_length, 17).trim();
		ext_flag = new String(bytes, head.getBaseLength() + 8 + 1 + 40 + 4 + MSG_length + 17, 8);
		if ("10000000".equals(ext_flag))
		{
			imageIDs_length = BitConverter.bytes2Int(bytes, head.getBaseLength() + 8 + 1 + 40 + 4 + MSG_length + 17 + 8);
			checkFieldLength(bytes, head.getBaseLength() + 8 + 1 + 40 + 4 + MSG_length + 17 + 8 + 4, imageIDs_length, 8);
			imageIDs = new String(bytes, head.getBaseLength() + 8 + 1 + 40 + 4 + MSG_length + 17 + 8 + 4, imageIDs_length);
			reserve = new String(bytes, head.getBaseLength() + 8 + 1 + 40 + 4 + MSG_length + 17 + 8 + 4+imageIDs_length,8);
		}
	}

	/**
	 * Comparing the length with the space left, instead of adding offset and length, stops a huge
	 * declared length from overflowing int and passing the check. Negative lengths are rejected as
	 * well.
	 */
	private static void checkFieldLength(byte[] bytes, int offset, int length, int trailing) {
		if (length < 0 || offset > bytes.length || length > bytes.length - offset - trailing) {
			throw new IllegalArgumentException("Invalid field length in packet: " + length);
		}
	}

	public int getSequenceID() {
		return sequenceID;
	}

	public long getMSG_ID() {
		return MSG_ID;
	}

	public String getMSG() {
		return MSG;
	}
	
	public String getSend_UserName() {
		return send_UserName;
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

	public String getImageIDs() {
		return imageIDs;
	}
	
}
