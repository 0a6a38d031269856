/*
 * A single shared instance; sync builds one URL from the UTF-8-encoded name, text and image and
 * hands it to HtmlUtil.request.
 */
package com.allavel.user;

import android.content.Context;

import com.allavel.common.HtmlUtil;
import com.allavel.common.StringUtil;
import com.allavel.guideapp.R;

/**
 * Passes what a signed-in user does (type 1 a vote, 2 a favourite) to the backend's share feed.
 */
public class ShareFactory {
	private static ShareFactory instance = new ShareFactory();

	public static ShareFactory getInstance() {
		return instance;
	}

	public void sync(String text, int type, Context context, String imageUrl) {
		UserService userService = UserService.getInstance();
		// Signed-out users send nothing and get no notice.
		if (!userService.islogin(context)) {
			return;
		}
		// The type number goes in unencoded, since it is an int.
		HtmlUtil.request(context.getString(R.string.server_url) + "/user/share?username="
				+ StringUtil.urlEncode(userService.getUsername(), "UTF-8") + "&type=" + type
				+ "&text=" + StringUtil.urlEncode(text, "UTF-8")
				+ "&image=" + StringUtil.urlEncode(imageUrl, "UTF-8"));
	}
}
