package com.syvenia.ivm.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Host configuration: replaces Robolectric's fake so that the real TabHost runs. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
