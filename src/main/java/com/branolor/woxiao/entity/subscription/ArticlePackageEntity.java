/*
 * A group of articles with a key and a publish time; the article list is created empty so callers
 * can iterate it even when the JSON has no articles key.
 */
package com.branolor.woxiao.entity.subscription;

import java.util.ArrayList;
import java.util.List;

/**
 * 文章包。publishTime 为 yyyy-MM-dd HH:mm:ss
 */
public class ArticlePackageEntity {
	private String keyID;
	private String publishTime;
	/**
	 * Initialised here so an absent key leaves an empty list, never null.
	 */
	private List<ArticleEntity> articles = new ArrayList<>();
	public String getKeyID() {
		return keyID;
	}
	public String getPublishTime() {
		return publishTime;
	}
	public void setPublishTime(String publishTime) {
		this.publishTime = publishTime;
	}
	public List<ArticleEntity> getArticles() {
		return articles;
	}
}
