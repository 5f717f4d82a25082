package com.solvonex.im.entity;

import com.solvonex.im.Output;
import com.solvonex.jiajumap.entity.CommodityInfo;
import com.solvonex.jiajumap.entity.NewStoreInfoEntity;

import java.io.Serializable;

/**
 * 
 * @title MessageEntity
 * @description 用于显示消息对象
 */
public class MessageEntity implements Serializable, Cloneable{
	/**
	 * 设置MessageEntity的默认SerialVersionUID
	 * @name serialVersionUID
	 */
	private static final long serialVersionUID = 4748570615075952350L;
	
	public String mid;
	public String name;
	/**
	 * avator 头像
	 */
	public String avator;
	/**
	 * msg 信息
	 */
	public String msg;
	/**
	 * brand 品牌
	 */
	public String brand;
	/**
	 * shop 店铺
	 */
	public String shop;
	/**
	 * type 类型
	 */
	public int type;
	/**
	 * timespan 发送时间
	 */
	public long timespan;
	/**
	 * addFlag 是否显示
	 */
	public boolean addFlag = true;
	/**
	 * guid 发送者ID
	 */
	public String guid;
	
	/**
	 * sendFlag1: 发送中    0: 发送成功    -1:发送失败
	 */
	public int sendFlag = 0;
	
	/**
	 * userInfo 用户信息
	 */
	public Output.accountInfo.userInfo userInfo;
	
	/**
	 * id 接收者接用户ID
	 */
	public String id;
	
	/**
	 * num 消息条数 
	 */
	public int num;
	
	/**
	 * commodityInfo 商品信息
	 */
	public CommodityInfo commodityInfo;
	
	/**
	 * eventID (商品或者点)ID 
	 */
	public String eid;
	
	/**
	 * eventType (商品或者点) 
	 * <ul><li>1-商店</li><li>2-商品</li></ul>
	 */
	public String etype;
	
	public NewStoreInfoEntity storeInfo;
	
	/**
	 * 复制一份（浅拷贝），改动副本不影响原消息
	 */
	@Override
	public MessageEntity clone() {
		try {
			return (MessageEntity) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
	
}
