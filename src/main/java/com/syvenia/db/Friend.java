/*
 * A serializable value object for one row of the friend table: ID, type, display name, head image,
 * gender and age. FriendDao builds instances from cursor rows and reads the getters to bind insert
 * and update parameters. friendType is stored in the friendUserType column.
 */
package com.syvenia.db;

import java.io.Serializable;

public class Friend implements Serializable{
	private String friendUserId;
	private Integer friendType;
	private String friendDisplayName;
	private String headImage;
	private Integer gender;
	private Integer age;
	/**
	 * The no-argument constructor leaves every field null until a setter is called.
	 */
	public Friend() {
		super();
	}
	public Friend(String friendUserId, Integer friendType,
			String friendDisplayName,String headImage,Integer gender, Integer age) {
		super();
		this.friendUserId = friendUserId;
		this.friendType = friendType;
		this.friendDisplayName = friendDisplayName;
		this.headImage = headImage;
		this.gender = gender;
		this.age = age;
	}
	public String getFriendUserId() {
		return friendUserId;
	}
	public void setFriendUserId(String friendUserId) {
		this.friendUserId = friendUserId;
	}
	
	
	
	
	public Integer getFriendType() {
		return friendType;
	}
	public void setFriendType(Integer friendType) {
		this.friendType = friendType;
	}	
	public String getFriendDisplayName() {
		return friendDisplayName;
	}
	public void setFriendDisplayName(String friendDisplayName) {
		this.friendDisplayName = friendDisplayName;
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
	public Integer getAge() {
		return age;
	}
	public void setAge(Integer age) {
		this.age = age;
	}
	@Override
	public String toString() {
		// Lists every field in declaration order, for example "Friend [friendUserId=u1,
		// friendType=2, friendDisplayName=Ann, headImage=null, gender=1, age=30]".
		return "Friend [friendUserId=" + friendUserId + ", friendType="
				+ friendType + ", friendDisplayName=" + friendDisplayName
				+ ", headImage=" + headImage + ", gender=" + gender + ", age="
				+ age + "]";
	}
	
	
}
