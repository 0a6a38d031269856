/*
 * Shows a paged list of video assets and loads each page on a background thread. getData works out
 * the page to fetch, builds the query URL from the year, origin and category filters, and fetches
 * and parses the XML. It then posts the resulting AssetList to myViewUpdateHandler, which adds the
 * rows on the UI thread. Pages are loaded either side of a window of PrePage to NextPage, and
 * currPage marks the page being viewed. The list's scroll, touch and row drawing, and the vertical
 * seek bar, all trigger loads, and isLock stops a new load from starting while one is running.
 * Clicking a row opens a movie or episode screen with the asset key.
 */
package com.allavel.guideapp;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.common.AssetList;
import com.allavel.common.AssetListSaxHandler;
import com.allavel.common.AsyncImageLoader;
import com.allavel.common.DateUtil;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.SimpleVideoAsset;
import com.allavel.common.SiteConfigs;
import com.allavel.common.StatisticsUtil;
import com.allavel.common.StringUtil;
import com.allavel.common.SystemConfigService;
import com.allavel.common.SystemConfigs;
import com.allavel.common.VerticalSeekBar;
import com.allavel.common.VerticalSeekBar.OnSeekBarChangeListener;
import com.allavel.common.VideoAsset;
import com.allavel.ksfamily.KSApp;
import com.allavel.ksfamily.KSFamilyListActivity;
import com.allavel.other.KSAboutActivity;
import com.allavel.other.KSHelpActivity;
import com.allavel.other.PreferenceSettingActivity;
import com.allavel.user.UserService;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * 视频资源列表页面
 *
 */
public class AssetListActivity extends ListActivity {

	private static String TAG = "AssetListActivity";
	/**
	 * Counts back presses; 0 means the next back press only shows the exit prompt. It is static,
	 * so it is shared across instances, and onResume resets it.
	 */
	private static int eventRepeatCount = 0;

	private AssetListActivity _context;
	private ProgressDialog v_ProgressDialog = null;
	/**
	 * Id of the most recently started load thread. A thread posts its parsed list only while its
	 * own id still matches, so the result of an older load is dropped.
	 */
	private long validDataThreadId = -1;
	protected ArrayAdapter<CharSequence> mAdapter;
	
	private AsyncImageLoader asyncImageLoader = null;
	private String listUrl = null;
	private boolean onlyEpisodes = false; //是否仅显示电视连续剧

	private int totalResultCount = 0; //结果集总条数 
	private SystemConfigs systemConfigs = null;
	private ServiceConnection mConnection = null;
	private boolean mIsBound = false;
	
	/**
	 * These codes are both the argument of getData and the what of the message posted to
	 * myViewUpdateHandler. A network failure message carries the original code in arg1.
	 */
	private final int MSG_NEXTLIST = 1; // 加载下一页
	private final int MSG_PRELIST = -1; // 加载上一页
	private final int MSG_REFRESH_LIST = 0; // 刷新当前页面
	private final int MSG_NETWORK_PROBLEM = 2; // 网络问题
	
	private VerticalSeekBar verticalSeekBar = null; //自定义分页条
    private int totalpage = 0;        //总页数
    private int pageSize = 20;        //默认分页大小为20条
    private int currPage = 0;           //当前页码
    /**
     * The loaded pages always form one run from PrePage to NextPage. The adapter holds them in
     * order, so page p starts at row (p - PrePage) * pageSize.
     */
    private int PrePage = 1;           //已加载的第一页页码
    private int NextPage = 0;          //已加载的最后一页页码
	private boolean isRefresh = false; //标记是否为刷新模式
    /**
     * Set by getData and cleared only when myViewUpdateHandler has handled a message, so at most
     * one load is in flight from the scroll, touch, seek bar and row-drawing triggers.
     */
    private boolean isLock = false;
    /**
     * True when the last touch moved the finger down the screen, that is, the list is being pulled
     * toward its top.
     */
    private boolean isUp = false;
    private float py = 0;
    private int minTotalPages = 5 ;    //最小总页数
    
	private int year = 0;
	private int origintype = 0; 
	private boolean isGettingData = false;
	private String assettype = null;
	private Date nowDate = new Date();
	private String category = "";
    
    /**
     * Runs on the UI thread and applies a load result by its what code. It then recomputes the
     * status text, the page count and the seek bar position, and releases isLock.
     */
    Handler myViewUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AssetAdapter myAdapter = (AssetAdapter)getListAdapter();
			TextView statusView = (TextView) findViewById(R.id.Status);

			ProgressBar progress = (ProgressBar) findViewById(R.id.statusProgress);
			progress.setVisibility(View.GONE); //设置动画为不可见效
			TextView loadingView = (TextView)findViewById(R.id.Loading);
			loadingView.setText("第" + currPage + "页 ");
			
			verticalSeekBar = (VerticalSeekBar)findViewById(R.id.verticalSeekBar);
			
			AssetList tmpAssetList = (AssetList)msg.obj;
			int start = 0;
			int end = 0;
			
			switch(msg.what){
				case MSG_PRELIST:
					if(tmpAssetList!=null){
						totalResultCount = tmpAssetList.getTotalResultCount();
						// The rows are inserted at position 0 from last to first, so the earlier
						// page ends up above the existing rows in its original order.
						for (int i = tmpAssetList.getCurrentItemCount()-1; i >= 0; i--) {
							myAdapter.insert(new
										     SimpleVideoAsset(tmpAssetList.get(i),getApplication()), 0);
						}
					}
					((BaseAdapter) getListAdapter()).notifyDataSetChanged();
					// pageSize rows were just added on top, so this selection keeps the view at
					// the boundary of the new page rather than jumping to row 0.
					getListView().setSelection(pageSize-1);
					break;
				case MSG_REFRESH_LIST:
					if(currPage >= PrePage && currPage <= NextPage){
						// For example, with PrePage 2, currPage 4 and pageSize 20, the list jumps
						// to row 40 without fetching anything.
						start = (currPage - PrePage) * pageSize;
						getListView().setSelection(start);
					}else{
						// The page lies outside the loaded window, so the window collapses to that
						// single page and the adapter is refilled with this result.
						isRefresh = true;   //防止setOnScrollListener这个Listener多调用一次getData
						PrePage = currPage;
						NextPage = currPage;
						statusView.setText(R.string.redata);
						totalResultCount = 0; //先把总条数清为0
						myAdapter.clear();
						if(tmpAssetList!=null){
							totalResultCount = tmpAssetList.getTotalResultCount();
							for (int i = 0; i < tmpAssetList.getCurrentItemCount(); i++) {
								myAdapter.add(new
										SimpleVideoAsset(tmpAssetList.get(i),getApplication()));
							}
						}
						((BaseAdapter) getListAdapter()).notifyDataSetChanged();
						getListView().requestFocus();
					}
					break;
				case MSG_NEXTLIST:
					if(tmpAssetList!=null){
						totalResultCount = tmpAssetList.getTotalResultCount();
						for (int i = 0; i < tmpAssetList.getCurrentItemCount(); i++) {
							myAdapter.add(new
										  SimpleVideoAsset(tmpAssetList.get(i),getApplication()));
						}	
					}
					((BaseAdapter) getListAdapter()).notifyDataSetChanged();
					break;
				case MSG_NETWORK_PROBLEM:
					// The failed load (arg1) gives back the page that getData advanced to.
					if(msg.arg1 == MSG_PRELIST){
						PrePage = PrePage + 1;
						currPage = PrePage;
					}else if(msg.arg1 == MSG_NEXTLIST){
						NextPage = NextPage - 1;
						currPage = NextPage;
					}
					Button moreDataButton = (Button)findViewById(R.id.moreData);
					moreDataButton.setVisibility(View.VISIBLE);
					Toast.makeText(AssetListActivity.this, getString(R.string.network_problem),Toast.LENGTH_SHORT).show();
					break;
			}
			
			// After a failed previous-page load, or a jump back, PrePage must not lie after
			// currPage, because the status range below is built from it.
			PrePage = PrePage > currPage ? currPage : PrePage;
			start = (PrePage - 1) * pageSize + 1;
			// For example, with PrePage 2, NextPage 4, pageSize 20 and 70 results, the status
			// reads 21-70/70, because the end is capped at the total.
			end = NextPage * pageSize > totalResultCount ? totalResultCount : NextPage * pageSize;
			statusView.setText("已加载" + start + "-" + end + "/" + totalResultCount + "条资源。");
			if (myAdapter.getCount() == 0) {
				statusView.setText(R.string.nodata);
				statusView.setText(_context.getString(R.string.nodata));
			}
			
			// Ceiling division: 41 results at 20 per page gives (41 + 19) / 20 = 3 pages.
			totalpage = (totalResultCount + pageSize - 1) / pageSize;
			verticalSeekBar.setMax(totalpage);
			// The seek bar runs bottom-up, so page 1 sits at the top. With 5 pages, currPage 2
			// gives progress 3.
			verticalSeekBar.setProgress(totalpage - currPage);
			// Released here for every message, including the failure case, so the next scroll or
			// row draw may start another load.
			isLock = false;
			
			//保持滚动条页码跟踪
			Message m = Message.obtain(updateHandlerPage);
			m.sendToTarget();
			
			//处理verticalSeekBar是否显示
			if(!onlyEpisodes && verticalSeekBar.getVisibility() == View.GONE && totalpage > 1) {
				verticalSeekBar.setVisibility(View.VISIBLE);
				// The delayed MSG_REFRESH_LIST on mRedrawHandler slides the bar and then hides it.
				mRedrawHandler.sleep(1000); //需要加一点延迟，否则SeekBar会无法显示
			}
			
			try{
				// The threshold is re-read from resources on each result. If the value does not
				// parse, the previous minTotalPages, 5 at first, is kept.
				minTotalPages = Integer.parseInt(getString(R.string.min_total_seek_pages));
			}catch(Exception e){
				Log.v(TAG,"min_total_seek_pageis wrong");
			} 
		    
		    // With few pages the bar is not useful, so it is hidden even if it was just shown
		    // above.
		    if(verticalSeekBar.getVisibility() == View.VISIBLE && totalpage <= minTotalPages) {
		    	verticalSeekBar.setVisibility(View.GONE);
		    }
	    				
			super.handleMessage(msg);
		}
	};
	
	Handler updateHandlerPage = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			TextView statusView = (TextView)findViewById(R.id.Loading);
			statusView.setText("第" + currPage + "页 ");
		}
	};
	
	// 延时控制分页条的移动、启用和隐藏
	class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	// What 0 nudges the bar 60 pixels right and schedules its hiding, what 1 re-enables
        	// it, and what 2 hides it.
        	switch (msg.what) {
        		case MSG_REFRESH_LIST:
        			if(verticalSeekBar.getVisibility() == View.VISIBLE) {
        				// The right edge stays at left plus width, so the bar is narrowed and
        				// moved by the new left edge before it is hidden 800 ms later.
        				verticalSeekBar.layout(verticalSeekBar.getLeft() + 60, verticalSeekBar.getTop(), verticalSeekBar.getLeft() + Math.abs(verticalSeekBar.getWidth()), verticalSeekBar.getTop() + Math.abs(verticalSeekBar.getHeight()));
        				mRedrawHandler.visibility(800);
        			}
        			break;
        			
        		case 1:
        			if(!verticalSeekBar.isEnabled()) {
        				verticalSeekBar.setEnabled(true);
        			}
        			break;
        			
        		case 2:
        			if(verticalSeekBar.getVisibility() == View.VISIBLE) {
        				verticalSeekBar.setVisibility(View.GONE);
        			}
        			break;
        	}
        }

        public void sleep(long delayMillis) {
            // Removing the pending message first restarts the delay, so repeated calls leave one
            // message due delayMillis after the last call.
            this.removeMessages(MSG_REFRESH_LIST);
            sendMessageDelayed(obtainMessage(MSG_REFRESH_LIST), delayMillis);
        }
        
        public void enabled(long delayMillis) {
        	this.removeMessages(1);
        	sendMessageDelayed(obtainMessage(1), delayMillis);
        }
        
        public void visibility(long delayMillis) {
        	this.removeMessages(2);
        	sendMessageDelayed(obtainMessage(2), delayMillis);
        }
    };
    
    private RefreshHandler mRedrawHandler  = new RefreshHandler();
	
	//进度条滚动监听器
    OnSeekBarChangeListener onSeekBarChange = new OnSeekBarChangeListener() {
    	@Override
        public void onStartTrackingTouch(VerticalSeekBar seekBar){
    		
    	}

        @Override
        public void onStopTrackingTouch(VerticalSeekBar seekBar){        	
        	//跳转至当前页
        	if(!isLock) {
        		// onProgressChanged has already set currPage, so this loads or scrolls to the page
        		// the user released on. While a load holds isLock, the drag does not load
        		// anything.
        		getData(MSG_REFRESH_LIST);
        	}
        	mRedrawHandler.sleep(3 * 1000);
        }

        @Override
        public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser){
        	// The top end would give page 0, so progress is clamped. With 5 pages, progress 5
        	// becomes 4, which is page 1.
        	if(progress == totalpage) {
        		progress = totalpage - 1;
        	}
        	
	        //当用户移动进度条时改变显示页码
        	seekBar.setProgress(progress);
        	if(!isLock) {
        		// Inverts the bottom-up progress into a page number. With totalpage 5, progress 1
        		// gives page 4.
        		currPage = totalpage - progress;
        		//显示页码
        		Message m = Message.obtain(updateHandlerPage);
				m.sendToTarget();
        	}
        	
        	//当进度条隐藏且总页数超过最小页数时则显示
        	if(seekBar.getVisibility() == View.GONE && totalpage > minTotalPages){
        		seekBar.setVisibility(View.VISIBLE);
        	}
        }
    };
	
	//列表触屏监听器
    OnTouchListener onTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {			
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The down position is the reference for working out the direction of the
					// following move and up events.
					py = event.getY();
					break;
				case MotionEvent.ACTION_UP:  
					isUp = event.getY() - py > 0;
					
					// After the finger lifts, the bar is re-enabled in 800 ms and slid away and
					// hidden after 3 seconds, unless another touch restarts these timers.
					mRedrawHandler.sleep(3000);
					mRedrawHandler.enabled(800);
					break;
				case MotionEvent.ACTION_MOVE: 
					isUp = event.getY() - py > 0;
					
					if(verticalSeekBar.isEnabled()) {
						// Disabled during a drag so that the list gesture does not also move the
						// page bar.
						verticalSeekBar.setEnabled(false);
					}
					break;
			}
		
			return false;
		}
	};

	//滚动条监听器
	OnScrollListener onScrollListener = new OnScrollListener() {
		// Set by onScroll when the list reaches an end, and read by onScrollStateChanged to decide
		// which page to load.
		private boolean islastItem = false;
		private boolean isfirstItem = false;
		
		@Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
			// While a jump or filter reload is showing, the list is held at the top until a touch
			// scroll clears isRefresh.
			if (isRefresh && (getListView().getFirstVisiblePosition() != 0)) {
				// 当刷新时重定向在顶部
				getListView().setSelection(0);
			}
			
			//决定何时加载上下页内容
			if (totalItemCount > 0) {
				 // The top counts only when earlier pages exist and no refresh is in progress. The
				 // bottom counts only while currPage is below the last page.
				 if (firstVisibleItem == 0 && !isRefresh && PrePage > 1) {
					 isfirstItem = true;
				} else if ((firstVisibleItem + visibleItemCount) == totalItemCount && (currPage < totalpage)) {
					islastItem = true;
				}else{
					islastItem = false;
					isfirstItem = false;
				}
				
			}			
        }

		@Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {		
			// 在这里会完成上下页加载的功能
            if (scrollState == OnScrollListener.SCROLL_STATE_IDLE){
                Log.v(TAG, "start scroll");
				
            }else if(scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
            	// Only a finger-driven scroll starts page loads here; fling and idle states just
            	// log.
            	isRefresh = false; //SCROLL_STATE_TOUCH_SCROLL打勾，则表明是用户触屏滑动，则设置isRefresh为false
            	//当触屏滑动时则显示page滚动控制条
            	if(verticalSeekBar.getVisibility() == View.GONE && totalpage > minTotalPages){
            		verticalSeekBar.setVisibility(View.VISIBLE);            		
            	}
            	
            	// A pull down at the first row requests the previous page even when onScroll did
            	// not flag it.
            	if(isUp && view.getFirstVisiblePosition() == 0 && PrePage > 1) {
            		isfirstItem = true;
            	}
            	if (islastItem && !isLock) {
            		// 底部加载下一页内容
            		getData(MSG_NEXTLIST);
				} else if(isfirstItem && !isLock){
					// 顶部加载前一页内容
					getData(MSG_PRELIST);
				}
                
            }else if(scrollState == OnScrollListener.SCROLL_STATE_FLING){
            	Log.v(TAG ,"stop scroll");
            }
        }
    };
    
	/**
	 * The last fully built query URL. It is passed to the episode screen so that it can page
	 * through the same results.
	 */
	private String alistUrl = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The dialog covers the layout set-up and is dismissed at the end of onCreate, before any
		// data arrives.
		v_ProgressDialog = ProgressDialog.show(this, "Please wait...", "Retrieving data ...", true);
		super.onCreate(savedInstanceState);
		_context = this;
		asyncImageLoader = AsyncImageLoader.instance();
		setContentView(R.layout.assetlist_activity);
		Log.v("AssetListActivity", "onCreate");
		
		// The list URL must contain start=0 for paging to work, because getData replaces that text
		// with the page offset.
		listUrl = getIntent().getStringExtra("listurl");
		onlyEpisodes = getIntent().getBooleanExtra("onlyepisodes", false);
		assettype = getIntent().getStringExtra("assettype");
		
		//只有类型10和12显示分类选择
		if(!"10".equals(assettype) && !"12".equals(assettype)){
			Spinner spinnerCategory = (Spinner)findViewById(R.id.categorySelect);
			spinnerCategory.setVisibility(View.GONE);
		}
		//仅电视剧模式下隐藏过滤栏
		if(onlyEpisodes){
			LinearLayout filterLayout = (LinearLayout)findViewById(R.id.assetListFilter);
			filterLayout.setVisibility(View.GONE);
		}
		
		TextView statusView = (TextView) findViewById(R.id.Status);
		if (statusView != null) {
			statusView.setText(getString(R.string.retrieving));
		}
		
		Button moreDataButton = (Button) findViewById(R.id.moreData);
		moreDataButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getData(MSG_NEXTLIST);
			}
		});
		
		// The adapter starts empty, and the first page is requested by onStart or onResume.
		setListAdapter(new AssetAdapter(this, R.layout.assetrow, new ArrayList<SimpleVideoAsset>()));
		initFilterSelector();
		getListView().setTextFilterEnabled(true);
		v_ProgressDialog.dismiss();
		
		verticalSeekBar = (VerticalSeekBar)findViewById(R.id.verticalSeekBar);
		verticalSeekBar.setOnSeekBarChangeListener(onSeekBarChange);
		getListView().setOnScrollListener(onScrollListener);
		getListView().setOnTouchListener(onTouchListener);
		
		// Read after the adapter is set up. If the resource is not an integer, parseInt throws and
		// the activity fails to start.
		pageSize = Integer.parseInt(getString(R.string.pageSize));
	}
   
	public void onStart() {  	
		Log.v(TAG,"onStart()");
		Log.v(TAG,"onStart onlyEpisodes = "+onlyEpisodes);
		
		//如果为显示电视剧
		if(onlyEpisodes){
			// Starting this load sets isLock, so onResume does not start a second load for the
			// same empty list.
			getData(MSG_NEXTLIST);
		}
		
        super.onStart();
    }
	
	protected void onResume() {
		Log.v(TAG,"onResume()");
		
		eventRepeatCount = 0;
		
		//如果首页面视频列表为空，则获取视频列表（onStart已开始的加载除外）
		if ((getListAdapter() == null || getListAdapter().getCount() == 0) && !isLock) {
        	getData(MSG_NEXTLIST);   //只有在列表没获得值时初始化首页
        }
		
		// 自动登录
		UserService.autologin(_context);
		
        super.onResume();
        MobclickAgentWrapper.onResume(this);
        //升级检测
        NavigationBar.checkUpdate(this);
    }

    protected void onRestart() {
    	Log.v(TAG,"onRestart()");
    	super.onRestart();
    }
    
    
    protected void onStop() {
		Log.v(TAG,"onStop()");
        super.onStop();
    }
    
    void doBindService() {
        if(bindService(new Intent(this, SystemConfigService.class), mConnection, Context.BIND_AUTO_CREATE)) {
			Log.v(TAG,"succeeding in binding service");
		}else {
			Log.v(TAG,"failed in binding service");
		}
        // The flag is set whatever bindService returns, and doUnbindService uses it to decide
        // whether to call unbindService.
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * 
     * @param item  为-1时加载上一页，为1时加载下一页，为0时刷新当前页
     */
	synchronized protected void getData(int item) {
		// Steps: show the spinner, take isLock, move the page window for the requested direction,
		// and then fetch on a new thread. A failure message undoes the window change.
		Log.v(TAG, "refresh/isGettingData" + item + "/" + validDataThreadId);

		ProgressBar progress = (ProgressBar) findViewById(R.id.statusProgress);
		progress.setVisibility(View.VISIBLE);
		TextView loadingView = (TextView) findViewById(R.id.Loading);
		loadingView.setText(getString(R.string.getdata));
		Button moreDataButton = (Button) findViewById(R.id.moreData);
		moreDataButton.setVisibility(View.GONE);
		// Taken here, not in the thread, so that rows drawn before the thread runs see it.
		isLock = true;
		// The paging fields change here, on the thread that reads them, not in the load thread.
		isRefresh = false;
		
		//处理前后页参数问题
		if(item == MSG_PRELIST){
			PrePage = PrePage - 1;
			currPage = PrePage;
		}else if(item == MSG_NEXTLIST){
			NextPage = NextPage + 1;
			currPage = NextPage;
		}else if(item == MSG_REFRESH_LIST){
			Log.v(TAG, "currPage=" + currPage + ",Prepage=" + PrePage + ",NextPage=" + NextPage);
			//当前页已加载，直接定位
			if (currPage >= PrePage && currPage <= NextPage) {
				// The page is already in the adapter, so the handler only scrolls to it and
				// releases isLock.
				Message m = Message.obtain(myViewUpdateHandler);
				m.what = item;
				m.sendToTarget();
				return;
			}
		}				
		
		// 从配置文件中获取要显示分页条数量
		if(pageSize == 0) {				
			pageSize = Integer.parseInt(getString(R.string.pageSize));
		}		
		// The row offset of the page to fetch. For example, page 3 with pageSize 20 gives 40.
		final int currentCount = (currPage - 1) * pageSize;

		Thread t = new Thread() {
			public void run() {
				// The URL is built on the load thread from the filter fields as they are when the
				// thread runs.
				String parseUrl = listUrl;
				
				//判断参数year是否有年份，year等于0则没有选择年份。
				if(year>0){
					// Type 12 filters on a timestamp range instead, from the getTime values of the
					// dates DateUtil gives for the first and last day of the chosen year.
					if(!"12".equals(assettype)){
						parseUrl += "&fq=year%3A" + year; //其他类型根据year字段过滤
					}else{
						//类型12根据lastmodifytimestamp字段来过滤，
						//把选择的year转成起止时间戳，然后用这2个时间戳过滤lastmodifytimestamp字段
						parseUrl += "&fq=" + 
							URLEncoder.encode("lastmodifytimestamp:["+DateUtil.getDate(year+"-01-01").getTime()+" TO "+DateUtil.getDate(year+"-12-31").getTime()+"]");
					}
				}
				if(origintype>0){
					parseUrl += "&fq=origintype%3A" + origintype;
				}
				// The placeholder entry 分类 or a blank value means no category. Otherwise the
				// match-all query is swapped for a category query.
				if(!"分类".equals(category) && !"".equals(category.trim())){
					parseUrl = StringUtil.replace(parseUrl, "q=*%3A*", "q=category%3A"+
							StringUtil.urlEncode("(" + category + ")", "UTF-8"));
				}
				
				
				//替换开始下载页码
				parseUrl = parseUrl.replace("start=0", "start="+ currentCount);
				Log.v("===============","parseUrl=" + parseUrl);
				
				//获取系统配置
				if(systemConfigs==null){  
					// Loaded once and kept in the field. If it cannot be obtained, the load is
					// reported as a network problem so the window change is undone.
					systemConfigs = SystemConfigs.instance(getApplication());
					if(systemConfigs==null){
						Message m = Message.obtain(myViewUpdateHandler);
						m.what = MSG_NETWORK_PROBLEM;
						m.arg1 = item;
						m.sendToTarget();
						return;
					}
				} 	
				
				SiteConfigs siteConfigs = systemConfigs.getSiteConfigs();
				if(siteConfigs!=null){
					// Appends the download source parameters from the site configuration; without
					// them the query is sent as built so far.
					parseUrl += "&" + siteConfigs.getDownloadSourcesQueryString(getApplication());	
				}else{
					Log.v(TAG,"SiteConfigs is null");
				}
				
				alistUrl = parseUrl;
				// parse returns null on any fetch or parse error, and this is reported with the
				// original direction in arg1.
				AssetList tmpAssetList = parse(parseUrl);
				if (tmpAssetList == null) {
					Message m = Message.obtain(myViewUpdateHandler);
					m.what = MSG_NETWORK_PROBLEM;
					m.arg1 = item;
					m.sendToTarget();
				} else {
					Log.v(TAG, "have obtained " + tmpAssetList.getCurrentItemCount()+ " rows.");
					// Only the newest thread's result is shown and counted. Failure messages are
					// posted whatever the thread id.
					if (validDataThreadId == getId()) {
						StatisticsUtil.updateCount(_context);
						
						Message m = Message.obtain(myViewUpdateHandler);
						m.what = item;
						m.obj = tmpAssetList;
						m.sendToTarget();
					}
				}			
				
			}
		};

		// Recorded before start, so the new thread finds its own id unless getData starts another
		// thread before it finishes.
		validDataThreadId = t.getId();
		Log.v(TAG, "Change DataThreadId to " + validDataThreadId);
		t.start();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "Stop looping the child thread's message queue");
		doUnbindService();
		super.onDestroy();
	}

	public Object fetch(String address) throws MalformedURLException,IOException {
		Log.v("AssetListActivity", "Fetching  " + address);
		URL url = new URL(address);
		// URL.getContent returns an object whose type depends on the response; parse expects an
		// InputStream.
		Object content = url.getContent();
		return content;
	}

	public AssetList parse(String assetsListUrl) {
		// The SAX handler fills results as it parses, so the same AssetList is returned once
		// parsing completes.
		AssetList results = new AssetList();
		AssetListSaxHandler saxHandler = new AssetListSaxHandler(this, results);
		// The URL content is expected to be a stream. Any other type fails the cast and also
		// ends in null. The stream is closed however the parse ends.
		try (InputStream input = (InputStream) this.fetch(assetsListUrl)) {
			if (input == null) {
				throw new IOException("inputStream is null:" + assetsListUrl);
			}

			SAXParserFactory factory = SAXParserFactory.newInstance();
			// 禁止解析外部实体，解析器不支持这些特性时忽略
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				Log.v(TAG, "external entity features not supported");
			}
			SAXParser parser = factory.newSAXParser();
			parser.parse(input, saxHandler);
		} catch (Exception e) {
			e.printStackTrace();
			results = null;
		}

		return results;
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.v(TAG, "Starting AssetActivity at position" + position);
		SimpleVideoAsset asset =
				((AssetAdapter) this.getListAdapter()).getItem(position);
		Intent intent = new Intent();
		
		if(onlyEpisodes){
			// In episode mode, the keys of every loaded row go to the next screen with the paging
			// state, so it can move between episodes.
			String[] assetKeys = new String[((AssetAdapter) this.getListAdapter()).getCount()];
			for(int i=0;i<((AssetAdapter) this.getListAdapter()).getCount();i++){
				assetKeys[i] = ((AssetAdapter) this.getListAdapter()).getItem(i).getAssetKey();
			}
			intent.setClass(this, EpisodeAssetActivity.class);
			intent.putExtra("position", position);
			intent.putExtra("assetKeys", assetKeys);
			intent.putExtra("currPage", currPage);
			intent.putExtra("totalPage", totalpage);
			intent.putExtra("listUrl", alistUrl);
		}else{
			// Outside episode mode, the asset type picks the screen: type 10 opens the episode
			// screen and any other type the movie screen.
			if(asset.getAssetType().equals("10")){
				intent.setClass(this, EpisodeAssetActivity.class);
			}else{
				intent.setClass(this, MovieAssetActivity.class);
			}		
		}	
		intent.putExtra("assetKey", asset.getAssetKey());
		intent.putExtra("assetType", asset.getAssetType());
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		//仅电视剧模式下，右键菜单不显示
		if(!onlyEpisodes){	
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.assetlistmenu, menu);
			return true;
		}else{
			return true;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// Refresh and back reuse the click listeners, and the list view is passed only as the
		// required view argument.
		switch (item.getItemId()) {
			case R.id.menu_refresh:
				refreshListener.onClick(this.getListView());
				break;
			case R.id.menu_back:
				backListener.onClick(this.getListView());
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds the rows from the loaded assets, and drawing the first or last row drives the loading
	 * of further pages.
	 */
	private class AssetAdapter extends ArrayAdapter<SimpleVideoAsset> {

		public AssetAdapter(Context context, int textViewResourceId,
				ArrayList<SimpleVideoAsset> items) {
			super(context, textViewResourceId, items);
		}

		public void setItems(ArrayList<VideoAsset> items) {
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled view is reused as it is, so its layout was chosen by the same
			// onlyEpisodes mode.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if(onlyEpisodes){
					v = vi.inflate(R.layout.episodeassetrow, null);
				}else{
					v = vi.inflate(R.layout.assetrow, null);
				}

			}

			SimpleVideoAsset asset = getItem(position);
		
			if (asset != null) {
				ImageView imageView = (ImageView) v.findViewById(R.id.assetImage);
				if (imageView != null) {
					imageView.setTag(asset.getImageUrl()); // 此处作为List中视频画面的凭证
					Bitmap cachedImage = asyncImageLoader.loadBitmap(asset.getImageUrl(),
							new AsyncImageLoader.BitmapCallback() {
								// 图像也许已经被当前被加载的图像项代替了
								public void imageLoaded(Bitmap bitmap,String imageUrl) {
									// The row may have been recycled for another asset by the time
									// the image arrives, so the view is looked up by its URL tag.
									// If none shows that URL now, the bitmap is not shown.
									ImageView imageViewByTag = (ImageView) getListView().findViewWithTag(imageUrl);
									if (imageViewByTag != null) {
										imageViewByTag.setImageBitmap(bitmap);
									}
								}
							});
					// A cached bitmap is shown at once; otherwise the callback sets it later.
					if (cachedImage != null) {
						imageView.setImageBitmap(cachedImage);
					}
				}

				TextView tt = (TextView) v.findViewById(R.id.toptext);
				if (tt != null) {
					String assetName = asset.getDisplayName();
					tt.setText(assetName);
				}
				//如果为单集型则不显示分类等信息
				if(!onlyEpisodes){
					TextView categoryt = (TextView) v.findViewById(R.id.categorytext);			
					if (categoryt != null) {				
						String categoryText = asset.getOrigin();
						// The origin, if present, comes before the category, separated by two
						// spaces; otherwise only the category is shown.
						if (categoryText != null && !categoryText.equals("")) {
							categoryText += "  " + asset.getCategory();
						} else {
							categoryText = asset.getCategory();
						}
						categoryt.setText(categoryText);
					}
	
					TextView bt = (TextView) v.findViewById(R.id.bottomtext);
					// The vote is shown only for rows whose getAssetIdX() is 0.
					if(bt != null && asset.getAssetIdX() == 0) {
						String voteString = "-";
						// For example, a vote of 0.75 shows 75% in the good colour, 0.3 shows 30%
						// in the bad colour, and a negative vote shows "-".
						if (asset.getVote() >= 0.6) {
							voteString = (int) (asset.getVote() * 100) + "%";
							bt.setTextColor(getResources().getColor(R.color.good_vote_color));
						} else if (asset.getVote() >= 0.0) {
							voteString = (int) (asset.getVote() * 100) + "%";
							bt.setTextColor(getResources().getColor(R.color.bad_vote_color));
						} else {
							bt.setTextColor(getResources().getColor(R.drawable.white));
						}
						
						bt.setText(voteString);
					}
	
				}
			}

			// Drawing the last row fetches the next page while results remain and no load runs.
			// Drawing row 0 while earlier pages are not loaded, and no load runs, fetches the
			// previous page.
			if (position == this.getCount() - 1) {
				// 加载下一页内容
				Log.v(TAG, "Getting more data at position  " + position);

				// Three checks guard the next-page load: rows loaded fall short of the total, the
				// current page is not the last, and no load is running.
				if(getCount() < totalResultCount && currPage<totalpage && !isLock){
					getData(MSG_NEXTLIST);
				}
			} else if (position == 0 && PrePage>1 && !isLock) {
				// 加载上一页内容				
				getData(MSG_PRELIST);
			}
			return v;
		}
	}
	
	//返回
	OnClickListener backListener = new OnClickListener() {
		public void onClick(View v) {
	        AssetListActivity.this.finish();
		}
	};
	
	//刷新
	OnClickListener refreshListener = new OnClickListener() {
		public void onClick(View v) {
			// Asking for page 1 reloads it if it is outside the loaded window; otherwise the list
			// only scrolls back to it.
			currPage = 1;
			getData(MSG_REFRESH_LIST);
		}
	};
	//快视家族
	OnClickListener ksfamilyListener = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(_context, KSFamilyListActivity.class);
			startActivity(intent);
		}
	};
	//关于
	OnClickListener ksaboutListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(_context, KSAboutActivity.class);
			// 传递apk信息参数
			KSApp ksApp = new KSApp();
	
			ksApp.setAppname(_context.getString(R.string.app_name));
			ksApp.setPartner(_context.getString(R.string.partner));
			ksApp.setAppicon(R.drawable.ksguideicon);
			ksApp.setDescription(_context.getString(R.string.app_description));
			
			try {
				ksApp.setPackagename(_context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).packageName);
				ksApp.setVersionname(_context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName);
				ksApp.setVersioncode(_context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				ksApp.setPackagename("");
				ksApp.setVersionname("");
			}
	
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("ksAppInfo", ksApp);
			intent.putExtras(mBundle);
			startActivity(intent);
		}
	};
	//帮助
	OnClickListener kshelpListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(_context, KSHelpActivity.class);
			// 传递apk信息参数
			KSApp ksApp = new KSApp();
	
			ksApp.setAppname(_context.getString(R.string.app_name));
			ksApp.setAppicon(R.drawable.ksguideicon);
	
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("ksAppInfo", ksApp);
			intent.putExtras(mBundle);
			startActivity(intent);
			
		}
	};
	
	OnClickListener loginListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			UserService userService = UserService.getInstance();
			userService.login(_context,getString(R.string.loginHomeActivity));

		}

	};
	
	OnClickListener settingListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(_context, PreferenceSettingActivity.class);
			startActivity(intent);
		}

	};
	
	/**
	 * Fills the year, origin and category spinners and hooks them to reload from page 1 when a
	 * filter changes.
	 */
	private void initFilterSelector(){
		//初始化年份过滤
		Spinner spinnerYear = (Spinner)findViewById(R.id.yearSelect);
		//取配置中的当前年份
		final int currYear = Integer.valueOf(getString(R.string.system_current_year));		
		String []items = new String[6];
		// Entry 0 is the no-year placeholder. Entries 1 to 5 are currYear down to currYear - 4, so
		// index i maps back to currYear + 1 - i.
		for(int i =0;i<=5;i++){
			if(i==0){
				items[i] = "年份";
			}else{
				items[i] = String.valueOf(currYear + 1 - i);
			}
		}
		mAdapter = new ArrayAdapter<CharSequence>(this,
				android.R.layout.simple_spinner_item,items);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerYear.setAdapter(mAdapter);
		
		Spinner spinnerOrigin = (Spinner)findViewById(R.id.originSelect);
		mAdapter = ArrayAdapter.createFromResource(
		        this, R.array.originArr, android.R.layout.simple_spinner_item);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerOrigin.setAdapter(mAdapter);
		
		Spinner spinnerCategory = (Spinner)findViewById(R.id.categorySelect);
		int categoryResID = R.array.category;
		if("12".equals(assettype)){
			//综艺的分类是地区
			categoryResID = R.array.category_zongyi;
		}
		mAdapter = ArrayAdapter.createFromResource(
		        this, categoryResID, android.R.layout.simple_spinner_item);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerCategory.setAdapter(mAdapter);
		
		spinnerYear.setOnItemSelectedListener(new OnItemSelectedListener(){
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {    
	        	Spinner spinner = (Spinner)parent;
	        	int siid = (int)spinner.getSelectedItemId();
	        	boolean flag = false;
	        	if ((currYear + 1 - siid) != year) {
	        		flag = true;
	        	}
	        	if (siid == year) {
	        		flag = false;
	        	}
	        	if(siid==0){
	        		// Index 0 clears the year filter, and getData adds a year condition only when
	        		// year > 0.
	        		year = 0;
	        	}else{
	        		year = (currYear + 1 - siid);
	        	}
	    		
	    		if (flag) {
	    			Log.v(TAG,"Year filter!!!");
	    			PrePage=2; //使当前页不在已加载范围内，getData会重新加载
	            	currPage = 1; //将页数定位到首页
	    			getData(MSG_REFRESH_LIST);
	    		}
	        	
	        }   
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {                  
	        }    
	    });
		
		spinnerOrigin.setOnItemSelectedListener(new OnItemSelectedListener(){
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {    
	        	Spinner spinner = (Spinner)parent;
	        	int siid = (int)spinner.getSelectedItemId();
	        	boolean flag = false;
	        	if (siid != origintype) {
	        		flag = true;
	        	}
	        	// The item id becomes the origin filter value, and 0 adds no origin condition to
	        	// the query.
	        	origintype = siid;
	    		if (flag) {
	    			Log.v(TAG,"Origintype filter!!!");
	    			PrePage=2;
	            	currPage = 1;
	    			// Setting PrePage to 2 and currPage to 1 puts page 1 outside the loaded
	    			// window, so the refresh fetches it again with the new filter.
	    			getData(MSG_REFRESH_LIST);
	    		}
	        	
	        }   
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {                  
	        }    
	    });
		
		spinnerCategory.setOnItemSelectedListener(new OnItemSelectedListener(){
	        @Override
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {    
	        	Spinner spinner = (Spinner)parent;
	        	String selectValue = spinner.getSelectedItem().toString();
	        	boolean flag = false;
	        	if (selectValue != category) {
	        		flag = true;
	        	}
	        	category = selectValue;
	    		if (flag) {
	    			Log.v(TAG,"Origintype filter!!!");
	    			PrePage=2;
	            	currPage = 1;
	    			getData(MSG_REFRESH_LIST);
	    		}
	        	
	        }   
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) {                  
	        }    
	    });
		
		Button refreshBtn = (Button)findViewById(R.id.refresh_button);
		refreshBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Same as the menu refresh: go to page 1, which is fetched only if it is not
				// already loaded.
				currPage = 1;
				getData(MSG_REFRESH_LIST);
			}
		});		
	}
	
	// 返回键功能
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Episode mode skips the double-press prompt, so back leaves at once.
		if(!onlyEpisodes){
			//两次退出即退出系统
			if (keyCode == KeyEvent.KEYCODE_BACK && eventRepeatCount == 0) {
				// 第一次退出提示
				Toast.makeText(this, "再按一次返回程序退出。", Toast.LENGTH_SHORT).show();
				eventRepeatCount = 1;
				// The first press is consumed here. The next press reaches the default handling,
				// because the count stays 1 until onResume resets it.
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onPause() {       
        super.onPause();
        // The analytics pause call is made after the framework pause, matching the resume call in
        // onResume.
        MobclickAgentWrapper.onPause(this);
    }
}
