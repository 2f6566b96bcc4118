package com.syvenia.ivm.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Host configuration: replaces Robolectric's fake so that the real ActivityGroup runs. */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends ShadowActivity {
}
