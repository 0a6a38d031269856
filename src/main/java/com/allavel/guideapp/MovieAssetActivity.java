/*
 * Builds the detail screen for one movie asset taken from the base AssetActivity. The first
 * onResume after onCreate inflates the movie layout into the head layout's root and fills the tabs
 * and text fields from getAsset(). It also adds an episodes tab for some asset types and collects
 * director and actor names for a search dialog. uiCreateFlag decides whether a resume builds the
 * screen, and MobclickAgentWrapper gets matching resume and pause calls.
 */
package com.allavel.guideapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;

import java.util.ArrayList;
import java.util.List;

public class MovieAssetActivity extends AssetActivity {
	private String TAG = "MovieAssetActivity";
	/**
	 * True only between onCreate and the first onResume that builds the detail view. onRestart
	 * also clears it, so coming back from a stopped state keeps the views already inflated into
	 * root instead of inflating a second copy and adding the tabs again.
	 */
	private boolean uiCreateFlag = false;
	/**
	 * Names offered by the search button: director names first, then actor names, in the order
	 * they appear in the asset's strings.
	 */
	private final List<String> list = new ArrayList<String>();
	private MovieAssetActivity _context = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The head layout is set before the base onCreate runs, so the content view is already in
		// place when that method executes.
		setContentView(R.layout.asset_activity_head);
		super.onCreate(savedInstanceState);
		uiCreateFlag = true;
		Log.v(TAG, "onCreate");
		_context = this;
	}

	@Override
	protected void onRestart() {
		Log.v(TAG, "onRestart()");
		uiCreateFlag = false;
		super.onRestart();
	}

	@Override
	protected void onResume() {
		TextView assetNameView;
		TextView textView;
		TextView assetDirector;
		TextView assetCategory;
		TextView assetActor;
		TextView assetYear;
		TextView assetIntroduction;
		TextView assetSource;
		
		Log.v(TAG, "onResume()");

		if (getAsset() != null && uiCreateFlag) {

			LinearLayout root = (LinearLayout) findViewById(R.id.root);

			LayoutInflater vi = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			vi.inflate(R.layout.movieasset_activity, root);

			assetNameView = (TextView) findViewById(R.id.assetName);

			assetNameView.setText(getAsset().getDisplayName(getApplication()));

			TabHost tabHost = (TabHost) findViewById(R.id.tabhost);

			// Intent-based tab content, as used by the episodes tab, needs the activity manager
			// passed in here.
			tabHost.setup(this.getLocalActivityManager());

			tabHost.setup();

			// The episodes tab is added only when the type is not "10" and getAssetIdX() is zero,
			// and type "12" takes its list service prefix from a different string. For an asset id
			// of 42 the list URL is the prefix followed by "&fq=id:42".
			if (!getAsset().getAssetType().equals("10") && getAsset().getAssetIdX()==0){
				TextView episodesTextView;
				episodesTextView = new TextView(this);
				setTabStyle(episodesTextView);
				episodesTextView.setText(this.getString(R.string.assetEpisodesLabel));
				episodesTextView.setGravity(Gravity.CENTER);
				String episodeListServicePrefix = this.getString(R.string.episodeslist);
				if(getAsset().getAssetType().equals("12"))
					episodeListServicePrefix = this.getString(R.string.zongyiepisodeslist);
				tabHost.addTab(tabHost.newTabSpec("episodesTab").setIndicator(
						episodesTextView).setContent(
						new Intent(this, AssetListActivity.class).putExtra(
								"listurl",
								episodeListServicePrefix
										+ "&fq=id:"
										+ getAsset().getAssetId()).putExtra(
								"onlyepisodes", true)));
			}

			textView = new TextView(this);
			setTabStyle(textView);
			TabHost.TabSpec detailTab = tabHost.newTabSpec("tab1");

			detailTab.setIndicator(textView);
			detailTab.setContent(R.id.detailcontent);
			tabHost.addTab(detailTab);

			assetDirector = (TextView) findViewById(R.id.assetDirector);
			
			String text;
			
			if (getAsset().getAssetDirector() != null)
				text = getAsset().getAssetDirector();
			else
				text = "";

			assetDirector.setText(this.getString(R.string.assetDirectorLabel) + text);
			
			String director = text;

			// A slash separates several names, so "A/B" adds "A" and "B". A single name is added
			// whole, and an empty one not at all.
			if (!"".equals(director) && (director.indexOf("/")!=-1)) {

				String[] dir = director.split("/");

				for (int i = 0; i < dir.length; i++) {
					list.add(dir[i]);
				}

			} else {
				if(!"".equals(director))
					list.add(director);
			}

			assetActor = (TextView) findViewById(R.id.assetActor);
			
			if (getAsset().getAssetActor() != null)
				text = getAsset().getAssetActor();
			else
				text = "";

			assetActor.setText(this.getString(R.string.assetActorLabel) + text);

			String actor = text;

			if (!"".equals(actor) && (actor.indexOf("/") != -1)) {

				String[] act = actor.split("/");

				for (int i = 0; i < act.length; i++) {
					list.add(act[i]);
				}

			} else {
				if(!"".equals(actor))
					list.add(actor);
			}

			ImageButton search_btn = (ImageButton) findViewById(R.id.search_dir_act_btn);

			if (list != null && list.size() > 0) {

				// persons mirrors list index for index, so the position tapped in the dialog picks
				// the same name from list.
				final CharSequence[] persons = new CharSequence[list.size()];

				for (int i = 0; i < list.size(); i++) {
					persons[i] = list.get(i);
				}

				//setup event process.
				search_btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {

						AlertDialog dialog = new AlertDialog.Builder(_context)
								.setTitle(getString(R.string.search_btn))
								.setItems(persons,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialogInterface,
													int i) {

												String name = list.get(i);
												Intent intent = new Intent();
												// A name with inner spaces is trimmed and its spaces
												// become "+", so " Tom Hanks " is sent as
												// "Tom+Hanks". The query goes to SearchActivity as
												// an ACTION_SEARCH intent.
												if (name != null) {
													if (name.trim().indexOf(
															" ") != -1) {
														name = name.trim()
																.replace(" ",
																		"+");
													}
													intent.setAction(Intent.ACTION_SEARCH);
													intent.putExtra("query",
															name);
													intent.setClass(_context,
															SearchActivity.class);
													startActivity(intent);
												}
											}
										}).create();
						dialog.show();
					}
				});		
			} else {
				// With no director or actor there is nothing to offer, so the button is removed
				// from the layout.
				search_btn.setVisibility(View.GONE);
			}

			assetYear = (TextView) findViewById(R.id.assetYear);
			
			String year;
			
			// A year of zero or less leaves only the label.
			if (getAsset().getAssetYear() > 0)
				year = getAsset().getAssetYear() + "";
			else
				year = "";

			assetYear.setText(this.getString(R.string.assetYearLabel) + year);

			assetCategory = (TextView) findViewById(R.id.assetCategory);

			if (getAsset().getCategory() != null)
				text = getAsset().getCategory();
			else
				text = "";

			assetCategory.setText(this.getString(R.string.assetCategoryLabel) + text);

			assetIntroduction = (TextView) findViewById(R.id.assetIntroduction);
			if (getAsset().getAssetDescription() != null)
				text = getAsset().getAssetDescription();
			else
				text = "";

			assetIntroduction.setText(text);

			assetSource = (TextView) findViewById(R.id.assetSource);

			if (getAsset().getAssetSource() != null)
				text = getAsset().getAssetSource();
			else
				text = "";

			assetSource.setText(this.getString(R.string.assetSourceLabel) + text);
			// Built once: a resume without a stop (a dialog over this screen) keeps the UI as it is.
			uiCreateFlag = false;
		} else {

			// With no asset the screen is left unbuilt and uiCreateFlag is not cleared here; the
			// intent's assetKey and assetType extras are logged.
			Log.v(TAG, "asset is null:" + getIntent().getStringExtra("assetKey")+","+getIntent().getStringExtra("assetType"));
		}
		super.onResume();

      // This call pairs with the MobclickAgentWrapper.onPause call in onPause.
      MobclickAgentWrapper.onResume(this);
	}

   @Override
   public void onPause() {
         super.onPause();
         MobclickAgentWrapper.onPause(this);
   }
}
