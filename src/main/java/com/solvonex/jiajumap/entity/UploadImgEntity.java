/*
 * Wraps one ImageInfo as the data of a BaseEntity response.
 */
package com.solvonex.jiajumap.entity;

public class UploadImgEntity extends BaseEntity {

	private static final long serialVersionUID = -173373861549263038L;

	public ImageInfo data;

}
