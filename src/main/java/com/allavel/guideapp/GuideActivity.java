/*
 * Home screen with three tabs. Each tab hosts an AssetListActivity, given a list URL from a string
 * resource and an asset type code of 10, 11 or 12. A search button opens the system search. During
 * creation it starts and binds DownloadService, keeping the service reference while connected and
 * unbinding in onDestroy. On each resume it runs the update check, the activation call and the
 * analytics hooks.
 */
package com.allavel.guideapp;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.allavel.common.AppActiveUtil;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.UpdateUtil;

public class GuideActivity extends TabActivity {
	private static String TAG = "GuideActivity";
	/**
	 * Set only while connected, so it is null before the connection arrives and after a
	 * disconnect.
	 */
	private DownloadService downloadService=null;
	private ServiceConnection mConnection = null;
	/**
	 * Guards unbindService so onDestroy unbinds only after a bind was attempted.
	 */
	private boolean mIsBound=false;
	/**
	 * Kept so the click listener can reach the activity.
	 */
	private Activity context = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity);
		Log.v("GuideActivity","Working");
    	NavigationBar.setup(this);
    	
    	context = this;
    	
        TabHost tabHost = getTabHost();
 
        TextView tvTab1 = new TextView(this);
        TabUtil.setTabStyle(this, tvTab1);
        tvTab1.setText(this.getString(R.string.movie));
        // Each tab's intent carries the list URL and the asset type that AssetListActivity reads
        // as extras.
        tabHost.addTab(tabHost.newTabSpec("tab1")
                .setIndicator(tvTab1)
                .setContent(new Intent(this, AssetListActivity.class).putExtra("listurl", this.getString(R.string.latestmovielist)).putExtra("assettype", "10")));
 
        TextView tvTab2 = new TextView(this);
        TabUtil.setTabStyle(this, tvTab2);
        tvTab2.setText(this.getString(R.string.tv));
        tabHost.addTab(tabHost.newTabSpec("tab2")
                .setIndicator(tvTab2)
                .setContent(new Intent(this, AssetListActivity.class).putExtra("listurl", this.getString(R.string.latesttvlist)).putExtra("assettype", "11")));

 
        TextView tvTab3 = new TextView(this);
        TabUtil.setTabStyle(this, tvTab3);
        tvTab3.setText(this.getString(R.string.zongyi));
        tabHost.addTab(tabHost.newTabSpec("tab3")
                .setIndicator(tvTab3)
                .setContent(new Intent(this, AssetListActivity.class).putExtra("listurl", this.getString(R.string.latestzongyilist)).putExtra("assettype", "12")));
        
        // The cast to DownloadService.DownloadBinder works only because the service runs in this
        // process and returns that binder.
        mConnection=new ServiceConnection(){
			public void onServiceConnected(ComponentName className,IBinder service){
				downloadService=((DownloadService.DownloadBinder)service).getService();	
				Log.v(TAG, "downloadService is connected");
			}
			public void onServiceDisconnected(ComponentName className){
				downloadService=null;
				Log.v(TAG, "downloadService is disconnected");
			}
		};
		// The first bind is made once the connection object exists; the same method is called
		// again at the end of onCreate.
		doBindService();
        
        ImageButton btnSearch = (ImageButton)findViewById(R.id.imgbtnsearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Goes through the override below, which logs the result.
				context.onSearchRequested();
			}
		});	

        Log.v(TAG,"TabHeight:"+tabHost.getLayoutParams().height+",TabWidth"+tabHost.getLayoutParams().width+",height:"+btnSearch.getLayoutParams().height+",width"+btnSearch.getLayoutParams().width);
         
		this.doBindService();
	}
	
	void doBindService(){
		// Starting the service before binding keeps it alive after this activity unbinds, since a
		// started service runs until it is stopped.
		this.startService(new Intent(GuideActivity.this, DownloadService.class));
		if (bindService(new Intent(GuideActivity.this, 
				DownloadService.class), mConnection, BIND_AUTO_CREATE)) {
			Log.v(TAG, "succeeding in binding service");
		}else {
			Log.v(TAG, "failed in binding service");
		}
		mIsBound=true;
	}
	
	/**
	 * Does nothing if no bind was made, so repeated calls are harmless.
	 */
	void doUnbindService(){
		if(mIsBound){
			unbindService(mConnection);
			mIsBound=false;
		}
	}
	
	@Override
	protected void onDestroy(){
		doUnbindService();
		super.onDestroy();
	}	

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * New intents are ignored without calling the superclass.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
	}
	
	   @Override
		public void onConfigurationChanged(Configuration newConfig){
			super.onConfigurationChanged(newConfig);
		}
	
	   @Override
	   protected void onResume() {
		   // The update check and the activation report run on every resume, before the analytics
		   // resume hook.
		   UpdateUtil.checkUpdate(this);
		   AppActiveUtil.appActive(this, this.getString(R.string.partner));
		   super.onResume();
		   MobclickAgentWrapper.onResume(this);
		   NavigationBar.checkUpdate(this);
	   }
	   

       @Override
       public boolean onSearchRequested() {
           boolean result = super.onSearchRequested();
           Log.v(TAG, "onSearchRequested "+result);
           return result;
       }
	   
       @Override
       public void onPause() {
       	super.onPause();
       	MobclickAgentWrapper.onPause(this);
       }
}
