package com.allavel.guideapp;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The look of a tab indicator: its background tells the selected tab apart.
 */
public class TabUtil {

	public static void setTabStyle(Activity activity, TextView textView) {
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(16);
		textView.setTextColor(Color.WHITE);
		textView.setPadding(0, 12, 0, 12);
		textView.setBackgroundResource(R.drawable.tab_bg);
	}
}
