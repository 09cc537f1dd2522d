/*
 * Holds one ad: id and type as ints, play time as an int count of seconds, and image and target
 * URLs as strings. Each accessor only reads or writes its field, with no checks.
 */
package com.branolor.woxiao.entity;

/**
 * 广告。由 Gson 填充，字段名即 JSON 键名；adPlayTime 单位为秒
 */
public class ADListEntity {
	/**
	 * An int field whose key is missing from the JSON stays 0, which cannot be told apart from a
	 * real 0.
	 */
	private int adID;
	private int adType;
	private int adPlayTime;
	private String adImageURL;
	private String adURL;
	public int getAdID() {
		return adID;
	}
	public void setAdID(int adID) {
		this.adID = adID;
	}
	public int getAdType() {
		return adType;
	}
	public void setAdType(int adType) {
		this.adType = adType;
	}
	public int getAdPlayTime() {
		return adPlayTime;
	}
	public void setAdPlayTime(int adPlayTime) {
		this.adPlayTime = adPlayTime;
	}
	public String getAdImageURL() {
		return adImageURL;
	}
	public void setAdImageURL(String adImageURL) {
		this.adImageURL = adImageURL;
	}
	public String getAdURL() {
		return adURL;
	}
	public void setAdURL(String adURL) {
		this.adURL = adURL;
	}
}
