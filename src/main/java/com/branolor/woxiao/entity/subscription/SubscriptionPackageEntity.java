/*
 * Mutable holder for one subscription entry and the ArticlePackageEntity items attached to it,
 * with plain accessors and no validation.
 */
package com.branolor.woxiao.entity.subscription;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionPackageEntity {

	private int id;
	private int own_User_ID;
	private String subscriptionsID;
	private int target_User_ID;
	private int news;
	private long publishTime;
	/**
	 * The list starts as an empty ArrayList, so getPackages returns a non-null list unless
	 * setPackages was given null. The getter returns this same list, so a caller that adds to it
	 * changes the entity.
	 */
	private List<ArticlePackageEntity> packages = new ArrayList<>();

	/**
	 * The accessors are named SubscriptionID while the field is spelled subscriptionsID.
	 */
	public String getSubscriptionID() {
		return subscriptionsID;
	}

	public void setSubscriptionID(String subscriptionsID) {
		this.subscriptionsID = subscriptionsID;
	}

	public int getNews() {
		return news;
	}

	public void setNews(int news) {
		this.news = news;
	}

	public List<ArticlePackageEntity> getPackages() {
		return packages;
	}

	public void setPackages(List<ArticlePackageEntity> packages) {
		this.packages = packages;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getOwn_User_ID() {
		return own_User_ID;
	}

	public void setOwn_User_ID(int own_User_ID) {
		this.own_User_ID = own_User_ID;
	}

	public int getTarget_User_ID() {
		return target_User_ID;
	}

	public void setTarget_User_ID(int target_User_ID) {
		this.target_User_ID = target_User_ID;
	}

	public long getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(long publishTime) {
		this.publishTime = publishTime;
	}

	
}
