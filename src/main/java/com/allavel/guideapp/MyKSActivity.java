/*
 * On each resume it checks sign-in. When signed out, the status text invites a tap that opens the
 * login dialog. When signed in, it loads the favourite names on a new thread and shows them, with
 * a count, on the UI thread.
 */
package com.allavel.guideapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.common.FavoriteAsset;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.user.UserService;
import com.allavel.user.favorite.UserFavoriteService;

import java.util.ArrayList;

/**
 * The bottom bar's favourites tab: the signed-in user's favourites, or a way to sign in.
 */
public class MyKSActivity extends Activity {
	private static String TAG = "MyKSActivity";
	private TextView status;
	private ListView list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myks_activity);
		NavigationBar.setup(this);
		status = (TextView) findViewById(R.id.myks_status);
		list = (ListView) findViewById(R.id.myks_list);
		status.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A tap while signed in does nothing; the login returns to the home activity named
				// in a string resource.
				if (!UserService.getInstance().islogin(MyKSActivity.this)) {
					UserService.getInstance().login(MyKSActivity.this, getString(R.string.loginHomeActivity));
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgentWrapper.onResume(this);
		NavigationBar.checkUpdate(this);
		if (!UserService.getInstance().islogin(this)) {
			status.setText("您还没有登录,点击这里登录");
			// Clears rows left over from an earlier signed-in resume.
			list.setAdapter(null);
			return;
		}
		status.setText("收藏加载中...");
		// Started anew on every resume while signed in.
		new Thread() {
			public void run() {
				ArrayList<String> names = new ArrayList<String>();
				try {
					for (FavoriteAsset asset : UserFavoriteService.getInstance().getFavorites(getString(R.string.appcode), MyKSActivity.this)) {
						names.add(asset.getAssetName());
					}
				} catch (Exception e) {
					Log.w(TAG, "favorites failed", e);
					// Null marks a failure and is kept apart from an empty list, which shows a
					// count of 0.
					names = null;
				}
				final ArrayList<String> result = names;
				// Views are touched only back on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						if (result == null) {
							status.setText("收藏加载失败");
							return;
						}
						// For example, three favourites give 我的收藏(3).
						status.setText("我的收藏(" + result.size() + ")");
						list.setAdapter(new ArrayAdapter<String>(MyKSActivity.this, android.R.layout.simple_list_item_1, result));
					}
				});
			}
		}.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgentWrapper.onPause(this);
	}
}
