package com.syvenia.ivm;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the app's screens so that Quit, back on the main screen and exit in the settings close
 * them all.
 */
public class MyApplication {
	private static MyApplication instance;
	private List<Activity> activities = new LinkedList<Activity>();

	public static MyApplication getInstance() {
		if (instance == null) {
			instance = new MyApplication();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * Finishes every activity handed to addActivity.
	 */
	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
