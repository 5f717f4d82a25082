/*
 * Wraps one page of commodities with page, size and total counts.
 */
package com.solvonex.jiajumap.entity;

import java.util.List;

public class CommodityListEntity extends NewBaseEntity {

	private static final long serialVersionUID = 1716706958647210252L;

	public CommodityListInfo data;

	/**
	 * Non-static inner class, so each instance needs an enclosing CommodityListEntity; its int
	 * counts default to 0.
	 */
	public class CommodityListInfo {

		public int page;
		public int size;
		public int total;
		public List<CommodityInfo> list;
	}
}
