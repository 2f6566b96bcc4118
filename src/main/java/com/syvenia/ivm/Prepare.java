/*
 * Runs at launch to create the local SQLite tables and then decide whether the user goes to the
 * main screen or to registration. Table creation runs on a background task, while the stored-user
 * lookup through UserDao runs on the main thread. When a stored user has a non-empty id, MainIvm
 * opens; when the stored id is empty, Registe opens. With no stored user, a second background task
 * asks the server for an id tied to this device's ANDROID_ID, then opens Registe with that id or
 * saves the returned user and opens MainIvm. The fields android_id, dao and userID are set in
 * onCreate or that task and shared across threads.
 */
package com.syvenia.ivm;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.syvenia.db.DBOpenHelper;
import com.syvenia.db.User;
import com.syvenia.db.UserDao;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;

public class Prepare extends Activity {
	public List<String> values;
	/**
	 * Device identifier from Settings.Secure.ANDROID_ID, sent to the server as the Deviceuuid
	 * request header.
	 */
	public String android_id;
	public UserDao dao;
	/**
	 * Written by the background HTTP request from the Userid response header and read in
	 * onPostExecute, where null means the lookup did not succeed.
	 */
	public String userID;

	@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			MyApplication.getInstance().addActivity(this);

			// Stores the base context in the MyProfile singleton so other code can reach it.
			MyProfile.getInstance().myContext = this.getBaseContext();

			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					Log.v("prepare界面插入数据","=+++++++++++++++++++++++");
					DBOpenHelper dbOpenHelper = new DBOpenHelper(Prepare.this.getBaseContext());
					SQLiteDatabase myDataBase = dbOpenHelper.getWritableDatabase();

					// Each statement uses IF NOT EXISTS, so running them on every launch creates
					// the tables once and leaves existing rows untouched afterwards.
					String CREATE_USER_TABLE =
							"CREATE TABLE "+" IF NOT EXISTS "+" userInfo (userId text primary key not null,userIdSecond text, displayName text, pushNotificationId text, deviceId text, userAccountStatus text, password text, headImage text, gender integer)";
					myDataBase.execSQL(CREATE_USER_TABLE);

					String CREATE_FRIEND_TABLE =
							"CREATE TABLE "+" IF NOT EXISTS friend (friendUserId text primary key not null,friendUserType integer,friendDisplayName text,headImage text,gender integer,age integer)";
					myDataBase.execSQL(CREATE_FRIEND_TABLE);

					String CREATE_CHATMESSAGE_TABLE =
							"CREATE TABLE IF NOT EXISTS chatmessage(msgID text primary key not null,friendUserID text,msgInOrOut integer,type integer,status integer,textContent text,largeImage text,largeImageFileName text,largeImageUrl text,smallImage text,smallImageFileName text,smallImageUrl text,voiceFileName text,voiceUrl text)";
					myDataBase.execSQL(CREATE_CHATMESSAGE_TABLE);
					
					String CREATE_CHATSESSION_TABLE =
							"CREATE TABLE IF NOT EXISTS messageSession(sessionId text primary key not null,friendUserID text,friendDisplayName text,latestMsgBody text)";
					myDataBase.execSQL(CREATE_CHATSESSION_TABLE);
					
					// Closes the writable database this task opened, once all four tables exist.
					myDataBase.close();
					return null;
				}
				@Override
				protected void onPostExecute(Void v) {
				}
			}.execute(null,null,null);

			Log.v("appstar-进入引导界面", "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");

			android_id = Settings.Secure.getString (Prepare.this.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);  

			dao = new UserDao(Prepare.this.getBaseContext());
			// Only the first row of the stored users is used to choose the next screen.
			List<User> userlist = dao.getUser();
			Log.v("appstar-获取用户的信息", "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");
			if(userlist.size() > 0) {
				User olduser = userlist.get(0);
				Log.v("appstar-取得了用户信息", "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");

				// A stored row with an empty userId is treated as not yet registered and is sent
				// to Registe without an id extra.
				if (olduser.getUserId().length()>0){
					MyProfile.getInstance().user = olduser;
					Intent intent = new Intent();
					intent.setClass(Prepare.this, MainIvm.class);
					startActivity(intent);
				} else {
					//没有存储用户信息
					Log.v("appstar-去注册一个新用户", "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");

					Intent myintent = new Intent();
					myintent.setClass(Prepare.this, Registe.class);
					startActivity(myintent);
				} 
			} else {

				Log.v("appstar-http连接","\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");
				//没有用户的信息
				//没有该用户信息
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {

						Hashtable<String, String> pairs = new Hashtable<String, String>();
						pairs.put("RequestName", "1");

						URL url = null;     //创建一个URL对象
						try {
							url = new URL("http://s2.chatserver.example:9080/serverside/userinfo");

							HttpURLConnection conn = (HttpURLConnection)url.openConnection();
							conn.setRequestMethod("GET");
							// Waits 5000 ms to connect; a timeout or any other exception is caught
							// below, leaving userID null so the failure toast appears.
							conn.setConnectTimeout(5000);
							conn.setRequestProperty("x-syvenia-cert", "CERT_VALUE_PLACEHOLDER");
							conn.setRequestProperty("Deviceuuid", android_id);
							Log.v("android_id", android_id);
							conn.setRequestProperty("Action", "getuid");
							conn.setRequestProperty("Appname", "ivmessenger");

							// Only status 200 is handled; any other code only logs, and userID
							// stays null.
							if(conn.getResponseCode() == 200) {

								userID = conn.getHeaderField("Userid");
								Log.v("appstar-用户ID", userID);
								String disPlayName = conn.getHeaderField("Displayname");

								// A Userid header with no Displayname header means the server
								// knows the device but the user has no profile yet, so Registe
								// opens with the id in the "userid" extra.
								if (userID.length() > 0 && disPlayName == null) {
									//跳转到注册界面
									Log.v("没有注册的用户", "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");
									Intent myintent = new Intent();
									myintent.setClass(Prepare.this, Registe.class);
									myintent.putExtra("userid",userID);
									Log.v("appstar-用户注册的ID", userID);
									startActivity(myintent);

								} else if(userID.length() > 0 && disPlayName.length() > 0){
									Log.v("appstar-老用户了", "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");
									dao.delete();
									User newuser = new User();
									newuser.setUserId(userID);
									newuser.setDisplayName(disPlayName);
									dao.insert(newuser);
									MyProfile.getInstance().user = newuser;
									Intent intent = new Intent();
									intent.setClass(Prepare.this, MainIvm.class);
									startActivity(intent);
									//跳转到好友列表
								}

							} else {
								Log.v("appstar-注册失败", "failed\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");
								//注册失败
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						return null;
					}
					@Override
					protected void onPostExecute(Void v) {
						// onPostExecute runs on the UI thread after the request, so the
						// registration-failure toast is shown here, not in doInBackground.
						if (userID == null) {
							Toast.makeText(getApplicationContext(), R.string.registefail, Toast.LENGTH_LONG).show();
						}
					}
				}.execute(null,null,null);
			}
		}
}
