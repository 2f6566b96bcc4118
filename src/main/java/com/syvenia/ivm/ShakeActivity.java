package com.syvenia.ivm;

import android.app.Activity;

/**
 * The screen behind the Movie tab's shake button.
 */
public class ShakeActivity extends Activity {
}
