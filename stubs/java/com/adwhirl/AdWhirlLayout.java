package com.adwhirl;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad SDK's ad view (an ad service is not rebuilt here): a plain bar that shows
 * where the ad would be.
 */
public class AdWhirlLayout extends TextView {

	public AdWhirlLayout(Activity activity, String key) {
		super(activity);
		setText("广告");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.GRAY);
	}
}
