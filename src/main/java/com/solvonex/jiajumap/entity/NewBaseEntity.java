package com.solvonex.jiajumap.entity;

/**
 * errno and errmsg are the fields of BaseEntityForCity.
 */
public class NewBaseEntity extends BaseEntityForCity {

	private static final long serialVersionUID = 1L;

	public Integer getErrno() {
		return errno;
	}

	public String getErrmsg() {
		return errmsg;
	}
}
