/*
 * Identifies a store by id, name and address, all public nullable strings.
 */
package com.solvonex.jiajumap.entity;

import java.io.Serializable;

/**
 * 店铺个人店铺信息类
 * 
 */
public class StoreInfo implements Serializable {

	/**
	 * 店铺信息
	 */
	private static final long serialVersionUID = -4197285298841663520L;

	public String id;
	public String name;
	public String address;
}
