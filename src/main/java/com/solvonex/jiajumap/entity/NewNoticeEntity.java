/*
 * A serializable holder for a single notice text, with a plain getter and setter.
 */
package com.solvonex.jiajumap.entity;

import java.io.Serializable;

public class NewNoticeEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String notice;

	public String getNotice() {
		return notice;
	}

	public void setNotice(String notice) {
		this.notice = notice;
	}
}
