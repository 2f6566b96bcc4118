/*
 * Lists the contacts FriendDao stores with type 1 as strangers, each row showing name, user id and
 * an avatar. getAllStranger reloads the list from the database and loadData binds it to the
 * ListView through MyAdapter. A reload is started by an "UPdateall" broadcast and by an
 * HttpConnService notification named "UpdateStangerView", which reaches doSomething. Each avatar
 * is decoded downsampled from /sdcard/profilepic_<id>_small.png, or downloaded by DownloadImgTask
 * when decoding yields nothing. Tapping an avatar opens ViewContactInformation for the user id in
 * that row.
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

public class StrangerActivity extends Activity implements UpdateNotify
{
    /**
     * Rows are built in this list's order, so onClick can map a row position back to its Friend.
     */
    private ArrayList<Friend> searchResults;
    private ImageView iv_header;
    private Bitmap bit;
    /**
     * The row map that getView handled last; DownloadImgTask copies it when it is constructed.
     */
    private Map<String, Object> temp;
    
   /**
    * Starts with an empty list, so nothing fails before the first database load.
    */
   public StrangerActivity()
   {
       searchResults = new ArrayList<Friend>();
   }
   
   private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() 
   {
       @Override    
       public void onReceive(Context context, Intent intent) 
       {
           // Any "UPdateall" broadcast reloads the whole list from the database.
           if (intent.getAction().equals("UPdateall")) 
           {    
               getAllStranger();
           }    
      }
  };
	  
  @Override
	protected void onDestroy() {
		// Removal uses the same "UpdateStangerView" name as onCreate, without a reference to this
		// activity.
		MyActivity ac=new MyActivity();
		HashMap<String,Object> acMap=new HashMap<String, Object>();
		acMap.put("NotifyName", "UpdateStangerView");
		ac.notify=acMap;
		HttpConnService.getInstance().removeActivity(ac);
		super.onDestroy();
	}
  
  @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        
		MyActivity ac=new MyActivity();
		ac.activity=this;
		HashMap<String,Object> acMap=new HashMap<String, Object>();
		acMap.put("NotifyName", "UpdateStangerView");
		ac.notify=acMap;
		HttpConnService.getInstance().addActivity(ac);//添加activity
		
    	// Registered in onCreate and onRestart, unregistered in onStop.
    	registerBroadcastReceiver();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity3);
		
		// Runs after setContentView, because loadData looks up the ListView.
		getAllStranger();
		Log.v("切换到Strangeractivity没有", "++++++++++++++++++");
    }
	  
	  /**
	   * Reads type-1 friends and rebinds the list; any exception is printed and the list and the
	   * view keep their previous contents.
	   */
	  public void getAllStranger()
	  {
         
		  try { 
				FriendDao dao= new FriendDao(getBaseContext());  
	            searchResults = (ArrayList<Friend>)dao.getFriendByType(1);
	            loadData();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
	      
	  }
	  
	  @Override
	protected void onStop() {
		
		// Pairs with the registration in onCreate and onRestart, so the receiver is off while the
		// activity is not visible.
		unregisterReceiver(mBroadcastReceiver);
		super.onStop();
	}

	  @Override
	protected void onRestart() {
		super.onRestart();
		registerBroadcastReceiver();
	}
	  
	  /**
	   * Turns each Friend into a map holding "personName" and "personId" and sets a new adapter on
	   * every call; an empty result gives an empty list.
	   */
	  public void loadData ()
	  {
		 
		  List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
	        
	        for (int i = 0; i < searchResults.size(); i++) 
	        {   
	            Friend aFriend = searchResults.get(i);
	            
	            Map<String, Object> listItem = new HashMap<String, Object>();
	            listItem.put("personName", aFriend.getFriendDisplayName());
	            listItem.put("personId", aFriend.getFriendUserId());
	            listItems.add(listItem);
	        }
	        
	        ListView listview = (ListView) findViewById(R.id.strangerlistview);  
	        
	       listview.setAdapter(new MyAdapter(this,listItems));//为ListView绑定适配器  
	      
	  } 
	  
	  public void registerBroadcastReceiver(){  
	    	//注册广播   
	    	IntentFilter myIntentFilter = new IntentFilter();  
	    	myIntentFilter.addAction("UPdateall");  
	    	//注册广播     
	    	registerReceiver(mBroadcastReceiver, myIntentFilter);  
	    }
	  
	  @Override
		public void doSomething(HashMap<String, Object> notify) 
	  {
	  getAllStranger();
	  Log.v("我看添加了陌生人发送的广播能接收到不", "+++++++++++++++++++++++");
	  Log.v("切换到Strangeractivity没有--viewupdate", "++++++++++++++++++");
	  }
	  
	  /**
	   * The adapter also acts as the click listener for every avatar in the list.
	   */
	  private final class MyAdapter extends BaseAdapter implements
                         View.OnClickListener
      {
	  private LayoutInflater mInflater;
		  
	  private List<Map<String, Object>> mData;
	  public MyAdapter(Context context,List<Map<String, Object>> data){
		  	  
		  this.mInflater = LayoutInflater.from(context); 
		  this.mData =data;
		  }

	@Override
	public int getCount() 
	{
		return mData.size();
	}
	
	@Override
	public Map<String, Object> getItem(int position) 
	{
		return mData.get(position);
	}
	
	@Override
	public long getItemId(int position) 
	{
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new row view is inflated on every call.
		View view=mInflater.inflate(R.layout.item, null);
		// iv_header and temp are activity fields overwritten for every row; a download task keeps
		// the ones of the row that created it.
		iv_header=(ImageView)view.findViewById(R.id.iv_header);
	    TextView tv_username=(TextView)view.findViewById(R.id.tv_username);
	    TextView tv_userid=(TextView)view.findViewById(R.id.tv_userid);
	    
	    temp=mData.get(position);
	    
	    tv_username.setText(temp.get("personName").toString());
        tv_userid.setText(temp.get("personId").toString());
          
	    BitmapFactory.Options opts = new BitmapFactory.Options(); 
        // The first decode only reads the image bounds, so a sample size can be chosen before any
        // pixels are allocated.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile("/sdcard/profilepic_"+(temp.get("personId").toString())+"_small.png", opts);
        // The bounds are passed to Size.computeSampleSize with -1 and 60*640 = 38400, and the
        // result sets how far the real decode downsamples.
        opts.inSampleSize = Size.computeSampleSize(opts, -1,60*640);
        opts.inJustDecodeBounds = false;
        // An OutOfMemoryError or a missing file gives null.
        try{
        	bit =BitmapFactory.decodeFile("/sdcard/profilepic_"+(temp.get("personId").toString())+"_small.png", opts);
            }
        catch(OutOfMemoryError e){
        	bit = null;
        }
        
		if(bit!=null)
	    {
	    	Drawable drawable = new BitmapDrawable(bit);	
	   	    iv_header.setBackgroundDrawable(drawable);	
	     }
	    else
	    {
	     	try{
	     	String filename = "profilepic_"+(temp.get("personId").toString())+"_small.png";
	    	DownloadImgTask task = new DownloadImgTask();
	    	task.execute("http://media.example/app/mediamessages/"+filename);
	    	}catch(NullPointerException e){}
	     }  
	     // The position stored as the tag is what onClick reads back to find the row's Friend.
	     iv_header.setTag(position);
	     iv_header.setOnClickListener(this);
		return view;
	}
	
	public void onClick(View v) 
    {
        
        // The tag is the row position set in getView and indexes searchResults directly.
        int index = (Integer)v.getTag();// 通过传递过来的View得到你存储的数据index
		String friendid=searchResults.get(index).getFriendUserId();
		Intent intentRef=new Intent(StrangerActivity.this,ViewContactInformation.class);
		intentRef.putExtra("contactid", friendid);
	    startActivity(intentRef);
        
    }
  }
	  
	/**
	 * Fetches one row's avatar in the background and sets it on that row's image view.
	 */
	public class DownloadImgTask extends AsyncTask<String, Float, Bitmap> 
	  {
	    	/**
	    	 * The task is created in getView right after iv_header and temp are set, so these
	    	 * copies belong to the row that started it, even after later rows overwrite the
	    	 * fields.
	    	 */
	    	private ImageView m_iv_header = iv_header;
	    	private Map<String, Object> m_temp = temp;
	    	
	    	@Override
	    	protected void onPostExecute(Bitmap bit) 
	    	{// 结束网络之后的事情
	    		
	    		Log.v("Setting_________________Bitmap--下载完成的!!!!!!!!!!!!!!!!", ""+bit);
	            if(bit!=null)
	    	   {
	    		Drawable drawable = new BitmapDrawable(bit);
	       	    m_iv_header.setBackgroundDrawable(drawable);
	    	   }
	    	}
	    	
	    	@Override
	    	protected Bitmap doInBackground(String... params) 
	      {//请求网络图片
	    		
	    		Intent intent=new Intent();
	    		// The requested file name is built from the copied row map, not from the temp
	    		// field.
	    		intent.putExtra("filename", "profilepic_"+(m_temp.get("personId").toString())+"_small.png");
	            return 	HttpConnService.getInstance().getImage(intent);
	      }
		  }
	  
	  /**
	   * Goes to the home screen instead of finishing the activity.
	   */
	  @Override
	  public void onBackPressed()
      {   
		  Log.v("SCROLL界面执行这个BACK操作没有--STRANGER", "++++++++++++++++++++++++");
		  Intent i = new Intent(Intent.ACTION_MAIN);  
		  i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		  i.addCategory(Intent.CATEGORY_HOME);  
		  startActivity(i);
      }
	   
}
