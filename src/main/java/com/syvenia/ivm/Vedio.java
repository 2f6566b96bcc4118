/*
 * Records a video of at most 70 seconds with the system camera, copies it into the external
 * storage root as <userId>_<millis>.mp4, asks HttpConnService to upload it together with the
 * friend from the "friend" intent extra, and then finishes. An IOException during the copy ends
 * the handler without an upload and keeps the activity open.
 */
package com.syvenia.ivm;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.syvenia.common.util.Constants;
import com.syvenia.db.Friend;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;

public class Vedio extends Activity  {
	  private Button mButton;
	  /**
	   * Comes from the "friend" extra of the starting intent and is sent along with the upload.
	   */
	  private Friend friend;
	  private String vedioname;
	  private String path;
	  private String time;
	  public String id;
	 @Override
	   protected void onCreate(Bundle savedInstanceState) {
	       super.onCreate(savedInstanceState);
	       setContentView(R.layout.vedio);
	       friend=(Friend)getIntent().getSerializableExtra("friend");
	       id=MyProfile.getInstance().user.getUserId();
	       mButton = (Button) findViewById(R.id.start);
	       mButton.setOnClickListener(new View.OnClickListener(){

	        public void onClick(View v) {
	         Intent mIntent = new Intent("android.media.action.VIDEO_CAPTURE");//这个是调用摄像头的动作
	         mIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.5);//定义视频质量
	         // Recording stops after 70 seconds.
	         mIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 70);//定义视频时长
	         startActivityForResult(mIntent, 0);//开启视频录制
	        }
	       
	      });
	     }
	 @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    try{
	     // Only a successful result for request code 0, the one the button starts, is handled.
	     if (resultCode == RESULT_OK && requestCode == 0) {
	    	 
	    		Date currDate =new Date(System.currentTimeMillis());
	    		// The millisecond time names the file, e.g. user id "42" and time 1000 give
	    		// "42_1000.mp4".
	    		time=String.valueOf(currDate.getTime());
	      // get the video's uri
	      AssetFileDescriptor videoAsset = getContentResolver()
	      .openAssetFileDescriptor(data.getData(), "r");
	      FileInputStream fis = videoAsset.createInputStream();
	      File tmpFile = new File(Environment.getExternalStorageDirectory(), id+"_"+time+".mp4");//存储卡上目标文件句柄
	      FileOutputStream fos = new FileOutputStream(tmpFile);
	      path=tmpFile.toString();
	      vedioname=tmpFile.getName();
	      byte[] buf = new byte[1024];
	      int len;
	      // Copies the recording in 1 KB chunks until read signals the end of the stream.
	      while ((len = fis.read(buf)) > 0) {
		   fos.write(buf, 0, len);
	      }
	     fis.close();
	     fos.close();
		 friend.getFriendUserId();
	       /**上传视频**/
	      Intent itent3=new Intent();
         itent3.putExtra("filename",vedioname);
         itent3.putExtra("friend",friend);
         // The file name sent matches the name of the copy just written.
         HttpConnService.getInstance().startCommand(Constants.UploadImage,itent3);
         Log.v("voice上传视频成功", "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
	      // The activity closes only after a successful copy and upload request.
	      this.finish();
	   }
	 } catch (IOException ex)
	 {
	  
	 }
	 }
	 }
