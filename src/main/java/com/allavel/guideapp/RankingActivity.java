/*
 * Shows the ranking screen as five tabs above the shared navigation bar. Each tab hosts a
 * RankingListActivity that receives its own ranking service URL through the "listurl" extra. Each
 * resume refreshes the bar's favorite and message badges and reports the resume to
 * MobclickAgentWrapper, and onPause makes the matching pause call.
 */
package com.allavel.guideapp;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;

public class RankingActivity extends TabActivity {
	private static String TAG = "RankingActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before NavigationBar.setup, which looks up the bar views in it.
		setContentView(R.layout.ranking_activity);

		Log.v(TAG, "Working");

		NavigationBar.setup(this);

		TabHost tabHost = getTabHost();

		TextView textView;

		textView = new TextView(this);
		// Tab indicators are plain TextViews styled by TabUtil, and the tags tab1 to tab5 follow
		// the order in which the tabs are added.
		TabUtil.setTabStyle(this, textView);
		textView.setText(getString(R.string.ranking_name_1));
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(textView)
				.setContent(
						new Intent(this, RankingListActivity.class).putExtra(
								"listurl", getString(R.string.rankingServiceUrl1))));

		textView = new TextView(this);
		TabUtil.setTabStyle(this, textView);
		textView.setText(getString(R.string.ranking_name_2));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(textView)
				.setContent(
						new Intent(this, RankingListActivity.class).putExtra(
								"listurl", getString(R.string.rankingServiceUrl2))));

		textView = new TextView(this);
		TabUtil.setTabStyle(this, textView);
		textView.setText(getString(R.string.ranking_name_3));
		tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator(textView)
				.setContent(
						new Intent(this, RankingListActivity.class).putExtra(
								"listurl", getString(R.string.rankingServiceUrl3))));
		

		textView = new TextView(this);
		TabUtil.setTabStyle(this, textView);
		textView.setText(getString(R.string.ranking_name_4));
		tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator(textView)
				.setContent(
						new Intent(this, RankingListActivity.class).putExtra(
								"listurl", getString(R.string.rankingServiceUrl4))));

		textView = new TextView(this);
		TabUtil.setTabStyle(this, textView);
		textView.setText(getString(R.string.ranking_name_5));
		tabHost.addTab(tabHost.newTabSpec("tab5").setIndicator(textView)
				.setContent(
						new Intent(this, RankingListActivity.class).putExtra(
								"listurl", getString(R.string.rankingServiceUrl5))));
		

	}

	@Override
	protected void onNewIntent(Intent intent) {
	}

	@Override
	protected void onResume() {
	      super.onResume();
	      MobclickAgentWrapper.onResume(this);
		// Runs on each resume, so the badges reflect counts fetched after returning from other
		// screens.
		NavigationBar.checkUpdate(this);
	}

	/**
	 * 这个方法来自 Activity ，当 search 被调用的时候执行，
	 * 比如用户点击 search 按钮，或者按下键盘上的 search 键
	 */
	@Override
	public boolean onSearchRequested() {
		// Logs whether the search UI was started and returns that result unchanged.
		boolean result = super.onSearchRequested();
		Log.v(TAG, "onSearchRequested " + result);
		return result;
	}

   @Override
   public void onPause() {
         super.onPause();
         MobclickAgentWrapper.onPause(this);
   }
}
