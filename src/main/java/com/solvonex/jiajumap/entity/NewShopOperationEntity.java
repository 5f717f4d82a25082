/*
 * A serializable pair of a shop id and a shop URL, both kept as strings, with plain getters and
 * setters.
 */
package com.solvonex.jiajumap.entity;

import java.io.Serializable;

public class NewShopOperationEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String shop_id;
	private String shop_url;

	public String getShop_id() {
		return shop_id;
	}

	public void setShop_id(String shop_id) {
		this.shop_id = shop_id;
	}

	public String getShop_url() {
		return shop_url;
	}

	public void setShop_url(String shop_url) {
		this.shop_url = shop_url;
	}
}
