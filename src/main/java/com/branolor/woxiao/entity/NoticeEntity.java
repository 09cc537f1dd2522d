/*
 * One notice row held in memory, Serializable so it can be passed in an Intent extra. Like the
 * homework row, it stores the time twice, as text and as milliseconds, plus a |-separated image
 * string. Accessors each read or write one field, and nothing keeps related fields in step.
 */
package com.branolor.woxiao.entity;

import java.io.Serializable;

/**
 * 通知（Notice 表）。ID 为 rowid，sDate 为 yyyy-MM-dd HH:mm:ss，sDate2 为毫秒，ImageIDs 以 | 分隔
 */
public class NoticeEntity implements Serializable{
	private int ID;
	private int Own_User_ID;
	private String Send_UserName;
	private String Content;
	/**
	 * sDate and sDate2 are set separately; changing one does not change the other.
	 */
	private String sDate;
	private int Readed;
	/**
	 * A long, so copying it into an int id would lose its high bits.
	 */
	private long msg_ID;
	private long sDate2;
	/**
	 * All image ids share one string, e.g. "a|b" names two; callers split it.
	 */
	private String ImageIDs;
	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public int getOwn_User_ID() {
		return Own_User_ID;
	}
	public void setOwn_User_ID(int own_User_ID) {
		Own_User_ID = own_User_ID;
	}
	public String getSend_UserName() {
		return Send_UserName;
	}
	public void setSend_UserName(String send_UserName) {
		Send_UserName = send_UserName;
	}
	public String getContent() {
		return Content;
	}
	public void setContent(String content) {
		Content = content;
	}
	public String getsDate() {
		return sDate;
	}
	public void setsDate(String sDate) {
		this.sDate = sDate;
	}
	public int getReaded() {
		return Readed;
	}
	public void setReaded(int readed) {
		Readed = readed;
	}
	public long getMsg_ID() {
		return msg_ID;
	}
	public void setMsg_ID(long msg_ID) {
		this.msg_ID = msg_ID;
	}
	public long getsDate2() {
		return sDate2;
	}
	public void setsDate2(long sDate2) {
		this.sDate2 = sDate2;
	}
	public String getImageIDs() {
		return ImageIDs;
	}
	public void setImageIDs(String imageIDs) {
		ImageIDs = imageIDs;
	}
}
