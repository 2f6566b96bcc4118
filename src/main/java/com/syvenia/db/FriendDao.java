/*
 * Keeps Friend objects in the friend table through the shared DBOpenHelper. Each method opens the
 * database, runs one parameterised statement and closes the cursor and database in finally.
 * Exceptions are caught and ignored, so a failing write leaves the table unchanged and a failing
 * read returns an empty or partial list. Reads map columns to Friend fields, with friendUserType
 * going into friendType.
 */
package com.syvenia.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class FriendDao
{

	private DBOpenHelper helper;
	public FriendDao(Context context)
	{
		helper = DBOpenHelper.getInstance(context);
	}
	/**
	 * friendUserId is the primary key, so inserting an ID that already exists fails silently and
	 * the stored row stays as it was. Use updateFriend to change an existing friend.
	 */
	public void insertFriend(Friend u) {
		SQLiteDatabase db=null;
		try{
			db=helper.getWritableDatabase();
			
			db.execSQL("insert into friend (friendUserId," +
					"friendUserType,friendDisplayName,headImage,gender,age)" +
					"VALUES(?,?,?,?,?,?)", 
					new Object[] { 
					u.getFriendUserId(),
					u.getFriendType(),
					u.getFriendDisplayName(),
					u.getHeadImage(),
					u.getGender(),
					u.getAge()
					});
		}catch(Exception e){
		}finally{
			if(db!=null){
				db.close();
			}
		}
	}
	
	/**
	 * Returns a list holding zero or one Friend. friendUserId is the primary key, so at most one
	 * row can match, and only the first row is read.
	 */
	public List<Friend> getFriendByID(String friendID){
		 SQLiteDatabase db = null;
		 Cursor c = null;
		 List<Friend> friends = null;
		try{
			 
			// The list is created before the database is opened, so this method returns an empty
			// list on failure, never null.
			friends = new ArrayList<Friend>();
			db=helper.getWritableDatabase();
			c = db.rawQuery("select friendUserType, friendDisplayName, headImage, gender, age" +
			" from friend WHERE friendUserId = ? ", new String[] { friendID });
			if(c.moveToNext()){
				Integer friendUserType = c.getInt(c.getColumnIndex("friendUserType"));
				String friendDisplayName = c.getString(c.getColumnIndex("friendDisplayName"));
				String headImage = c.getString(c.getColumnIndex("headImage"));
				Integer gender = c.getInt(c.getColumnIndex("gender"));
				Integer age = c.getInt(c.getColumnIndex("age"));
				Friend f = new Friend(friendID,friendUserType,friendDisplayName,headImage,gender,age);
				friends.add(f);
			}
		}catch(Exception e){
		}finally{
			if(c != null){
				c.close();
			}
			if(db!=null){
				db.close();
			}
		}
		return friends;
	}
	
	/**
	 * The type is bound as text, for example 2 becomes "2". The column has integer affinity, so
	 * SQLite converts "2" to a number before comparing. A null type becomes "null", which matches
	 * no row.
	 */
	public List<Friend> getFriendByType(Integer type){
		 SQLiteDatabase db = null;
		 List<Friend> friends = null;
		 Cursor c = null;
		try{
			 friends = new ArrayList<Friend>();
			db=helper.getWritableDatabase();
			c = db.rawQuery("select friendUserId,friendUserType, friendDisplayName, headImage, gender, age" +
			" from friend WHERE friendUserType = ? ", new String[] { ""+type });
			while(c.moveToNext()){
				String friendUserId = c.getString(c.getColumnIndex("friendUserId"));
				Integer friendUserType = c.getInt(c.getColumnIndex("friendUserType"));				
				String friendDisplayName = c.getString(c.getColumnIndex("friendDisplayName"));
				String headImage = c.getString(c.getColumnIndex("headImage"));
				Integer gender = c.getInt(c.getColumnIndex("gender"));
				Integer age = c.getInt(c.getColumnIndex("age"));
				Friend f = new Friend(friendUserId,friendUserType,friendDisplayName,headImage,gender,age);
				friends.add(f);
			}
		}catch(Exception e){
		}finally{
			if(c != null){
				c.close();
			}
			if(db!=null){
				db.close();
			}
		}
		return friends;
	}
	
	/**
	 * Returns every friend with no ORDER BY, in SQLite's scan order. An empty table gives an empty
	 * list.
	 */
	public List<Friend> getAllFriend(){
		 SQLiteDatabase db = null;
		 Cursor c = null;
		 List<Friend> friends = null;
		try{
			friends = new ArrayList<Friend>();
			db=helper.getWritableDatabase();
			c = db.rawQuery("select friendUserId,friendUserType, friendDisplayName, headImage, gender, age" +
				" from friend", null);
			while(c.moveToNext()){
				String friendUserId = c.getString(c.getColumnIndex("friendUserId"));
				Integer friendUserType = c.getInt(c.getColumnIndex("friendUserType"));				
				String friendDisplayName = c.getString(c.getColumnIndex("friendDisplayName"));
				String headImage = c.getString(c.getColumnIndex("headImage"));
				Integer gender = c.getInt(c.getColumnIndex("gender"));
				Integer age = c.getInt(c.getColumnIndex("age"));
				Friend f = new Friend(friendUserId,friendUserType,friendDisplayName,headImage,gender,age);
				friends.add(f);
			}
		}catch(Exception e){
		}finally{
			if(c != null){
				c.close();
			}
			if(db!=null){
				db.close();
			}
		}
		return friends;
	}
	/**
	 * Deletes only the friend row; that friend's chatmessage rows stay.
	 */
	public void deleteFriend(String friendID){
		SQLiteDatabase db = null;
		try{
			db=helper.getWritableDatabase();
			db.execSQL("delete from friend WHERE friendUserId = ? ", new String[] { friendID });
		}
		catch(Exception e){
		}finally{
			if(db!=null){
				db.close();
			}
		}
	}
	/**
	 * Overwrites all five data columns of the row whose key equals aFriend's ID. Setting
	 * friendUserId writes the same value back, so the key never changes. If no row matches,
	 * nothing is inserted.
	 */
	public void updateFriend(Friend aFriend){
		SQLiteDatabase db = null;
		try{
			db=helper.getWritableDatabase();
			db.execSQL("update friend SET friendUserId=?,friendUserType=?, friendDisplayName=?, headImage=?, gender=?, age=?" +
					" WHERE friendUserId = ? ", new Object[] { aFriend.getFriendUserId(),
					aFriend.getFriendType(),  aFriend.getFriendDisplayName(),
					aFriend.getHeadImage(),   aFriend.getGender(), aFriend.getAge(),
					aFriend.getFriendUserId()
					});
		}
		catch(Exception e){
		}finally{
			if(db!=null){
				db.close();
			}
		}
	}
	
	/**
	 * Changes only the display name and gender; type, headImage and age keep their stored values.
	 */
	public void updateChatView(Friend f){
		SQLiteDatabase db=null;
		try {
			db=helper.getWritableDatabase();
			db.execSQL("update friend SET friendDisplayName=?,"
					+ "gender=?"
					+ " WHERE friendUserId = ? ", 
					new Object[] { f.getFriendDisplayName(),
						f.getGender(),
						f.getFriendUserId()
					});
			
		}catch (Exception e){
		}finally{
			if(db!=null){
				db.close();
			}
		}
	}

}
