/*
 * Rows come straight from the ksfamily_apps string array resource, in its order; no item click is
 * handled.
 */
package com.allavel.ksfamily;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.allavel.guideapp.R;

/**
 * Lists the maker's apps, one line each.
 */
public class KSFamilyListActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.ksfamily_apps)));
	}
}
