/*
 * Builds the exit request: a header with length 48 and command code 11, then the session key in
 * ASCII in a 36-byte field. 48 is those 36 bytes plus 12.
 */
package com.branolor.woxiao.protocol;

import com.branolor.woxiao.util.BytesConcat;

public class Exit {

	/**
	 * 链接唯一标识
	 */
	private String session_Key;
	public PacketHead head;
	
	public Exit(String session_Key){
		this.session_Key = session_Key;
		head = new PacketHead(48,
				11,Sequence.getOne());
	}
	
	/**
	 * 合成消息包
	 * @return
	 */
	public byte[] getBytes(){
		BytesConcat bc = new BytesConcat(head.getPacketLength());
		bc.Concat(head.getBytes(), head.getBaseLength());
		bc.Concat(session_Key.getBytes(MsgFMTdeclare.MessageFormate.ASCII.getCharset()), 36);
		return bc.getBytes();
	}

	public String getSession_Key() {
		return session_Key;
	}

	public void setSession_Key(String session_Key) {
		this.session_Key = session_Key;
	}
	
}
