package com.syvenia.db;

/**
 * One row of the messageSession table: the latest message with one friend. sessionId is that
 * message's send time in milliseconds.
 */
public class MessageSession {
	private String sessionId;
	private String friendUserId;
	private String friendDisplayName;
	private String latestMsgBody;

	public MessageSession() {
		super();
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getFriendUserId() {
		return friendUserId;
	}
	public void setFriendUserId(String friendUserId) {
		this.friendUserId = friendUserId;
	}
	public String getFriendDisplayName() {
		return friendDisplayName;
	}
	public void setFriendDisplayName(String friendDisplayName) {
		this.friendDisplayName = friendDisplayName;
	}
	public String getLatestMsgBody() {
		return latestMsgBody;
	}
	public void setLatestMsgBody(String latestMsgBody) {
		this.latestMsgBody = latestMsgBody;
	}
}
