/*
 * Runs the registration screen: it takes a user id from the launching Intent and the device's
 * ANDROID_ID, and the register button sends them with the typed name as headers of a GET request
 * to a fixed server endpoint. Names longer than 3 characters start an AsyncTask that makes the
 * request off the UI thread. On an HTTP 200 reply the task replaces the local UserDao contents
 * with the new User, publishes it through MyProfile and opens MainIvm. onPostExecute reads the
 * task's saved flag and shows a failure toast when that path was not reached.
 */
package com.syvenia.ivm;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.syvenia.db.User;
import com.syvenia.db.UserDao;

import java.net.HttpURLConnection;
import java.net.URL;

public class Registe extends Activity {

	/**
	 * Read from the "userid" Intent extra and sent as the Userid header; it is null when the extra
	 * is absent.
	 */
	public String userid;
	public EditText e_t;
	public String name;
	public String android_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//将该activity加入管理容器
		MyApplication.getInstance().addActivity(this);
		//获取设备ID（android_id）
		android_id = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		Log.v("bbbbbbbbbb", "qqqqqqqqqqqqqqqqqq");
		//加载布局
		setContentView(R.layout.registe);
		Intent n = getIntent();
		//获取登录后返回的用户id
		userid = n.getStringExtra("userid");
		// String.valueOf logs "null" rather than throwing when the extra is missing.
		Log.v("userid", String.valueOf(userid));
		Button back = (Button) findViewById(R.id.reg_back_btn);
		//返回键监听器
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Exits through MyApplication's activity container, which this activity joined at
				// the start of onCreate.
				MyApplication.getInstance().exit();
				
			}
		});
		//获取注册按钮
		Button button = (Button) findViewById(R.id.register_btn);
		e_t = (EditText) findViewById(R.id.reg_name);
		//注册按钮监听器
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stored in a field so the background task sends the same text that passed the
				// length check.
				name = e_t.getText().toString();
				Log.v("EditName", name);
				//判断注册名称是否大于3个字符
				if (name.length() > 3) {
					//异步http请求
					new AsyncTask<Void, Void, Void>() {
						// Set only on the background thread after a 200 reply; onPostExecute runs
						// on the UI thread after doInBackground returns and reads it there.
						boolean saved;

						@Override
						protected Void doInBackground(Void... params) {
							HttpURLConnection conn;
							URL url;
							try {
								url = new URL("http://s2.chatserver.example:9080/chatTomcatServerSide/userinfo");
								conn = (HttpURLConnection) url.openConnection();

								conn.setRequestMethod("GET");
								// A connect timeout of 5000 ms throws into the catch below, so
								// saved stays false and the failure toast appears.
								conn.setConnectTimeout(5 * 1000);
								//x-syvenia-cert
								String xCert = "YOUR_CERT_TOKEN";
								conn.setRequestProperty("x-syvenia-cert", xCert);

								//deviceuuid
								conn.setRequestProperty("Deviceuuid", android_id);
								//pushid
								String PUSH_ID = "fakepush" + android_id;
								// The push id is the device id with a fixed prefix, e.g. an id
								// "abc" gives "fakepushabc".
								conn.setRequestProperty("Pushid", PUSH_ID);
								//appname
								String appName = "ivmessenger";
								conn.setRequestProperty("Appname", appName);
								//userid
								conn.setRequestProperty("Userid", userid);
								//displayname
								conn.setRequestProperty("Displayname", name);
								//action
								conn.setRequestProperty("Action", "saveuserinfo");
								//发送请求
								if (conn.getResponseCode() == 200) {
									//在获取成功情况下在本地数据库中保存用户信息
									UserDao userdao = new UserDao(getBaseContext());
									//清空数据库
									userdao.delete();
									// The delete call just above runs first, so after the insert
									// the local store holds only this user.
									User user = new User();
									//设置用户ID属性
									user.setUserId(userid);
									//设置用户名称
									user.setDisplayName(name);
									//在本地数据库插入这个用户
									userdao.insert(user);
									// Other screens reach the registered user through the
									// MyProfile singleton.
									MyProfile.getInstance().user = user;
									saved = true;
									//页面跳转
									Intent intent = new Intent();
									intent.setClass(Registe.this, MainIvm.class);
									startActivity(intent);
								}
								
							} catch (Exception e) {
								// Any exception, including a timeout or I/O error, is only
								// printed; saved stays false.
								e.printStackTrace();
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							if (!saved) {
								Toast.makeText(getApplicationContext(), R.string.registefail, Toast.LENGTH_LONG).show();
							}
						}

					}.execute(null, null, null);

				}
				//名称不超过3个字符时提示
				else if (name.length() >= 0 && name.length() <= 3) {
					// Covers names of 0 to 3 characters, e.g. "abc" (length 3) shows the atlfc
					// hint and sends nothing.
					Toast.makeText(
							getApplicationContext(),
							R.string.atlfc,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(
							getApplicationContext(),
							R.string.registefail,
							Toast.LENGTH_LONG).show();
				}

			}
		});
	}
}
