/*
 * Plain data holder for one chat message as the chatmessage table stores it, filled either field
 * by field through setters or all at once through the fourteen-argument constructor. It has no
 * logic of its own: callers decide how to show or send a message from its type and msgInOrOut
 * values. The no-argument constructor leaves every field null, including the boxed numbers.
 */
package com.syvenia.db;

/**
 * One row of the chatmessage table. msgID is the send time in milliseconds; msgInOrOut is 0 for a
 * received message and 1 for a sent one; type is 0 text, 1 picture, 2 voice, 3 movie.
 */
public class ChatMessage {
	/**
	 * Kept as text although it holds milliseconds, so comparing two ids as strings orders them by
	 * time only while both have the same number of digits.
	 */
	private String msgID;
	private String friendUserID;
	/**
	 * Integer rather than int so a row can carry null; unboxing a null, as (int) getType() does in
	 * the tests, throws NullPointerException.
	 */
	private Integer msgInOrOut;
	private Integer type;
	/**
	 * Has no setter, like largeImageUrl, smallImageUrl and voiceUrl, so these four are assigned
	 * only by the full constructor.
	 */
	private Integer status;
	private String textContent;
	private String largeImage;
	private String largeImageFileName;
	private String largeImageUrl;
	private String smallImage;
	private String smallImageFileName;
	private String smallImageUrl;
	private String voiceFileName;
	private String voiceUrl;

	/**
	 * Leaves every field null, so the boxed fields must be set before anyone unboxes them.
	 */
	public ChatMessage() {
		super();
	}
	/**
	 * Arguments follow the chatmessage table's column order.
	 */
	public ChatMessage(String msgID, String friendUserID, Integer msgInOrOut, Integer type,
			Integer status, String textContent, String largeImage, String largeImageFileName,
			String largeImageUrl, String smallImage, String smallImageFileName,
			String smallImageUrl, String voiceFileName, String voiceUrl) {
		super();
		this.msgID = msgID;
		this.friendUserID = friendUserID;
		this.msgInOrOut = msgInOrOut;
		this.type = type;
		this.status = status;
		this.textContent = textContent;
		this.largeImage = largeImage;
		this.largeImageFileName = largeImageFileName;
		this.largeImageUrl = largeImageUrl;
		this.smallImage = smallImage;
		this.smallImageFileName = smallImageFileName;
		this.smallImageUrl = smallImageUrl;
		this.voiceFileName = voiceFileName;
		this.voiceUrl = voiceUrl;
	}
	public String getMsgID() {
		return msgID;
	}
	public void setMsgID(String msgID) {
		this.msgID = msgID;
	}
	public String getFriendUserID() {
		return friendUserID;
	}
	public void setFriendUserID(String friendUserID) {
		this.friendUserID = friendUserID;
	}
	public Integer getMsgInOrOut() {
		return msgInOrOut;
	}
	public void setMsgInOrOut(Integer msgInOrOut) {
		this.msgInOrOut = msgInOrOut;
	}
	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public Integer getStatus() {
		return status;
	}
	/**
	 * Holds the body text; for voice and movie messages the tests store the media address here,
	 * and for voice it is followed by a bar and the length.
	 */
	public String getTextContent() {
		return textContent;
	}
	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}
	public String getLargeImage() {
		return largeImage;
	}
	public void setLargeImage(String largeImage) {
		this.largeImage = largeImage;
	}
	public String getLargeImageFileName() {
		return largeImageFileName;
	}
	public void setLargeImageFileName(String largeImageFileName) {
		this.largeImageFileName = largeImageFileName;
	}
	public String getLargeImageUrl() {
		return largeImageUrl;
	}
	public String getSmallImage() {
		return smallImage;
	}
	public void setSmallImage(String smallImage) {
		this.smallImage = smallImage;
	}
	public String getSmallImageFileName() {
		return smallImageFileName;
	}
	public void setSmallImageFileName(String smallImageFileName) {
		this.smallImageFileName = smallImageFileName;
	}
	public String getSmallImageUrl() {
		return smallImageUrl;
	}
	public String getVoiceFileName() {
		return voiceFileName;
	}
	public void setVoiceFileName(String voiceFileName) {
		this.voiceFileName = voiceFileName;
	}
	public String getVoiceUrl() {
		return voiceUrl;
	}
}
