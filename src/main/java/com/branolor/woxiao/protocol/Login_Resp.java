package com.branolor.woxiao.protocol;

import com.branolor.woxiao.util.BitConverter;

/**
 * response to login.
 */
public class Login_Resp {
	/**
	 * sequence identification of packet
	 */
	private int sequenceID;
	public PacketHead head;
	/*
	 * success: 0.
	 * failed ,then close socket:
	 		2: user not exist.
			3: password not right.
			4: app OS error.
			5: app version error.
			6: user type error.
			8: parental control error.
			9: not allow outer net login.
			13: other client land speed limit.
			30: parental control service is not open.
			31: other client login.
	 */
	private int status;
	
	private int userID;
	/**
	 * 登陆令牌
	 */
	private String session_Key;
	/**
	 * 是否要重定向。为1时，重定向IP，端口
	 */
	private int redirect;
	
	private String redirect_IP;
	
	private int redirect_Port;
		
	/**
	 * 需要更新的最小APP版本
	 */
	private int min_Version;
	
	/**
	 * Fixed layout after the 12-byte header: status at 12, user ID at 13–16, 36-byte session key
	 * at 17–52, redirect flag at 53, 15-byte IP at 54–68, port at 69–70 and minimum version at
	 * 71–74. The array needs at least 75 bytes.
	 */
	public Login_Resp(byte[] bytes){
		head = new PacketHead(bytes);
		sequenceID = head.getSequenceID();
		status = bytes[12];
		userID = BitConverter.bytes2Int(bytes, 13);
		// Decoded with the platform default charset and not trimmed.
		session_Key = new String(bytes, 17, 36);
		redirect = bytes[53];
		redirect_IP = new String(bytes, 54, 15);
		redirect_Port = BitConverter.bytes2Shost(bytes, 69);
		min_Version = BitConverter.bytes2Int(bytes, 71);
	}

	public int getSequenceID() {
		return sequenceID;
	}

	public PacketHead getHead() {
		return head;
	}

	public int getStatus() {
		return status;
	}

	public int getUserID() {
		return userID;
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
