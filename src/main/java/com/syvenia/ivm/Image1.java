/*
 * Full-screen viewer like Image. When the file under /sdcard/ named by the "image" extra cannot be
 * decoded, it fetches the picture through HttpConnService on a background task and shows it when
 * that task finishes. Any touch closes the screen.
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
import android.view.MotionEvent;
import android.widget.ImageView;

public class Image1 extends Activity{
	 public Bitmap bit;
	 public String path;
	 public ImageView iv;
	  
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image1);
		
		iv=(ImageView) findViewById(R.id.image1);
		path=(String) getIntent().getSerializableExtra("image");
		Log.v("imageactivity_bitmappath大图片接收路径", path);
		
	 	try{
            
	 		bit=BitmapFactory.decodeFile("/sdcard/"+path);
	 		
	 		}catch(OutOfMemoryError e){
	 			
	 		} 
		
	 
	
            // bit stays null both when the file is missing and when decoding ran out of memory;
            // either way the download below is tried.
            if(bit!=null)
            {
            
            	Drawable drawable = new BitmapDrawable(bit);
            	
            	Log.v("大图片的是不是下载下来了哦！", drawable+""); 
                
            	iv.setBackgroundDrawable(drawable); 
                
            }	 	
          else{
         	 Log.v("imageactivity_bitmappath大图片接收路径", path);
         	 
         	 Intent intent=new Intent();
         	 intent.putExtra("filename",path);
	   		
	   		DownloadImgTask idt0 = new DownloadImgTask();
	   		 String url="http://www.app.example/youcast/mediamessages/"+path;
	   		
	   		// execute returns at once; the picture appears later, in onPostExecute.
	   		idt0.execute(url);
           }	
    
           
		
		}
	 	
	
       public class DownloadImgTask extends AsyncTask<String, Float, Bitmap>{

       	
   	@Override
       protected void onPostExecute(Bitmap bit) { 
   	
   		Log.v("Setting_________________Bitmap!!!!!!!!!!!!!!!!", bit+"");
       		 if(bit!=null)
                {
       			 Drawable drawable = new BitmapDrawable(bit);
                
               	 iv.setBackgroundDrawable(drawable);
                }
         
       
           }
       
       @Override
		protected Bitmap doInBackground(String... params) {
			
			Intent intent=new Intent();
	      	intent.putExtra("filename",path);
	    	return  HttpConnService.getInstance().getImage(intent);
	    	
			}  
		
    
    
   }   
       
	
	public boolean onTouchEvent(MotionEvent event) 
	{
		 finish();
		 return true;
	}
	

}
