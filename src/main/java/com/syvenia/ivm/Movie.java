/*
 * Shows the main_tab_friends layout; btn_shake takes a View, as a layout click handler does, and
 * opens ShakeActivity.
 */
package com.syvenia.ivm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class Movie extends Activity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main_tab_friends);
	}
	public void btn_shake(View v){
		Intent intent = new Intent(this, ShakeActivity.class);
		startActivity(intent);
	}
}
