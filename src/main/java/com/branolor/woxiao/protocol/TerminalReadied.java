/*
 * Encodes the client's signal that it can now receive notices: a header with command 0x00000024,
 * then the 36-byte ASCII session key. Each instance takes a fresh sequence number.
 */
package com.branolor.woxiao.protocol;

import com.branolor.woxiao.protocol.MsgFMTdeclare.MessageFormate;
import com.branolor.woxiao.util.BytesConcat;

/**
 * 客户端通知服务器，可以接收通知信息，“可以忙”
 * 通常用在，新消息达到客户端的时候，UI层还没有就绪，无法显示。
 * 可以在UI层，就绪后，接着发送本包，服务器将立即发送各种通知消息。
 * 
 */
public class TerminalReadied {
	
	private String session_Key;
	
	public PacketHead head;
	
	
	public TerminalReadied(String session_Key) {
		super();
		this.session_Key = session_Key;
		// The body length of 36 matches the single field written by getBytes. setSession_Key does
		// not rebuild the header, since the field width stays fixed.
		head = new PacketHead(36, 0x00000024, Sequence.getOne());
	}
	/**
	 * 转换成byte[]
	 */
	public byte[] getBytes(){
		BytesConcat bc = new BytesConcat(head.getPacketLength());
		bc.Concat(head.getBytes(), head.getBaseLength());
		bc.Concat(session_Key.getBytes(MessageFormate.ASCII.getCharset()), 36);
		
		return bc.getBytes();
	}

	public String getSession_Key() {
		return session_Key;
	}

	public void setSession_Key(String session_Key) {
		this.session_Key = session_Key;
	}
}
