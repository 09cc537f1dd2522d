/*
 * One entry of the message list: title, content, time text, a type code, an icon id whose meaning
 * follows the type, a read flag and a count. Fields are set one by one through setters with no
 * checks.
 */
package com.branolor.woxiao.entity;

/**
 * 消息列表项。Msg_Type：0 家长聊天，1 老师聊天，2 通知，3 作业，5 订阅号；
 * Msg_Icon_ID：聊天对象 ID、课程 ID、通知为本人 ID，订阅号为 0
 */
public class MessagesEntity {
	private int ID;
	private int Own_User_ID;
	private String Title;
	private String Content;
	/**
	 * Kept as the text it was set with; no parsing or formatting happens here.
	 */
	private String sDate;
	private int Readed;
	private int Msg_Type;
	/**
	 * Read together with Msg_Type: the same number names a contact, a course or the user depending
	 * on the type.
	 */
	private int Msg_Icon_ID;
	/**
	 * NoticeNum is stored as given; nothing here updates it when rows are added or read.
	 */
	private int NoticeNum;
	public void setID(int iD) {
		ID = iD;
	}
	public int getOwn_User_ID() {
		return Own_User_ID;
	}
	public void setOwn_User_ID(int own_User_ID) {
		Own_User_ID = own_User_ID;
	}
	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		Title = title;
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
	public void setReaded(int readed) {
		Readed = readed;
	}
	public int getMsg_Type() {
		return Msg_Type;
	}
	public void setMsg_Type(int msg_Type) {
		Msg_Type = msg_Type;
	}
	public int getMsg_Icon_ID() {
		return Msg_Icon_ID;
	}
	public void setMsg_Icon_ID(int msg_Icon_ID) {
		Msg_Icon_ID = msg_Icon_ID;
	}
	public int getNoticeNum() {
		return NoticeNum;
	}
	public void setNoticeNum(int noticeNum) {
		NoticeNum = noticeNum;
	}
}
