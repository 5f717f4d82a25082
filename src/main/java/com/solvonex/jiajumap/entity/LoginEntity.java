/*
 * A login reply: the BaseEntity status and message, plus the store id.
 */
package com.solvonex.jiajumap.entity;

public class LoginEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	private String storeId;

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}
}
