/*
 * Plain holder for one userInfo row, filled field by field through setters because only a
 * no-argument constructor exists. It carries the account's ids, display name, device and push
 * details, password, headImage and gender, with no checks or logic of its own.
 */
package com.syvenia.db;

/**
 * One row of the userInfo table; a field left null is written as NULL.
 */
public class User {
	/**
	 * The tests set this from the id that registration returns, and sent media file names begin
	 * with it followed by an underscore.
	 */
	private String userId;
	private String userIdSecond;
	private String displayName;
	private String pushNotificationId;
	private String deviceId;
	private String userAccountStatus;
	private String password;
	private String headImage;
	/**
	 * Boxed so an unset gender stays null; unboxing it before it is set throws
	 * NullPointerException.
	 */
	private Integer gender;

	public User() {
		super();
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserIdSecond() {
		return userIdSecond;
	}
	public void setUserIdSecond(String userIdSecond) {
		this.userIdSecond = userIdSecond;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getPushNotificationId() {
		return pushNotificationId;
	}
	public void setPushNotificationId(String pushNotificationId) {
		this.pushNotificationId = pushNotificationId;
	}
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public String getUserAccountStatus() {
		return userAccountStatus;
	}
	public void setUserAccountStatus(String userAccountStatus) {
		this.userAccountStatus = userAccountStatus;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getHeadImage() {
		return headImage;
	}
	public void setHeadImage(String headImage) {
		this.headImage = headImage;
	}
	public Integer getGender() {
		return gender;
	}
	public void setGender(Integer gender) {
		this.gender = gender;
	}
}
