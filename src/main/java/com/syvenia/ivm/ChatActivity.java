/*
 * Runs a one-to-one chat screen with the Friend passed in the "friend" extra: it shows that
 * contact's stored messages, sends typed text, and records and sends voice clips. On create it
 * registers with HttpConnService under the NotifyName "UpdateChatView", and on destroy it passes
 * removeActivity a new MyActivity carrying the same name; doSomething is the callback that reloads
 * the list. A text message gets its ID from the chat server's clock before it is added to the list
 * and handed to HttpConnService.sendMsg. A voice clip is recorded while the record button is held
 * and is uploaded only if the finger is released over the button after at least two whole seconds.
 */
package com.syvenia.ivm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvenia.common.util.Constants;
import com.syvenia.common.util.MyListView;
import com.syvenia.db.ChatMessage;
import com.syvenia.db.ChatMessageDAO;
import com.syvenia.db.Friend;
import com.syvenia.db.MessageSession;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ChatActivity extends Activity implements OnClickListener, UpdateNotify {

	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int COUNT = 8;
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int RESULT_REQUEST_CODE = 2;
	private Bitmap bit;

	public Bitmap photo;
	public Bitmap photo1;
	public Date date = null;
	public long now;
	public EditText tv;
	public ImageButton view_contact;
	public Button meiti_button;

	private Button mBtnBack;
	private Button mBtnSend;

	private EditText mEditTextContent;

	public ChatMessage entity;
	public MessageSession msgentity;
	private MyListView mListView;
	private ChatMsgViewAdapter mAdapter;
	private TextView mTextView;
	private Button send_voice, record, send;
	private String[] items = new String[] { "Slect from local", "Photo" };

	/**
	 * Holds "talk" while the record button is pressed and "listen" after release;
	 * setTextBackground picks the button label from it.
	 */
	private String flag = "talk";
	/**
	 * Null whenever no recording is active; the touch handler uses this to decide whether a
	 * release or a move-out has anything to stop.
	 */
	private MediaRecorder mRecorder = null;
	private String vedioname;
	private String vicname;

	private long timer;
	private Friend friend;
	private MessageSession msg;
	/**
	 * startTime and endTime hold System.nanoTime readings, so their difference is in nanoseconds.
	 */
	private long startTime;
	private long endTime;

	/**
	 * Whole seconds recorded, derived in onTouch on release; it is also sent as the "time" extra
	 * with the clip.
	 */
	private int chazhi;
	private long consumingTime;
	private int intwidth;
	// 储存从数据库获得的消息内容，查询条件是最近5条消息纪录
	private List<ChatMessage> mDataArrays = new ArrayList<ChatMessage>();
	private List<MessageSession> mSessions = new ArrayList<MessageSession>();
	/**
	 * Static, so every instance of this activity shares one path; initrecord sets it before each
	 * recording starts.
	 */
	private static String mFileName = null;
	public String contString;
	public String id;
	public String time;
	public String contactId;
	private ArrayList<Friend> searchResults = new ArrayList<Friend>();

	/**
	 * Number of messages loaded when the screen opens; pull-to-refresh and incoming notifications
	 * raise the count from there.
	 */
	private static final int NUM = 5;

	@Override
	protected void onDestroy() {
		// No activity reference is set here, only the notify map; onCreate sets both when it
		// registers.
		MyActivity ac = new MyActivity();
		HashMap<String, Object> acMap = new HashMap<String, Object>();
		acMap.put("NotifyName", "UpdateChatView");
		ac.notify = acMap;
		HttpConnService.getInstance().removeActivity(ac);
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyActivity ac = new MyActivity();
		ac.activity = this;
		HashMap<String, Object> acMap = new HashMap<String, Object>();
		acMap.put("NotifyName", "UpdateChatView");
		ac.notify = acMap;
		// Registering comes first, so a notification can arrive before the views below exist.
		HttpConnService.getInstance().addActivity(ac);

		setContentView(R.layout.chat_xiaohei);
		entity = new ChatMessage();
		// A missing "friend" extra makes the next line throw, because every later step needs the
		// friend's user ID.
		friend = (Friend) getIntent().getSerializableExtra("friend");
		contactId = friend.getFriendUserId();
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// If the DAO throws, the exception is swallowed and mDataArrays stays the empty list from
		// its field initializer.
		try {
			ChatMessageDAO dao = new ChatMessageDAO(getBaseContext());
			mDataArrays = dao.getMessageById(contactId, NUM);
		} catch (Exception e) {

		}
		Display display = getWindowManager().getDefaultDisplay();
		intwidth = display.getWidth();
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		 // bilie only feeds the log line below; the sizes that follow are all computed straight
		 // from width.
		 float bilie =   width/320;
		 Log.v("显示输入框的比列", bilie+"");
		// Every size below is a fraction of the screen width. For width 480: half-width 240, left
		// margin 144, top 7, height 60.
		int bilie_width = metric.widthPixels / 2; // 屏幕宽度的一半（像素）
		int bilie_toleft = (int) (width * 0.3);
		int bilie_top = width / 64;
		int bilie_height = width / 8;
		// 实例化输入框
		tv = (EditText) findViewById(R.id.et_sendmessage);
		RelativeLayout.LayoutParams imagebtn_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		imagebtn_params.height = bilie_height;
		imagebtn_params.width = bilie_width;
		imagebtn_params.leftMargin = bilie_toleft;
		imagebtn_params.topMargin = bilie_top;
		tv.setLayoutParams(imagebtn_params);
		// 实例化发送信息按钮
		send = (Button) findViewById(R.id.btn_send);
		RelativeLayout.LayoutParams send_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		send_params.height = bilie_height;
		send_params.width = width / 6;
		// For width 480 the send button is 80 wide, starting at 390.
		send_params.leftMargin = width * 26 / 32;
		send_params.topMargin = bilie_top + 1;
		send.setLayoutParams(send_params);

		// 实例化meiti
		meiti_button = (Button) findViewById(R.id.img_send);
		RelativeLayout.LayoutParams meiti_button_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		meiti_button_params.height = bilie_height;
		meiti_button_params.width = bilie_height;
		meiti_button_params.leftMargin = width * 3 / 80;
		meiti_button_params.topMargin = bilie_top + 1;
		meiti_button.setLayoutParams(meiti_button_params);
		// meiti_button is a square, bilie_height on each side; at width 480 it sits 18 pixels from
		// the left.
		meiti_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChatActivity.this,
						Jia.class);
				intent.putExtra("friend", friend);
				startActivity(intent);
			}
		});
		view_contact = (ImageButton) findViewById(R.id.right_btn);
		view_contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentRef = new Intent(ChatActivity.this,
						ViewContactInformation.class);
				intentRef.putExtra("contactid", contactId);
				startActivity(intentRef);
			}
		});

		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);

		// send_voice toggles between the text box and the record button, which get identical
		// params and so occupy the same spot.
		send_voice = (Button) findViewById(R.id.voice_send);
		record = (Button) findViewById(R.id.et_record);

		// Same size and position as the text box, so the record button covers it exactly when
		// shown.
		RelativeLayout.LayoutParams record_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		record_params.height = bilie_height;
		record_params.width = bilie_width;
		record_params.leftMargin = bilie_toleft;
		record_params.topMargin = bilie_top;
		record.setLayoutParams(record_params);

		RelativeLayout.LayoutParams voic_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		voic_params.height = bilie_height;
		voic_params.width = width / 10;
		voic_params.leftMargin = width * 12 / 64 - 2;
		voic_params.topMargin = bilie_top;
		send_voice.setLayoutParams(voic_params);
		// 语音按钮触发点击事件
		send_voice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 切换输入框的显示
				if (mEditTextContent.getVisibility() == View.INVISIBLE)
					mEditTextContent.setVisibility(View.VISIBLE);
				else
					mEditTextContent.setVisibility(View.INVISIBLE);
				// 切换语音录制按钮的显示
				if (record.getVisibility() == View.INVISIBLE) {
					record.setVisibility(View.VISIBLE);
					// A fresh MyClickListener is attached each time the record button becomes
					// visible, replacing the previous one.
					record.setOnTouchListener(new MyClickListener());
				} else
					record.setVisibility(View.INVISIBLE);
			}
		});

		initView();
		initData();
		mListView
				.setonRefreshListener(new MyListView.OnRefreshListener() {
					public void onRefresh() {
						// Pull-to-refresh loads three more messages than are shown, e.g. 5 shown
						// gives a request for 8.
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								try {
									// The one-second pause runs on the background thread before
									// the query, so the refresh indicator stays up at least that
									// long.
									Thread.sleep(1000);
								} catch (Exception e) {
									e.printStackTrace();
								}
								ChatMessageDAO dao = new ChatMessageDAO(
										getBaseContext());
								// mDataArrays is replaced from the background thread; the UI only
								// picks up the new list in onPostExecute.
								mDataArrays = dao.getMessageById(
										friend.getFriendUserId(),
										mDataArrays.size() + 3);
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								mAdapter.notifyDataSetChanged();
								mListView.setStackFromBottom(false);
								mListView.onRefreshComplete();
								// Builds a new adapter on the reloaded list. Unlike initData, it
								// does not turn stack-from-bottom back on.
								initData1();
							}
						}.execute(null, null, null);
					}
				});
	}

	public void initView() {
		mTextView = (TextView) findViewById(R.id.tv_header);
		mTextView.setText(friend.getFriendDisplayName());
		mListView = (MyListView) findViewById(R.id.listview);

		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(this);

		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);

		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);
	}

	/**
	 * Builds the adapter over the current mDataArrays and stacks from the bottom so the newest
	 * messages show first. doSomething calls it again after every reload.
	 */
	public void initData() {
		// 将从本地获取的历史数据放入adapter，显示
		mAdapter = new ChatMsgViewAdapter(ChatActivity.this, mDataArrays);
		mListView.setAdapter(mAdapter);
		mListView.setStackFromBottom(true);
	}

	public void initData1() {
		// 将从本地获取的历史数据放入adapter，显示
		mAdapter = new ChatMsgViewAdapter(ChatActivity.this, mDataArrays);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_send:
			send();
			break;
		}
	}

	/**
	 * Empty input sends nothing. Otherwise the server's time is fetched off the UI thread, and the
	 * message is built, shown and sent in onPostExecute.
	 */
	private void send() {
		// 从服务器获取当前时间
		contString = mEditTextContent.getText().toString();
		if (contString.length() > 0) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					URL url;
					// Reset on every send, so a failed time request cannot reuse the previous
					// message's time.
					date = null;
					try {
						url = new URL("http://s2.chatserver.example:9080");
						URLConnection uc = url.openConnection();
						uc.connect();
						// getDate reads the response's Date header in milliseconds; URLConnection
						// returns 0 when the header is absent, which would give the message ID
						// "0".
						now = uc.getDate();
						date = new Date(now);
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm");
						String datesdf = sdf.format(date);
						System.out.println(datesdf);

					} catch (Exception e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// 每条消息使用新的对象，避免列表中的旧消息被覆盖
					entity = new ChatMessage();
					entity.setMsgInOrOut(1);
					entity.setTextContent(contString);
					entity.setType(0);
					entity.setFriendUserID(friend.getFriendUserId());
					try {
						// If the time request failed, date is null and this throws: the toast
						// shows and the message is not sent.
						entity.setMsgID(String.valueOf(date.getTime()));
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(),
								"fail to send", Toast.LENGTH_LONG).show();
						mEditTextContent.setText("");
						return;
					}
					// Added only after a valid ID is set, so a failed send never appears in the
					// list.
					mDataArrays.add(entity);
					mAdapter.notifyDataSetChanged();
					// 通知ListView，数据已发生改变
					mListView.setSelection(mListView.getCount() - 1);
					// 将新消息显示在底部
					HttpConnService.getInstance().sendMsg(entity, friend);
					mEditTextContent.setText("");
				}
			}.execute(null, null, null);

		}
	}

	public void head_xiaohei(View v) {
		Intent intentRef = new Intent(ChatActivity.this,
				ViewContactInformation.class);
		intentRef.putExtra("contactid", contactId);
		startActivity(intentRef);
	}

	// 获取消息之后添加到listview中
	public void doSomething(HashMap<String, Object> notify) {
		// Reloads one more message than is currently shown, e.g. 5 becomes 6, then rebuilds the
		// adapter so the new message appears at the bottom.
		ChatMessageDAO dao = new ChatMessageDAO(getBaseContext());
		mDataArrays = dao.getMessageById(friend.getFriendUserId(),
				mDataArrays.size() + 1);
		initData();
	}

	/**
	 * Relabels the record button according to flag; any other flag value leaves the text
	 * unchanged.
	 */
	public void setTextBackground() {
		if ("talk".equals(flag)) {
			record.setText(R.string.songkaifasong);
		} else if ("listen".equals(flag)) {
			record.setText(R.string.anzhushuohua);
		}

	}

	/**
	 * Press-and-hold recording on the record button. Down starts a new recording, moving out of
	 * the button cancels and deletes it, and releasing inside stops it and either uploads or
	 * deletes it depending on its length.
	 */
	class MyClickListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			Rect r = new Rect();
			// Screen-coordinate bounds of the button, recomputed on every event so they match
			// getRawX/getRawY.
			v.getGlobalVisibleRect(r);
			switch (event.getAction()) {
			// 按下按钮的动作
			case MotionEvent.ACTION_DOWN:
				Log.v("按了录音按钮 DOWN", "________________-");
				Toast toast = Toast.makeText(getApplicationContext(),
						R.string.uptocancel, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				LinearLayout toastView = (LinearLayout) toast.getView();
				ImageView imageCodeProject = new ImageView(
						getApplicationContext());
				imageCodeProject.setImageResource(R.drawable.cancel);
				toastView.addView(imageCodeProject, 0);
				toast.show();
				flag = "talk";
				setTextBackground();
				// The file path must be set before startRecording, because the recorder writes to
				// mFileName.
				initrecord();
				startRecording();

				break;
			case MotionEvent.ACTION_UP:
				flag = "listen";
				setTextBackground();
				// The rect comes from getGlobalVisibleRect, so it is compared with raw screen
				// coordinates. Releasing outside the button, or after a move-out cancel, sends nothing.
				if (null != mRecorder && r.contains((int)event.getRawX(), (int)event.getRawY()))
				{
					Log.v("发送", "________________-");
					stopRecording();
					// 这个状态下的文件名就是声音名
					consumingTime = endTime - startTime;
					// Nanoseconds divided by 1000 give microseconds, then by 1,000,000 give whole
					// seconds. A 2.5 s clip is 2,500,000,000 ns, then 2,500,000 µs, then 2, so it
					// is sent; a 1.9 s clip gives 1 and is deleted.
					timer = consumingTime / 1000;
					chazhi = (int) (timer / 1000000);
					if (chazhi > 1) {
						 sendRecord();
					} else {
						Log.v("录制了小于1S", "--------");
						File file = new File(mFileName);
						deleteFile(file);
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// 手指移出按钮时取消录音
				if (!(r.contains((int) event.getRawX(), (int) event.getRawY()))) {
					if (null != mRecorder) {
						Log.v("取消发送", "________________-");
						stopRecording();
						File file = new File(mFileName);
						deleteFile(file);
					}
				}
				break;
			default:
				break;
			}

			// Returning false leaves the button's own touch handling running, so the later move
			// and up events of the gesture still reach this listener.
			return false;
		}

		/**
		 * Deletes only an existing regular file; the result of delete is ignored.
		 */
		private void deleteFile(File file) {
			// 如果有文件，则删除
			if (file.exists() && file.isFile()) {
				file.delete();
			}

		}

		private void sendRecord() {
			Log.v("这里是不是录制完成了-声音", "-------");
			// Only the bare file name goes in the intent, not the full path in mFileName.
			String vicname = new File(mFileName).getName();
			Log.v("上传的声音文件名", vicname);
			Intent itent = new Intent();
			itent.putExtra("filename", vicname);
			itent.putExtra("friend", friend);
			itent.putExtra("time", chazhi);
			Log.v("录制了多少秒了呢", String.valueOf(chazhi));
			// The upload runs through HttpConnService using the Constants.UploadImage command,
			// with the file name, friend and duration in seconds as extras.
			HttpConnService.getInstance().startCommand(
					Constants.UploadImage, itent);
			Log.v("声音开始上传", "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");

		}

		private void stopRecording() {
			// If the recorder was already released by a move-out cancel, or stop fails after a
			// too short recording, a failure toast shows and endTime keeps its previous value.
			try {
				mRecorder.stop();
				mRecorder.release();
				mRecorder = null;
				// 统计时间
				endTime = System.nanoTime();
			} catch (RuntimeException npe) {
				if (mRecorder != null) {
					mRecorder.release();
					mRecorder = null;
				}
				Toast.makeText(getApplicationContext(), R.string.failtosend,
						Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Builds the clip path as the external storage root plus "<userId>_<currentMillis>.mp3".
		 * For example, user "u7" at millisecond 1000 gives ".../u7_1000.mp3".
		 */
		private void initrecord() {
			// 获取当前手机时间
			Date currDate = new Date(System.currentTimeMillis());
			// time and id are activity fields, so they keep this recording's values until the next
			// press.
			time = String.valueOf(currDate.getTime());
			id = MyProfile.getInstance().user.getUserId();
			String voicepath = id + "_" + time + ".mp3";
			mFileName = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			mFileName += "/" + voicepath;
		}
	}

	/**
	 * MediaRecorder needs this order: audio source, output format, then output file and encoder,
	 * then prepare, then start.
	 */
	private void startRecording() {
		try {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setOutputFile(mFileName);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// 起始时间
			startTime = System.nanoTime();
			// startTime is taken before prepare, so the prepare time counts toward the clip's
			// measured length.
			mRecorder.prepare();
			mRecorder.start();
		} catch (IOException e) {
			// After a failed prepare the recorder is released and set to null, so the release and
			// move-out paths in onTouch skip it.
			mRecorder.release();
			mRecorder = null;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v("ONRESTART---chatactivity", "==========");
	}

}
