/*
 * Reports whether external storage is mounted; Setting checks it before pointing the camera at a
 * file there.
 */
package com.syvenia.ivm;

import android.os.Environment;

public class Tools {
	  /**  
	     * 判断是否有外部存储设备sdcard  
	     *   
	     * @return true | false  
	     */  
	    public static boolean hasSdcard() {  
	        if (Environment.getExternalStorageState().equals(  
	                Environment.MEDIA_MOUNTED)) {  
	            return true;  
	        } else {  
	            return false;  
	        }  
	    } 

}
