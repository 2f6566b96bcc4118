/*
 * Hosts four tabs backed by the Chat, Scroll, Movie and Setting activities, and switches between
 * them from a RadioGroup by tab tag. onCreate stores the base context, and the first locally saved
 * user if there is one, in the MyProfile singleton for other screens to read. The options menu
 * item and the back key both end the app through MyApplication.exit.
 */
package com.syvenia.ivm;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.syvenia.db.User;
import com.syvenia.db.UserDao;

import java.util.List;

public class MainIvm extends TabActivity implements OnCheckedChangeListener{

	private Intent mAdress;
	private Intent mWeixin;
	private Intent mSetting;
	private Intent mMovie;
	private TabHost mTabHost;
	private RadioGroup mainTab;
	
	private static final String TAB_TAG_WEIXIN = "tab_tag_weixin";
	private static final String TAB_TAG_ADRESS = "tab_tag_adress";
	private static final String TAB_TAG_SETTING = "tab_tag_setting";
	private static final String TAB_TAG_MOVIE = "tab_tag_movie";
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
      //保存应用上下文
        MyProfile.getInstance().myContext = getBaseContext();
        // requestWindowFeature must run before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.mainivm);
        mainTab = (RadioGroup)findViewById(R.id.main_tab);
		// The listener is set before setupIntent, so checking the first radio button there already
		// shows the first tab.
		mainTab.setOnCheckedChangeListener(this);
		// prepareIntent must run first, because the tab specs built in setupIntent use these
		// intents as content.
		prepareIntent();
		setupIntent();
        MyApplication.getInstance().addActivity(this); 
        //初始化本地并找到用户信息
    	 UserDao dao = new UserDao(this.getBaseContext());
         List<User> u = dao.getUser();
        // With no stored user, MyProfile keeps the empty User made by its constructor.
        if(u.size()>0){
        	MyProfile.getInstance().user = u.get(0);
        }
        // The returned instance is not kept; only what getInstance does on its own matters here.
        HttpConnService.getInstance();
        MyApplication.getInstance().addActivity(this); 
    }

	private void prepareIntent() {
		mWeixin = new Intent(this, Chat.class);
		mAdress = new Intent(this, Scroll.class);
		mMovie = new Intent(this, Movie.class);
		mSetting = new Intent(this, Setting.class);
	}

	private void setupIntent() {
		// Tabs are added in the order radio buttons 0 to 3 select them by tag; the setChecked call
		// that follows fires onCheckedChanged and shows the first tab.
		this.mTabHost = getTabHost();
		mTabHost.addTab(buildTabSpec(TAB_TAG_WEIXIN, R.string.weixin,
				R.drawable.recent, this.mWeixin));
		mTabHost.addTab(buildTabSpec(TAB_TAG_ADRESS, R.string.adress,
				R.drawable.contact, this.mAdress));
		mTabHost.addTab(buildTabSpec(TAB_TAG_MOVIE, R.string.movie,
				R.drawable.share, this.mMovie));
		mTabHost.addTab(buildTabSpec(TAB_TAG_SETTING, R.string.setting,
				R.drawable.profile, this.mSetting));
		((RadioButton)mainTab.findViewById(R.id.radio_button0)).setChecked(true);
	}

	private TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		// Each tab takes its label and icon from resource ids, and its content is the given
		// activity intent.
		return this.mTabHost.newTabSpec(tag).setIndicator(getString(resLabel),
				getResources().getDrawable(resIcon)).setContent(content);
	}

	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		switch (checkedId) {
		// 根据选中的按钮切换到对应的标签页
		case R.id.radio_button0:
			mTabHost.setCurrentTabByTag(TAB_TAG_WEIXIN);
			Log.v("dianjilxiaoxijilu","-------");
			break;
		case R.id.radio_button1:
			
			mTabHost.setCurrentTabByTag(TAB_TAG_ADRESS);
			Log.v("dianjilhaoyou","-------");
			/******
			 * 发广播刷新view
			 */
			Intent mIntent1 = new Intent("UPdateall");
			// Switching to the adress tab also sends the UPdateall broadcast, so receivers
			// registered for that action can refresh.
			this.sendBroadcast(mIntent1);
			break;
		case R.id.radio_button2:
			mTabHost.setCurrentTabByTag(TAB_TAG_MOVIE);
			break;
		case R.id.radio_button3:
			mTabHost.setCurrentTabByTag(TAB_TAG_SETTING);
			break;
		default:
			break;
		}
	}
	
	/* 创建选项菜单*/
	   @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
		   super.onCreateOptionsMenu(menu);
	    	// The item id is Menu.FIRST + 0, the value onOptionsItemSelected matches.
	    	int base = Menu.FIRST;
	    	menu.add(0,base+0,1,R.string.setting_quit)
			.setIcon(R.drawable.btn_close);
	        return true;
	    }
       
	   @Override
       public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
    	   switch(item.getItemId()){
    	   case Menu.FIRST:
    		   MyApplication.getInstance().exit();
    		   break;
    	   }
    	return true;
       }
	   /**按back 键执行事件*/
	   @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Only a first back press, with repeat count 0, exits the app and is consumed; held
	        // repeats and other keys return false without reaching the superclass.
	        boolean flag = false;
	        if (keyCode == KeyEvent.KEYCODE_BACK
	                && event.getRepeatCount() == 0) {
	            // 退出
	        	Log.v("执行这个操作没有呢，获取BACK键", "_____________");
	        	MyApplication.getInstance().exit();
	            flag = true;
	        }
	        return flag;
	    }
	   
	   @Override
	  	protected void onRestart() {
		  	super.onRestart();
	  	 	Log.v("ONRESTART---main","==========");
	  	 }
}
