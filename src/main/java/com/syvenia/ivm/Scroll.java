/*
 * Hosts three contact pages in a ViewPager: all contacts, friends (FriendDao type 0) and strangers
 * (type 1). Each page is the decor view of a child activity that a LocalActivityManager starts.
 * Tapping a row reloads the matching list from FriendDao and opens ChatActivity with the friend at
 * that position. A long press stores the position in a static index and opens a menu. The menu
 * moves the contact between friends and strangers, or deletes it together with its message-session
 * entry, its chat rows and its media files under external storage, announcing changes by
 * broadcast. A cursor image slides under the tab buttons on each page change, using offsets
 * computed once in initCursor. Lifecycle callbacks are forwarded to the manager so the child
 * activities follow this one.
 */
package com.syvenia.ivm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.syvenia.db.ChatMessage;
import com.syvenia.db.ChatMessageDAO;
import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;
import com.syvenia.db.MessageSessionDB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Scroll extends Activity{
	protected Button tab1, tab2, tab3;
	private ViewPager viewPager; // 用来放置界面切换
	private MyAdapter myAdapter; // 适配器
	private ScrollView container = null; // 容器

	/* 定义三个View列表 */
	private List<View> lists = new ArrayList<View>();

	private Bitmap cursor;// 动画图片
	/**
	 * Margin on each side of the cursor inside one third of the screen width; page n places the
	 * cursor at x = offSet + n*(2*offSet + bmWidth).
	 */
	private int offSet;// 动画图片偏移量
	/**
	 * Page the cursor currently sits under; onPageSelected reads it as the animation start before
	 * overwriting it.
	 */
	private int currentItem;// 当前页卡编号
	private int bmWidth;// 动画图片宽度
	private Animation animation;// 动画类
	private ImageView imageView;// 动画图片
	private Matrix matrix = new Matrix();
	private LocalActivityManager manager = null;
	private ArrayList<Friend> searchResults = new ArrayList<Friend>();
	/**
	 * Row last long-pressed in each list, -1 until then; the dialog handlers read it later, when a
	 * menu item is tapped.
	 */
	public static int selectedIndex = -1;
	public static int selectedIndex2 = -1;
	public static int selectedIndex3 = -1;
	/**
	 * Entry order matters: showDialog1 and showDialog2 switch on the tapped index. showDialog
	 * ignores the index because this menu has a single entry.
	 */
	private String[] items;// 全部联系人长按菜单
	private String[] items2;// 好友长按菜单
	private String[] items3;// 陌生人长按菜单
	/**
	 * External storage root with a trailing slash; chat media file names from ChatMessage are
	 * appended to it.
	 */
	private String SDPATH;// SD卡路径
	private List<ChatMessage> mDataArrays = new ArrayList<ChatMessage>();
	public ChatMessage entity;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_address);

		// The manager must be created and given the saved state before getView starts any child
		// activity through it.
		manager = new LocalActivityManager(this, true);
		manager.dispatchCreate(savedInstanceState);

		tab1 = (Button) findViewById(R.id.tab1);
		tab2 = (Button) findViewById(R.id.tab2);
		tab3 = (Button) findViewById(R.id.tab3);
		imageView = (ImageView) findViewById(R.id.cursor);
		SDPATH = Environment.getExternalStorageDirectory() + "/";
		
		items = new String[] { getResources().getString(
				R.string.all_shanchu) };
		items2 = new String[] { getResources().getString(R.string.addtostranger),
				getResources().getString(R.string.all_shanchu)};
		items3 = new String[] { getResources().getString(R.string.addtofriend), 
				getResources().getString(R.string.stranger_shanchu)};
		
		/* 初始化全部联系人页卡,并且加上监听 */
		Intent intent = new Intent(this, AllActivity.class);
		// Pages are added in the order All, Friends, Stranger, which fixes ViewPager indices 0, 1
		// and 2 used by the tab buttons and the cursor offsets.
		final View view = getView("All", intent);
		lists.add(view);
		// The list lives in the child activity's layout, so it is looked up through that
		// activity's decor view.
		ListView list = (ListView) view.findViewById(R.id.alllistview);
		// 监听注册
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(AdapterView<?> parent,
									View view, int position, long id) {
								Log.v("Scroll-长按监听--ALL", "——————————————");
								showDialog();
								// Set after showDialog returns; the dialog is only tapped later,
								// so its handler sees this position.
								selectedIndex = position;
								return true;
							}
						});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 获取该listview绑定的数据库
				FriendDao fdao = new FriendDao(getBaseContext());
				// The list is reloaded on every tap, and position indexes into it, so it must have
				// the same order as the rows AllActivity shows.
				searchResults = (ArrayList<Friend>) fdao.getAllFriend();

				Friend aFriend = searchResults.get(position);

				Intent intent = new Intent(Scroll.this, ChatActivity.class);

				intent.putExtra("friend", aFriend);
				startActivity(intent);
			}
		});

		Intent intent2 = new Intent(this, FriendsActivity.class);
		final View view2 = getView("Friends", intent2);
		lists.add(view2);

		list = (ListView) view2.findViewById(R.id.friendlistview);
		// 监听注册
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				showDialog1();
				selectedIndex2 = position;
				return true;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 获取该listview绑定的数据库
				FriendDao fdao = new FriendDao(getBaseContext());
				// Type 0 selects the friends page's contacts.
				searchResults = (ArrayList<Friend>) fdao.getFriendByType(0);

				Friend aFriend = searchResults.get(position);

				Intent intent = new Intent(Scroll.this, ChatActivity.class);

				intent.putExtra("friend", aFriend);
				startActivity(intent);
			}
		});

		// Stranger
		Intent intent3 = new Intent(this, StrangerActivity.class);
		final View view3 = getView("Stranger", intent3);
		lists.add(view3);

		list = (ListView) view3.findViewById(R.id.strangerlistview);
		// 监听注册
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				showDialog2();
				selectedIndex3 = position;
				return true;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 获取该listview绑定的数据库
				FriendDao fdao = new FriendDao(getBaseContext());
				// Type 1 selects the strangers page's contacts.
				searchResults = (ArrayList<Friend>) fdao.getFriendByType(1);

				Friend aFriend = searchResults.get(position);

				Intent intent = new Intent(Scroll.this, ChatActivity.class);

				intent.putExtra("friend", aFriend);
				startActivity(intent);
			}
		});

		initCursor();
		/* 填充View至ADapter */
		myAdapter = new MyAdapter(lists);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setAdapter(myAdapter);
		/* 注册监听页面改变事件 */
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Start and end x are offsets from page 0. For example, with offSet 60 and bmWidth
				// 120, moving from page 2 to page 1 slides from 480 to 240.
				switch (position) {
				case 0:
					if (currentItem == 1)
						animation = new TranslateAnimation(offSet * 2 + bmWidth, 0f, 0f, 0f);
					else if (currentItem == 2)
						animation = new TranslateAnimation(offSet * 4 + bmWidth * 2, 0f, 0f, 0f);
					break;

				case 1:
					if (currentItem == 0)
						animation = new TranslateAnimation(0f, offSet * 2 + bmWidth, 0f, 0f);
					else if (currentItem == 2)
						animation = new TranslateAnimation(offSet * 4 + bmWidth * 2, offSet * 2+ bmWidth, 0f, 0f);
					break;
				case 2:
					if (currentItem == 0)
						animation = new TranslateAnimation(0f, offSet * 4 + bmWidth * 2, 0f, 0f);
					else if (currentItem == 1)
						animation = new TranslateAnimation(offSet * 2 + bmWidth, offSet * 4+ bmWidth * 2, 0f, 0f);
					break;
				}
				

				// Updated only after the animation is built, because the next page change needs
				// this as its starting point.
				currentItem = position;
				animation.setDuration(150);
				// Without fill-after, the cursor would snap back to page 0's position when the
				// animation ends.
				animation.setFillAfter(true);// 动画终止时停留在最后一帧，不然会回到没有执行前的状态
				imageView.startAnimation(animation);// 动画图片移动到当前APP所在页面
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		/* 注册监听顶部按钮事件 */
		tab1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(0);
			}
		});
		tab2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(1);
			}
		});
		tab3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewPager.setCurrentItem(2);
			}
		});
	}

	/* 启动子Activity并返回其视图 */
	private View getView(String id, Intent intent) {
		// Starts or reuses the child activity under this id and returns its window's decor view
		// for use as a page.
		return manager.startActivity(id, intent).getDecorView();
	}

	// 设置动画
	private void initCursor() {

		// 获取图片精灵
		cursor = BitmapFactory.decodeResource(getResources(),
				R.drawable.topbar_select);
		bmWidth = cursor.getWidth();
		// 得到页宽
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Divides the space left after three cursors into six equal margins, one on each side of
		// each cursor. For example, a width of 720 and bmWidth of 120 give (720 - 360) / 6 = 60,
		// so the cursors sit at x 60, 300 and 540.
		offSet = (dm.widthPixels - bmWidth * 3) / 6;// 计算动画图片偏移量
		// Places the cursor under page 0; the TranslateAnimations in onPageSelected are relative
		// to this position.
		matrix.setTranslate(offSet, 0);
		imageView.setImageMatrix(matrix);
		currentItem = 0;
	}

	// 添加好友
	public void addfriends(View v) {
		Intent intent = new Intent(this, Serch.class);
		startActivity(intent);
	}

	// 编辑更多
	public void edit(View v) {
		Log.v("isEditing", "isEditing");
		Intent mIntent = new Intent("editing");
		// Only announces the "editing" action; any reaction happens in receivers registered for
		// it.
		sendBroadcast(mIntent);
	}

	private void showDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.all)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						FriendDao fdao = new FriendDao(getBaseContext());
						// Reloads all friends so selectedIndex indexes the same order AllActivity
						// displays.
						searchResults = (ArrayList<Friend>) fdao.getAllFriend();
						//获取当前好友的用户id
						String friendid = searchResults.get(selectedIndex).getFriendUserId();
						//在alldao删除它
						fdao.deleteFriend(friendid);
						//通过回话列表相关friendid同时删除回话列表
						deleteMsgSession(friendid);
						//发送广播刷新页面
						Intent mIntent = new Intent("UPdateall");
						// The refresh broadcast goes out before the chat rows and files below are
						// removed.
						sendBroadcast(mIntent);
						
						// Messages are read before deleteMessage runs at the end, because the
						// names of the files to remove come from these rows.
						ChatMessageDAO cdao = new ChatMessageDAO(getBaseContext());
						//获取该好友的所有聊天记录
						mDataArrays = cdao.getMessage(friendid);
						Log.v("suoydexiaoxijil", ""
								+ String.valueOf(mDataArrays));
						//逐条遍历记录,删除图片或者语音链接
						for (int i = 0; i < mDataArrays.size(); i++) {
							entity = mDataArrays.get(i);
							//小图片存在则删除
							if (checkFileExists(entity.getSmallImageFileName())) {
								File file = new File(SDPATH+ entity.getSmallImageFileName());
								file.delete();
								Log.v("删除小图片", "--------");
							}
							//语音存在则删除
							else if (checkFileExists(entity.getVoiceFileName())) {
								File file = new File(SDPATH+ entity.getVoiceFileName());
								file.delete();
								Log.v("删除声音", "--------");
							}
							//大图片存在则删除
							if (checkFileExists(entity.getLargeImageFileName())) {
								File file = new File(SDPATH+ entity.getLargeImageFileName());
								file.delete();
								Log.v("删除大图片", "--------");
							}

						}
						//删除聊天记录表相关记录
						cdao.deleteMessage(friendid);

					}
				})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();

	}

	private void showDialog1() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.all)
				.setItems(items2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 moves the friend to strangers; index 1 deletes it with its
						// session, messages and media.
						switch (which) {
							case 0://添加至陌生人
							{
								FriendDao fdao = new FriendDao(getBaseContext());
								searchResults = (ArrayList<Friend>) fdao
										.getFriendByType(0);
								Friend aFriend = searchResults
										.get(selectedIndex2);
								// Type 1 moves the contact to the strangers page; the "UPdateall"
								// broadcast prompts the lists to refresh.
								aFriend.setFriendType(1);
								fdao.updateFriend(aFriend);
								Intent mIntent = new Intent("UPdateall");
								sendBroadcast(mIntent);
								Log.v("shibushianlzhuanyi",
										"xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
								break;
							}
							case 1: //删除
							{
								FriendDao fdao = new FriendDao(getBaseContext());
								searchResults = (ArrayList<Friend>) fdao
										.getFriendByType(0);
								// In this branch the session entry is removed before the friend
								// row; the id is read first, so either order uses the same value.
								String friendid = searchResults.get(selectedIndex2).getFriendUserId();
								//通过好友id删除会话列表
								deleteMsgSession(friendid);
								fdao.deleteFriend(friendid);
								
								Intent mIntent = new Intent("UPdateall");
								sendBroadcast(mIntent);
								
								ChatMessageDAO cdao = new ChatMessageDAO(
										getBaseContext());
								mDataArrays = cdao.getMessage(friendid);
								for (int i = 0; i < mDataArrays.size(); i++) {
									entity = mDataArrays.get(i);
									if (checkFileExists(entity
											.getSmallImageFileName())) {
										File file = new File(
												SDPATH
														+ entity
																.getSmallImageFileName());
										file.delete();
									} else if (checkFileExists(entity
											.getVoiceFileName())) {
										File file = new File(
												SDPATH
														+ entity
																.getVoiceFileName());
										file.delete();
									}
									if (checkFileExists(entity.getLargeImageFileName())) {
										new File(SDPATH + entity.getLargeImageFileName()).delete();
									}

								}
								cdao.deleteMessage(friendid);
							}
						}
					}
				})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	private void showDialog2() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.stranger)
				.setItems(items3, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
							{
								FriendDao fdao = new FriendDao(getBaseContext());
								searchResults = (ArrayList<Friend>) fdao.getFriendByType(1);
								Friend aFriend = searchResults.get(selectedIndex3);
								// The reverse move: type 0 moves the stranger onto the friends
								// page.
								aFriend.setFriendType(0);
								fdao.updateFriend(aFriend);
								Intent mIntent = new Intent("UPdateall");
								sendBroadcast(mIntent);
								break;
							}
							case 1:
							{
								FriendDao fdao = new FriendDao(getBaseContext());
								searchResults = (ArrayList<Friend>) fdao
										.getFriendByType(1);
								// The same cleanup as the friends delete, but indexed into the
								// type 1 list by selectedIndex3.
								String friendid = searchResults.get(
										selectedIndex3).getFriendUserId();
								deleteMsgSession(friendid);
								fdao.deleteFriend(friendid);
								Intent mIntent = new Intent("UPdateall");
								sendBroadcast(mIntent);
								ChatMessageDAO cdao = new ChatMessageDAO(
										getBaseContext());
								mDataArrays = cdao.getMessage(friendid);
								for (int i = 0; i < mDataArrays.size(); i++) {
									entity = mDataArrays.get(i);
									if (checkFileExists(entity
											.getSmallImageFileName())) {
										File file = new File(
												SDPATH
														+ entity
																.getSmallImageFileName());
										file.delete();
									} else if (checkFileExists(entity
											.getVoiceFileName())) {
										File file = new File(
												SDPATH
														+ entity
																.getVoiceFileName());
										file.delete();
									}
									if (checkFileExists(entity.getLargeImageFileName())) {
										new File(SDPATH + entity.getLargeImageFileName()).delete();
									}

								}
								cdao.deleteMessage(friendid);
							}
						}
					}
				})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	// 删除消息列表
	public void deleteMsgSession(String friendId) {

		MessageSessionDB mdao = new MessageSessionDB(getBaseContext());
		mdao.deleteFriend(friendId);
		// The "sendMsgSession" broadcast tells whoever shows the session list that an entry is
		// gone.
		Intent sendMsgSession = new Intent();
		sendMsgSession.setAction("sendMsgSession");
		getBaseContext().sendBroadcast(sendMsgSession);

	}

	// 判断文件是否存在
	public boolean checkFileExists(String filepath) {

		// A null name is concatenated as the text "null", so the check then looks for a file of
		// that name.
		File file = new File(SDPATH + filepath);
		return file.exists();

	}

	// 返回键
	@Override
	public void onBackPressed() {
		Log.v("SCROLL界面执行这个BACK操作没有", "++++++++++++++++++++++++");

		// Back opens the home screen rather than finishing, so this activity and its child
		// activities stay alive.
		Intent i = new Intent(Intent.ACTION_MAIN);

		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		i.addCategory(Intent.CATEGORY_HOME);

		startActivity(i);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 设置所在页面为ivm
		MyProfile.getInstance().myContext = this.getApplicationContext();	
		Log.v("ONRESTART---scroll", "==========");
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The child activities started through the manager are resumed together with this one.
		manager.dispatchResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing tells the manager whether the pause is part of this activity finishing.
		manager.dispatchPause(isFinishing());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Passing isFinishing lets the manager finish the child activities when this one is
		// finishing.
		manager.dispatchDestroy(isFinishing());
	}

}
