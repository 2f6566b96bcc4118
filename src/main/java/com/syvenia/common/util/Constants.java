/*
 * Holds the app's shared constants: server and media endpoints, string tags, integer request codes
 * and the CREATE TABLE statements for the four local tables. Every field is static and final, so
 * callers read them straight from the class without making an instance.
 */
package com.syvenia.common.util;

public class Constants {
	
	public final static String SERVER_IP = "http://s2.chatserver.example:9080/chatServerSide/userinfo";
	public final static String SMALLPIC_IP = "http://www.mediahost.example/youcast/mediamessages/";	
	public final static String TEXT_SERVER_NAME = "s2.chatserver.example";
	public final static Integer TEXT_SERVER_PORT = 5010;
	public final static String SYVENIA_SHARE_URL = "http://www.mediahost.example/youcast/mediamessages/testpublic.html";
	
	/**
	 * Set to SMALLPIC_IP, so changing that base URL changes the download base too.
	 */
	public final static String DOWN_LOAD=SMALLPIC_IP;
	public final static String UP_LOAD="http://www.mediahost.example/youcast/mediamsg";
	
	public static final String DOWNLOAD_IMAGE_FINISHED = "DOWNLOAD_IMAGE_FINISHED";
	
	public static final String UPDATELISTVIEW = "UPdateall";
	public final static String UPDATELISTVIEW1 = "UPdatemic";
	public final static String UPDATELISTVIEW2 = "UPdateVedio";
	
    /**
     * The six request codes take the distinct values 1 to 6, so any code that tells requests apart
     * by value depends on none of them being reused.
     */
    public static final Integer DownloadImage = 1;
    public static final Integer UploadImage = 2;
    public static final Integer GetProfileById = 3;
    public static final Integer UpdateGender = 4;
    public static final Integer UpdateDisplayName = 5;
    public static final Integer UpdateContactInformation = 6;    
    
    //SQL statements for creating the tables.
    public static final String USERSQL = "CREATE TABLE  IF NOT EXISTS  userInfo (userId text primary key not null,userIdSecond text, displayName text, pushNotificationId text, deviceId text, userAccountStatus text, password text, headImage text, gender integer)"; 
    /**
     * These strings mirror the statements that DBOpenHelper.onCreate runs. onCreate runs its own
     * literals, not these fields, so a column change has to be made in both places. IF NOT EXISTS
     * makes running a statement against a table that already exists a no-op.
     */
    public static final String FRIENDSQL = "CREATE TABLE  IF NOT EXISTS friend (friendUserId text primary key not null,friendUserType integer,friendDisplayName text,headImage text,gender integer,age integer)";
    public static final String CHATMESSAGESQL = "CREATE TABLE IF NOT EXISTS chatmessage(msgID text primary key not null,friendUserID text,msgInOrOut integer,type integer,status integer,textContent text,largeImage text,largeImageFileName text,largeImageUrl text,smallImage text,smallImageFileName text,smallImageUrl text,voiceFileName text,voiceUrl text)";
    public static final String MsgSessionSQL = "CREATE TABLE IF NOT EXISTS messageSession(sessionId text primary key not null,friendUserID text,friendDisplayName text,latestMsgBody text)"; 
    
}
