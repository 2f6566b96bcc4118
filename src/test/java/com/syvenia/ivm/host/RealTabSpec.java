package com.syvenia.ivm.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Host configuration: replaces Robolectric's fake so that the real TabSpec runs. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
