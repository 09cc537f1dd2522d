/*
 * Encodes the request that registers a push token for a session: a header with command 0x0000001D,
 * a 36-byte session key, a 64-byte token and a 1-byte user type.
 */
package com.branolor.woxiao.protocol;

import com.branolor.woxiao.protocol.MsgFMTdeclare.MessageFormate;
import com.branolor.woxiao.util.BytesConcat;

public class Push_Token {
	private String session_Key;
	private String token;
	private int userType;
	public PacketHead head;
	
	/**
	 * Sets no fields, including head, and getBytes needs the head that the three-argument
	 * constructor creates.
	 */
	public Push_Token(){}

	public Push_Token(String session_Key, String token, int userType) {
		super();
		this.session_Key = session_Key;
		this.token = token;
		this.userType = userType;
		// 101 is 36+64+1, the widths written by getBytes.
		head = new PacketHead(101, 0x0000001D, Sequence.getOne());
	}
	/**
	 * 将数据转成byte[]
	 */
	public byte[] getBytes(){
		BytesConcat bc = new BytesConcat(head.getPacketLength());
		bc.Concat(head.getBytes(), head.getBaseLength());
		bc.Concat(session_Key.getBytes(MessageFormate.ASCII.getCharset()), 36);
		bc.Concat(token.getBytes(MessageFormate.ASCII.getCharset()), 64);
		bc.Concat(new byte[]{(byte) userType}, 1);
		
		return bc.getBytes();
	}
	
	public String getSession_Key() {
		return session_Key;
	}
	public void setSession_Key(String session_Key) {
		this.session_Key = session_Key;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public int getUserType() {
		return userType;
	}
	public void setUserType(int userType) {
		this.userType = userType;
	}
}
