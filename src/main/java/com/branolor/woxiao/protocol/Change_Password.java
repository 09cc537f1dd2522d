/*
 * Builds the outgoing password-change request. The constructor fixes a header with length 80,
 * command code 21 and a fresh number from Sequence.getOne(). getBytes writes that header, then the
 * session key and both passwords as ASCII in fixed-width fields. The setters change the strings
 * but leave the header as it is, which matches only because every field keeps its fixed width.
 */
package com.branolor.woxiao.protocol;

import com.branolor.woxiao.util.BytesConcat;

public class Change_Password {
	/**
	 * 会话唯一标识码
	 */
	private String session_Key;
	/**
	 * 旧密码
	 */
	private String old_Password;
	/**
	 * 新密码
	 */
	private String new_Password;

	public PacketHead head;

	public Change_Password(String session_Key,String old_Password,String new_Password){
		this.session_Key = session_Key;
		this.old_Password = old_Password;
		this.new_Password = new_Password;
		// 80 is the 68 bytes written after the header (36 + 16 + 16) plus 12.
		head = new PacketHead(80,
				21,Sequence.getOne());
	}
	
	/**
	 * 合成消息包
	 * @return
	 */
	public byte[] getBytes(){
		BytesConcat bc = new BytesConcat(head.getPacketLength());
		bc.Concat(head.getBytes(), head.getBaseLength());
		bc.Concat(session_Key.getBytes(MsgFMTdeclare.MessageFormate.ASCII.getCharset()), 36);
		bc.Concat(old_Password.getBytes(MsgFMTdeclare.MessageFormate.ASCII.getCharset()), 16);
		bc.Concat(new_Password.getBytes(MsgFMTdeclare.MessageFormate.ASCII.getCharset()), 16);
		return bc.getBytes();
	}
	
	public String getSession_Key() {
		return session_Key;
	}
	public void setSession_Key(String session_Key) {
		this.session_Key = session_Key;
	}
	public String getOld_Password() {
		return old_Password;
	}
	public void setOld_Password(String old_Password) {
		this.old_Password = old_Password;
	}
	public String getNew_Password() {
		return new_Password;
	}
	public void setNew_Password(String new_Password) {
		this.new_Password = new_Password;
	}
	
}
