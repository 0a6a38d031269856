package com.allavel.user.message;

import android.app.Activity;

import com.allavel.common.HtmlUtil;
import com.allavel.common.Log;
import com.allavel.common.StringUtil;
import com.allavel.guideapp.R;
import com.allavel.user.UserService;

/**
 * Asks the backend how many unread messages the signed-in user has.
 */
public class UserMessageService {
	private static String TAG = "UserMessageService";
	private static UserMessageService instance = new UserMessageService();

	public interface NavBCallback {
		void taskFinished(int count);
	}

	public static UserMessageService getInstance() {
		return instance;
	}

	/**
	 * Calls back from a background thread: the count, 0 when not signed in, -1 on error.
	 */
	public void poll(final Activity context, final NavBCallback callback) {
		final UserService userService = UserService.getInstance();
		if (!userService.islogin(context)) {
			callback.taskFinished(0);
			return;
		}
		new Thread() {
			public void run() {
				int count = -1;
				try {
					count = HtmlUtil.getJson(context.getString(R.string.server_url) + "/user/message/count?username="
							+ StringUtil.urlEncode(userService.getUsername(), "UTF-8")).getInt("count");
				} catch (Exception e) {
					Log.w(TAG, "message count failed", e);
				}
				callback.taskFinished(count);
			}
		}.start();
	}
}
