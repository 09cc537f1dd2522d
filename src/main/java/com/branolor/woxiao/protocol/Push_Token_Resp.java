package com.branolor.woxiao.protocol;

public class Push_Token_Resp {
	public PacketHead head;
	/*
	 * 0: success. failed: 
		2: user not exist.
		7: other user type.
		39: SessionKey illegal.
	 */
	private int status;
	
	public Push_Token_Resp(byte[] bytes){
		head = new PacketHead(bytes);
		// Status is the single byte right after the 12-byte header, so the array needs at least 13
		// bytes.
		status = bytes[12];
	}
	
	public int getStatus(){
		return status;
	}
}
