/*
 * Carries one store's name and its view, comment and favourite counts as strings, with snake_case
 * accessors.
 */
package com.solvonex.jiajumap.entity;

import java.io.Serializable;

public class StoreInfoSonEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	private String shop_name;// 店铺名称
	/**
	 * Monthly view count; today_view_count below is a separate field and is never derived from
	 * this one.
	 */
	private String shop_view_count_by_month;// 浏览量
	/**
	 * Comment and favourite counts are raw strings, so callers parse them and handle null
	 * themselves.
	 */
	private String shop_comment_count;
	private String shop_fav_count;
	private String today_view_count;// 浏览量
	
	public String getToday_view_count() {
		return today_view_count;
	}
	public void setToday_view_count(String today_view_count) {
		this.today_view_count = today_view_count;
	}
	public String getShop_fav_count() {
		return shop_fav_count;
	}
	public void setShop_fav_count(String shop_fav_count) {
		this.shop_fav_count = shop_fav_count;
	}
	public String getShop_comment_count() {
		return shop_comment_count;
	}
	public void setShop_comment_count(String shop_comment_count) {
		this.shop_comment_count = shop_comment_count;
	}
	public String getShop_view_count_by_month() {
		return shop_view_count_by_month;
	}
	public void setShop_view_count_by_month(String shop_view_count_by_month) {
		this.shop_view_count_by_month = shop_view_count_by_month;
	}
	/**
	 * Accessor names keep the underscores of the field names, as getShop_name shows.
	 */
	public String getShop_name() {
		return shop_name;
	}
	public void setShop_name(String shop_name) {
		this.shop_name = shop_name;
	}

}
