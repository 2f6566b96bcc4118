/*
 * Shows every stored friend as a list row with a name, user id and an avatar decoded from external
 * storage, and opens ViewContactInformation when an avatar is tapped. loadAllFriends reads the
 * friends through FriendDao into searchResults, and loadData turns them into name/id maps for a
 * new MyAdapter. The list reloads on creation, on the "UPdateall" broadcast, and through
 * doSomething, the UpdateNotify method this activity implements. onCreate registers a MyActivity
 * entry tagged "UpdateAllView" with HttpConnService, and onDestroy passes a new entry with the
 * same tag to removeActivity.
 */
package com.syvenia.ivm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllActivity extends Activity implements UpdateNotify{
	/**
	 * Filled by loadAllFriends. loadData builds rows in this list's order, so an adapter position
	 * is also an index into this list for onClick.
	 */
	private ArrayList<Friend> searchResults = new ArrayList<Friend>();
	public static boolean isEditing = false;
	public static int selectedIndex = -1;
	private String[] items = { "Delete Friend" };
	/**
	 * Shared by every getView call. After binding, this and iv_header hold the bitmap and avatar
	 * view of the most recently bound row, which DownloadImgTask.onPostExecute also targets.
	 */
	private Bitmap bit;
	private ImageView iv_header;
	private Map<String, Object> temp;
	// 广播接收者是否已注册
	private boolean receiverRegistered = false;
	@Override
	protected void onDestroy() {
		MyActivity ac = new MyActivity();
		HashMap<String,Object> acMap = new HashMap<String,Object>();
		acMap.put("NotifyName", "UpdateAllView");
		ac.notify = acMap;
		HttpConnService.getInstance().removeActivity(ac);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered before the list is first loaded. onStop unregisters it and onRestart
		// registers it again, so broadcasts only refresh the list while the activity is started.
		registerBroadcastReceiver();
		MyActivity ac = new MyActivity();
		ac.activity = this;
		HashMap<String,Object> acMap = new HashMap<String,Object>();
		acMap.put("NotifyName", "UpdateAllView");
		ac.notify = acMap;
		// onDestroy uses the same "UpdateAllView" NotifyName when it removes this entry.
		HttpConnService.getInstance().addActivity(ac);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity1);
		Log.v("切换到allactivity没有","++++++++++++++++++");
		loadAllFriends();
	}
	
	/*
	 * 实例化广播
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// This must match the action added in registerBroadcastReceiver. Chat listens for the
			// same action, so one broadcast refreshes both screens.
			if (action.equals("UPdateall")) {
				loadAllFriends();
				Log.v("发的广播-all", "-------------------------");
			}

		}

	};

	@Override
	protected void onStop() {
		Log.v("onStop", "onStop");
		// The flag prevents a second unregister, since unregisterReceiver throws for a receiver
		// that is not registered; onRestart registers it again.
		if (receiverRegistered) {
			unregisterReceiver(mBroadcastReceiver);
			receiverRegistered = false;
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		registerBroadcastReceiver();
	}

	/**
	 * 从数据库中加载所有联系人
	 */
	public void loadAllFriends() {
		try {
			FriendDao dao = new FriendDao(getBaseContext());
			// 把获得的所有联系人data
			searchResults = (ArrayList<Friend>) dao.getAllFriend();
			loadData();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 填充联系人信息
	 */
	public void loadData() {
		// ListView adapter 中提供的条数
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		Friend aFriend;
		Map<String, Object> listItem;
		System.out.println(searchResults.size() + "条记录");
		for (int i = 0; i < searchResults.size(); i++) {
			aFriend = searchResults.get(i);
			listItem = new HashMap<String, Object>();
			listItem.put("personName", aFriend.getFriendDisplayName()); // 加入联系人姓名
			listItem.put("personId", aFriend.getFriendUserId()); // 加入联系人的用户名
			// 填充list
			listItems.add(listItem);
		}
		ListView listview = (ListView) findViewById(R.id.alllistview);
		// Each reload sets a new adapter instead of updating the old one, so the rows are always
		// rebuilt from searchResults.
		listview.setAdapter(new MyAdapter(this, listItems));
	}

	/**
	 * 注册广播接收者
	 */
	public void registerBroadcastReceiver() {
		Log.v("registerBroadcastReceiver", "registerBroadcastReceiver");
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("UPdateall");
		registerReceiver(mBroadcastReceiver, myIntentFilter);
		// Set only after registerReceiver returns, so onStop unregisters only a receiver that was
		// actually registered.
		receiverRegistered = true;
	}

	public void doSomething(HashMap<String, Object> notify) {
		loadAllFriends();
	}
	
	@Override
	public void onBackPressed() {
		Log.v("SCROLL界面执行这个BACK操作没有--ALL", "++++++++++++++++++++++++");
		// Sends the user to the home screen without calling super, so the activity is not finished
		// and stays in its task.
		Intent i = new Intent(Intent.ACTION_MAIN);
		
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
		
	}

	private final class MyAdapter extends BaseAdapter implements
			View.OnClickListener {
		private LayoutInflater mInflater;
		private List<Map<String, Object>> mData;

		public MyAdapter(Context context, List<Map<String, Object>> data) {
			this.mInflater = LayoutInflater.from(context);
			this.mData = data;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the click handler uses the position tag instead.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row view and does not reuse convertView.
			convertView = mInflater.inflate(R.layout.item, null);
			iv_header = (ImageView) convertView.findViewById(R.id.iv_header);
			TextView tv_username = (TextView) convertView
					.findViewById(R.id.tv_username);
			TextView tv_userid = (TextView) convertView
					.findViewById(R.id.tv_userid);
			Map<String, Object> temp = mData.get(position);
			tv_username.setText(temp.get("personName").toString());
			tv_userid.setText(temp.get("personId").toString());
			// 从SD卡加载头像

			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first decode only reads the image size into opts. Size.computeSampleSize then
			// picks inSampleSize from that size, with arguments -1 and 320 * 120 = 38400, before
			// the real decode.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile("/sdcard/profilepic_"
					+ temp.get("personId").toString() + "_small.png", opts);
			opts.inSampleSize = Size.computeSampleSize(opts, -1, 320 * 120);
			opts.inJustDecodeBounds = false;
			// After an OutOfMemoryError the row shows no avatar.
			try {
				bit = BitmapFactory.decodeFile("/sdcard/profilepic_"
						+ temp.get("personId").toString() + "_small.png", opts);
			} catch (OutOfMemoryError err) {
				bit = null;
			}
			// A missing file also gives null, so such rows keep the layout's default background.
			if (bit != null) {
				Drawable drawable = new BitmapDrawable(bit);
				iv_header.setBackgroundDrawable(drawable);
			}

			// The tag carries the row position to onClick, which uses it to look up the friend in
			// searchResults.
			iv_header.setTag(position);
			iv_header.setOnClickListener(this);

			return convertView;
		}

		public void onClick(View v) {

			int index = (Integer) v.getTag();
			String friendid = searchResults.get(index).getFriendUserId();
			Intent intentRef = new Intent(AllActivity.this,
					ViewContactInformation.class);
			intentRef.putExtra("contactid", friendid);
			startActivity(intentRef);

		}

		/**
		 * Fetches the avatar named from temp's personId through HttpConnService.getImage on a
		 * background thread. It then sets the image on iv_header on the main thread.
		 */
		public class DownloadImgTask extends AsyncTask<String, Float, Bitmap> {

			@Override
			protected void onPostExecute(Bitmap bit) {
				Log.v("Setting_________________Bitmap!!!!!!!!!!!!!!!!", bit + "");
				if (bit != null) {
					Drawable drawable = new BitmapDrawable(bit);
					iv_header.setBackgroundDrawable(drawable);
				}
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				Intent intent = new Intent();
				intent.putExtra("filename", "profilepic_"
						+ temp.get("personId").toString() + "_small.png");
				return HttpConnService.getInstance().getImage(intent);

			}
		}
	}

}
