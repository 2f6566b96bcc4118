/*
 * Shows one contact's profile, loaded from the local friend store by the contactid extra, and
 * keeps it current. onCreate fills the title, ID, name and gender views and shows a cached avatar
 * from external storage. It then starts a background avatar fetch, registers with the
 * HttpConnService singleton under the notify name plus contactid, and asks the service to refresh
 * the contact. When doSomething is called, updateChatMsgView re-reads the store and refills the
 * text views. onDestroy removes the registration using a map with the same entries.
 */
package com.syvenia.ivm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvenia.common.util.Constants;
import com.syvenia.db.Friend;
import com.syvenia.db.FriendDao;
import com.syvenia.db.User;

import java.util.HashMap;
import java.util.List;

public class ViewContactInformation extends Activity implements UpdateNotify{

	/**
	 * Friend ID from the launching intent; it is also sent in the registration map and in the
	 * refresh request.
	 */
	private String contactid;
	private TextView contacttitle;
	private TextView tv_1;
	private TextView tv_2;
	private TextView tv_3;
	private List<Friend> List_f;
	private ImageView iv;
	private Friend f;
	private User user;
	private Bitmap bit;
	private String headpath;
	private Button  btn_back;
	/**
	 * Stored under NotifyName in both the add map and the remove map, so the two maps carry the
	 * same pair of entries.
	 */
	private String notifyName = "UpdateContactInformation";
	
	@Override
	protected void onDestroy() {
		// A fresh holder is built rather than the one from onCreate; it has the same NotifyName
		// and contactid entries but no activity reference.
		MyActivity ac= new MyActivity();
		HashMap<String,Object> acMap= new HashMap<String,Object>();
		acMap.put("NotifyName", notifyName);
		acMap.put("contactid", contactid);
		ac.notify=acMap;
		HttpConnService.getInstance().removeActivity(ac);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_contact_information);
		// The launching intent must carry contactid; if the extra is missing, toString throws.
		contactid = getIntent().getStringExtra("contactid").toString();
		FriendDao fd= new FriendDao(getBaseContext());
		List_f = fd.getFriendByID(contactid);
		// Assumes the store holds at least one friend with this ID; an empty list throws here.
		f=List_f.get(0);
		String id = f.getFriendUserId();
		String displayname = f.getFriendDisplayName();
		int gender = f.getGender();
		contacttitle=(TextView)findViewById(R.id.contacttitle);
		iv = (ImageView) findViewById(R.id.contact_userhead);
		tv_1= (TextView)findViewById(R.id.contact_id);
		tv_2= (TextView)findViewById(R.id.contact_displayname);
		tv_3= (TextView)findViewById(R.id.contact_gender);
		contacttitle.setText(displayname);
		tv_1.setText(id);
		tv_2.setText(displayname);
		// Codes 1 and 2 map to string resources and 0 clears the text; any other value leaves the
		// view as the layout set it.
		if(gender==1)
			tv_3.setText(R.string.male);
		else if (gender==2)
			tv_3.setText(R.string.female);
		else if (gender==0)
			tv_3.setText("");
		BitmapFactory.Options opts = new BitmapFactory.Options();  
        // This first pass reads only the image size into opts without allocating pixels, so the
        // sample size can be chosen before the real decode.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile("/sdcard/profilepic_"+f.getFriendUserId()+"_small.png", opts);
        // The pixel budget passed is 320*120 = 38400.
        opts.inSampleSize =Size.computeSampleSize(opts, -1, 320*120);//自动计算inSampleSize
        opts.inJustDecodeBounds = false;  
        // An out-of-memory error while decoding is caught so the screen still opens; the download
        // task below runs either way.
        try{
	        // The second decode uses the chosen sample size; a missing file yields null and leaves
	        // the view unchanged.
	        bit = BitmapFactory.decodeFile("/sdcard/profilepic_"+f.getFriendUserId()+"_small.png", opts);  
	        if(bit != null)
	        {
	        	Drawable drawable = new BitmapDrawable(bit);
	
	    		iv.setBackgroundDrawable(drawable);
	        }
		}
        catch (OutOfMemoryError err) {
	
        }
        	
                
        String filename="profilepic_"+f.getFriendUserId()+"_small.png";
		// The fetch runs off the UI thread, and a non-null result replaces the cached avatar.
		DownloadImgTask task = new DownloadImgTask();
    	task.execute("http://www.server.example/youcast/mediamessages/"+filename);
		btn_back=(Button)findViewById(R.id.vci_back_btn);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();													
			}
		});
		
		// Registers this screen with the service together with the notify name and contact ID;
		// onDestroy removes it with a map holding the same two entries.
		MyActivity notify= new MyActivity();
		notify.activity=this;
		HashMap<String,Object> acMap= new HashMap<String,Object>();
		acMap.put("NotifyName", notifyName);
		acMap.put("contactid", contactid);
		notify.notify=acMap;
		HttpConnService.getInstance().addActivity(notify);
		 // The refresh request carries the contact's stored ID, display name and gender code under
		 // the keys id, displayname and gender.
		 Intent itent = new Intent();
		 itent.putExtra("id", contactid);
		 itent.putExtra("displayname",displayname);
		 itent.putExtra("gender",gender);
		 
		 HttpConnService.getInstance().startCommand(Constants.UpdateContactInformation, itent);
	}
	@Override
	public void doSomething(HashMap<String, Object> notify) {
		// The notice map must hold a contactid entry; if it is missing, toString throws.
		String cid = notify.get("contactid").toString();
		updateChatMsgView(cid);
	}
	/**
	 * Re-queries the store and refills the title, ID, name and gender views with the same rules as
	 * onCreate, looking the views up again each call; the avatar is left as it is.
	 */
	public void updateChatMsgView(String cid) {
		FriendDao fd= new FriendDao(getBaseContext());
		List_f = fd.getFriendByID(cid);
		f=List_f.get(0);
		String id = f.getFriendUserId();
		String displayname = f.getFriendDisplayName();
		int gender = f.getGender();
		contacttitle=(TextView)findViewById(R.id.contacttitle);
		iv = (ImageView) findViewById(R.id.contact_userhead);
		tv_1= (TextView)findViewById(R.id.contact_id);
		tv_2= (TextView)findViewById(R.id.contact_displayname);
		tv_3= (TextView)findViewById(R.id.contact_gender);
		contacttitle.setText(displayname);
		tv_1.setText(id);
		tv_2.setText(displayname);
		if(gender==1)
			tv_3.setText(R.string.male);
		else if (gender==2)
			tv_3.setText(R.string.female);
		else if (gender==0)
			tv_3.setText("");

	}


	/**
	 * Asks HttpConnService for the avatar by file name, built from the current friend in field f
	 * when the task runs.
	 */
	public class DownloadImgTask extends AsyncTask<String, Float, Bitmap>
	{
	    @Override
	    protected Bitmap doInBackground(String... params)
	    {
	    	Intent intent =new Intent();    
	    	intent.putExtra("filename", "profilepic_"+f.getFriendUserId()+"_small.png") ;
	        return HttpConnService.getInstance().getImage(intent);
	    	}

	    @Override
	    protected void onPostExecute(Bitmap bit)
	    {
	    	Log.v("进到task方法里了没有",bit+"");
	        // A null result keeps the cached avatar and adds no click handler, so the full-size
	        // view opens only after a successful fetch.
	        if (bit != null)
		    {
		    	Drawable drawable = new BitmapDrawable(bit);
		    	iv.setBackgroundDrawable(drawable);
		    	//发送一个广播，更新列表
		    	Intent  mIntent   =   new   Intent("UPdateall");     
		    	sendBroadcast(mIntent);
		    	iv.setOnClickListener (new View.OnClickListener() {  
	        	     @Override
	        	     public void onClick( View v  ){  
	        	    	// This is the same external-storage file decoded in onCreate; ViewHead
	        	    	// decodes it again without sampling.
	        	    	headpath="/sdcard/profilepic_"+f.getFriendUserId()+"_small.png";
	        	    	 Intent mIntent= new Intent(ViewContactInformation.this,ViewHead.class);
	                     mIntent.putExtra("headpath",headpath);
	                     startActivity(mIntent);
	        	     }  
        	    });
		    }
	    }
	}
}
