/*
 * Builds the connect request with command code 3, and either constructor fixes the header length.
 * getBytes writes the header, the ASCII session key, a constant byte 1, the right-aligned OS
 * version, the app version and the user type. Only when extension info is present does it add that
 * info's length and UTF-8 bytes. setExtendInfo recomputes the length and rebuilds the header while
 * keeping its sequence number, so the declared length follows the body.
 */
package com.branolor.woxiao.protocol;

import com.branolor.woxiao.util.BitConverter;
import com.branolor.woxiao.util.BytesConcat;

public class Connect {
	/**
	 * 会话唯一标识码
	 */
	private String session_Key;

	/**
	 * 操作系统版本号（右对齐）
	 */
	private String os_Version;
	/**
	 * 应用版本号
	 */
	private int app_Version;
	/**
	 * 用户类型
	 */
	private int userType;
	/**
	 * Holds the byte count of extendInfo in UTF-8, not its character count. It stays 0 with the
	 * four-argument constructor, and then getBytes skips the optional block.
	 */
	private int extendInfo_Length = 0;
	/**
	 * 扩展信息
	 */
	private String extendInfo;

	public PacketHead head;

	public Connect(String session_Key, String os_Version, int app_Version,
			int userType) {
		this.session_Key = session_Key;
		this.os_Version = os_Version;
		this.app_Version = app_Version;
		this.userType = userType;
		// 64 is the fixed body 36 + 1 + 10 + 4 + 1 = 52 plus 12.
		head = new PacketHead(64,
				3, Sequence.getOne());
	}
	
	public Connect(String session_Key, String os_Version, int app_Version,
			int userType, String extendInfo) {
		this.session_Key = session_Key;
		this.os_Version = os_Version;
		this.app_Version = app_Version;
		this.userType = userType;
		this.extendInfo = extendInfo;
		// This counts encoded bytes, so a two-character Chinese string takes 6 bytes and the
		// header length becomes 74. A null extendInfo throws NullPointerException here.
		this.extendInfo_Length = extendInfo
				.getBytes(MsgFMTdeclare.MessageFormate.UTF8.getCharset()).length;
		// 68 is 64 plus the 4-byte length prefix written before the extension bytes.
		head = new PacketHead(
				extendInfo_Length
						+ 68,
				3, Sequence.getOne());
	}
	
	/**
	 * 合成消息包
	 * @return
	 */
	public byte[] getBytes(){
		BytesConcat bc = new BytesConcat(head.getPacketLength());
		bc.Concat(head.getBytes(), head.getBaseLength());
		bc.Concat(session_Key.getBytes(MsgFMTdeclare.MessageFormate.ASCII.getCharset()), 36);
		bc.Concat(new byte[]{1}, 1);
		bc.Concat(os_Version.getBytes(MsgFMTdeclare.MessageFormate.ASCII.getCharset()), 10,BytesConcat.StringAlign.right);
		bc.Concat(BitConverter.int2Bytes(app_Version), 4);
		bc.Concat(new byte[]{(byte)userType}, 1);
		if(extendInfo_Length >0){
			bc.Concat(BitConverter.int2Bytes(extendInfo_Length), 4);
			bc.Concat(extendInfo.getBytes(MsgFMTdeclare.MessageFormate.UTF8.getCharset()), extendInfo_Length);
		}
		return bc.getBytes();
	}

	public String getSession_Key() {
		return session_Key;
	}

	public void setSession_Key(String session_Key) {
		this.session_Key = session_Key;
	}

	public String getOs_Version() {
		return os_Version;
	}

	public void setOs_Version(String os_Version) {
		this.os_Version = os_Version;
	}

	public int getApp_Version() {
		return app_Version;
	}

	public void setApp_Version(int app_Version) {
		this.app_Version = app_Version;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public String getExtendInfo() {
		return extendInfo;
	}

	public void setExtendInfo(String extendInfo) {
		this.extendInfo = extendInfo;
		this.extendInfo_Length = extendInfo
				.getBytes(MsgFMTdeclare.MessageFormate.UTF8.getCharset()).length;
		// Reuses the current sequence number instead of drawing a new one.
		head = new PacketHead(extendInfo_Length + 68, 3, head.getSequenceID());
	}
	
}
