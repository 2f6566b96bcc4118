/*
 * Lets the user search other users by name and add a chosen result to the local friend table.
 * Tapping search checks the typed name and fetches matches in a background HTTP request whose
 * answer arrives in a response header. parseContactsFound then turns that text into Friend objects
 * in searchResults. loadData rebuilds the list rows from searchResults, and the adapter starts one
 * image download per row it draws. Tapping a row stores its position in selectedIndex and opens a
 * two-choice dialog that saves the picked user with type 0 or 1 and broadcasts an update.
 */
package com.syvenia.ivm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvenia.common.util.Contact;
import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Serch extends Activity {

	private ImageView iv_header;
	private LayoutInflater mInflater;

	private ListView listview;
	private MyAdapter adapter;

	/**
	 * Row data for the adapter: one map per search result with keys personName and personId,
	 * replaced by a new list on every loadData call.
	 */
	private List<Map<String, Object>> listItems;
	private Map<String, Object> listItem;

	private Friend aFriend;

	private String filename;
	public String name;

	public static final String HTTP_POOL_PARAM_KEYWORD = "HttpPoolParam";
	public String responseString;
	public HttpURLConnection conn;
	private List<Contact> contacts;

	/**
	 * Results of the latest search: cleared when each search starts, filled by parseContactsFound,
	 * and read through selectedIndex in the dialog.
	 */
	private ArrayList<Friend> searchResults = new ArrayList<Friend>();

	public EditText e_t;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serch);

		// Labels for the friend dialog; their order fixes which switch case runs, index 0 adding
		// with type 0 and index 1 with type 1.
		items = new String[] {getResources().getString(R.string.atof),
					getResources().getString(R.string.atos) };

		e_t = (EditText) findViewById(R.id.editText1);
		// Runs while searchResults is still empty, so the list starts blank but already has its
		// click listener.
		loadData();
	}

	/**
	 * Copies searchResults into fresh row maps and installs a new adapter, so each call redraws
	 * the whole list and starts image downloads again for the rows drawn.
	 */
	public void loadData() {
		listItems = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < searchResults.size(); i++) {
			aFriend = searchResults.get(i);
			listItem = new HashMap<String, Object>();
			listItem.put("personName", aFriend.getFriendDisplayName());
			listItem.put("personId", aFriend.getFriendUserId());
			listItems.add(listItem);
		}

		ListView listview = (ListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Kept in a static field so the dialog's click handler, which runs later, knows
				// which result was tapped.
				selectedIndex = position;
				Log.v("listview_position", selectedIndex + "");
				showDialog();
			}
		});

 		listview.setAdapter(new MyAdapter(this, listItems));

	}

	

	public void btn_back(View v) {
		finish();
	}

	public void serch(View v) {

		// The loading screen starts before the length check, so it also opens when the name is
		// rejected.
		Intent intent = new Intent();
		intent.setClass(this, LoadingActivity.class);
		startActivity(intent);

		searchResults.clear();

		// 姓名
		name = e_t.getText().toString();

		// Names shorter than four characters get a toast and no request; for example "Ann" is
		// rejected and "Anna" is searched.
		if (name.length() < 4) {
			Toast.makeText(this, R.string.atlfc, Toast.LENGTH_LONG).show();
		} else {

			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					responseString = null;
					try {
						URL url = new URL(
								"http://s2.chatservice.example:9080/chatTomcatServerSide/userinfo");
						conn = (HttpURLConnection) url.openConnection();
						conn.setRequestMethod("GET");
						conn.setConnectTimeout(5 * 1000);

						// The search term and action travel as request headers on a plain GET with
						// a five-second connect timeout.
						conn.setRequestProperty("x-syvenia-cert", "YOUR_CERT_TOKEN");
						conn.setRequestProperty("UserName", name);
						conn.setRequestProperty("Action", "getUsersLikeName");
						conn.setRequestProperty("Appname", "ivmessenger");

						// A status other than 200, a missing contactsFound header or an
						// IOException leaves responseString null.
						if (conn.getResponseCode() == 200) {
							responseString = conn
									.getHeaderField("contactsFound");
							if (responseString != null) {
								Log.v("sdasdasd111", responseString);
							}

						}

					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}

				protected void onPostExecute(Void result) {
					try {
						// A null responseString makes split throw NullPointerException inside
						// parseContactsFound, which is caught here and shown as the no-result
						// toast.
						parseContactsFound(responseString);
					} catch (NullPointerException e) {

						Toast.makeText(Serch.this.getApplication(),
								R.string.noresult, Toast.LENGTH_LONG).show();
					}

				};

			}.execute(null, null, null);
			// Runs right after execute and before the request finishes, so it shows the
			// just-cleared list; results appear when parseContactsFound calls loadData.
			loadData();
		}

	}
	// 解析contactsFound
	public void parseContactsFound(String contactsFound) {
		// Entries are split on '|' and each one holds "id,display name"; only the first comma
		// separates, so "12,Ann Lee|7,Lee, Bo" yields id 12 "Ann Lee" and id 7 "Lee, Bo".
		String[] people = contactsFound.split("\\|");
		Friend friend;
		for (int i = 0; i < people.length; i++) {
			String[] fields = people[i].split("\\,");
			// An entry with no comma, or an empty one, has fields[0] as long as the entry and is
			// skipped; "abc" is dropped, while "abc," keeps id abc with an empty name.
			if (fields[0].length() >= people[i].length()) {
				continue;
			}
			String idString = fields[0];
			String disPlayName = people[i]
					.substring((fields[0].length() + 1), people[i].length());
			friend = new Friend();
			friend.setFriendUserId(idString);
			friend.setFriendDisplayName(disPlayName);
			searchResults.add(friend);
			// The list is rebuilt after each added result, so n results cause n rebuilds.
			loadData();

		}

	}

	/**
	 * Adapter over the row maps built by loadData; it keeps the list object it was given.
	 */
	private final class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private List<Map<String, Object>> mData;

		public MyAdapter(Context context, List<Map<String, Object>> data) {
			mInflater = LayoutInflater.from(context);
			mData = data;
		}

		// 获得adapter的item数量
		public int getCount() {
			return mData.size();
		}

		public Map<String, Object> getItem(int position) {
			return mData.get(position);
		}

		/**
		 * Every row reports id 0; the click handler works from the position instead.
		 */
		public long getItemId(int position) {
			return 0;
		}

		// 为每一个item创建ui实例
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call without reusing convertView, and each call
			// starts another download for that row's picture.
			View view = mInflater.inflate(R.layout.item, null);

			iv_header = (ImageView) view.findViewById(R.id.iv_header);
			TextView tv_username = (TextView) view
					.findViewById(R.id.tv_username);
			TextView tv_userid = (TextView) view.findViewById(R.id.tv_userid);

			Map<String, Object> temp = mData.get(position);
			tv_username.setText(temp.get("personName").toString());
			tv_userid.setText(temp.get("personId").toString());

			// For example, personId 42 gives profilepic_42_small.png, which the download task
			// receives as its filename.
			filename = "profilepic_" + temp.get("personId").toString()
					+ "_small.png";

			DownloadImgTask task = new DownloadImgTask();
			task.m_iv_header = iv_header;
			task.m_filename = filename;
			task.execute("http://www.chatservice.example/youcast/mediamessages/"
					+ task.m_filename);

			return view;

		}
	}

	/**
	 * Fetches one row picture off the UI thread and sets it as the background of its ImageView; a
	 * null bitmap leaves the view unchanged.
	 */
	public class DownloadImgTask extends AsyncTask<String, Float, Bitmap> {

		public ImageView m_iv_header;

		public String m_filename;

		@Override
		protected void onPostExecute(Bitmap bit) {
			if (bit != null) {
				Drawable drawable = new BitmapDrawable(bit);
				m_iv_header.setBackgroundDrawable(drawable);
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			Intent intent = new Intent();
			intent.putExtra("filename", m_filename);
			// The image is requested through the HttpConnService singleton using the filename
			// placed in the intent, taken from m_filename set before execute.
			return HttpConnService.getInstance().getImage(intent);
		}
	}

	/**
	 * Stays -1 until a row is tapped; the dialog opens only after a tap has set it.
	 */
	public static int selectedIndex = -1;

	private String[] items;

	private void showDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.friend)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							

							// The first choice marks the result as type 0; the copy saved below
							// takes its id, name and type from this result.
							searchResults.get(selectedIndex).setFriendType(0);
							Log.v("Add friends", "213333333333333333333333333333");

							String friendid = searchResults.get(selectedIndex)
									.getFriendUserId();
							String selfid = MyProfile.getInstance().user.getUserId();
							String friendname = searchResults.get(selectedIndex)
									.getFriendDisplayName();
							Integer friendtype = searchResults.get(selectedIndex)
									.getFriendType();
							Log.v("friendid", friendid);
							Log.v("selfid", selfid);
							Log.v("friendname", friendname);
							Log.v("friendtype", friendtype + "");
							
							Friend friend2 = new Friend();
							friend2.setFriendUserId(friendid);
							friend2.setFriendDisplayName(friendname);
							friend2.setFriendType(friendtype);
							FriendDao dao2 = new FriendDao(getBaseContext());
							List<Friend> f_friend2 = dao2.getFriendByID(friendid);
							// Inserts only when no stored record has this id and the id is not the
							// signed-in user's own; a successful insert broadcasts UPdateall.
							if (f_friend2.size() == 0) {
								if (friendid.equals(selfid) == false) {
									dao2.insertFriend(friend2);
									Intent mIntent = new Intent("UPdateall");
									sendBroadcast(mIntent);
									Log.v("add a friend", friendid);
								} else {
									Log.v("userid自身的", MyProfile.getInstance().user.getUserId());
									Toast.makeText(getApplicationContext(), R.string.caddy, Toast.LENGTH_LONG).show();
								}
							}
							else{
								Log.v("Can't ad yourself!", friendid);
								Toast.makeText(getApplicationContext(), R.string.friendexist, Toast.LENGTH_LONG).show();
							}
							break;
						case 1:
							

							// Same flow as case 0, but the stored type is 1.
							searchResults.get(selectedIndex).setFriendType(1);
							String friendid1 = searchResults.get(selectedIndex)
									.getFriendUserId();
							  selfid = MyProfile.getInstance().user.getUserId();
							String friendname1 = searchResults
									.get(selectedIndex).getFriendDisplayName();
							Integer friendtype1 = searchResults.get(
									selectedIndex).getFriendType();
							Log.v("friendid", friendid1);
							Log.v("friendname", friendname1);
							Log.v("friendtype", friendtype1 + "");
							Friend friend1 = new Friend();
							friend1.setFriendUserId(friendid1);
							friend1.setFriendDisplayName(friendname1);
							friend1.setFriendType(friendtype1);
							FriendDao dao1 = new FriendDao(getBaseContext());
							List<Friend> f_friend1 = dao1
									.getFriendByID(friendid1);
							if (f_friend1.size() == 0) {
								Log.v("add a stranger", friendid1);
								if (friendid1.equals(selfid) == false) {
									dao1.insertFriend(friend1);
									Intent mIntent = new Intent("UPdateall");
									sendBroadcast(mIntent);
									Log.v("add a friend", friendid1);
								} else {
									Log.v("userid自身的", MyProfile.getInstance().user.getUserId());
									Toast.makeText(getApplicationContext(), R.string.caddy, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(getApplicationContext(), R.string.friendexist, Toast.LENGTH_LONG).show();
							}
							break;
						default:
							break;
						}
					}
				}).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								dialog.dismiss();
							}
		}).show();
	}

}
