package com.allavel.guideapp.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/**
 * Host part: lets the real TabActivity set up its TabHost.
 */
@Implements(TabActivity.class)
public class RealTabActivityShadow extends RealParentActivityShadow {
}
