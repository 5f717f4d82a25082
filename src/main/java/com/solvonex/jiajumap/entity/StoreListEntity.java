/*
 * Wraps a list of StoreInfo records in the BaseEntity response shape.
 */
package com.solvonex.jiajumap.entity;

import java.util.List;

public class StoreListEntity extends BaseEntity {

	private static final long serialVersionUID = 3921172963324076011L;

	public List<StoreInfo> data;
}
