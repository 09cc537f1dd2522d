/*
 * One menu entry of a subscription, nested through subMenu into a tree; the list starts empty, so
 * a leaf has no children rather than null.
 */
package com.branolor.woxiao.entity.subscription;

import java.util.ArrayList;
import java.util.List;

/**
 * 订阅号菜单。type：1 按 targetValue 取文章包，2 打开 targetValue 网址
 */
public class FunctionMenuEntity {
	private String title;
	private int type;
	private String targetValue;
	private List<FunctionMenuEntity> subMenu = new ArrayList<>();
	public String getTitle() {
		return title;
	}
	public int getType() {
		return type;
	}
	public String getTargetValue() {
		return targetValue;
	}
	public List<FunctionMenuEntity> getSubMenu() {
		return subMenu;
	}
}
