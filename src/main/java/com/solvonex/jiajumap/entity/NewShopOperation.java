/*
 * Wraps a NewShopOperationEntity payload, reached only through getData and setData, in a
 * NewBaseEntity response.
 */
package com.solvonex.jiajumap.entity;

public class NewShopOperation extends NewBaseEntity {

	private static final long serialVersionUID = -6213336803279023471L;
	private NewShopOperationEntity data;

	public NewShopOperationEntity getData() {
		return data;
	}

	public void setData(NewShopOperationEntity data) {
		this.data = data;
	}

}
