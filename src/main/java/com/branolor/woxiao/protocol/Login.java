/*
 * Builds the client's login request. The constructors fix the body length and take a fresh
 * sequence number, and getBytes writes the 12-byte header and then fixed-width fields in a set
 * order. The password is sent as its MD5Util digest, not as plain text. An optional UTF-8
 * extension can be supplied through the six-argument constructor or setExtendInfo; it is appended
 * after its own 4-byte length, and both paths rebuild the header so its length matches.
 */
package com.branolor.woxiao.protocol;

import com.branolor.woxiao.protocol.MsgFMTdeclare.MessageFormate;
import com.branolor.woxiao.util.BitConverter;
import com.branolor.woxiao.util.BytesConcat;
import com.branolor.woxiao.util.BytesConcat.StringAlign;
import com.branolor.woxiao.util.MD5Util;

public class Login {
	private String login_Name;
	private String login_Password;
	private String os_Version;
	private int app_Version;
	private int userType;
	private String extendInfo;
	
	private int extendInfo_Length = 0;
	
	public PacketHead head;

	public Login(String login_Name, String login_Password, String os_Version,
			int app_Version, int userType) {
		super();
		this.login_Name = login_Name;
		this.login_Password = login_Password;
		this.os_Version = os_Version;
		this.app_Version = app_Version;
		this.userType = userType;
		// 48 is the sum of the field widths written in getBytes (16+16+1+10+4+1), and command
		// 0x00000001 marks a login. Each new instance uses up one sequence number.
		head = new PacketHead(48, 0x00000001, Sequence.getOne());
	}
	
	public Login(String login_Name, String login_Password, String os_Version,
			int app_Version, int userType, String extendInfo) {
		super();
		this.login_Name = login_Name;
		this.login_Password = login_Password;
		this.os_Version = os_Version;
		this.app_Version = app_Version;
		this.userType = userType;
		this.extendInfo = extendInfo;
		// The length is counted in UTF-8 bytes, not characters, because that is the encoding
		// getBytes writes. For example, two 3-byte characters give 6, so the body becomes
		// 48+4+6=58.
		extendInfo_Length = extendInfo.getBytes(MessageFormate.UTF8.getCharset()).length;
		head = new PacketHead(48 + 4 + extendInfo_Length, 0x00000001, Sequence.getOne());
	}
	
	public byte[] getBytes(){
		BytesConcat bc = new BytesConcat(head.getPacketLength());
		bc.Concat(head.getBytes(), head.getBaseLength());
		bc.Concat(login_Name.getBytes(MessageFormate.ASCII.getCharset()), 16);
		bc.Concat(MD5Util.MD5(login_Password), 16);
		bc.Concat(new byte[]{0x01}, 1);
		bc.Concat(os_Version.getBytes(MessageFormate.ASCII.getCharset()), 10, StringAlign.right);
		bc.Concat(BitConverter.int2Bytes(app_Version), 4);
		bc.Concat(new byte[]{(byte) userType}, 1);
		// The 4-byte length prefix and the extension are written only for a non-zero byte length,
		// which matches the 48-byte body set by the five-argument constructor.
		if(extendInfo_Length > 0){
			bc.Concat(BitConverter.int2Bytes(extendInfo_Length), 4);
			bc.Concat(extendInfo.getBytes(MessageFormate.UTF8.getCharset()), extendInfo_Length);
		}
		return bc.getBytes();
	}

	public String getLogin_Name() {
		return login_Name;
	}

	public void setLogin_Name(String login_Name) {
		this.login_Name = login_Name;
	}

	public String getLogin_Password() {
		return login_Password;
	}

	public void setLogin_Password(String login_Password) {
		this.login_Password = login_Password;
	}

	public String getOs_Version() {
		return os_Version;
	}

	public void setOs_Version(String os_Version) {
		this.os_Version = os_Version;
	}

	public int getApp_Version() {
		return app_Version;
	}

	public void setApp_Version(int app_Version) {
		this.app_Version = app_Version;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public String getExtendInfo() {
		return extendInfo;
	}

	public void setExtendInfo(String extendInfo) {
		this.extendInfo = extendInfo;
		extendInfo_Length = extendInfo.getBytes(MessageFormate.UTF8.getCharset()).length;
		// The header is rebuilt for the new length but keeps the existing sequence ID, so changing
		// the extension does not use up a new number.
		head = new PacketHead(48 + 4 + extendInfo_Length, 0x00000001, head.getSequenceID());
	}
}
