/*
 * Lazily created shared instance holding the current User and a Context; getInstance returns the
 * same object after its first call.
 */
package com.syvenia.ivm;

import android.content.Context;

import com.syvenia.db.User;

public class MyProfile {
	private static MyProfile instance=null;
	public User user=null;
	public Context myContext=null;
	
	public MyProfile(){
		user=new User();
	}
	
	public static MyProfile getInstance(){
		if(instance == null){
			instance=new MyProfile();
		}
		return instance;		
	}	
}
