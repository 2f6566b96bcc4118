/*
 * Callback through which the activities here receive a notification as a map.
 */
package com.syvenia.ivm;

import java.util.HashMap;

public interface UpdateNotify {
	public void doSomething(HashMap<String,Object> notify);
}
