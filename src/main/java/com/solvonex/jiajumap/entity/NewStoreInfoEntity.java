/*
 * A serializable record of a store: name, category, city id, address, phone numbers, contact,
 * coordinates and two photo lists, each with a plain getter and setter. Nothing here checks or
 * converts any value.
 */
package com.solvonex.jiajumap.entity;

import java.io.Serializable;
import java.util.List;

public class NewStoreInfoEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String category;
	private String city_id;
	private String address;
	private String tel;
	private String main_contacter;
	private String main_contact_phone;
	/**
	 * Longitude and latitude are stored as strings, not numbers, so callers parse them themselves.
	 */
	private String longitude;
	private String latitude;
	/**
	 * photo_url holds ImageInfo items while photo holds plain strings. The two lists are set
	 * separately, and nothing here keeps them the same length or in step.
	 */
	private List<ImageInfo> photo_url;
	private List<String> photo;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCity_id() {
		return city_id;
	}

	public void setCity_id(String city_id) {
		this.city_id = city_id;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getMain_contacter() {
		return main_contacter;
	}

	public void setMain_contacter(String main_contacter) {
		this.main_contacter = main_contacter;
	}

	public String getMain_contact_phone() {
		return main_contact_phone;
	}

	public void setMain_contact_phone(String main_contact_phone) {
		this.main_contact_phone = main_contact_phone;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public List<ImageInfo> getPhoto_url() {
		return photo_url;
	}

	public void setPhoto_url(List<ImageInfo> photo_url) {
		this.photo_url = photo_url;
	}

	public List<String> getPhoto() {
		return photo;
	}

	public void setPhoto(List<String> photo) {
		this.photo = photo;
	}
}
