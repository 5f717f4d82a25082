/*
 * Wraps a list of ActiveInfo records in the common BaseEntity response shape.
 */
package com.solvonex.jiajumap.entity;

import java.util.List;

public class ActiveListEntity extends BaseEntity {

	private static final long serialVersionUID = 4388931435670207888L;

	public List<ActiveInfo> data;
}
