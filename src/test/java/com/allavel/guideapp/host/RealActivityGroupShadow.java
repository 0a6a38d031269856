package com.allavel.guideapp.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * Host part: lets the real ActivityGroup run its child activities.
 */
@Implements(ActivityGroup.class)
public class RealActivityGroupShadow extends RealParentActivityShadow {
}
