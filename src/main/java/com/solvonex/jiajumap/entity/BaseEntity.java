/*
 * A serializable base for replies that carry a status string and a message string; LoginEntity and
 * UploadPicEntity extend it.
 */
package com.solvonex.jiajumap.entity;

import java.io.Serializable;

public class BaseEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public String status;
	public String msg;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
