/*
 * Shows the current user's profile (id, display name, gender, avatar) and lets the user replace
 * the avatar with a cropped gallery image or a shrunken camera photo. Either image is written as
 * /sdcard/profilepic_<id>_small.png and HttpConnService is asked to upload it under that file
 * name. The activity registers with HttpConnService under the notify name "GetMyProfileFinished"
 * in onCreate and removes itself in onDestroy; each notification reaches doSomething, which
 * reloads the profile from UserDao. getMyprofilemsg must run after setContentView, because it
 * looks up the views and assigns iv, which onActivityResult, the receivers and the download task
 * all draw on. Gender and name edits come back as broadcasts from the screens that btn_setGender
 * and btn_setName open.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvenia.common.util.Constants;
import com.syvenia.db.User;
import com.syvenia.db.UserDao;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class Setting extends Activity  implements UpdateNotify{
	/**
	 * Last avatar bitmap decoded from /sdcard, written both by getMyprofilemsg and by the
	 * download-finished receiver.
	 */
	private Bitmap bit;
	private String[] items = null;
	/**
	 * A camera photo is scaled to width/5 by height/5, e.g. 2560x1920 becomes 512x384 before it is
	 * shown and saved.
	 */
	private static final int SCALE = 5;//照片缩小比例
	/**
	 * The three request codes tell onActivityResult which of gallery, camera or crop produced a
	 * result.
	 */
	private static final int IMAGE_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int RESULT_REQUEST_CODE = 2;
	/**
	 * The camera writes the full-size photo under this name in the external storage root, and
	 * onActivityResult decodes it back from that same path.
	 */
	private static final String IMAGE_FILE_NAME = "faceImage.jpg";//头像名称
	private ImageView iv ;
	/**
	 * Starts as the MyProfile singleton's user and is replaced by the first database row in
	 * getMyprofilemsg.
	 */
	public User u =MyProfile.getInstance().user;
	private TextView tv_1,tv_2,tv_3,tv_4;
	/**
	 * Key under which HttpConnService keeps this activity; onDestroy rebuilds a map with the same
	 * key to remove it.
	 */
	private String notifyName="GetMyProfileFinished";
	/**
	 * Sends the user to the home screen instead of finishing, so the activity stays alive in the
	 * back stack.
	 */
	@Override
	public void onBackPressed() 
	{//按返回键回到桌面
		Intent i = new Intent(Intent.ACTION_MAIN);  
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		i.addCategory(Intent.CATEGORY_HOME);  
		startActivity(i);
	}
    @Override
	protected void onDestroy() {
    	// The MyActivity built for removal carries only the notify name, not a reference to this
    	// activity.
    	MyActivity notify=new MyActivity();
    	HashMap<String,Object> acMap=new HashMap<String, Object>();
    	acMap.put("NotifyName", notifyName);
    	notify.notify=acMap;
    	HttpConnService.getInstance().removeActivity(notify);
    	super.onDestroy();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registration happens before super.onCreate, so notifications can target this activity
		// from the start of creation.
		MyActivity notify=new MyActivity();
    	notify.activity=this;
    	HashMap<String,Object> acMap=new HashMap<String, Object>();
    	acMap.put("NotifyName", notifyName);
    	notify.notify=acMap;
    	HttpConnService.getInstance().addActivity(notify);
		
    	// Label order must match the dialog's switch: index 0 is the gallery, index 1 the camera.
    	items = new String[] {getResources().getString(R.string.bdxztupian) ,getResources().getString(R.string.takephoto)};
		Intent itent=new Intent();
        itent.putExtra("id",u.getUserId());
        // Asks the server for the profile of u's id; at this point u is still the MyProfile user,
        // not the database row.
        HttpConnService.getInstance().startCommand(Constants.GetProfileById,itent);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab_settings);
        // Must follow setContentView, since getMyprofilemsg calls findViewById for every text view
        // and the avatar.
        getMyprofilemsg();
	}
	public void exit_settings(View v)
	{
		MyApplication.getInstance().exit();
	}
	private void showDialog(){
		new AlertDialog.Builder(this).setTitle(R.string.touxiangshezhi)
		.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into items, so the cases follow the order of the labels built
				// in onCreate.
				switch (which) {
				case 0:
					try {
						Intent intentFromGallery = new Intent();  
						intentFromGallery.setType("image/*"); // 设置文件类型  
						intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);  
						// Any exception from starting the picker is dropped and nothing else
						// happens.
						startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);}catch (Exception e) {}
					break;
				case 1:
					try {
						Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
						// 判断存储卡是否可以用，可用进行存储  
						if (Tools.hasSdcard()) {  
							// EXTRA_OUTPUT is set only when external storage is mounted; otherwise
							// nothing is written at that path, decodeFile returns null and the
							// camera case stops.
							intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,  
									Uri.fromFile(new File(Environment  
											.getExternalStorageDirectory(),  
											IMAGE_FILE_NAME)));  
						}  
						startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);}
					catch(Exception e){}
					break;
				}
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			}
		}).show();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Every result except a cancel is handled, not only RESULT_OK.
		if (resultCode != RESULT_CANCELED) 
		{  
			 switch (requestCode) {  
			/*像PC机一样选择头像图片框*/
			 case IMAGE_REQUEST_CODE:  
				 // The picked image is not used directly; it goes to the crop screen, whose output
				 // comes back under RESULT_REQUEST_CODE.
				 startPhotoZoom(data.getData());						 
				 break;		 
				 /*进入拍照界面，点了确定之后的操作*/
				 case CAMERA_REQUEST_CODE:  		
					 	Bitmap bitmap = BitmapFactory
							.decodeFile(Environment.getExternalStorageDirectory()
							+ "/" + IMAGE_FILE_NAME);				
							// A missing or undecodable photo file leaves the avatar and the server
							// copy unchanged.
							if (bitmap == null) {
								break;
							}
							HttpConnService ci =HttpConnService.getInstance();
							Bitmap newBitmap= ci.zoomBitmap(bitmap,bitmap.getWidth()/SCALE,bitmap.getHeight()/SCALE);							
						 	Drawable drawable = new BitmapDrawable(newBitmap);	
						 	iv.setBackgroundDrawable(drawable);	
						 	try {
						 	    // saveMyBitmap appends ".png", so the saved file matches the
						 	    // "filename" extra sent for upload below.
						 	    saveMyBitmap("profilepic_"+u.getUserId()+"_small",newBitmap);	
						 	    Intent itent=new Intent();
						        itent.putExtra("filename", "profilepic_"+u.getUserId()+"_small.png");
						        HttpConnService.getInstance().startCommand(Constants.UploadImage,itent);
						 				} catch (Exception e) {
						 					e.printStackTrace();
						 				}	
							break;  				
					// Crop results carry the bitmap in the intent extras, so a null intent is
					// skipped.
					case RESULT_REQUEST_CODE: 
						if (data != null) {  
							 getImageToView(data);  
						}  
						break; 
					default:break;
					} 
					} 
				// super is reached for every request and result code, cancelled ones included.
				super.onActivityResult(requestCode, resultCode, data);	

	}
	
	/**
	 * Asks for a 1:1 crop of 320x320 pixels; return-data makes the crop screen put the bitmap in
	 * the "data" extra that getImageToView reads.
	 */
	public void startPhotoZoom(Uri uri){  
			Intent intent = new Intent("com.android.camera.action.CROP");  
			intent.setDataAndType(uri, "image/*");  
			// 设置裁剪  
			intent.putExtra("crop", "true");  
			// aspectX aspectY 是宽高的比例  
			intent.putExtra("aspectX", 1);  
			intent.putExtra("aspectY", 1);  
			// outputX outputY 是裁剪图片宽高  
			intent.putExtra("outputX", 320);  
			intent.putExtra("outputY", 320);  
			intent.putExtra("return-data", true);  
			startActivityForResult(intent, RESULT_REQUEST_CODE);  
		} 
	
	/**
	 * If saving throws, the error is printed and the cropped image is still shown and an upload is
	 * still requested.
	 */
	private void getImageToView(Intent picdata){  
			Bundle extras = picdata.getExtras();  
			if (extras != null) {  
				 photo = extras.getParcelable("data");  	
		    	   try {
		    	  	        saveMyBitmap("profilepic_"+u.getUserId()+"_small",photo);		    	  	      
					         }catch (IOException e) {
						e.printStackTrace();
										}	
			     	Drawable drawable = new BitmapDrawable(photo);							 
				   	iv.setBackgroundDrawable(drawable);
				    Intent itent1=new Intent();
			        itent1.putExtra("filename", "profilepic_"+u.getUserId()+"_small.png");
			        HttpConnService.getInstance().startCommand(Constants.UploadImage,itent1);
			  				}
														 
				}
		 /**
		  * Last cropped avatar taken from the crop result extras.
		  */
		 public Bitmap photo;
	  /**
	   * Writes the bitmap as PNG to /sdcard/<bitName>.png; PNG is lossless, so the quality 100 has
	   * no effect. Only a failure to open the stream is rethrown; flush and close failures are
	   * just printed.
	   */
	  public void saveMyBitmap( String bitName,Bitmap mBitmap) throws IOException  
      {   	   
		  	File f = new File("/sdcard/"+bitName+".png");
		 	// createNewFile leaves an existing file in place, and opening the FileOutputStream
		 	// then truncates it.
		 	f.createNewFile();    
		 	FileOutputStream  fOut = null;   
	        try 
	        {
	        	fOut = new FileOutputStream(f);   
	        } 
	        catch (FileNotFoundException e1)
	        {   
	            e1.printStackTrace();   
	            throw e1;
	        }   
	        mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);   
	        try 
	        {
	        	fOut.flush();   
	        } 
	        catch (IOException e) 
	        {   
	            e.printStackTrace();   
	        }   
	        try 
	        {
	        	fOut.close();   
	        } 
	        catch (IOException e) 
	        {   
	            e.printStackTrace();   
	        }
    }
	  
	  /**
	   * Called from getMyprofilemsg, so it runs on each profile load, including the ones started
	   * by doSomething.
	   */
	  public void registerBroadcastReceiver(){  
	    	//注册广播   
	    	IntentFilter myIntentFilter = new IntentFilter();  
	    	myIntentFilter.addAction("DOWNLOAD_IMAGE_FINISHED");  
	    	//注册广播     
	    	registerReceiver(broadcastReceiver, myIntentFilter);  
	    }
	  
	  public void btn_setGender(View v)
		{
		 // SetGender answers with a "sendgender" broadcast, which broadcastReceiverRef turns into
		 // the gender text.
		 Intent intent=new Intent();
		 intent.setClass(this, SetGender.class);
		 startActivity(intent);
		 IntentFilter idRef = new IntentFilter();  
		 idRef.addAction("sendgender");  
	     registerReceiver(broadcastReceiverRef, idRef);  
		}
	  
	  //设置用户显示名称
		public void btn_setName(View v)
		{
			// The display-name dialog answers with a "sendNewDisplayname" broadcast handled by
			// broadcastReceiverRef.
			SetDisplayname sdRef=new SetDisplayname(this);
  	        sdRef.show();
  	        IntentFilter idRef = new IntentFilter();  
  	        idRef.addAction("sendNewDisplayname");  
  	        registerReceiver(broadcastReceiverRef, idRef);  
		}
		
	    
	    //**显示头像
		private BroadcastReceiver broadcastReceiver=new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent){
				Log.v("xxxx", "下载完成设置头像");
		if(intent.getAction().equals("DOWNLOAD_IMAGE_FINISHED")){
			
			String filename = intent.getStringExtra("filename");
			String path="profilepic_"+u.getUserId()+"_small.png";
			// Downloads of other users' pictures are ignored; only this user's avatar file name
			// updates the view.
			if(filename.equals(path)){
				
				   bit =BitmapFactory.decodeFile("/sdcard/profilepic_"+u.getUserId()+"_small.png");
				   // An undecodable or missing file keeps the current avatar.
				   if(bit!=null){
			
					Drawable drawable = new BitmapDrawable(bit);
					
					iv.setBackgroundDrawable(drawable);	}
				}
				}
			}
		 };
		  
	 @Override
	 protected void onRestart() 
	 	{
			super.onRestart();
			// Points MyProfile back at this application's context whenever the activity restarts.
			MyProfile.getInstance().myContext=getApplicationContext();
			Log.v("ONRESTART---setting", "==========");
			}
	 
	//广播接收
	private BroadcastReceiver broadcastReceiverRef=new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent){
			if(intent.getAction().equals("sendgender")){
				// Here 0 shows male and 1 female, and a missing extra counts as 0; any other value
				// leaves the text unchanged.
				if(intent.getIntExtra("gender", 0)==0){
					tv_3.setText(R.string.male);
				}else if(intent.getIntExtra("gender", 0)==1){
					tv_3.setText(R.string.female);
				}
		      }else if(intent.getAction().equals("sendNewDisplayname"))
		      {   
		    	  tv_2.setText(intent.getStringExtra("NewDisplayname").toString());
		      } 
		}
    };
    
    
	@Override
	public void doSomething(HashMap<String, Object> notify) {
		Log.v("receive notify","GetMyProfileFinished");
		// Rereads the profile from the local database and rebinds every view and the avatar.
		getMyprofilemsg();
		
	}
	
	public void getMyprofilemsg(){
	//数据库				
	UserDao dao=new UserDao(getBaseContext());
	List<User> user=dao.getUser();
	// Requires at least one user row; get(0) throws on an empty list.
	u=user.get(0);
	String id=u.getUserId();	
	String displayname=u.getDisplayName();
    int gender=u.getGender();
   
	tv_1=(TextView)findViewById(R.id.tv_1);
	tv_2=(TextView)findViewById(R.id.tv_2);
	tv_3=(TextView)findViewById(R.id.tv_3);
	tv_4=(TextView)findViewById(R.id.tv_4);
	tv_1.setText(id);
	tv_2.setText(displayname);
	// Stored gender 1 shows male, 2 female and 0 an empty text; other values leave the previous
	// text.
	if(gender==1){
		tv_3.setText(R.string.male);
	}else if(gender==2){
		tv_3.setText(R.string.female);
	}else if(gender==0){
		tv_3.setText("");
	} 

	iv=(ImageView)Setting.this.findViewById(R.id.add_pic);
    iv.setOnClickListener(new View.OnClickListener(){  
 	    @Override  
 	         public void onClick(View v) 
 	    {              
 	 	    showDialog();              
 	       } 
 	   });
    registerBroadcastReceiver();
    
	bit=BitmapFactory.decodeFile("/sdcard/profilepic_"+u.getUserId()+"_small.png");
	// A readable local file counts as an already downloaded avatar, so no network request is made.
	if(bit!=null){//表示已经下载了头像
     	Drawable drawable = new BitmapDrawable(bit);	
    	iv.setBackgroundDrawable(drawable);	
      }else{//本地没有头像，下载
    	  Log.v("download_image","download image");
    	String filename = "profilepic_"+u.getUserId()+"_small.png";
  		// When nothing is stored locally, the avatar is fetched in the background and set in
  		// onPostExecute.
  		DownloadImgTask  task = new DownloadImgTask ();
  		task.execute("http://media.example/app/mediamessages/"+filename);
	} 
	}
	
	/**
	 * Fetches this user's avatar through HttpConnService.getImage off the main thread, asking for
	 * it by the file name built from u's id.
	 */
	public class DownloadImgTask extends AsyncTask<String, Float, Bitmap> {
    	@Override
    	protected void onPostExecute(Bitmap bit) 
    	{// 结束网络之后的事情
    		Log.v("Setting_________________Bitmap!!!!!!!!!!!!!!!!", ""+bit);
            // A failed fetch returns null and leaves the avatar view as it is.
            if(bit!=null)
    	   {
    		Drawable drawable = new BitmapDrawable(bit);
       	    iv.setBackgroundDrawable(drawable);
    	   }
    	}
    	@Override
    	protected Bitmap doInBackground(String... params) {//请求网络图片
    		
    		Intent intent=new Intent();
    		intent.putExtra("filename", "profilepic_"+u.getUserId()+"_small.png");
    		
            return 	HttpConnService.getInstance().getImage(intent);
    	}
	}
}
