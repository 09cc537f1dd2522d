/*
 * Decodes the connect reply from fixed offsets: status at 12, a 36-byte session key at 13, the
 * redirect flag at 49, a 15-byte redirect IP at 50, a two-byte port at 65 and a four-byte minimum
 * version at 67. The packet must therefore hold at least 71 bytes.
 */
package com.branolor.woxiao.protocol;

import com.branolor.woxiao.util.BitConverter;

public class Connect_Resp {
	public PacketHead head;
	
	private int sequenceID;
	/**
	 * 响应状态
	 */
	private int status;
	/**
	 * 会话唯一标识码
	 */
	private String session_Key;
	/**
	 * 是否重定向
	 */
	private int redirect;
	/**
	 * 重定向ip
	 */
	private String redirect_IP;
	/**
	 * 重定向端口
	 */
	private int redirect_Port;
	/**
	 * 限制最低版本号
	 */
	private int min_Version;
	
	public Connect_Resp(byte[] packet){
		this.head = new PacketHead(packet);
		this.sequenceID = head.getSequenceID();
		// The status and redirect fields are single signed bytes, so values from 0x80 up read as
		// negative ints.
		this.status = packet[12];
		// These strings use the platform default charset and keep any padding bytes, since nothing
		// trims them.
		this.session_Key = new String(packet,13,36);
		this.redirect = packet[49];
		this.redirect_IP = new String(packet,50,15);
		this.redirect_Port = BitConverter.bytes2Shost(packet, 65);
		this.min_Version = BitConverter.bytes2Int(packet, 67);
	}

	public PacketHead getHead() {
		return head;
	}

	public int getSequenceID() {
		return sequenceID;
	}

	public int getStatus() {
		return status;
	}

	public String getSession_Key() {
		return session_Key;
	}

	public int getRedirect() {
		return redirect;
	}

	public String getRedirect_IP() {
		return redirect_IP;
	}

	public int getRedirect_Port() {
		return redirect_Port;
	}

	public int getMin_Version() {
		return min_Version;
	}

}
