/*
 * Decodes the reply to a password change: the header plus a one-byte status read at offset 12.
 */
package com.branolor.woxiao.protocol;

public class Change_Password_Resp {
	public PacketHead head;
	private int status;
	
	public Change_Password_Resp(byte[] packet){
		head = new PacketHead(packet);
		status = packet[12];
	}

	public int getStatus() {
		return status;
	}
	
}
