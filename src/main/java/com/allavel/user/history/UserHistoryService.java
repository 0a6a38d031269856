/*
 * Sends one history record per call to /user/history/add and neither reads nor returns the answer,
 * so callers get no signal of failure.
 */
package com.allavel.user.history;

import android.content.Context;

import com.allavel.common.HtmlUtil;
import com.allavel.common.StringUtil;
import com.allavel.common.VideoAsset;
import com.allavel.guideapp.R;
import com.allavel.user.UserService;

/**
 * Reports what was watched (action "1") or downloaded ("2"); the user name is empty when not
 * signed in.
 */
public class UserHistoryService {
	private static UserHistoryService instance = new UserHistoryService();

	public static UserHistoryService getInstance() {
		return instance;
	}

	public void recordHistory(VideoAsset asset, String platform, String appcode, String action,
			Context context, long assetIdx, String showtime) {
		// Text parameters are URL-encoded as UTF-8, while assetid, itemid and assetidx are
		// appended as they are.
		HtmlUtil.request(context.getString(R.string.server_url) + "/user/history/add?username="
				+ StringUtil.urlEncode(UserService.getInstance().getUsername(), "UTF-8")
				+ "&platform=" + StringUtil.urlEncode(platform, "UTF-8")
				+ "&appcode=" + StringUtil.urlEncode(appcode, "UTF-8")
				+ "&action=" + StringUtil.urlEncode(action, "UTF-8")
				+ "&assetid=" + asset.getAssetId()
				+ "&assettype=" + StringUtil.urlEncode(asset.getAssetType(), "UTF-8")
				+ "&itemid=" + asset.getItemId()
				+ "&assetidx=" + assetIdx
				+ "&showtime=" + StringUtil.urlEncode(showtime, "UTF-8"));
	}
}
