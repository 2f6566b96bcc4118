/*
 * Lists the stored message sessions, and each row shows the friend's name, the session time, a
 * preview of the latest message and an avatar read from external storage. loadMsgSession reads
 * sessions through MessageSessionDB into searchResults, loadData turns them into maps in
 * m_listItems, and initData attaches a new MainchatAdapter. A tap opens ChatActivity for the
 * session's friend, a long press offers delete or view-contact, and a tap on the avatar opens
 * ViewContactInformation. The list reloads on creation, on restart, on the "UPdateall" broadcast
 * and through doSomething. onCreate registers a MyActivity entry tagged "updateMsgsession" with
 * HttpConnService, and onDestroy removes it by that tag.
 */
package com.syvenia.ivm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvenia.db.ChatMessageDAO;
import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;
import com.syvenia.db.MessageSession;
import com.syvenia.db.MessageSessionDB;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Chat extends Activity implements UpdateNotify {
	private List<Map<String, Object>> m_listItems;
	/**
	 * Dialog choices loaded from string resources in onCreate. Their order must match the case
	 * numbers in showDialog: 0 deletes and 1 views the contact.
	 */
	private String[] items;
	/**
	 * Replaced on every reload and again by each click handler, which re-queries the sessions
	 * before indexing by position.
	 */
	private ArrayList<MessageSession> searchResults = new ArrayList<MessageSession>();
	private MessageSessionDB msgdb;
	private ImageView ivUserHead;
	private ListView listView;
	/**
	 * Set by the long-press listener and read by the dialog handler to pick the session.
	 */
	private int selectIndex;
	private List<Friend> listFriend;
	private Friend friend;
	private Bitmap bit;
	private String filename;

	@Override
	public void onBackPressed() {
		Intent i = new Intent(Intent.ACTION_MAIN);

		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);

	}
	@Override
	protected void onDestroy() {
		MyActivity ac = new MyActivity();
		HashMap<String,Object> acMap = new HashMap<String,Object>();
		acMap.put("NotifyName", "updateMsgsession");
		ac.notify = acMap;
		HttpConnService.getInstance().removeActivity(ac);
		// 注销广播接受者
		unregisterReceiver(broadcastReceiverRef);
		super.onDestroy();
	}
	private BroadcastReceiver broadcastReceiverRef = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast that matches the filter reloads the list. Unlike in AllActivity, the
			// action is not checked here.
			loadMsgSession();
			Log.v("chat界面更新", "--------");

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyActivity ac = new MyActivity();
		ac.activity = this;
		HashMap<String,Object> acMap = new HashMap<String,Object>();
		acMap.put("NotifyName", "updateMsgsession");
		ac.notify = acMap;
		HttpConnService.getInstance().addActivity(ac);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_chat);
		items = new String[] { getResources().getString(R.string.shanchu),
				getResources().getString(R.string.chakan) };
		IntentFilter idRef = new IntentFilter();
		idRef.addAction("UPdateall");
		// This is the same action AllActivity listens for.
		registerReceiver(broadcastReceiverRef, idRef);
		listView = (ListView) findViewById(R.id.mainchatListview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					MessageSession msgSession;
					MessageSessionDB dao = new MessageSessionDB(
							getBaseContext());
					// 获取所有会话
					searchResults = (ArrayList<MessageSession>) dao
							.allSessionsOrderById();
					// The position indexes a fresh allSessionsOrderById result, the same query
					// loadMsgSession uses to build the rows.
					msgSession = searchResults.get(position);
					String friendId = msgSession.getFriendUserId();
					FriendDao fd = new FriendDao(getBaseContext());
					listFriend = fd.getFriendByID(friendId);
					// If getFriendByID finds nothing, get(0) throws, and the empty catch makes the
					// tap do nothing.
					friend = listFriend.get(0);
					Intent intentRef = new Intent(Chat.this,
							ChatActivity.class);
					// The Friend object itself goes into the extra, so Friend must be Serializable
					// or Parcelable for this putExtra to compile.
					intentRef.putExtra("friend", friend);
					startActivity(intentRef);
				} catch (Exception e) {
				}

			}

		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				selectIndex = position;
				showDialog();
				// Consumed, so no item click follows on release.
				return true;
			}
		});
		loadMsgSession();

	}

	public void initData() {
		listView.setAdapter(new MainchatAdapter(getApplicationContext(),
				m_listItems));
	}

	public void doSomething(HashMap<String, Object> notify) {
		Log.v("chat接收广播没0977","-------------------------------------------");
		loadMsgSession();
	}

	/**
	 * 加载会话列表
	 */
	public void loadMsgSession() {

		try {
			MessageSessionDB msgdb = new MessageSessionDB(
					this.getApplicationContext());
			// 获取所有会话
			searchResults = (ArrayList<MessageSession>) msgdb
					.allSessionsOrderById();
			// Only a NullPointerException is caught here. Other exceptions from the database call
			// propagate to the caller.
			loadData();
		} catch (NullPointerException e) {

		}

	}

	public void loadData() {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		Map<String, Object> listItem;
		// With no sessions the loop is skipped, and an empty adapter is still set, which clears
		// the list.
		if (searchResults.size() > 0) {
			for (int i = 0; i < searchResults.size(); i++) {
				try {
					// 预防异常
					MessageSession msgsession = searchResults
							.get(i);
					// 不断new
					listItem = new HashMap<String, Object>();

					SimpleDateFormat sdf = new SimpleDateFormat(
							"MM/dd/yyyy HH:mm");

					String msgid = msgsession.getSessionId();
					Log.v("-----", msgid);
					// The session id is parsed as milliseconds since the epoch and shown as the
					// row's time. A non-numeric id throws NumberFormatException, which the catch
					// swallows, so that session gets no row.
					Date senddate = new Date(Long.valueOf(msgsession
							.getSessionId()));
					String senddateSdf = sdf.format(senddate);
					// The formatted time is stored under "sessionId", and getView shows it in the
					// last-talk-time field.
					listItem.put("sessionId", senddateSdf);
					// 加入好友ID
					listItem.put("friendUserId",
							msgsession.getFriendUserId());
					// 加入好友名字
					listItem.put("friendDisplayName",
							msgsession.getFriendDisplayName());
					listItem.put("latestMsgBody",
							msgsession.getLatestMsgBody());
					// 填充list
					listItems.add(listItem);
				} catch (Exception e) {

				}
			}
		}
		m_listItems = listItems;
		initData();

	}

	private void showDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.handle)
				.setItems(items, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						// which is the index of the chosen entry in items.
						switch (which) {
						case 0:
							try {
								// 删除会话
								msgdb = new MessageSessionDB(
										getBaseContext());
								searchResults = (ArrayList<MessageSession>) msgdb
										.allSessionsOrderById();
								String msgsessionid = searchResults.get(
										selectIndex).getFriendUserId();
								// Deletion is keyed on the friend's user id, not on the session
								// id.
								msgdb.deleteFriend(msgsessionid);
								// Reloading after the delete rebuilds the rows, so positions match
								// the database again.
								loadMsgSession();
								break;
							} catch (Exception e) {

							}
							// 删除失败时继续执行查看联系人
						case 1:
							// 跳转到联系人详细信息界面
							try {
								msgdb = new MessageSessionDB(
										getBaseContext());
								searchResults = (ArrayList<MessageSession>) msgdb
										.allSessionsOrderById();
								String friendid = searchResults.get(
										selectIndex).getFriendUserId();
								Intent intentRef = new Intent(Chat.this,
										ViewContactInformation.class);
								intentRef.putExtra("contactid", friendid);
								startActivity(intentRef);
							} catch (Exception e) {

							}
							break;

						default:
							break;
						}

					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				}).show();

	}

	protected void onRestart() {
		// The list reloads before super.onRestart, which picks up sessions that changed while the
		// activity was stopped.
		loadMsgSession();
		super.onRestart();
		MyProfile.getInstance().myContext = getApplicationContext();
		Log.v("ONRESTART","==========");
	}

	public class MainchatAdapter extends BaseAdapter implements
			View.OnClickListener {
		private LayoutInflater mInflater;
		private List<Map<String, Object>> mData;

		public MainchatAdapter(Context context, List<Map<String, Object>> data) {
			this.mInflater = LayoutInflater.from(context);
			this.mData = data;
		}

		public int getCount() {

			return mData.size();
		}

		public Object getItem(int position) {

			return mData.get(position);
		}

		public long getItemId(int position) {

			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// Each call inflates a new row view and does not reuse convertView.
			convertView = mInflater.inflate(R.layout.main_chat_items, null);
			ivUserHead = (ImageView) convertView
					.findViewById(R.id.mainchat_userhead);

			TextView tvdisplayname = (TextView) convertView
					.findViewById(R.id.mainchat_displayname);
			TextView tvlasttalktime = (TextView) convertView
					.findViewById(R.id.mainchat_lasttalktime);
			TextView tvlastmsg = (TextView) convertView
					.findViewById(R.id.mainchat_lastmessage);
			Map<String, Object> temp = mData.get(position);
			tvdisplayname.setText(temp.get("friendDisplayName").toString());
			tvlasttalktime.setText(temp.get("sessionId").toString());
			// 判断最后一条消息的类型——然后显示
			String latestMsgBody = temp.get("latestMsgBody").toString();
			String friendUserId = temp.get("friendUserId").toString();
			ChatMessageDAO chatDao = new ChatMessageDAO(getBaseContext());

			// The preview depends on getMsgType for this friend. 0 shows the body text, 1, 2 and 3
			// show fixed strings, and any other value leaves the layout's default text.
			int msgType = chatDao.getMsgType(friendUserId);
			if (msgType == 0) {

				tvlastmsg.setText(latestMsgBody);
			} else if (msgType == 1) {
				tvlastmsg.setText(R.string.image);

			} else if (msgType == 2) {
				tvlastmsg.setText(R.string.voice);

			} else if (msgType == 3) {
				tvlastmsg.setText(R.string.vedio);

			}

			// 从SD卡加载头像
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The first decode only fills in the image size, so Size.computeSampleSize can choose
			// inSampleSize, with -1 and 320 * 120 = 38400, before the full decode.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile("/sdcard/profilepic_"
					+ temp.get("friendUserId").toString() + "_small.png", opts);
			opts.inSampleSize = Size.computeSampleSize(opts, -1, 320 * 120);
			opts.inJustDecodeBounds = false;
			// After an OutOfMemoryError the row shows no avatar.
			try {
				bit = BitmapFactory.decodeFile("/sdcard/profilepic_"
						+ temp.get("friendUserId").toString() + "_small.png",
						opts);
			} catch (OutOfMemoryError err) {
				bit = null;
			}
			// A missing file also gives null, so the row keeps the layout's default background.
			if (bit != null) {
				Drawable drawable = new BitmapDrawable(bit);
				ivUserHead.setBackgroundDrawable(drawable);
			}
			// The position tag lets onClick find the session shown in this row.
			ivUserHead.setTag(position);
			ivUserHead.setOnClickListener(this);
			return convertView;
		}

		public void onClick(View v) {
			try {
				int index = (Integer) v.getTag();
				MessageSessionDB msgdb = new MessageSessionDB(
						getBaseContext());
				// Re-queries the sessions so the tagged position picks the friend at that row. Any
				// failure is swallowed, and the tap then does nothing.
				searchResults = (ArrayList<MessageSession>) msgdb
						.allSessionsOrderById();
				String friendid = searchResults.get(index)
						.getFriendUserId();
				Intent intentRef = new Intent(Chat.this,
						ViewContactInformation.class);
				intentRef.putExtra("contactid", friendid);
				startActivity(intentRef);
			} catch (Exception e) {

			}

		}

		/**
		 * Fetches the image named by filename through HttpConnService.getImage off the main
		 * thread. It then sets the image on ivUserHead, the most recently bound avatar view.
		 */
		public class DownloadImgTask extends AsyncTask<String, Float, Bitmap> {

			@Override
			protected void onPostExecute(Bitmap bit) {
				Log.v("Setting_________________Bitmap!!!!!!!!!!!!!!!!", bit
						+ "");
				if (bit != null) {
					Drawable drawable = new BitmapDrawable(bit);
					ivUserHead.setBackgroundDrawable(drawable);
				}
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				Intent intent = new Intent();
				intent.putExtra("filename", filename);
				return HttpConnService.getInstance().getImage(intent);

			}
		}
	}

}
