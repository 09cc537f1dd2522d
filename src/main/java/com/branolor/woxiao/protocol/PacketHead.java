/*
 * Represents the 12-byte header at the start of every packet: total length, command ID and
 * sequence ID, each 4 bytes. One constructor builds it from a body length for outgoing packets,
 * and the other reads it from received bytes. Both keep the encoded 4-byte arrays that getBytes
 * writes back out.
 */
package com.branolor.woxiao.protocol;

import com.branolor.woxiao.util.BitConverter;
import com.branolor.woxiao.util.BytesConcat;

public class PacketHead {
	/**
	 * Packet Packet header of length
	 */
	public static int BaseLength = 12;
	
	/**
	 * Packet Packet header of length
	 */
	private final int baseLength = 12;
	
	/**
	 * 数据包指令长度
	 */
	private int packetLength = 0;

	/**
	 * 数据包指令编码
	 */
	private int commandID = 0;
	
	/**
	 * 数据包流水号
	 */
	private int sequenceID = 0;
	
	private byte[] packetlengthData = new byte[4];
	private byte[] commandData = new byte[4];;
	private byte[] sequenceIDData = new byte[4];;

	/* 
	 * 构造函数，产生数据包头。
	 * bodyLength：包的具体内容的长度。不包括包头12个字节。
	 */
	public PacketHead(int bodyLength, int commandID, int sequenceID){
		// packetLength includes the header, so a 9-byte body gives 21.
		this.packetLength = BaseLength + bodyLength;
		this.commandID = commandID;
		this.sequenceID = sequenceID;
		packetlengthData = BitConverter.int2Bytes(packetLength);
		commandData = BitConverter.int2Bytes(this.commandID);
		sequenceIDData = BitConverter.int2Bytes(this.sequenceID);
	}
	/**
	 * 解析转换成Packet
	 * @param bytes
     */
	public PacketHead(byte[] bytes){
		// A buffer shorter than 12 bytes does not throw; it leaves every field at 0 and the arrays
		// zeroed.
		if(bytes.length >= getBaseLength()){//Head
			System.arraycopy(bytes, 0, packetlengthData, 0, 4);
			System.arraycopy(bytes, 4, commandData, 0, 4);
			System.arraycopy(bytes, 8, sequenceIDData, 0, 4);
			packetLength = BitConverter.bytes2Int(packetlengthData, 0);
			commandID = BitConverter.bytes2Int(commandData, 0);
			sequenceID = BitConverter.bytes2Int(sequenceIDData, 0);
		}
	}
	
	public int getBaseLength(){
		return this.baseLength;
	}
	
	public int getPacketLength() {
		return packetLength;
	}
	
	public int getCommandID() {
		return commandID;
	}
	
	public int getSequenceID() {
		return sequenceID;
	}
	
	/**
	 * 小于规定的长度的包，被认为非法
	 * @param bytes
	 * @return
	 */
	public static boolean PacketValidate(byte[] bytes){
		int packLength = BitConverter.bytes2Int(bytes, 0);
		// Returns true only when the buffer holds at least the declared length and that length is
		// at most 1024. For example, 88 declared in a 100-byte buffer passes, while 2000 declared
		// fails.
		return (bytes.length >= packLength && packLength <= 1024);
	}
	/**
	 * 返回数据添加基本头信息
     */
	public byte[] getBytes(){
		// The buffer is sized by the instance baseLength, while lengths are computed from the
		// static BaseLength; both are 12.
		BytesConcat bc = new BytesConcat(baseLength);
		bc.Concat(packetlengthData, 4);
		bc.Concat(commandData, 4);
		bc.Concat(sequenceIDData, 4);
		return bc.getBytes();
	}
}
