/*
 * Plain holder pairing an activity object with a notify map; it has no behaviour.
 */
package com.syvenia.ivm;

import java.util.HashMap;

public class MyActivity {
	public Object activity;
	public HashMap<String, Object> notify;

}
