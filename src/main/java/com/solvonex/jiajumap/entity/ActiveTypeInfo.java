/*
 * One activity type, made up of its display name, type key and template text, all nullable
 * strings.
 */
package com.solvonex.jiajumap.entity;

import java.io.Serializable;

public class ActiveTypeInfo implements Serializable {
	private static final long serialVersionUID = 4929116503755987823L;

	public String name;

	public String type;

	public String template;
}
