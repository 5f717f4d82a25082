/*
 * Holds one activity record for a store as plain String properties, each with a getter and setter
 * and no logic between them. Raw values such as startTime, activeStatus and activeType sit beside
 * separate ...String fields. Nothing here derives one from the other, so whoever fills the object
 * must set both. The nested ActiveInfo is a public field with no accessor. draftId is the only
 * primitive field, so it reads 0 when never set.
 */
package com.solvonex.jiajumap.entity;

public class ActiveEntity extends BaseEntity {
	/**
	 * 报名详情信息
	 */
	private static final long serialVersionUID = 1L;
	private String activeId;// 活动id
	private String storeId;// 店铺id
	private String activeType;
	private String activeName;
	private String activeDesc;//	活动详情
	/**
	 * startTime and endTime are stored exactly as given; the setters neither check nor enforce any
	 * format.
	 */
	private String startTime;//活动开始时间
	private String endTime;
	private String applyTime;
	private String examineTime;
	private String examinePerson;
	private String activeMD5;
	private String activeExt;//图片类型
	/**
	 * isFree is a String, not a boolean, so any text the caller stores is kept unchanged.
	 */
	private String isFree;
	private String refuseReason;
	private String activeStatus;
	/**
	 * discount, fullAccount and minusAccount are kept as text and no arithmetic happens here, so
	 * callers parse them and handle null or non-numeric values themselves.
	 */
	private String discount;
	private String fullAccount;
	private String minusAccount;
	private String picUrl;
	/**
	 * startTimeString and endTimeString are independent of startTime and endTime: changing one
	 * pair never updates the other.
	 */
	private String startTimeString;//活动开始时间  string类型
	private String endTimeString;
	/**
	 * activeStatusString and activeTypeString likewise do not follow activeStatus or activeType,
	 * so both sides must be set together to stay consistent.
	 */
	private String activeStatusString;
	private String activeTypeString;
	private String contact;
	private String contactPerson;
	private String picPath;//参加活动时用  图片路径
	/**
	 * Defaults to 0 when no draft id is set, unlike the String fields, which default to null.
	 */
	private int draftId;// 活动草稿ItemID
	
	/**
	 * Public and without accessors, so it is read and written directly; it stays null until
	 * assigned.
	 */
	public ActiveInfo activeInfo;
	
	public String getActiveId() {
		return activeId;
	}

	public void setActiveId(String activeId) {
		this.activeId = activeId;
	}

	public String getStoreId() {
		return storeId;
	}

	public void setStoreId(String storeId) {
		this.storeId = storeId;
	}

	public String getActiveType() {
		return activeType;
	}

	public String getActiveName() {
		return activeName;
	}

	public void setActiveName(String activeName) {
		this.activeName = activeName;
	}

	public void setActiveType(String activeType) {
		this.activeType = activeType;
	}

	public String getActiveDesc() {
		return activeDesc;
	}

	public void setActiveDesc(String activeDesc) {
		this.activeDesc = activeDesc;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getApplyTime() {
		return applyTime;
	}

	public void setApplyTime(String applyTime) {
		this.applyTime = applyTime;
	}

	public String getExamineTime() {
		return examineTime;
	}

	public void setExamineTime(String examineTime) {
		this.examineTime = examineTime;
	}

	public String getExaminePerson() {
		return examinePerson;
	}

	public void setExaminePerson(String examinePerson) {
		this.examinePerson = examinePerson;
	}

	public String getActiveMD5() {
		return activeMD5;
	}

	public void setActiveMD5(String activeMD5) {
		this.activeMD5 = activeMD5;
	}

	public String getActiveExt() {
		return activeExt;
	}

	public void setActiveExt(String activeExt) {
		this.activeExt = activeExt;
	}

	public String getIsFree() {
		return isFree;
	}

	public void setIsFree(String isFree) {
		this.isFree = isFree;
	}

	public String getRefuseReason() {
		return refuseReason;
	}

	public void setRefuseReason(String refuseReason) {
		this.refuseReason = refuseReason;
	}

	public String getActiveStatus() {
		return activeStatus;
	}

	public void setActiveStatus(String activeStatus) {
		this.activeStatus = activeStatus;
	}

	public String getDiscount() {
		return discount;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public String getFullAccount() {
		return fullAccount;
	}

	public void setFullAccount(String fullAccount) {
		this.fullAccount = fullAccount;
	}

	public String getMinusAccount() {
		return minusAccount;
	}

	public void setMinusAccount(String minusAccount) {
		this.minusAccount = minusAccount;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getStartTimeString() {
		return startTimeString;
	}

	public void setStartTimeString(String startTimeString) {
		this.startTimeString = startTimeString;
	}

	public String getEndTimeString() {
		return endTimeString;
	}

	public void setEndTimeString(String endTimeString) {
		this.endTimeString = endTimeString;
	}

	public String getActiveStatusString() {
		return activeStatusString;
	}

	public void setActiveStatusString(String activeStatusString) {
		this.activeStatusString = activeStatusString;
	}

	/**
	 * Static accessor for the serialization constant; it returns 1 for every instance and does not
	 * depend on object state.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public String getActiveTypeString() {
		return activeTypeString;
	}

	public void setActiveTypeString(String activeTypeString) {
		this.activeTypeString = activeTypeString;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(String contactPerson) {
		this.contactPerson = contactPerson;
	}

	public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}

	public int getDraftId() {
		return draftId;
	}

	public void setDraftId(int draftId) {
		this.draftId = draftId;
	}
}
