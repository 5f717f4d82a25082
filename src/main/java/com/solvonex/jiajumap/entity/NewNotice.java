/*
 * Wraps a NewNoticeEntity payload, reached only through getData and setData, in a NewBaseEntity
 * response.
 */
package com.solvonex.jiajumap.entity;

public class NewNotice extends NewBaseEntity {

	private static final long serialVersionUID = -5624516107031656619L;
	private NewNoticeEntity data;

	public NewNoticeEntity getData() {
		return data;
	}

	public void setData(NewNoticeEntity data) {
		this.data = data;
	}

}
