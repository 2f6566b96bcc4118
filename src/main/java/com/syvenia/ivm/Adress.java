package com.syvenia.ivm;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the address tab layout and nothing else.
 */
public class Adress extends Activity {
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab_address);
    }
}
