package com.syvenia.ivm.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host configuration: replaces Robolectric's fake so that the real TabActivity runs. */
@Implements(TabActivity.class)
public class RealTabActivity extends ShadowActivity {
}
