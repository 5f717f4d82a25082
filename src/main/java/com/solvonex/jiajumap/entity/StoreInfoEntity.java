/*
 * Wraps a StoreInfoSonEntity payload behind getData and setData in a BaseEntity response.
 */
package com.solvonex.jiajumap.entity;

public class StoreInfoEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;
	private StoreInfoSonEntity data;

	public StoreInfoSonEntity getData() {
		return data;
	}

	public void setData(StoreInfoSonEntity data) {
		this.data = data;
	}
	
}
