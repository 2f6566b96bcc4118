package com.syvenia.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the messageSession table, one row per friend. Each call opens the database from
 * the shared helper and closes it in finally; exceptions are dropped like in the other DAOs.
 */
public class MessageSessionDB {
	private DBOpenHelper helper;

	public MessageSessionDB(Context context) {
		helper = DBOpenHelper.getInstance(context);
	}

	/**
	 * Returns 0 when a session with the friend exists and 1 when it does not (or the query fails).
	 */
	public int getSessionByid(String[] friendUserId) {
		int result = 1;
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = helper.getWritableDatabase();
			c = db.rawQuery("select sessionId from messageSession WHERE friendUserId = ?", friendUserId);
			if (c.moveToNext()) {
				result = 0;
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
		return result;
	}

	public void insertAMessageSession(MessageSession m) {
		execute("insert into messageSession (sessionId,friendUserId,friendDisplayName,latestMsgBody) VALUES(?,?,?,?)",
				new Object[] { m.getSessionId(), m.getFriendUserId(), m.getFriendDisplayName(), m.getLatestMsgBody() });
	}

	/**
	 * The friend's session takes the new sessionId, display name and latest message body.
	 */
	public void update(MessageSession m) {
		execute("update messageSession SET sessionId=?, friendDisplayName=?, latestMsgBody=? WHERE friendUserId = ?",
				new Object[] { m.getSessionId(), m.getFriendDisplayName(), m.getLatestMsgBody(), m.getFriendUserId() });
	}

	/**
	 * Only the display name changes.
	 */
	public void updateChatDisplayname(MessageSession m) {
		execute("update messageSession SET friendDisplayName=? WHERE friendUserId = ?",
				new Object[] { m.getFriendDisplayName(), m.getFriendUserId() });
	}

	public void deleteFriend(String friendUserId) {
		execute("delete from messageSession WHERE friendUserId = ?", new Object[] { friendUserId });
	}

	/**
	 * Every session, newest first. Callers index the returned ArrayList by list position.
	 */
	public List<MessageSession> allSessionsOrderById() {
		List<MessageSession> sessions = new ArrayList<MessageSession>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = helper.getWritableDatabase();
			c = db.rawQuery("select sessionId, friendUserId, friendDisplayName, latestMsgBody from messageSession"
					+ " order by sessionId desc", null);
			while (c.moveToNext()) {
				MessageSession m = new MessageSession();
				m.setSessionId(c.getString(c.getColumnIndex("sessionId")));
				m.setFriendUserId(c.getString(c.getColumnIndex("friendUserId")));
				m.setFriendDisplayName(c.getString(c.getColumnIndex("friendDisplayName")));
				m.setLatestMsgBody(c.getString(c.getColumnIndex("latestMsgBody")));
				sessions.add(m);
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
		return sessions;
	}

	private void execute(String sql, Object[] args) {
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			db.execSQL(sql, args);
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
}
