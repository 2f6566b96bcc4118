/*
 * Activity that only sets the main_tab_friends layout when created; it has no other behaviour.
 */
package com.syvenia.ivm;

import android.app.Activity;
import android.os.Bundle;

public class Friends extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_friends);
	}
	
}
