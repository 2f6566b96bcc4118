package com.syvenia.ivm;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

/**
 * Shown while a search runs; it closes by itself so that the results behind it show.
 */
public class LoadingActivity extends Activity {
	private static final int SHOW_MILLIS = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new ProgressBar(this));
		new Handler().postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, SHOW_MILLIS);
	}
}
