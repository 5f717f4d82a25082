/*
 * Holds a store's visit, follow and comment totals plus a per-day list of ItemData counts, all
 * stored as strings. ItemData is a non-static inner class, so callers create entries through
 * getItemData. That method ties each new entry to this StoreCountEntity. Nothing here sums
 * countList into the totals; the two are set independently.
 */
package com.solvonex.jiajumap.entity;

import java.io.Serializable;
import java.util.List;

public class StoreCountEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;
	private String storeName; // 店铺名称
	private String storeId;
	private String visits; // 浏览量
	private String collects; // 关注数
	private String comments; // 评论数
	private String monthFlag; // 月份标志
	/**
	 * countList may be null until set, and the getter returns the stored list itself, not a copy.
	 */
	private List<ItemData> countList;

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getVisits() {
		return visits;
	}

	public void setVisits(String visits) {
		this.visits = visits;
	}

	public String getCollects() {
		return collects;
	}

	public void setCollects(String collects) {
		this.collects = collects;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public List<ItemData> getCountList() {
		return countList;
	}

	public void setCountList(List<ItemData> countList) {
		this.countList = countList;
	}

	/**
	 * ItemData counts are strings, so any comparison or sum needs parsing by the caller.
	 */
	public class ItemData implements Serializable {
		private static final long serialVersionUID = 1L;
		private String visits; // 浏览量
		private String userCount; // 浏览人数
		private String phoneCount; // 上号量
		private String date; // 日期（yyyymmdd）

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public String getVisits() {
			return visits;
		}

		public void setVisits(String visits) {
			this.visits = visits;
		}

		public String getUserCount() {
			return userCount;
		}

		public void setUserCount(String userCount) {
			this.userCount = userCount;
		}

		public String getPhoneCount() {
			return phoneCount;
		}

		public void setPhoneCount(String phoneCount) {
			this.phoneCount = phoneCount;
		}
	}

	public ItemData getItemData() {
		// Returns a fresh, empty ItemData on each call; the new entry is not added to countList.
		return new ItemData();
	}

	public String getMonthFlag() {
		return monthFlag;
	}

	public void setMonthFlag(String monthFlag) {
		this.monthFlag = monthFlag;
	}
}
