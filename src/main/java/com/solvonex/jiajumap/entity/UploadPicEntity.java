/*
 * The reply to a picture upload: the BaseEntity status and message, plus the file's md5, extension
 * and url strings.
 */
package com.solvonex.jiajumap.entity;

public class UploadPicEntity extends BaseEntity {

	private static final long serialVersionUID = 1L;

	private String md5;
	private String ext;
	private String url;

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
