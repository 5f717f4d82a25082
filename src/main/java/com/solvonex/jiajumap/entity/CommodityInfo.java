/*
 * Describes one commodity through its text attributes, its images as ImageInfo entries, and two
 * flags that start false on every new instance.
 */
package com.solvonex.jiajumap.entity;

import java.io.Serializable;
import java.util.List;

public class CommodityInfo implements Serializable {

	private static final long serialVersionUID = 8065771570089493767L;

	public String id;
	public String name;
	public String price;
	public String category;
	public String status;
	public String material;
	public String style;
	public String up_time;
	public String add_time;
	public String shop_id;
	public String comment;
	public String discount_price;

	/**
	 * upload_phtot_data is a plain string kept apart from photo_data; nothing here converts
	 * between them.
	 */
	public String upload_phtot_data;

	public List<ImageInfo> photo_data;

	// 控制是否显示图片上传进度
	public boolean display = false;
	// 控制已有图片的移除
	public boolean deleteFlag = false;

}
