/*
 * Wraps a NewStoreInfoEntity payload, reached only through getData and setData, in a NewBaseEntity
 * response.
 */
package com.solvonex.jiajumap.entity;

public class NewStoreInfo extends NewBaseEntity {

	private static final long serialVersionUID = -5806771149502600659L;
	private NewStoreInfoEntity data;

	public NewStoreInfoEntity getData() {
		return data;
	}

	public void setData(NewStoreInfoEntity data) {
		this.data = data;
	}
	
}
