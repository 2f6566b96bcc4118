/*
 * Full-screen viewer that decodes, at full size, the file under /sdcard/ named by the "image"
 * extra and shows it as the ImageView's background. If decoding fails, nothing is shown. Any touch
 * closes it.
 */
package com.syvenia.ivm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

public class Image extends Activity{
	 public Bitmap bit;
	 public String path;
	 public ImageView iv;
	  
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image);
		
		
		
		iv=(ImageView) findViewById(R.id.image);
		
		path=(String) getIntent().getSerializableExtra("image");
		
		Log.v("imageactivity_bitmappath", path);
		
	 	try{
            
	 		// No sample size is set, so a large file may raise OutOfMemoryError; that is caught
	 		// and leaves bit null.
	 		bit=BitmapFactory.decodeFile("/sdcard/"+path);
	 		
	 		
	 		
	 		
	 		
	 		}catch(OutOfMemoryError e){
	 			
	 		} 
		
	 
	
            if(bit!=null)
            {
            
            	Drawable drawable = new BitmapDrawable(bit);
            	
            	Log.v("imageactivity_bitmap", drawable+""); 
            	
            	iv.setBackgroundDrawable(drawable);
            	
            }
    
           
		
		}
	 	
	
	
	public boolean onTouchEvent(MotionEvent event) 
	{
		 // Returning true consumes the touch once finish has been requested.
		 finish();
		 return true;
	}
	
	

}
