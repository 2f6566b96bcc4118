/*
 * Stores and reads the local account rows in the userInfo table through the shared DBOpenHelper.
 * Each method opens the database, runs one statement and closes everything in finally. Exceptions
 * are caught and ignored, so failed writes leave the table unchanged.
 */
package com.syvenia.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UserDao {
	
	private DBOpenHelper helper;
	public UserDao(Context context)
	{
		helper = DBOpenHelper.getInstance(context);		
	}
	
	/**
	 * All nine columns are bound in table order. userId is the primary key, so a second insert
	 * with the same ID fails silently.
	 */
	public void insert(User u) {
		SQLiteDatabase db=null;
		try{
			db=helper.getWritableDatabase();
			db.execSQL("insert into userInfo (userId,userIdSecond,displayName," +
					"pushNotificationId,deviceId,userAccountStatus, password, headImage, gender) VALUES" +
					"(?,?,?,?,?,?,?,?,?)"
					, new Object[] {
					u.getUserId(), u.getUserIdSecond(),u.getDisplayName(),
					u.getPushNotificationId(), u.getDeviceId(), u.getUserAccountStatus(),
					u.getPassword(), u.getHeadImage(),u.getGender()
					});
		}catch(Exception e){
		}finally{
			if(db!=null){
				db.close();
			}
		}
	}
	
	/**
	 * Returns every row of userInfo. The query says userinfo, which still resolves because SQLite
	 * table names are case-insensitive.
	 */
	public List<User> getUser(){
		SQLiteDatabase db=null;
		List<User> list=null;
		Cursor c=null;
		try {
			// The list is created after the database is opened, so a failure to open returns null
			// rather than an empty list.
			db = helper.getWritableDatabase();
			list = new ArrayList<User>();
			c=db.rawQuery("select userId, userIdSecond, displayName, pushNotificationId, "
					+ "deviceId,userAccountStatus, password, headImage, gender  from userinfo",null);
			while(c.moveToNext())
			{
				User u =new User();
				u.setUserId(c.getString(c.getColumnIndex("userId")));
				u.setUserIdSecond(c.getString(c.getColumnIndex("userIdSecond")));
				u.setDisplayName(c.getString(c.getColumnIndex("displayName")));				
				u.setPushNotificationId(c.getString(c.getColumnIndex("pushNotificationId")));				
				u.setDeviceId(c.getString(c.getColumnIndex("deviceId")));				
				u.setUserAccountStatus(c.getString(c.getColumnIndex("userAccountStatus")));
				u.setPassword(c.getString(c.getColumnIndex("password")));
				u.setHeadImage(c.getString(c.getColumnIndex("headImage")));
				u.setGender(c.getInt(c.getColumnIndex("gender")));
				list.add(u);
				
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
		return list;
	}
	
	/**
	 * Picks a statement by which fields are null. A name with no gender updates only the name; a
	 * gender with no name updates only the gender. Any other case, both set or both null, writes
	 * both columns. For example, gender 1 with a null name changes gender only, while both null
	 * writes NULL into both.
	 */
	public void update(User u) {
		SQLiteDatabase db=null;
		try{
			db=helper.getWritableDatabase();
			Log.v("is get in update way?","yes");
			if(u.getGender() == null && u.getDisplayName() != null)
			{
				db.execSQL("update userInfo set displayName = ? where userid = ?",
						new Object[] { u.getDisplayName(),u.getUserId()});
			}else if(u.getGender() != null && u.getDisplayName() == null)
			{
				db.execSQL("update userInfo set gender = ? where userid = ?",
						new Object[] { u.getGender() ,u.getUserId()});
			}else
			{
				Log.v("get in","yes");
				// String concatenation turns null fields into the text "null" in this log line.
				Log.v("data", u.getDisplayName()+u.getGender()+u.getUserId());
				db.execSQL("update userInfo set displayName = ? , gender = ? where userid = ?", 
						new Object[] { u.getDisplayName(),u.getGender() ,u.getUserId()});
			}
		}catch(Exception e){
		}finally{
			if(db!=null){
				db.close();
			}
		}
	}
	
	/**
	 * Removes every row in userInfo, not one chosen user.
	 */
	public void delete(){
		SQLiteDatabase db=null;
		try {
			db = helper.getWritableDatabase();
			db.execSQL("delete from userinfo");
		} catch (Exception e) {
		}finally{
			if (db != null) {
			db.close();
			}
		}
	}

}
