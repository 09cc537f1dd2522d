/*
 * Decodes the exit reply: the header plus a one-byte status at offset 12.
 */
package com.branolor.woxiao.protocol;

public class Exit_Resp {
	public PacketHead head;
	
	private int status;
	
	public Exit_Resp(byte[] packet){
		head = new PacketHead(packet);
		status = packet[12];
	}

	public int getStatus() {
		return status;
	}
	
	
}
