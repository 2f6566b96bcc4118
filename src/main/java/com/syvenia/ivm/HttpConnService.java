/*
 * Runs the app's chat connection as one shared instance. It opens a TCP socket to the chat server
 * and registers the current user, then a reader thread decodes framed messages, fills ChatMessage
 * and MessageSession objects and posts them to the main-thread Handler handler1. handler1 is where
 * background work meets: it saves incoming messages, applies fetched profiles, and turns finished
 * uploads into outgoing chat messages through send_pic, send_voice and send_vedio, which all end
 * in sendMsg. Screens register in activitys and are told to redraw through notifyUpdate, keyed by
 * integer codes that overlap the Handler's codes. File transfers and profile calls run one at a
 * time on mHighPool via startCommand, while socket writes go through a separate single-thread
 * executor.
 */
package com.syvenia.ivm;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.syvenia.common.util.Constants;
import com.syvenia.db.ChatMessage;
import com.syvenia.db.ChatMessageDAO;
import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;
import com.syvenia.db.MessageSession;
import com.syvenia.db.MessageSessionDB;
import com.syvenia.db.User;
import com.syvenia.db.UserDao;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public class HttpConnService extends Service {

	public static final String HTTP_POOL_PARAM_KEYWORD = "HttpPoolParam";
	/**
	 * Listed in the same order as the integer types 0 to 3 (text, pic, voice, movie) that
	 * ReceiveMsg and sendMsg pass to ChatMessage.setType.
	 */
	public enum MsgType {TextMsg,PicMsg,VoiceMsg,MovieMsg};
	public enum MsgInOrOut {InMsg,OutMsg};

	/**
	 * With a single thread, mHighPool runs startCommand jobs strictly one after another, so a slow
	 * download delays any profile request queued behind it.
	 */
	private final int HIGH_POOL_SIZE = 1;

	/**
	 * Set only by getInstance; the constructor does not assign it.
	 */
	private static HttpConnService instance = null;
	/**
	 * Latest incoming message, written by the reader thread in ReceiveMsg and again by handler1 on
	 * the main thread when code 6529 arrives.
	 */
	public ChatMessage m_chatmsg;//消息实体
	public MessageSession m_msgsession;
	public HttpURLConnection conn;
	public String imagename;
	public Date date;
	private MediaPlayer   mPlayer;
	private String contString_pic;
	private String contString_voic;
	private String contString_vedio;
	private String smallImage;
	private String largeImage;
	private String filename;
	private String vicname;
	private  String downloadfilename;
	private File audioFile;
	byte reMsg;
	/**
	 * Registered screens as MyActivity wrappers, typed as Object so every read casts back; each
	 * entry's notify map holds the NotifyName key that notifyUpdate and removeActivity match on.
	 */
	public ArrayList<Object> activitys;

	/**
	 * The socket, its address and both data streams are set in connect on a background thread; dis
	 * is read only by the reader thread, and dos is written once in connect and afterwards by
	 * sendMsg's send executor.
	 */
	Socket s;
	private InetSocketAddress isa;
	DataInputStream dis;
	DataOutputStream dos;
	/**
	 * Set true in connect after the registration frame is written and false when a read reports
	 * end of stream; it gates sendMsg and ends the ReceiveMsg loop.
	 */
	private Boolean isConnected=false;
	Thread thread;

	/**
	 * Body of the reader thread started in connect; it returns once ReceiveMsg's loop sees
	 * isConnected false.
	 */
	private Runnable doThread = new Runnable(){
		public void run(){
			Log.v("running", "running");
			ReceiveMsg();
		}
	};

		/**
		 * Server time in milliseconds taken from the HTTP Date header by the send_pic, send_voice
		 * and send_vedio tasks.
		 */
		public long now;
		/**
		 * Recipient shared by the send_* methods between their background step and onPostExecute;
		 * a second send started before the first finishes replaces it.
		 */
		private Friend mfriend;
		private Friend friend;
		private Friend friend1;
		private Friend friend2;
		/**
		 * Bound to the Looper of the thread that constructs the service; the reader thread and
		 * mHighPool jobs post here, so each code's database writes and screen updates run in
		 * arrival order on that one thread.
		 */
		Handler handler1 = new Handler(){
			@Override
			public void handleMessage(Message msg){


				switch(msg.what){
				// Posted by ReceiveMsg with obj holding the ChatMessage at index 0 and its
				// MessageSession at index 1. Any exception is swallowed, and a failed save also
				// skips the refresh.
				case 6529:
					try{
						m_chatmsg = (ChatMessage) ((Object[]) msg.obj)[0];
						m_msgsession = (MessageSession) ((Object[]) msg.obj)[1];
						ChatMessageDAO dao = new ChatMessageDAO(
								MyProfile.getInstance().myContext);
						dao.SaveMessage(m_chatmsg);
						// /save current message's sessionID(packetID) into DB
						MessageSessionDB msgdb=new MessageSessionDB(MyProfile.getInstance().myContext);
						String []friendUserId = {m_msgsession.getFriendUserId()};
						// Going by the branches below, 0 means a session for this friend exists
						// and is updated, 1 means none exists and one is inserted; any other value
						// writes no session.
						int hasResult = msgdb.getSessionByid(friendUserId);
						if(hasResult == 0){
							msgdb.update(m_msgsession);
						}else if(hasResult == 1){
							msgdb.insertAMessageSession(m_msgsession);
						}
						// Runs only after both the message and the session are written, so the
						// chat screen and session list read the new rows.
						notifyUpdate(msg.what);
					}catch(Exception e){
					}
					break;
				// Reply to startCommand type 3. The profile is written to the user table only when
				// its id equals the logged-in user's, so a reply about anyone else changes
				// nothing; notifyUpdate(3) runs even when parsing fails.
				case 3:
					Bundle bundle = msg.getData();
					String jsonString = (String)bundle.get("jsonString");
					Log.v("jsonString", jsonString);
					try {
						JSONObject  jo = new JSONObject(jsonString);
						if(jo.getString("id").equals(MyProfile.getInstance().user.getUserId())){
							UserDao userDao = new UserDao(MyProfile.getInstance().myContext);
							User user = new User();
							user.setUserId(jo.getString("id"));
							user.setDisplayName(jo.getString("name"));
							user.setGender(jo.getInt("gender"));
							userDao.update(user);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					notifyUpdate(msg.what);
					break;
					//再次收到消息需要更新原先的显示名称，之前更新后完成
				case 6:
					// Reply to startCommand type 6, carrying the fetched JSON plus the display
					// name and gender the caller already had. If the fetch failed, jsonString is
					// empty, the JSONObject constructor throws and only the refresh below runs.
					Bundle bud = msg.getData();
					String jsontring = (String)bud.get("jsonString");
					final String displayname = bud.getString("displayname");
					final int gender = bud.getInt("gender");
					try {
						JSONObject  jo = new JSONObject(jsontring);
						// Local friend and session rows are rewritten only when the name or the
						// gender differs, so an unchanged profile costs no database writes.
						if(!jo.getString("name").equals(displayname)||jo.getInt("gender")!=gender){
							//更新本地数据库内容
							Friend f=new Friend();
							f.setFriendUserId(jo.getString("id"));
							f.setFriendDisplayName(jo.getString("name"));
							f.setGender(jo.getInt("gender"));
							FriendDao dao=new FriendDao(MyProfile.getInstance().myContext);
							dao.updateChatView(f);
							//更新Msgsession内容
							MessageSession m=new MessageSession();
							m.setFriendUserId(jo.getString("id"));
							m.setFriendDisplayName(jo.getString("name"));
							MessageSessionDB mdb=new MessageSessionDB(MyProfile.getInstance().myContext);
							//得到与该好友的消息会话
							String []friendid = {jo.getString("id")};
							int hasResult = mdb.getSessionByid(friendid);
							if(hasResult == 0){
								//如果之前有会话信息，更新该好友在之前的消息会话里面的显示名称
								mdb.updateChatDisplayname(m);
							}else if(hasResult == 1){
								//没有与该好友的会话，无需更新
								Log.v("updateChatDisplayname", "never talk to this friend!");
							}
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
					notifyUpdate(msg.what);
					break;

				// Inserts a stranger (friend type 1) from profile JSON only when no friend row has
				// that id, and refreshes with code 6 only when it actually inserted.
				case 7:
					Bundle budle3 = msg.getData();
					final String jsona = (String)budle3.get("jsonString");
					try{
						JSONObject  jo = new JSONObject(jsona);
						Friend friend01 = new Friend();
						friend01.setFriendUserId(jo.getString("id"));
						friend01.setFriendDisplayName(jo.getString("name"));
						friend01.setFriendType(1);
						FriendDao dao = new FriendDao(MyProfile.getInstance().myContext);
						if(dao.getFriendByID(jo.getString("id")).size()==0){
							dao.insertFriend(friend01);
							Log.v("添加陌生人了",friend01+"");
							notifyUpdate(6);
							Log.v("添加陌生人过后我在这里准备发送", "你准备好了吗？");
						}

					}catch(Exception e){
						e.printStackTrace();
					}
					break;

				// Posted by startCommand type 2 after a small image upload; time is the third
				// underscore field of the file name, e.g. mediamsg_u1_1700_small.png gives 1700,
				// which send_pic puts back into both image names.
				case 2:
					Bundle budle4 = msg.getData();
					friend = (Friend)budle4.getSerializable("friend");
					final String time = (String)budle4.get("time");
					send_pic(friend,time);
					break;

				// Posted after an .mp3 upload; vicpath is the file name after its first underscore
				// and timer the recording length passed through the intent.
				case 4:
					Bundle voicebundle = msg.getData();
					friend1 = (Friend)voicebundle.getSerializable("friend");
					String vicpath = (String)voicebundle.get("vicpath");
					Integer timer = voicebundle.getInt("time");
					send_voice(friend1,vicpath,timer);
					break;

				// Posted after an .mp4 upload; unlike the picture and voice cases the full
				// uploaded file name is passed on unchanged.
				case 5:
					Bundle vedioBundle = msg.getData();
					friend2 = (Friend)vedioBundle.getSerializable("friend");
					String vediopath = (String)vedioBundle.get("vediopath");
					send_vedio(friend2,vediopath);
					break;

				// Hands a file under the sdcard mount to any activity that handles video/mp4.
				case 11:
					Bundle downloadbundle=msg.getData();
					String vedioname=(String) downloadbundle.get("vedioname");
					Log.v("来到主线程了","准备播放第一次下载的视频咯");
					Intent it = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse("/mnt/sdcard/" +vedioname);//播放路径
					it.setDataAndType(uri, "video/mp4");
					startActivity(it);
					Log.v("第一次下载并播放了视频啊","+++++++++++++++++++++++");
					break;
				}
			}
		};
		/**
		 * Friend lookup result that ReceiveMsg reads the sender's display name from.
		 */
		private ArrayList<Friend> searchResults = new ArrayList<Friend>();
		private ThreadPoolExecutor mHighPool;
		/**
		 * One thread, so socket writes from sendMsg never interleave and leave in the order
		 * sendMsg was called.
		 */
		private ExecutorService mSendPool = Executors.newSingleThreadExecutor();

		/**
		 * Builds the pools and the registry and starts connecting at once; connect reads
		 * MyProfile's current user, so that user must be set before the first getInstance call.
		 */
		public HttpConnService(){
			mHighPool = (ThreadPoolExecutor)Executors.newFixedThreadPool(HIGH_POOL_SIZE);
			activitys = new ArrayList<Object>();
			connect();
		}

		/**
		 * 返回一个该service的实例
		 * @return
		 */
		public static HttpConnService getInstance(){
			// Lazily creates the shared instance on the first call; later calls, including those
			// from the send_* tasks, return the same object.
			if(instance == null)
				instance = new HttpConnService();
			return instance;
		}

		/**
		 * 添加activity到activity集群里面
		 * @param activity
		 */
		public void addActivity(MyActivity activity){
			// Duplicates are not checked, so registering the same screen twice makes it receive
			// every refresh twice.
			activitys.add(activity);
		}

		/**
		 * 从activity集群里面删除activity
		 * @param activity
		 */
		public void removeActivity(MyActivity activity){

			// Matches by NotifyName rather than by object identity, so entries of other screens
			// registered under the same name can be removed as well.
			for(int i = 0;i<activitys.size();i++)
			{
				MyActivity ac = (MyActivity)activitys.get(i);
				if(ac.notify.get("NotifyName").equals(activity.notify.get("NotifyName")))
				{
					activitys.remove(i);
				}
			}

		}

		/**
		 * 更新activity
		 * 更新对象可能有：1、单个或多个联系人;2、单个或多个聊天记录
		 * @param UpdateKind
		 */
		public void notifyUpdate(int UpdateKind){
		// Each code walks the whole registry and calls doSomething on screens whose NotifyName
		// belongs to that code, casting ac.activity to the class expected for that name; an entry
		// whose class does not match its name makes the cast throw. Codes without a case, such as
		// 2, do nothing.
		switch(UpdateKind){
			// Only screens named GetMyProfileFinished are refreshed, and they receive null.
			case 3:
				for(int i = 0;i<activitys.size();i++){
					MyActivity ac = (MyActivity)activitys.get(i);
					if(ac.notify.get("NotifyName").equals("GetMyProfileFinished")){
						Setting gca = (Setting)ac.activity;
						gca.doSomething(null);

					}
				}
				break;

				//刷新在更新姓名时所有用到姓名的地方的显示
			case 6:
				//user改变的信息
				for(int i=0;i<activitys.size();i++){
					MyActivity ac = (MyActivity)activitys.get(i);
					/*如果更新的信息需要在聊天界面内刷新，那么就是显示用户名字和签名的地方
					 * 单聊界面
					 */
					if(ac.notify.get("NotifyName").equals("UpdateContactInformation")){
						ViewContactInformation gca = (ViewContactInformation)ac.activity;
						gca.doSomething(ac.notify);
					}

					/*如果更新的信息需要在首页内刷新，那么就是显示用户名字的地方
					 * 全部联系人界面
					 */
					else if(ac.notify.get("NotifyName").equals("UpdateAllView")){
						HashMap<String,Object> notify = new HashMap<String,Object>();
						AllActivity gca = (AllActivity)ac.activity;
						gca.doSomething(notify);
					}
					/*如果更新的信息需要在首页内刷新，那么就是显示好友名字的地方
					 * 我的好友界面
					 */
					else if(ac.notify.get("NotifyName").equals("UpdateFriendView")){
						HashMap<String,Object> notify = new HashMap<String,Object>();
						FriendsActivity gca = (FriendsActivity)ac.activity;
						gca.doSomething(notify);
					}
					/*如果更新的信息需要在首页内刷新，那么就是显示陌生人名字的地方
					 * 陌生人界面
					 */
					else if(ac.notify.get("NotifyName").equals("UpdateStangerView")){
						HashMap<String,Object> notify = new HashMap<String,Object>();
						StrangerActivity gca = (StrangerActivity)ac.activity;
						gca.doSomething(notify);
					}
					/*如果更新的信息需要在首页内刷新，那么就是显示消息提示的好友名字
					 * 消息通知界面
					 */
					else if(ac.notify.get("NotifyName").equals("updateMsgsession")){
						HashMap<String,Object> notify = new HashMap<String,Object>();
						Chat gca = (Chat)ac.activity;
						gca.doSomething(notify);
					}
				}
				break;

				//update new message.会有两种notify，分别是聊天界面和第1页用来更新消息界面的。
			case 6529:
				for(int i = 0;i<activitys.size();i++)
				{

					MyActivity ac = (MyActivity)activitys.get(i);
					if(ac.notify.get("NotifyName").equals("UpdateChatView"))
					{
						ChatActivity gca = (ChatActivity)ac.activity;

						HashMap<String,Object> acMap = new HashMap<String,Object>();
						gca.doSomething(acMap);

					}
					if(ac.notify.get("NotifyName").equals("updateMsgsession"))
					{
						Chat gca = (Chat)ac.activity;
						gca.doSomething(null);

					}
				}

				break;
			case 7:
				for(int i = 0;i<activitys.size();i++)
				{
					MyActivity ac = (MyActivity)activitys.get(i);
					if(ac.notify.get("NotifyName").equals("UpdateChatView"))
					{
						ChatActivity gca = (ChatActivity)ac.activity;

						HashMap<String,Object> acMap = new HashMap<String,Object>();
						gca.doSomething(acMap);

					}
				}

				break;

			// ReceiveMsg sends this after inserting an unknown sender, so the stranger list picks
			// up the new row.
			case 8:
				for(int i = 0;i<activitys.size();i++){
					MyActivity ac = (MyActivity)activitys.get(i);
					if(ac.notify.get("NotifyName").equals("UpdateStangerView")){
						StrangerActivity gca = (StrangerActivity)ac.activity;
						HashMap<String,Object> acMap = new HashMap<String,Object>();
						gca.doSomething(acMap);
					}
				}
			}
		}



		/**
		 * 建立Socket连接
		 */
		private void connect() {
			// Runs on AsyncTask's background thread because Android forbids network calls on the
			// main thread.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						s = new Socket();
						isa = new InetSocketAddress("chat.example",Constants.TEXT_SERVER_PORT);
						// Waits at most 100000 ms (100 s) for the TCP connect before
						// SocketTimeoutException is thrown and handled below.
						s.connect(isa, 100000);
						if(s.isConnected()){
							dos = new DataOutputStream(s.getOutputStream());

							dis = new DataInputStream(s.getInputStream());

							//为用户输入新建的socket通道注册用户ID
							IvmMessage formattedMsg = new IvmMessage();
							// Sender, body, type, recipient and time are static fields shared by
							// every IvmMessage; getString on formattedMsg reads them, which is why
							// they are filled just before it is called.
							IvmMessage.m_strFromID = MyProfile.getInstance().user.getUserId();
							IvmMessage.m_strMsgBody = "asdsadadadadassdasad";
							IvmMessage.m_strType = "text";
							IvmMessage.m_strToID = "0";
							formattedMsg.m_bStatus = false;
							Date currDate = new Date(System.currentTimeMillis());
							IvmMessage.m_strSendTime = String.valueOf(currDate.getTime());

							String strMsgToSend = formattedMsg.getString();
							// writeBytes sends only the low eight bits of each char, whereas
							// sendMsg encodes its frames as UTF-8.
							dos.writeBytes(strMsgToSend);

							Log.v("send to server!!!!!!!!!!!!!! : ", strMsgToSend);
							// Must be true before the reader starts, since ReceiveMsg's loop exits
							// immediately while it is false.
							isConnected=true;
							thread = new Thread(null,doThread,"Message");
							thread.start();
							Log.v("連接成功","連接成功");
						}
					}
					catch(UnknownHostException e){
						Log.v("連接失敗", "連接失敗");
						e.printStackTrace();
					}
					catch(SocketTimeoutException e1){
						Log.v("連接超時，服務器未開啟或IP錯誤", "連接超時，服務器未開啟或IP錯誤");
						e1.printStackTrace();
					}
					catch(IOException e2){
						Log.v("其他异常", "其他异常");
						e2.printStackTrace();
						// getInstance only builds, and so connects, a new service while instance
						// is still null; once set, this call returns the existing object and
						// nothing reconnects.
						HttpConnService.getInstance();
					}

					return null;
				}
				@Override
				protected void onPostExecute(Void result){

				}
			}.execute(null,null,null);
		}
		/**
		 * 接受消息
		 */
		private void ReceiveMsg(){
			// Accumulates raw bytes in rest, cuts everything up to the last frame tail, decodes it
			// and hands it to IvmMessage.parseMsgArray. Each frame is then parsed into the
			// IvmMessage statics, turned into a ChatMessage and a MessageSession, and posted to
			// handler1 with code 6529.
			ChatMessage chatMessage = new ChatMessage();
			MessageSession msession = new MessageSession();
			// Bytes read but not yet ending a message, one char per byte until a message is whole
			String rest = "";
			while(isConnected){
				byte[] buffer = new byte[1024];
				try{
					int len = dis.read(buffer);
					if(len!=-1){
						// ISO-8859-1 maps each byte to exactly one char and back, so a UTF-8
						// character split across two reads survives intact until the whole frame
						// is decoded.
						rest += new String(buffer, 0, len, "ISO-8859-1");
						// Using the last tail takes every complete frame at once: with rest =
						// A+TAIL+B+TAIL+C, content becomes A+TAIL+B+TAIL and rest keeps C for the
						// next read.
						int end = rest.lastIndexOf(IvmMessage.STR_MESSAGE_TAIL);
						if (end < 0) {
							continue;
						}
						end += IvmMessage.STR_MESSAGE_TAIL.length();
						// Only now are the bytes read as UTF-8, because the cut lies on a frame
						// boundary and no character is split.
						String content =new String(rest.substring(0, end).getBytes("ISO-8859-1"),"UTF-8");
						rest = rest.substring(end);
						Log.v("ReceiveMsg", content);
						ArrayList<IvmMessage> msgArray = IvmMessage.parseMsgArray(content);
						for(int i=0;i<msgArray.size();i++)
						{
							IvmMessage message = msgArray.get(i);
							// Fills the IvmMessage statics that every line below reads.
							IvmMessage.parseMsg(message.m_strMsg);
							chatMessage = new ChatMessage();
							msession = new MessageSession();
							//retrive user profile when necessary
							try{
								FriendDao fdao = new FriendDao(MyProfile.getInstance().myContext);
								Log.v("陌生人的ID", IvmMessage.m_strFromID);
								// An unknown sender's profile is fetched synchronously on the
								// reader thread, with a 5 s connect timeout; any failure is caught
								// here so the message is still handled.
								if(fdao.getFriendByID(IvmMessage.m_strFromID).size()==0){

									InputStream is = null;
									String resultData = "";
									URL url = new URL("http://chat.example:9080/profileserver/userinfo");
									HttpURLConnection conn = (HttpURLConnection) url.openConnection();
									conn.setRequestMethod("GET");
									conn.setConnectTimeout(5000);
									conn.setRequestProperty("Userid", IvmMessage.m_strFromID);
									conn.setRequestProperty("Action", "getuserprofile");
									conn.setRequestProperty("Appname", "ivmessenger");
									if(conn.getResponseCode()==200){
										is = conn.getInputStream();
										InputStreamReader in = new InputStreamReader(is);
										BufferedReader buffere = new BufferedReader(in);
										String line = null;
										while ((line=buffere.readLine()) != null) {
											resultData += line + "\n";
										}
										Log.v("id", resultData);
										JSONObject  jo = new JSONObject(resultData);
										Friend friend01 = new Friend();
										friend01.setFriendUserId(jo.getString("id"));
										friend01.setFriendDisplayName(jo.getString("name"));
										friend01.setFriendType(1);
										FriendDao dao = new FriendDao(MyProfile.getInstance().myContext);
										if(dao.getFriendByID(jo.getString("id")).size()==0){
											dao.insertFriend(friend01);
											Log.v("添加陌生人了",friend01+"");
											// Called directly on the reader thread, not through
											// handler1.
											notifyUpdate(8);
											Log.v("添加陌生人过后我在这里准备发送", "你准备好了吗？");
										}
									}
								}

							}catch(Exception e){
								e.printStackTrace();
							}
							// Incoming messages use direction 0, while the send_* methods build
							// outgoing ones with 1; the send time string serves as both message id
							// and session id.
							chatMessage.setFriendUserID(IvmMessage.m_strFromID);
							chatMessage.setMsgID(IvmMessage.m_strSendTime);
							chatMessage.setTextContent(IvmMessage.m_strMsgBody);
							chatMessage.setMsgInOrOut(0);
							// The reverse of sendMsg's mapping from 0 to 3; an unknown type string
							// leaves the ChatMessage's default type.
							if(IvmMessage.m_strType.equals("text")){
								chatMessage.setType(0);
							}else if(IvmMessage.m_strType.equals("pic")){
								chatMessage.setType(1);
							}else if(IvmMessage.m_strType.equals("voice")){
								chatMessage.setType(2);
							}else if(IvmMessage.m_strType.equals("movie")){
								chatMessage.setType(3);
							}
							Log.v("接收到消息的类型", IvmMessage.m_strType);

							m_chatmsg = chatMessage;

							FriendDao f=new FriendDao(MyProfile.getInstance().myContext);
							searchResults = (ArrayList<Friend>)f.getFriendByID(IvmMessage.m_strFromID);
							// Needs a friend row for the sender; with none, get(0) throws and the
							// outer catch stops handling the rest of this batch.
							String friendName=searchResults.get(0).getFriendDisplayName();
							msession.setSessionId(IvmMessage.m_strSendTime);
							msession.setFriendUserId(IvmMessage.m_strFromID);
							msession.setFriendDisplayName(friendName);
							msession.setLatestMsgBody(IvmMessage.m_strMsgBody);
							m_msgsession=msession;

							Message msgMessage = new Message();  
							msgMessage.what = 6529;  
							msgMessage.obj = new Object[] { chatMessage, msession };
							handler1.sendMessage(msgMessage); 

							// Pauses 100 ms after each frame, so a batch of 5 frames holds the
							// reader for at least 500 ms before its next read.
							Thread.sleep(100);
						}						
					} else {
						// End of stream: clearing isConnected ends this loop and makes sendMsg
						// refuse later sends; nothing here reconnects.
						isConnected = false;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		/**
		 * Formats the message through the IvmMessage statics, queues its UTF-8 bytes on mSendPool,
		 * then saves the message and its session and refreshes with code 6529 on the calling
		 * thread. While disconnected it only logs, so the message is neither sent nor stored.
		 */
		public void sendMsg(ChatMessage message, Friend friend)
		{
			if(!isConnected)
				Log.v("disconnected", "cannot send msg");
			else{
				IvmMessage formattedMsg = new IvmMessage();
				IvmMessage.m_strFromID = MyProfile.getInstance().user.getUserId();
				IvmMessage.m_strMsgBody = message.getTextContent();
				// A type outside 0 to 3 keeps whatever m_strType the previous message left in the
				// static field.
				switch(message.getType()){
				case 0: IvmMessage.m_strType = "text"; break;
				case 1: IvmMessage.m_strType = "pic"; break;
				case 2: IvmMessage.m_strType = "voice"; break;
				case 3: IvmMessage.m_strType = "movie"; break;
				}
				IvmMessage.m_strToID = message.getFriendUserID();
				formattedMsg.m_bStatus = false;
				IvmMessage.m_strSendTime = message.getMsgID();
				// The frame is built here, before the task is queued, so later changes to the
				// statics do not alter what this task writes.
				String strMsgToSend = formattedMsg.getString();
				Log.v("send text msg : ", strMsgToSend);

				// The socket is written off the main thread, one message after another.
				mSendPool.execute(new Runnable() {
					public void run() {
						try {
							// A failed write is only logged; the message is still saved locally
							// below and shown as sent.
							dos.write(strMsgToSend.getBytes("UTF-8"));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});


				//save it to DB
				try{
					// Uses the service itself as the Context, whereas handler1 uses MyProfile's
					// context.
					ChatMessageDAO dao = new ChatMessageDAO(this);
					dao.SaveMessage(message);							

					//save current message's sessionID into DB
					String content= message.getTextContent();

					saveMsgSession(message.getType(),message.getMsgID(),friend,content);

					notifyUpdate(6529);

				}catch(NullPointerException ex){
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Runs one job on mHighPool chosen by type: 1 downloads a file, 2 uploads one and on
		 * success posts 2, 4 or 5 by file name, 3 and 6 fetch a profile and post the same code, 4
		 * and 5 save a profile, 10 downloads and plays audio. Other types do nothing.
		 */
		public void startCommand(final Integer type, final Intent intent) {
			Log.v("都是来子线程处理上传或者下载的！", "------------------------");
			Runnable runnable = new Runnable(){
				public void run(){
					switch(type)

					{
					case 1:		
						String filename = intent.getStringExtra("filename");
						Log.v("filename_download", filename);
						// A missing filename extra makes length() throw outside the try, which
						// ends the job.
						if (filename.length() > 0) {

							try {
								URL url = new URL("http://media.example/cast/mediamessages/"
										+ filename);
								HttpURLConnection conn = (HttpURLConnection) url
										.openConnection();
								conn.setConnectTimeout(5000);
								conn.setRequestMethod("GET");

								if (conn.getResponseCode() == 200) {
									InputStream is = conn.getInputStream();
									// resolveInside rejects names that resolve outside the base
									// folder, such as ones starting with ../; the IOException is
									// caught and the job ends.
									File file = resolveInside(new File("/sdcard"), filename);
									file.createNewFile();
									FileOutputStream fos = new FileOutputStream(
											file);

									int len = -1;
									byte[] buffer = new byte[1024];
									while ((len = is.read(buffer)) != -1) {
										fos.write(buffer, 0, len);
									}
									fos.close();
									Log.v("download_filename_success", filename);

								} else {
									Log.v("download_filename_fail", filename);
									return;
								}
							} catch (Exception e) {
								return;
							}
						}
						break;
					case 2:
						try {

							String filename1 = intent.getStringExtra("filename");
							Log.v("filename", filename1);
							if (filename1.length() > 0) {
								URL url = new URL("http://media.example/cast/mediamsg");
								HttpURLConnection con = (HttpURLConnection) url
										.openConnection();
								/* 允许Input、Output，不使用Cache */
								con.setDoInput(true);
								con.setDoOutput(true);
								con.setUseCaches(false);
								/* 设置传送的method=POST */
								con.setRequestMethod("POST");

								/* 设置file */
								con.setRequestProperty("filename", filename1);
								con.setRequestProperty("appname", "ivm");

								/* 设置DataOutputStream */
								DataOutputStream ds = new DataOutputStream(con
										.getOutputStream());

								// try to open file from local file system.
								FileInputStream fStream = new FileInputStream("/sdcard/"
										+ filename1);

								int bufferSize = 1024;
								byte[] buffer = new byte[bufferSize];

								int length = -1;
								while ((length = fStream.read(buffer)) != -1) {
									/* 将Data写入buffer */
									ds.write(buffer, 0, length);
								}
								fStream.close();

								/* close streams */
								ds.flush();

								// getResponseCode finishes sending the request body and waits for
								// the server's reply.
								if (con.getResponseCode() == 200) {


									Log.v("filename_success", filename1);
									friend = (Friend)intent.getSerializableExtra("friend");
									Log.v("连接成功的时候看看friend对象", ""+String.valueOf(friend));
									// The uploaded name picks the follow-up:
									// mediamsg_..._small.png sends a picture, any .mp3 a voice
									// message, any .mp4 a video; other names upload without
									// sending a chat message.
									if(filename1.startsWith("mediamsg_")&&filename1.endsWith("_small.png")){
										Message msgMessage = new Message();  
										msgMessage.what = 2;  
										String time = filename1.split("_")[2];
										Bundle bundle = new Bundle();
										Log.v("图片的时候看看friend对象", ""+String.valueOf(friend));
										bundle.putSerializable("friend",friend);
										bundle.putString("time",time);
										msgMessage.setData(bundle);
										handler1.sendMessage(msgMessage); 
										Thread.sleep(100);
									}else if(filename1.endsWith(".mp3")){
										Integer time = intent.getIntExtra("time", 0);
										Message msgMessage = new Message();  
										msgMessage.what = 4;  
										// For u1_rec.mp3 this gives rec.mp3, and send_voice
										// prefixes the user id again to rebuild u1_rec.mp3.
										String vicpath = filename1.split("_")[1];
										Bundle bundle = new Bundle();
										Log.v("声音上传的时候看看friend对象", ""+String.valueOf(friend));
										bundle.putSerializable("friend",friend);
										bundle.putString("vicpath",vicpath);
										bundle.putInt("time", time);
										msgMessage.setData(bundle);
										handler1.sendMessage(msgMessage); 
										Thread.sleep(100);
									}else if(filename1.endsWith(".mp4")){
										Message msgMessage = new Message();  
										msgMessage.what = 5;  
										Bundle bundle = new Bundle();
										bundle.putSerializable("friend",friend);
										bundle.putString("vediopath",filename1);
										msgMessage.setData(bundle);
										handler1.sendMessage(msgMessage); 
										Thread.sleep(100);
									}

								} else {
									Log.v("filename_failed", filename1);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;

					// Only a 200 reply is posted, so on failure handler1 gets nothing for code 3,
					// unlike case 6.
					case 3:
						try {
							InputStream is = null;
							String resultData = "";
							URL url = new URL("http://chat.example:9080/profileserver/userinfo");
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setRequestMethod("GET");
							conn.setConnectTimeout(5000);
							conn.setRequestProperty("Userid", intent.getStringExtra("id"));
							conn.setRequestProperty("Action","getuserprofile");
							conn.setRequestProperty("Appname", "ivmessenger");
							if(conn.getResponseCode()==200){
								is = conn.getInputStream();
								InputStreamReader in = new InputStreamReader(is);
								BufferedReader buffere = new BufferedReader(in);
								String line = null;
								while ((line=buffere.readLine()) != null) {
									resultData += line + "\n";
								}
								Log.v("id", resultData);
								Message msgMessage = new Message();  
								// Reusing the command code as the handler code is what routes this
								// reply to handler1's case 3.
								msgMessage.what = type;  
								Bundle bundle = new Bundle();
								bundle.putString("jsonString", resultData);
								msgMessage.setData(bundle); 
								handler1.sendMessage(msgMessage); 
								Thread.sleep(100);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;

					// Saves the profile with the new name. The body is built by hand, with
					// JSONObject.quote escaping name and id and gender and age sent as strings,
					// e.g. {"name":"N","id":"u1","gender":"1","age":"0"}.
					case 5:
						try{
							String resultData = "";		
							URL url = new URL("http://chat.example:9080/profileserver/userinfo");
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setRequestMethod("POST");
							conn.setConnectTimeout(5000);
							conn.setRequestProperty("Action","saveuserprofile");
							//允许输入输出流
							conn.setDoOutput(true);
							conn.setDoInput(true);
							//不允许使用缓存
							conn.setUseCaches(false);

							String requestString ="{"+"\"name\":"+JSONObject.quote(String.valueOf(intent.getStringExtra("NewDisplayname")))+","+"\"id\":"+JSONObject.quote(String.valueOf(intent.getStringExtra("id")))+","+"\"gender\":\""+intent.getIntExtra("gender", 0)+"\","+"\"age\":\""+ 0+"\""+"}";
							Log.v("getjson",requestString);
							byte[] requestStringBytes = requestString.getBytes("UTF-8");
							//设置长度为字节流的长度
							conn.setRequestProperty("Content-length", ""+requestStringBytes.length);
							conn.setRequestProperty("Content-Type", "application/octet-stream");
							conn.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
							conn.setRequestProperty("Charset", "UTF-8");

							OutputStream outputStream = conn.getOutputStream();
							outputStream.write(requestStringBytes);
							//一定要关闭输出流
							outputStream.close();
							//服务器返回的东西
							if(conn.getResponseCode()==200){
								InputStream stream = conn.getInputStream();
								InputStreamReader in = new InputStreamReader(stream);
								BufferedReader buffere = new BufferedReader(in);
								String line = null;
								while((line=buffere.readLine())!=null){
									resultData += line+"\n";
								}
								Log.v("upddisplaynamejson", resultData);
								Thread.sleep(100);	
							}else{
								Log.v("updateDisplayname","update faile");
							}
						}catch(Exception e){
							e.printStackTrace();
						}
						break;


					// Same request as case 5, but the name comes from the displayname extra, so a
					// gender change resends the current name alongside it.
					case 4:
						try{
							String resultData = "";		
							URL url = new URL("http://chat.example:9080/profileserver/userinfo");
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setRequestMethod("POST");
							conn.setConnectTimeout(5000);
							conn.setRequestProperty("Action","saveuserprofile");
							//允许输入输出流
							conn.setDoOutput(true);
							conn.setDoInput(true);
							//不允许使用缓存
							conn.setUseCaches(false);

							String requestString ="{"+"\"name\":"+JSONObject.quote(String.valueOf(intent.getStringExtra("displayname")))+","+"\"id\":"+JSONObject.quote(String.valueOf(intent.getStringExtra("id")))+","+"\"gender\":\""+intent.getIntExtra("gender", 0)+"\","+"\"age\":\""+0 +"\""+"}";
							byte[] requestStringBytes = requestString.getBytes("UTF-8");
							//设置长度为字节流的长度
							conn.setRequestProperty("Content-length", ""+requestStringBytes.length);
							conn.setRequestProperty("Content-Type", "application/octet-stream");
							conn.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
							conn.setRequestProperty("Charset", "UTF-8");

							OutputStream outputStream = conn.getOutputStream();
							outputStream.write(requestStringBytes);
							//一定要关闭输出流
							outputStream.close();
							//服务器返回的东西
							if(conn.getResponseCode()==200){
								InputStream stream = conn.getInputStream();
								InputStreamReader in = new InputStreamReader(stream);
								BufferedReader buffere = new BufferedReader(in);
								String line = null;
								while((line=buffere.readLine())!=null){
									resultData += line+"\n";
								}
								Log.v("updgenderjson", resultData);
								Thread.sleep(100);	
							}else{
								Log.v("update gender","update faile");
							}
						}catch(Exception e){
							e.printStackTrace();
						}
						break;			  

					// Unlike case 3, the message is posted even after a non-200 reply, with an
					// empty jsonString that handler1's case 6 fails to parse.
					case 6:
						try {
							String resultData3 = "";
							URL url3 = new URL("http://chat.example:9080/profileserver/userinfo");
							HttpURLConnection conn3 = (HttpURLConnection) url3.openConnection();
							conn3.setRequestMethod("GET");
							conn3.setConnectTimeout(5000);
							conn3.setRequestProperty("Userid", intent.getStringExtra("id"));
							conn3.setRequestProperty("Action","getuserprofile");
							conn3.setRequestProperty("Appname", "ivmessenger");
							if(conn3.getResponseCode()==200){
								InputStream is3 = conn3.getInputStream();
								InputStreamReader in3 = new InputStreamReader(is3);
								BufferedReader buffere3 = new BufferedReader(in3);
								String line3 = null;
								while ((line3=buffere3.readLine()) != null) {
									resultData3 += line3 + "\n";
								}

							}
							Message msgMessage3 = new Message();  
							msgMessage3.what = type;  
							Bundle bundle3 = new Bundle();
							bundle3.putString("jsonString", resultData3);
							bundle3.putString("displayname",intent.getStringExtra("displayname"));
							bundle3.putInt("gender",intent.getIntExtra("gender", 0));
							msgMessage3.setData(bundle3); 
							handler1.sendMessage(msgMessage3); 

						} catch (Exception e) {
							e.printStackTrace();
						}
						break;

					// Downloads into external storage, then plays mFileName, the path playvoice
					// set before starting this command; when started from playvoice both name the
					// same file.
					case 10:
						String voicename = intent.getStringExtra("filename");
						if (voicename.length() > 0) {
							try {
								URL url = new URL("http://media.example/cast/mediamessages/"
										+ voicename);
								HttpURLConnection conn = (HttpURLConnection) url
										.openConnection();
								conn.setConnectTimeout(5000);
								conn.setRequestMethod("GET");
								Log.i("声音或者视频下载里面接收到没", voicename);
								if (conn.getResponseCode() == 200) {
									InputStream is = conn.getInputStream();
									Log.i("我看执行到这里没有啊--连接成功", "已经连接成功准备开始下载了");
									File tmpFile = resolveInside(Environment.getExternalStorageDirectory(), voicename);
									FileOutputStream fos = new FileOutputStream(tmpFile);                   
									int len = -1;
									byte[] buffer = new byte[1024];
									while ((len = is.read(buffer)) != -1) {
										fos.write(buffer, 0, len);
									}
									fos.close();
									Log.v("download_多媒体_success", voicename);
									mPlayer  = new MediaPlayer();
									try {
										mPlayer.setDataSource(HttpConnService.mFileName);
										mPlayer.prepare();
										mPlayer.start();
										Log.v("声音播放完毕", "++++++++++++++++++++");
									} catch (IOException e) {
										Log.e("播放出错啦--下载的时候哦2222", "prepare() failed");
									}
								} else {
									Log.v("download_多媒体_fail", voicename);
									return;
								}
							} catch (Exception e) {
								return;
							}
						}
						break;

					}

				}
			};
			mHighPool.execute(runnable);
		}
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
		/**
		 * 下载图片并保存到本地，返回解码后的Bitmap
		 * @param intent
		 * @return
		 */
		public Bitmap getImage(Intent intent) {
			String filename = intent.getStringExtra("filename");
			Log.v("--开始异步下载图片了哦--", filename);
			Bitmap bit = null;
			if (filename.length() > 0) {
				try {
					URL url = new URL("http://media.example/cast/mediamessages/" + filename);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					if (conn.getResponseCode() == 200) {
						InputStream is = conn.getInputStream();
						File file = resolveInside(new File("/sdcard"), filename);
						file.createNewFile();
						FileOutputStream fos = new FileOutputStream(file);
						if(is != null){
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							byte[] buf = new byte[128];
							int read;
							while ((read = is.read(buf)) != -1) {
								bos.write(buf, 0, read);
								fos.write(buf, 0, read);
							}
							fos.close();
							bos.close();
							is.close();
							byte[] data = bos.toByteArray();
							bit = BitmapFactory.decodeByteArray(data, 0, data.length);	    		 
						}
					}
				} catch (Exception e) {}
			}

			Log.v("bit's value is:", ""+bit);
			return bit;
		}


		/**
		 * Same download as startCommand type 1 but on the calling thread and into external
		 * storage; every error is swallowed, so the caller cannot tell success from failure.
		 */
		public void downloadfile(String filename) {
			try {
				if (filename.length() > 0) {
					URL url = new URL("http://media.example/cast/mediamessages/" + filename);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					Log.i("声音或者视频下载里面接收到没", filename);
					if (conn.getResponseCode() == 200) {
						InputStream is = conn.getInputStream();
						Log.i("我看执行到这里没有啊--连接成功", "已经连接成功准备开始下载了");
						File tmpFile = resolveInside(Environment.getExternalStorageDirectory(), filename);
						FileOutputStream fos = new FileOutputStream(tmpFile);                   
						int len1 = -1;
						byte[] buffer = new byte[1024];
						while ((len1 = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len1);
						}
						fos.close();
						Log.v("download_多媒体_success", filename);
					}else{
						Log.v("download_多媒体_fail", filename);
					
					}
				}
			} catch (Exception e) {}
		}

		/**
		 * 发送图片
		 * @param friend 好友的实体类对象
		 * @param time 发送时间，上传图片文件名中的时间戳
		 */
		private void send_pic(Friend friend, String time) {
			String id = MyProfile.getInstance().user.getUserId();
			contString_pic = "http://media.example/cast/mediamessages/mediamsg_" + id + "_" + time + "_small.png";
			smallImage = "mediamsg_" + id + "_" + time + "_small.png";
			largeImage = "mediamsg_" + id + "_" + time + "_large.png";
			mfriend = friend;
			Log.v("小图片链接", contString_pic);
			if(contString_pic.length()>0){
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// Shared field reset before each request, so onPostExecute can detect a
						// failed request by null.
						date = null;
						try {
							URL url = new URL("http://chat.example:9080");
							URLConnection uc = url.openConnection();
							uc.connect();
							// getDate returns 0 when the reply has no Date header, which gives the
							// message id "0".
							now = uc.getDate();
							date = new Date(now);
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
							String datesdf = sdf.format(date);
							System.out.println(datesdf);

						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						// onPostExecute runs on the main thread, where both the toast and
						// sendMsg's screen refresh happen.
						if (date == null) {
							Toast.makeText(MyProfile.getInstance().myContext, R.string.failtosend, Toast.LENGTH_LONG).show();
							return;
						}
						ChatMessage entity = new ChatMessage();
						entity.setMsgInOrOut(1);
						entity.setTextContent(contString_pic);
						entity.setType(1);
						entity.setLargeImageFileName(largeImage);
						entity.setSmallImageFileName(smallImage);
						entity.setFriendUserID(mfriend.getFriendUserId());
						entity.setMsgID(String.valueOf((date.getTime())));
						HttpConnService.getInstance().sendMsg(entity, mfriend);
					}
				}.execute(null,null,null);
			}
		}

		/**
		 * 发送声音
		 * @param friend 好友的实体类对象
		 * @param vicpath 声音文件名
		 * @param time 声音的播放时间
		 */
		private void send_voice(Friend friend, String vicpath,Integer time) {
			String id = MyProfile.getInstance().user.getUserId();
			vicname = id+"_"+vicpath;
			contString_voic = "http://media.example/cast/mediamessages/"+vicname+"|"+time.toString()+"''";
			mfriend = friend;
			if(contString_voic.length()>0){
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						date = null;
						try {
							URL url = new URL("http://chat.example:9080");
							URLConnection uc = url.openConnection();
							uc.connect();
							now = uc.getDate();
							date = new Date(now);
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
							String datesdf = sdf.format(date);
							System.out.println(datesdf);

						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						if (date == null) {
							Toast.makeText(MyProfile.getInstance().myContext, R.string.failtosend, Toast.LENGTH_LONG).show();
							return;
						}
						ChatMessage entity = new ChatMessage();
						entity.setMsgInOrOut(1);
						entity.setTextContent(contString_voic);
						entity.setType(2);
						entity.setVoiceFileName(vicname);
						entity.setFriendUserID(mfriend.getFriendUserId());
						entity.setMsgID(String.valueOf((date.getTime())));
						HttpConnService.getInstance().sendMsg(entity, mfriend);
					}
				}.execute(null,null,null);
			}
		}

		/**
		 * 发送视频
		 * @param friend 好友的实体类对象
		 * @param vediopath 视频文件名
		 */
		private void send_vedio(Friend friend, String vediopath) {
			mfriend = friend;
			contString_vedio = "http://media.example/cast/mediamessages/"+vediopath;
			if(contString_vedio.length()>0){
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						date = null;
						try {
							URL url = new URL("http://chat.example:9080");
							URLConnection uc = url.openConnection();
							uc.connect();
							now = uc.getDate();
							date = new Date(now);
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
							String datesdf = sdf.format(date);
							System.out.println(datesdf);

						} catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						if (date == null) {
							Toast.makeText(MyProfile.getInstance().myContext, R.string.failtosend, Toast.LENGTH_LONG).show();
							return;
						}
						ChatMessage entity = new ChatMessage();
						entity.setMsgInOrOut(1);
						entity.setTextContent(contString_vedio);
						entity.setType(3);
						entity.setFriendUserID(mfriend.getFriendUserId());
						entity.setMsgID(String.valueOf((date.getTime())));
						HttpConnService.getInstance().sendMsg(entity, mfriend);
					}
				}.execute(null,null,null);
			}
		}
		/**
		 * Last session written by saveMsgSession.
		 */
		public MessageSession msgentity;

		/**
		 * The session preview depends on type: text keeps the content, media get a fixed label,
		 * and an unknown type stores null. Errors, including a null friend, are swallowed.
		 */
		private void saveMsgSession(int msgType,String date,Friend friend,String content)
		{
			String contString = null;
			try {
				//set display type by msg type
				switch(msgType)
				{
				case 0:
					contString = content;
					break;
				case 1:
					contString = "[Image]";
					break;
				case 2:
					contString = "[Voice]";
					break;
				case 3:
					contString = "[Moive]";
					break;
				}
				msgentity = new MessageSession();
				msgentity.setSessionId(date);
				msgentity.setFriendUserId(friend.getFriendUserId());
				msgentity.setFriendDisplayName(friend.getFriendDisplayName());
				String friendUserId = friend.getFriendUserId();
				msgentity.setLatestMsgBody(contString);
				//得到与该好友的消息会话
				MessageSessionDB msgdb = new MessageSessionDB(this);
				String []friendUserIdAry = {friendUserId};
				int hasResult = msgdb.getSessionByid(friendUserIdAry);
				if(hasResult == 0){
					msgdb.update(msgentity);
				}else if(hasResult == 1){
					msgdb.insertAMessageSession(msgentity);
				}
			} catch (Exception e) {
			}
		}


		/**
		 * Plays a local copy under external storage if one exists, releasing any earlier player
		 * first; otherwise queues startCommand 10, which downloads and then plays the same
		 * mFileName.
		 */
		public void playvoice(String voiceName){

			mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
			mFileName += "/"+voiceName;
			boolean  isexists = checkFileExists(mFileName);
			if(isexists){
				//本地存在--开始播放本地的
				Log.v("声音播放界面Recivevoice声音已经存在", "---------");
				if (mPlayer != null) {
					mPlayer.release();
				}
				mPlayer  = new MediaPlayer();
				try {
					mPlayer.setDataSource(mFileName);
					mPlayer.prepare();
					mPlayer.start();
				} catch (IOException e) {
					Log.e("播放出错啦1111", "prepare() failed");
				}
			}else{
				//第一次播放点击下载
				Intent voicIntent = new Intent();
				voicIntent.putExtra("filename", voiceName);
				HttpConnService.getInstance().startCommand(10,voicIntent);	      	      		    	      	    	   
			}
		}

		/**
		 * Static path shared by playvoice and startCommand type 10; another playvoice call before
		 * a download ends changes which file type 10 plays.
		 */
		private static String mFileName = null;

		public boolean checkFileExists(String filepath){
			File file = new File(filepath);
			return file.exists();
		}

		/**
		 * Canonical paths resolve .. and symbolic links, and the separator is appended so a
		 * sibling folder whose name starts with the base name fails: with base /sdcard, ../x
		 * resolves to /x and ../sdcard2/x to /sdcard2/x, and both throw.
		 */
		private static File resolveInside(File base, String name) throws IOException {
			File file = new File(base, name);
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
				throw new IOException("Invalid file name: " + name);
			}
			return file;
		}


		/**
		 * 缩放图像
		 * @param bitmap:源位图
		 * @param width:输出宽度
		 * @param height:输出高度
		 * @return
		 */
		public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) { 
			// Scales each axis on its own so the result is exactly width by height: 400x200 to
			// 100x100 uses factors 0.25 and 0.5, so the aspect ratio is not kept.
			int w = bitmap.getWidth(); 
			int h = bitmap.getHeight(); 
			Matrix matrix = new Matrix(); 
			float scaleWidth = ((float) width / w); 
			float scaleHeight = ((float) height / h); 
			matrix.postScale(scaleWidth, scaleHeight); 
			Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true); 
			return newbmp; 
		} 
		/** 
		 * 图片按比例大小压缩方法 
		 *  
		 * @param bitmap 
		 *            （根据Bitmap图片压缩） 
		 * @return 
		 */ 
		public static Bitmap small(Bitmap bitmap) { 
			// Fixed quarter scale on both axes with filtering on, e.g. 800x600 becomes 200x150.
			Matrix matrix = new Matrix(); 
			matrix.postScale(0.25f, 0.25f); // 长和宽放大缩小的比例 
			Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap 
					.getWidth(), bitmap.getHeight(), matrix, true); 
			return resizeBmp; 
		} 
		/**
		 * 将图片保存到手机中
		 * 
		 */
		public void saveMyBitmap(String bitName, Bitmap mBitmap) throws IOException {
			// Writes to /sdcard/bitName.png, replacing any file there; PNG is lossless, so the
			// quality value 100 has no effect on the output.
			File f = new File("/sdcard/" + bitName + ".png");
			f.createNewFile();
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			try {
				fOut.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}	   

		/**
		 * Opens a local copy in an external video player if one exists; otherwise downloads on the
		 * calling thread and opens the file only if it exists afterwards. FLAG_ACTIVITY_NEW_TASK
		 * is needed because the start comes from a context that is not an activity.
		 */
		public void playvedio(String vedioname){
			String vediopath = Environment.getExternalStorageDirectory().getAbsolutePath();
			vediopath += "/" + vedioname;
			boolean  isexists = checkFileExists(vediopath);
			if(isexists){
				//下载到本地，可以直接播放
				Log.v("视频播放界面Recivevedio视频已经存在", "---------");
				Intent it = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.parse(vediopath);
				Log.v("chatactivity-视频播放路径","/mnt/sdcard/" +vedioname);
				it.setDataAndType(uri, "video/mp4");
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MyProfile.getInstance().myContext.startActivity(it);

			}else{
				//开始下载
				try {
					URL url = new URL("http://media.example/cast/mediamessages/"
							+ vedioname);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					Log.i("声音或者视频下载里面接收到没", vedioname);
					if (conn.getResponseCode() == 200) {
						InputStream is = conn.getInputStream();
						Log.i("我看执行到这里没有啊--连接成功", "已经连接成功准备开始下载了");
						File tmpFile = resolveInside(Environment.getExternalStorageDirectory(), vedioname);
						FileOutputStream fos = new FileOutputStream(tmpFile);                   
						int len = -1;
						byte[] buffer = new byte[1024];
						while ((len = is.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
						fos.close();
						Log.v("download_多媒体_success", vedioname);

					} else {
						Log.v("download_多媒体_fail", vedioname);
					}
				} catch (Exception e) {
				}
				//第一次下载的时候点击自动播放该视频
				if (checkFileExists(vediopath)) {
					Intent it = new Intent(Intent.ACTION_VIEW);
					Uri uri = Uri.parse(vediopath);
					Log.v("chatactivity-视频播放路径","/mnt/sdcard/" +vedioname);
					it.setDataAndType(uri, "video/mp4");
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					MyProfile.getInstance().myContext.startActivity(it);
				}
			}


		}


	}
