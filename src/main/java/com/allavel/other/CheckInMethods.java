package com.allavel.other;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.allavel.common.VideoAsset;

/**
 * Shared by the asset screen and CheckInActivity.
 */
public class CheckInMethods {

	/**
	 * The asset's own display name, or its parent's when it has none.
	 */
	public String findAssetName(VideoAsset asset, VideoAsset parentAsset, Application app) {
		String name = asset.getDisplayName(app);
		if ((name == null || name.length() == 0) && parentAsset != null) {
			name = parentAsset.getDisplayName(app);
		}
		return name;
	}

	/**
	 * Code 1 is a check-in done, 2 a failed one; must be called on the UI thread.
	 */
	public void getCheckInToast(int code, Context context) {
		String text;
		if (code == 1) {
			text = "签到成功";
		} else if (code == 2) {
			text = "签到失败";
		} else {
			text = "签到暂时不可用,请稍后再试";
		}
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
