/*
 * Shows a single image file, given by the headpath extra, as the background of one image view, and
 * closes on any touch that reaches the activity.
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

public class ViewHead   extends Activity{
	private ImageView iv;
	private String headpath;
	private Bitmap bit;

	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image2);
		iv = (ImageView)findViewById(R.id.image1);
		headpath=getIntent().getStringExtra("headpath");
        	 Log.v("头像的路径", headpath);
        	 // The file is decoded without sampling; an out-of-memory error or an unreadable path
        	 // leaves bit null and the view empty.
        	 try{
        	        bit = BitmapFactory.decodeFile(headpath);  
         	}
                 catch (OutOfMemoryError err) {
         		
                 }
                    if(bit != null)
        	        {
        	        	Drawable drawable = new BitmapDrawable(bit);
        	        	iv.setBackgroundDrawable(drawable);	
        	    		
        	        }
	}
	@Override
    public boolean onTouchEvent(MotionEvent event) {
 		// Any touch closes the screen and reports the event as handled.
 		finish();
		return true;
		
	}
	
}
