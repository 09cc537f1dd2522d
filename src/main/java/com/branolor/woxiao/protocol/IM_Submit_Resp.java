/*
 * Decodes the reply to a submitted instant message: the header plus a one-byte status at offset
 * 12.
 */
package com.branolor.woxiao.protocol;

public class IM_Submit_Resp {
	public PacketHead head;
	private int status;
	
	public IM_Submit_Resp(byte[] packet){
		head = new PacketHead(packet);
		status = packet[12];
	}

	public int getStatus() {
		return status;
	}
	
}
