package com.solvonex.jiajumap.entity;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * 活动信息类，此类抽取了从服务器获取实体类的共同信息
 * 
 */
public class ActiveInfo implements Serializable {

	/**
	 * 活动节点字段
	 */
	private static final long serialVersionUID = -640713893502453456L;

	public String price; // 普通商品、秒杀商品价格
	public String description; // 汇聚商品描写
	public String discount; // 普通商品折扣信息
	public String item_id; // 商品ID
	public String shop_id; // 门店ID
	public String market_id;
	public String add_time; // 最后添加时间
	public String title; // 活动名称
	public String id; // ID
	public String type; // 活动类型
	public String start_time; // 上线时间
	public String end_time; // 下线时间
	public String lottery_time; // 开奖时间
	/**
	 * Nothing in this class pairs images_url with images_md5. Keeping them at matching index and
	 * length is up to whoever fills them.
	 */
	public List<String> images_url; // 图片链接
	public LinkedList<String> images_md5; // 图片MD5值
	public String dest_price;
}
