/*
 * Writes and reads rows of the chatmessage table through the shared DBOpenHelper. Each method
 * opens the database with getWritableDatabase and runs one parameterised statement. It then closes
 * the cursor and the database in finally, so no method keeps a connection and the methods can be
 * called in any order. The read methods turn each row into a ChatMessage. Exceptions are caught,
 * so a failing read returns what it has collected so far and a failing write does nothing.
 */
package com.syvenia.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ChatMessageDAO {
	/**
	 * Comes from DBOpenHelper.getInstance, so every DAO in the process works on the same helper.
	 */
	private DBOpenHelper helper;

	public ChatMessageDAO(Context context) {
		helper = DBOpenHelper.getInstance(context);
	}

	/**
	 * Inserts one row, binding all fourteen columns in table order. msgID is the primary key, so
	 * saving an ID that already exists makes the insert throw. The exception is printed and
	 * nothing is written.
	 */
	public void SaveMessage(ChatMessage mMessage) {
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			db.execSQL(
					"insert into chatmessage (msgID,friendUserID,msgInOrOut,type,status,textContent,largeImage,largeImageFileName,"
							+ "largeImageUrl,smallImage,smallImageFileName,smallImageUrl,voiceFileName,voiceUrl)"
							+ "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[] { mMessage.getMsgID(),
							mMessage.getFriendUserID(),
							mMessage.getMsgInOrOut(), mMessage.getType(),
							mMessage.getStatus(), mMessage.getTextContent(),
							mMessage.getLargeImage(),
							mMessage.getLargeImageFileName(),
							mMessage.getLargeImageUrl(),
							mMessage.getSmallImage(),
							mMessage.getSmallImageFileName(),
							mMessage.getSmallImageUrl(),
							mMessage.getVoiceFileName(),
							mMessage.getVoiceUrl() });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Returns the count newest messages for one friend, oldest first. The query sorts msgID
	 * descending and applies the limit, then each row is added at index 0, which flips the order
	 * back. For example, IDs m1 to m5 with count 3 are read as m5, m4, m3 and returned as [m3, m4,
	 * m5]. msgID is text, so "newest" follows string order: "m10" sorts before "m9".
	 */
	public List<ChatMessage> getMessageById(String friendUserID, Integer count) {
		List<ChatMessage> msgs = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = helper.getWritableDatabase();
			// If getWritableDatabase throws, msgs is still null and null is returned. A failure
			// during the read returns the rows collected so far.
			msgs = new ArrayList<ChatMessage>();
			// get_newest_message
			c = db.rawQuery(
					"select msgID,friendUserID,msgInOrOut,type,status,textContent,largeImage,largeImageFileName,"
							+ "largeImageUrl,smallImage,smallImageFileName,smallImageUrl,voiceFileName,voiceUrl from chatmessage"
							+ " WHERE friendUserID = ? order by msgID desc limit ? offset 0",
					new String[] { friendUserID,
							String.valueOf(count) });
			while (c.moveToNext()) {
				String msgID = c.getString(c.getColumnIndex("msgID"));
				Integer msgInOrOut = c.getInt(c.getColumnIndex("msgInOrOut"));
				Integer type = c.getInt(c.getColumnIndex("type"));
				Integer status = c.getInt(c.getColumnIndex("status"));
				String textContent = c.getString(c.getColumnIndex("textContent"));
				String largeImage = c.getString(c.getColumnIndex("largeImage"));
				String largeImageFileName = c.getString(c.getColumnIndex("largeImageFileName"));
				String largeImageUrl = c.getString(c.getColumnIndex("largeImageUrl"));
				String smallImage = c.getString(c.getColumnIndex("smallImage"));
				String smallImageFileName = c.getString(c.getColumnIndex("smallImageFileName"));
				String smallImageUrl = c.getString(c.getColumnIndex("smallImageUrl"));
				String voiceFileName = c.getString(c.getColumnIndex("voiceFileName"));
				String voiceUrl = c.getString(c.getColumnIndex("voiceUrl"));
				// The friend ID comes from the parameter rather than the row; the WHERE clause
				// guarantees the two are equal.
				ChatMessage msgOut = new ChatMessage(msgID,friendUserID,msgInOrOut,type,status,textContent,largeImage,largeImageFileName,
						largeImageUrl,smallImage,smallImageFileName,smallImageUrl,voiceFileName,voiceUrl);
				msgs.add(0, msgOut);
				   
			}
		} catch (Exception e) {

		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return msgs;
	}
	/**
	 * Returns every message for one friend. There is no ORDER BY, so the rows come back in
	 * SQLite's scan order, and adding each one at index 0 reverses that order.
	 */
	public List<ChatMessage> getMessage(String friendUserID) {
		List<ChatMessage> msgs = null;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = helper.getWritableDatabase();
			msgs = new ArrayList<ChatMessage>();
			c = db.rawQuery(
					"select msgID,friendUserID,msgInOrOut,type,status,textContent,largeImage,largeImageFileName,"
							+ "largeImageUrl,smallImage,smallImageFileName,smallImageUrl,voiceFileName,voiceUrl from chatmessage"
							+ " WHERE friendUserID = ? ",
					new String[] { friendUserID });
			while (c.moveToNext()) {
				String msgID = c.getString(c.getColumnIndex("msgID"));
				Integer msgInOrOut = c.getInt(c.getColumnIndex("msgInOrOut"));
				Integer type = c.getInt(c.getColumnIndex("type"));
				Integer status = c.getInt(c.getColumnIndex("status"));
				String textContent = c.getString(c.getColumnIndex("textContent"));
				String largeImage = c.getString(c.getColumnIndex("largeImage"));
				String largeImageFileName = c.getString(c.getColumnIndex("largeImageFileName"));
				String largeImageUrl = c.getString(c.getColumnIndex("largeImageUrl"));
				String smallImage = c.getString(c.getColumnIndex("smallImage"));
				String smallImageFileName = c.getString(c.getColumnIndex("smallImageFileName"));
				String smallImageUrl = c.getString(c.getColumnIndex("smallImageUrl"));
				String voiceFileName = c.getString(c.getColumnIndex("voiceFileName"));
				String voiceUrl = c.getString(c.getColumnIndex("voiceUrl"));
				ChatMessage msgOut = new ChatMessage(msgID,friendUserID,msgInOrOut,type,status,textContent,largeImage,largeImageFileName,
						largeImageUrl,smallImage,smallImageFileName,smallImageUrl,voiceFileName,voiceUrl);
				msgs.add(0, msgOut);
				   
			}
		} catch (Exception e) {

		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return msgs;
	}
	
	/**
	 * Returns the type of the friend's message with the greatest msgID. It returns 0 when the
	 * friend has no messages or the query fails. LIMIT 1 means the loop runs at most once.
	 */
	public int getMsgType(String friendUserId){
		int type=0;
		SQLiteDatabase db = null;
		Cursor c = null;
		try{
			db=helper.getWritableDatabase();
			c=db.rawQuery("select type from chatmessage WHERE friendUserID = ? order by msgID desc limit 1 offset 0", new String[]{friendUserId});

			while(c.moveToNext()){
				type=c.getInt(c.getColumnIndex("type"));
			}
		}catch (Exception e){
			
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return type;
	}
	/**
	 * Removes every chatmessage row for the friend. Other tables, such as messageSession, are left
	 * untouched.
	 */
	public void deleteMessage(String friendUserId) {
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			db.execSQL("delete from chatmessage where friendUserID = ?",
					new String[] { friendUserId });
		} catch (Exception e) {

		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
}
