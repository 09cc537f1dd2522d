/*
 * One Users row in memory: id, mobile, password, nickname, session key, sex, login status, GPS
 * coordinates and personal message. Setters store values with no checks; only some fields have
 * getters.
 */
package com.branolor.woxiao.entity;

/**
 * 用户（Users 表）
 */
public class UserEntity {
	private int UserID;
	private String Mobile;
	private String Password;
	private String NickName;
	private String Session_Key;
	private String Sex;
	/**
	 * A plain int; this class defines no values for it.
	 */
	private int LoginStatus;
	/**
	 * The coordinates are floats, which keep only about seven significant digits.
	 */
	private float Gps_X;
	private float Gps_Y;
	private String Personal_MSG;
	public int getUserID() {
		return UserID;
	}
	public void setUserID(int userID) {
		UserID = userID;
	}
	public String getMobile() {
		return Mobile;
	}
	public void setMobile(String mobile) {
		Mobile = mobile;
	}
	public String getPassword() {
		return Password;
	}
	public void setPassword(String password) {
		Password = password;
	}
	public String getNickName() {
		return NickName;
	}
	public void setNickName(String nickName) {
		NickName = nickName;
	}
	public String getSession_Key() {
		return Session_Key;
	}
	public void setSession_Key(String session_Key) {
		Session_Key = session_Key;
	}
	public void setSex(String sex) {
		Sex = sex;
	}
	public int getLoginStatus() {
		return LoginStatus;
	}
	public void setLoginStatus(int loginStatus) {
		LoginStatus = loginStatus;
	}
	public void setGps_X(float gps_X) {
		Gps_X = gps_X;
	}
	public void setGps_Y(float gps_Y) {
		Gps_Y = gps_Y;
	}
	public void setPersonal_MSG(String personal_MSG) {
		Personal_MSG = personal_MSG;
	}
}
