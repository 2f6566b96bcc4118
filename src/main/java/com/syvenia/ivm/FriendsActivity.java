/*
 * Shows the user's friends of type 0 from FriendDao as a list of name, id and a small profile
 * picture read from external storage. The list is loaded in onCreate and loaded again on an
 * "UPdateall" broadcast or through doSomething. Each load replaces searchResults and sets a new
 * MyAdapter on the list view. The receiver is registered in onCreate and onRestart and
 * unregistered in onStop, so these calls stay paired. Tapping a row's picture opens
 * ViewContactInformation for that friend, and Back goes to the home screen.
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

public class FriendsActivity extends Activity implements UpdateNotify{


	private ImageView iv_header;
	/**
	 * Friends from the latest load. Adapter row positions match indexes here because loadData
	 * builds the rows in this order, and onClick relies on that.
	 */
	private ArrayList<Friend> searchResults = new ArrayList<Friend>();
	private Map<String, Object> temp;
	/**
	 * Latest decoded profile picture. Each getView call overwrites it, and onDestroy recycles only
	 * the one held last.
	 */
	private Bitmap bit;

	
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the action registered in registerBroadcastReceiver reaches here, so every
			// delivery reloads the list.
			if( intent.getAction().equals("UPdateall") )
			{
				getAllFriend();
			}
			
		}

		
		
	};
	
@Override
protected void onDestroy() {

	// Builds an entry with the same NotifyName that onCreate registered, to hand to
	// removeActivity.
	MyActivity ac=new MyActivity();
	
	
	HashMap<String,Object> acMap=new HashMap<String,Object>();
	acMap.put("NotifyName","UpdateFriendView");
	ac.notify=acMap;
	
	
	HttpConnService.getInstance().removeActivity(ac);
	
	
	// Checking isRecycled first avoids recycling the same bitmap twice.
	if(bit!=null&&!bit.isRecycled())
	{
		bit.recycle();
		bit=null;
	}
	
	
	super.onDestroy();
}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The receiver is registered here and in onRestart, and unregistered in onStop.
		registerBroadcastReceiver();
		
		// Registers this activity with HttpConnService under the notify name "UpdateFriendView",
		// paired with the removal in onDestroy.
		MyActivity ac=new MyActivity();
		ac.activity=this;
		HashMap<String,Object> acMap=new HashMap<String,Object>();
		acMap.put("NotifyName","UpdateFriendView");
		ac.notify=acMap;
		HttpConnService.getInstance().addActivity(ac);
		
		super.onCreate(savedInstanceState);
			setContentView(R.layout.activity2);
	
			
		// Must come after setContentView, since loadData looks up friendlistview in that layout.
		getAllFriend();
		
		Log.v("切换到friendactivity没有", "++++++++++++++++++");
	}

	public void getAllFriend()
	{
		try
		{
		
	     
		     FriendDao dao = new FriendDao(getBaseContext());
	       
	  
			
			  // A failed cast or a DAO error lands in the catch below, which skips loadData and
			  // leaves the old list and adapter in place.
			  searchResults = (ArrayList<Friend>) dao.getFriendByType(0);
		
			  
			  loadData();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	

	
	@Override
	protected void onStop() {
		
		
		 // Because the receiver is dropped here, onRestart has to register it again before the
		 // activity is shown anew.
		 unregisterReceiver(mBroadcastReceiver);
		
		super.onStop();
		
		

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-registers the receiver dropped in onStop; without it, broadcasts after a restart
		// would not reload the list.
		registerBroadcastReceiver();
	}
	public void loadData() {

			// Each friend becomes a map with the keys personName and personId, which getView reads
			// back.
			List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		    for (int i = 0; i < searchResults.size(); i++) {
                Friend aFriend = searchResults.get(i);
		        Map<String, Object> listItem = new HashMap<String, Object>();
		        listItem.put("personName", aFriend
                        		.getFriendDisplayName());
		        listItem.put("personId", aFriend
		                        .getFriendUserId());
		       
		        listItems.add(listItem);
		    }
		    ListView listview = (ListView) findViewById(R.id.friendlistview);
		    // A new adapter is set on every load instead of updating the old one.
		    MyAdapter adapter = new MyAdapter(this,listItems);
		    listview.setAdapter(adapter);
	}
	
	public void registerBroadcastReceiver() {
	     IntentFilter myIntentFilter = new IntentFilter();
	     myIntentFilter.addAction("UPdateall");
	
	   
	    
 
	     //注册广播        
	     registerReceiver(mBroadcastReceiver, myIntentFilter);
	}
	
	



	
	private final class MyAdapter extends BaseAdapter implements View.OnClickListener
	{

		private LayoutInflater mInflater;

		private List<Map<String, Object>> mData;

		public MyAdapter(Context context, List<Map<String, Object>> data)
		{
			mInflater = LayoutInflater.from(context);
			this.mData = data;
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
			// Every row reports id 0; rows are addressed by position through the view tag instead.
			return 0;
		}

		

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call; convertView is not reused
			convertView = mInflater.inflate(R.layout.item, null);
			iv_header=(ImageView) convertView.findViewById(R.id.iv_header);
			
			TextView tv_username=(TextView) convertView.findViewById(R.id.tv_username);
			TextView tv_userid=(TextView) convertView.findViewById(R.id.tv_userid);
			Map<String, Object> temp = mData.get(position);
			tv_username.setText(temp.get("personName").toString());
			tv_userid.setText(temp.get("personId").toString());
			
		      	BitmapFactory.Options opts=new BitmapFactory.Options();
	            
	            // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills the
	            // image size into opts, which computeSampleSize then reads.
	            opts.inJustDecodeBounds = true;
	   
	          
	            BitmapFactory.decodeFile("/sdcard/profilepic_"+temp.get("personId").toString()+"_small.png", opts);

	            // The result becomes inSampleSize. A value of 2 decodes every second pixel on each
	            // axis, so a 400x384 picture comes out as 200x192.
	            opts.inSampleSize=Size.computeSampleSize(opts, -1, 200*192);


	            opts.inJustDecodeBounds = false;
	            try{
	           bit=BitmapFactory.decodeFile("/sdcard/profilepic_"+temp.get("personId").toString()+"_small.png", opts);
	            }catch(OutOfMemoryError e){
	            	bit=null;
	            }
	            
	            
		        if(bit!=null)
	            {
		        	Drawable drawable = new BitmapDrawable(bit);
	            	iv_header.setBackgroundDrawable(drawable);
	            }

		    // The tag carries the row position to onClick.
		    iv_header.setTag(position);
            iv_header.setOnClickListener(this);

			
			return convertView;

		}
		
		 @Override
		    public void onClick(View v) {
			 // Looks up the friend by the tagged position and passes its user id as the contactid
			 // extra.
			 int index = (Integer) v.getTag();
			 String friendid=searchResults.get(index).getFriendUserId();
			 
			 
			  Intent intentRef = new Intent(FriendsActivity.this, ViewContactInformation.class);
			    
	          intentRef.putExtra("contactid", friendid); 
	          startActivity(intentRef);
	          
	       
		    }
		 

		 
		 
		    /**
		     * Fetches a profile picture named profilepic_<id>_small.png through HttpConnService
		     * off the UI thread. onPostExecute runs on the UI thread and sets a non-null result on
		     * iv_header.
		     */
		    public class DownloadImgTask extends AsyncTask<String, Float, Bitmap>{

		     
		    	
		    	
		    	@Override
		        protected void onPostExecute(Bitmap bit) { 
		    	
		    		Log.v("Setting_________________Bitmap!!!!!!!!!!!!!!!!", bit+"");
		        		 if(bit!=null)
		                 {
		        			 Drawable drawable = new BitmapDrawable(bit);
		                 
		                	 iv_header.setBackgroundDrawable(drawable);
		                 }
		          
		        
		            }
		    	
		    	
		    
		     
				@Override
				protected Bitmap doInBackground(String... params) {
					
					Intent intent=new Intent();
			      	intent.putExtra("filename","profilepic_"+temp.get("personId").toString()+"_small.png");
			    	return  HttpConnService.getInstance().getImage(intent);
			    	
			    	
				}  
			
		     
		     
		    }
			}

	
    @Override
    public void doSomething(HashMap<String, Object> notify) {
		
    	// The UpdateNotify callback reloads the list the same way the broadcast does.
    	getAllFriend();
    	    	
    
    	 		
    	   	
    	
    }
    
    @Override
    public void onBackPressed() {
    	
    	Log.v("SCROLL界面执行这个BACK操作没有--Friend", "++++++++++++++++++++++++");
        // Starts the home screen instead of calling super, so Back leaves this activity in its
        // task rather than finishing it.
        Intent i= new Intent(Intent.ACTION_MAIN);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        i.addCategory(Intent.CATEGORY_HOME);

        startActivity(i);
        
 }

}
