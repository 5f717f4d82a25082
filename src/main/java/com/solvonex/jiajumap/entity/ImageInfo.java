/*
 * Describes one image by big and thumbnail URLs, extension and MD5.
 */
package com.solvonex.jiajumap.entity;

import java.io.Serializable;

public class ImageInfo implements Serializable {

	private static final long serialVersionUID = -1862230748235300425L;

	public String big_url; // 预览大图URL，不能更改
	public String thumb_url; // 请求上传，上传成功后，显示小图地址;
	public String ext;
	public String md5; // 比较md5的值,新图片没有，请求上传图片成功后，拿到MD5的值赋给此节点;

	/**
	 * The deprecated image_url and image_md5 remain alongside the newer fields and are not filled
	 * from them.
	 */
	@Deprecated
	public String image_url;

	@Deprecated
	public String image_md5;

}
