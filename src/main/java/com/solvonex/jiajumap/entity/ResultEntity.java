/*
 * A NewBaseEntity response whose data payload is a single string.
 */
package com.solvonex.jiajumap.entity;

public class ResultEntity extends NewBaseEntity {

	private static final long serialVersionUID = 4294837715113403845L;

	public String data;
}
