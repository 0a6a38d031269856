package com.allavel.guideapp;

import android.app.SearchManager;
import android.os.Bundle;

import com.allavel.common.StringUtil;

/**
 * The assets whose name, director or actor holds the search query, listed like any asset list.
 */
public class SearchActivity extends AssetListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		String query = getIntent().getStringExtra(SearchManager.QUERY);
		getIntent().putExtra("listurl", getString(R.string.searchlist) + "&fq=" + StringUtil.urlEncode("text:" + query, "UTF-8"));
		super.onCreate(savedInstanceState);
	}
}
