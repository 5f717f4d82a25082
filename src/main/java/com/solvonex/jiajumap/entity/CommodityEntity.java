/*
 * Wraps a single CommodityInfo as the data payload of a NewBaseEntity response.
 */
package com.solvonex.jiajumap.entity;

public class CommodityEntity extends NewBaseEntity {

	private static final long serialVersionUID = -6177570520973750573L;

	public CommodityInfo data;
}
