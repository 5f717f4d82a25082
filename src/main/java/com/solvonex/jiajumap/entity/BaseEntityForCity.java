/*
 * Carries an error code and message; errno is an Integer, so it may be null.
 */
package com.solvonex.jiajumap.entity;

import java.io.Serializable;

public class BaseEntityForCity implements Serializable {

	private static final long serialVersionUID = 1L;

	public Integer errno;
	public String errmsg;

}
