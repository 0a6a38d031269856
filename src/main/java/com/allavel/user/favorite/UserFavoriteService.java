/*
 * Talks to the backend's favourite endpoints for the signed-in user. addFavorite and getFavorites
 * block the calling thread and throw on failure, while checkFavorite runs its request on a new
 * thread and reports through a callback. Every URL comes from userUrl, which reads the server
 * address from resources and the user name from UserService at call time, so each answer depends
 * on who is signed in when the call runs.
 */
package com.allavel.user.favorite;

import android.app.Activity;
import android.content.Context;

import com.allavel.common.FavoriteAsset;
import com.allavel.common.HtmlUtil;
import com.allavel.common.Log;
import com.allavel.common.StringUtil;
import com.allavel.guideapp.R;
import com.allavel.user.UserService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user's favourites, kept by the backend.
 */
public class UserFavoriteService {
	private static String TAG = "UserFavoriteService";
	private static UserFavoriteService instance = new UserFavoriteService();

	public interface NavBCallback {
		void taskFinished(int count);
	}

	public static UserFavoriteService getInstance() {
		return instance;
	}

	/**
	 * Opens the query with username and appcode, both URL-encoded as UTF-8, so callers append
	 * further parameters starting with "&"; for /user/favorite/count it yields server_url +
	 * "/user/favorite/count?username=…&appcode=…".
	 */
	private static String userUrl(String path, String appcode, Context context) {
		return context.getString(R.string.server_url) + path + "?username="
				+ StringUtil.urlEncode(UserService.getInstance().getUsername(), "UTF-8")
				+ "&appcode=" + StringUtil.urlEncode(appcode, "UTF-8");
	}

	/**
	 * Blocking; throws when the backend refuses or cannot be reached.
	 */
	public void addFavorite(String appcode, Context context, FavoriteAsset asset) throws Exception {
		JSONObject json = HtmlUtil.getJson(userUrl("/user/favorite/add", appcode, context)
				+ "&assetid=" + asset.getAssetId()
				+ "&assetkey=" + StringUtil.urlEncode(asset.getAssetKey(), "UTF-8")
				+ "&assettype=" + StringUtil.urlEncode(asset.getAssetType(), "UTF-8")
				+ "&name=" + StringUtil.urlEncode(asset.getAssetName(), "UTF-8")
				+ "&image=" + StringUtil.urlEncode(asset.getImageUrl(), "UTF-8"));
		// Any ret other than 0 counts as a refusal; a missing ret key already throws a
		// JSONException from getInt.
		if (json.getInt("ret") != 0) {
			throw new Exception("收藏失败");
		}
	}

	/**
	 * Blocking; the signed-in user's favourites.
	 */
	public ArrayList<FavoriteAsset> getFavorites(String appcode, Context context) throws Exception {
		JSONArray array = HtmlUtil.getJson(userUrl("/user/favorite/list", appcode, context)).getJSONArray("favorites");
		ArrayList<FavoriteAsset> list = new ArrayList<FavoriteAsset>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			// A missing image becomes an empty string through optString, while any other missing
			// key throws, and then no partial list is returned.
			list.add(new FavoriteAsset(o.getLong("assetid"), o.getString("assetkey"),
					o.getString("assettype"), o.getString("name"), o.optString("image")));
		}
		return list;
	}

	/**
	 * Calls back with the number of favourites from a background thread, or -1 when not signed in
	 * or on error.
	 */
	public void checkFavorite(final String appcode, final Activity context, final NavBCallback callback) {
		// When signed out, the callback runs at once on the caller's thread, not on a background
		// one.
		if (!UserService.getInstance().islogin(context)) {
			callback.taskFinished(-1);
			return;
		}
		new Thread() {
			public void run() {
				int count = -1;
				try {
					// A failed request or a missing count key is only logged, so the callback
					// below then receives -1.
					count = HtmlUtil.getJson(userUrl("/user/favorite/count", appcode, context)).getInt("count");
				} catch (Exception e) {
					Log.w(TAG, "favorite count failed", e);
				}
				callback.taskFinished(count);
			}
		}.start();
	}
}
