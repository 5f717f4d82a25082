/*
 * Three read-only strings: user id, account type and device id. It has no setters and, unlike the
 * other entities, is not Serializable.
 */
package com.solvonex.jiajumap.entity;

public class RongEntity {

	private String user_id;
	private String account_type;
	private String device_id;

	public String getUser_id() {
		return user_id;
	}

	public String getAccount_type() {
		return account_type;
	}

	public String getDevice_id() {
		return device_id;
	}
}
