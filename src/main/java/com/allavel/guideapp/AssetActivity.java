/*
 * Shows the detail screen for one video asset. It looks the asset up from the intent's assetKey
 * and assetType, loads its big image, reads and submits like or dislike votes, and, when the
 * asset's type is not "0" or its asset type is "10", fetches play URLs and offers watch-page and
 * download buttons. Network work runs on plain threads or through the Asynchronous helper, and two
 * Handlers bring the results back to the UI thread, where they enable buttons and fill the rating
 * bar. The siteUrls field is shared: getPlayUrl fills it in the background, and the button
 * listeners and the view handler read it. Favorite, share and refresh come from the options menu,
 * and voting, favoriting, downloading and opening a page also push a share text or record history.
 */
package com.allavel.guideapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.common.AsyncImageLoader;
import com.allavel.common.FavoriteAsset;
import com.allavel.common.HtmlUtil;
import com.allavel.common.Log;
import com.allavel.common.MobclickAgentWrapper;
import com.allavel.common.ObtainVideoService;
import com.allavel.common.PlayUrl;
import com.allavel.common.SiteConfigs;
import com.allavel.common.SiteUrls;
import com.allavel.common.SiteViewUrl;
import com.allavel.common.StatisticsUtil;
import com.allavel.common.SystemConfigs;
import com.allavel.common.VideoAsset;
import com.allavel.common.VideoAssetMap;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.common.entity.VideoUrl;
import com.allavel.other.CheckInActivity;
import com.allavel.other.CheckInMethods;
import com.allavel.user.ShareFactory;
import com.allavel.user.UserService;
import com.allavel.user.favorite.UserFavoriteService;
import com.allavel.user.history.UserHistoryService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class AssetActivity extends Activity {

	/**
	 * Self reference used as the Context by the anonymous listeners and handlers. It is set first
	 * thing in onCreate, so it is null before that runs.
	 */
	private AssetActivity _context;
	private String TAG = "AssetActivity";
	/**
	 * Message codes. MSG_PLAYURLS is only sent to myViewUpdateHandler and the other four only to
	 * myVoteUpdateHandler, so the shared value 0 of MSG_PLAYURLS and MSG_SHOW is kept apart by
	 * which handler receives it.
	 */
	private final int MSG_PLAYURLS = 0;
	private final int MSG_SHOW = 0;
	private final int MSG_VOTE = 1;
	private final int MSG_ALVOTE = 2;
	private final int MSG_NETWORK_PROBLEM = 3;
	/**
	 * The asset on screen. It is null only when the lookup in onCreate fails, and then the
	 * activity finishes at once.
	 */
	private VideoAsset asset = null;
	/**
	 * The series-level asset whose key ends in "_0". It stays null for asset type "10" or when the
	 * lookup fails, and the vote, favorite and history code then fall back to asset, sometimes
	 * storing asset here.
	 */
	private VideoAsset parentAsset = null;
	/**
	 * Display name cached in onCreate and used only in the share text.
	 */
	private String assetName = null;
	private LocalActivityManager localActivityManager = null;
	private ImageView imageView = null;
	/**
	 * Holds the watch-page and download sources. Each getPlayUrl thread refills it, and the UI
	 * thread reads it in the button listeners and in myViewUpdateHandler.
	 */
	SiteUrls siteUrls = new SiteUrls();

	public VideoAsset getAsset() {
		return asset;
	}

	public void setAsset(VideoAsset asset) {
		this.asset = asset;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set before any listener or handler can run, since they all pass it as their
		// Context.
		_context = this;
		NavigationBar.setup(this);
		Intent intent = getIntent();
		// Looks up the asset by the two intent extras. A null result goes to the else branch at
		// the end, which shows a toast and finishes.
		asset = VideoAssetMap.instance().getAsset(intent.getStringExtra("assetKey"),
				intent.getStringExtra("assetType"), getApplication());
		// A non-single LocalActivityManager is created and handed the saved state, so it follows
		// this activity's lifecycle from creation.
		setLocalActivityManager(new LocalActivityManager(this, false));
		getLocalActivityManager().dispatchCreate(savedInstanceState);
		if (getAsset() != null) {
			this.assetName = getAsset().getDisplayName(getApplication());
			Log.v("MovieAssetActivity", "Asset is " + getAsset().getAssetName());
            imageView = (ImageView) findViewById(R.id.assetImage);
            if(imageView!=null){
                // The tag records which URL this view is meant to show.
                imageView.setTag(getAsset().getBigImageUrl());
                // Returns a cached bitmap at once when there is one, which is set just below.
                // Otherwise the callback sets the image when the load finishes.
                Bitmap cachedImage = AsyncImageLoader.instance().loadBitmap(
                        getAsset().getBigImageUrl(), new AsyncImageLoader.BitmapCallback(){
                             public void imageLoaded(Bitmap
                                   bitmap, String imageUrl){
                                  if(imageView!=null){
                                      imageView.setImageBitmap(bitmap);
                                  }
                             }
                        });
                if(cachedImage!=null){
                    imageView.setImageBitmap(cachedImage);
                }
            }else{
                Log.v(TAG,"imageView is null!");
            }
            // the parent asset's key is the first part of the key followed by "_0"
            if (!asset.getAssetType().equals("10")) {
                // Example: key "123_4" gives "123_0". A key with no underscore keeps the whole
                // key, so "abc" gives "abc_0".
                String assetKey = asset.getAssetKey().split("_")[0] + "_0";
                parentAsset = VideoAssetMap.instance().getAsset(assetKey, asset.getAssetType(), getApplication());
                Log.v("assetKey", assetKey);
            }
           
			// The rating bar gets the vote drawable. getVote("0", true) only reads the current
			// counts, so opening the screen never casts a vote.
			ProgressBar pgb = (ProgressBar) findViewById(R.id.pgbrating);
			Drawable drb = getResources().getDrawable(R.drawable.voteprogress);
			pgb.setProgressDrawable(drb);
			getVote("0",true);
			// Like sends type "1" and dislike sends type "2". Either one is refused without a
			// request when a vote is already stored for this asset.
			Button btnlike = (Button) findViewById(R.id.btnlike);
			btnlike.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					getVote("1",false);
				}
			});
			Button btnnolike = (Button) findViewById(R.id.btnnolike);
			btnnolike.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					getVote("2",false);
				}
			});
            Button btncheckin = (Button) findViewById(R.id.btncheckin);
            btncheckin.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v1) {
                	// Any exception while building the intent, including trim on a missing field,
                	// is caught and shown as check-in toast 2 instead of opening the screen.
                	CheckInMethods checkInMethods = new CheckInMethods();
                	try{
                		boolean flag = UserService.getInstance().islogin(_context);
                    	Intent intent = new Intent();
                    	intent.setClass(_context, CheckInActivity.class);
                    	intent.putExtra("itemid", asset.getItemId());
                    	intent.putExtra("assetid", asset.getAssetId());
                    	String assetname = checkInMethods.findAssetName(asset,parentAsset,getApplication());
                    	intent.putExtra("assetname",assetname);
                    	intent.putExtra("assetcode", asset.getAssetCode().trim());
                    	intent.putExtra("assettype", asset.getAssetType().trim());
                    	intent.putExtra("assetKey", asset.getAssetKey().trim());
                    	intent.putExtra("bigimageurl", asset.getBigImageUrl());
                    
                    	// An empty username is passed when not logged in, so CheckInActivity
                    	// always receives the extra.
                    	if(!flag){
        					intent.putExtra("username","");
                    	}else{
        					intent.putExtra("username",UserService.getInstance().getUsername().trim());        				
                    	}
                    	startActivity(intent);
                	}catch(Exception e){
                		checkInMethods.getCheckInToast(2,_context);
                	}
                 }
            });
			// Only these assets get the link buttons and a play URL fetch. refreshListener uses
			// the same test to decide whether to fetch again.
			if (!asset.getType().equals("0") || asset.getAssetType().equals("10")) {
			    // 获得一个LinearLayout对象
	            LinearLayout root = (LinearLayout) findViewById(R.id.root);
	            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	            // 把asset_activity_link_buttons.xml文件解析成View对象,并把它加入到名为root的LinearLayout中
	            View buttonRoot = vi.inflate(R.layout.asset_activity_link_buttons, root);
	            // Each of the four buttons starts disabled. myViewUpdateHandler enables them once
	            // getPlayUrl reports how many sources it found.
	            Button webpageNowButton = (Button)buttonRoot.findViewById(R.id.webpagenowbutton);
	            webpageNowButton.setEnabled(false);
	            webpageNowButton.setOnClickListener(new Button.OnClickListener() {
	                public void onClick(View v) {
	                    // Opens the first watch-page source. The loop only logs all of them.
	                    if (asset != null&&siteUrls.getWebpageUrls()!=null&&siteUrls.getWebpageUrls().size()>0) {
	                            startWebpage(siteUrls.getWebpageUrls().get(0).url);
	                            for (int i = 0; i < siteUrls.getWebpageUrls().size(); i++) {
	                                Log.v(TAG, "URL " + i + " " + siteUrls.getWebpageUrls().get(i).url);
	                            }
	                    }
	                }
	            });
	            Button moreWebpageNowButton = (Button)buttonRoot.findViewById(R.id.morewebpagenowbutton);
	            moreWebpageNowButton.setEnabled(false);
	            moreWebpageNowButton.setOnClickListener(new Button.OnClickListener() {
	                public void onClick(View v) {
	                    // Lists every watch-page source by the host name from getSourceName and
	                    // opens the one picked. which is the item's position, the same index used
	                    // to build items.
	                    if (asset != null&&siteUrls.getWebpageUrls()!=null&&siteUrls.getWebpageUrls().size()>0) {
	                        CharSequence items[] = new CharSequence[siteUrls.getWebpageUrls().size()]; 
	                        for (int i = 0; i < siteUrls.getWebpageUrls().size(); i++) {
	                            Log.v(TAG, "URL " + i + " " + siteUrls.getWebpageUrls().get(i).url);
	                            items[i] = getSourceName(siteUrls.getWebpageUrls().get(i).url);
	                            
	                        }
	                        AlertDialog sourceDialog = new AlertDialog.Builder(_context).setTitle(
	                              R.string.select_source_dialog_title).setItems(items, 
	                              new DialogInterface.OnClickListener(){
	                                  public void onClick(DialogInterface dialog,
	                                     int which) {
	                                      startWebpage(siteUrls.getWebpageUrls().get(which).url);
	                                  }
	                              }).create();
	                        sourceDialog.show();
	                    }
	                }
	            });
	            Button downloadNowButton = (Button)buttonRoot.findViewById(R.id.downloadnowbutton);
	            downloadNowButton.setEnabled(false);
                downloadNowButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        if (asset != null) {
                            // Quick download always takes the first download source.
                            ArrayList<SiteUrls.SiteUrl> dUrls = siteUrls.getDownloadUrls();
                            if (dUrls!=null&&dUrls.size()>0){
                                startDownload(dUrls.get(0));
                            }else{
                                Log.v(TAG,"downloadUrls is null.");
                            }
                        }
                    }
                });
                Button moreDownloadNowButton = (Button)buttonRoot.findViewById(R.id.moredownloadnowbutton);
                moreDownloadNowButton.setEnabled(false);
                moreDownloadNowButton.setOnClickListener(new Button.OnClickListener() {
                    public void onClick(View v) {
                        if (asset != null) {
                            ArrayList<SiteUrls.SiteUrl> dUrls = siteUrls.getDownloadUrls();
                            if (dUrls!=null&&dUrls.size()>0){
                                // Download items use each source's display name, while the
                                // watch-page dialog uses the host name.
                                CharSequence items[] = new CharSequence[dUrls.size()]; 
                                for (int i = 0; i < dUrls.size(); i++) {
                                    items[i] = dUrls.get(i).getDisplayName();
                                }
                                AlertDialog sourceDialog = new AlertDialog.Builder(_context).setTitle(
                                        R.string.select_source_down_dialog_title).setItems(items, 
                                        new DialogInterface.OnClickListener(){
                                            public void onClick(DialogInterface dialog,
                                               int which) {
                                                startDownload(siteUrls.getDownloadUrls().get(which));
                                            }
                                        }).create();
                                  sourceDialog.show();
                            }
                        }
                    }
                });
                
	            // Starts the background fetch that fills siteUrls and then lets the handler enable
	            // the buttons above.
	            getPlayUrl();
	            
			}
		} else {
			Log.v(TAG,"asset is null!");
			Toast.makeText(this,R.string.asset_is_null,Toast.LENGTH_SHORT).show();
            finish();
			
		}
	}
	
	/**
	 * Fetches play URLs on a new thread and has siteUrls sort them into watch-page and download
	 * lists using the site configs. It then posts MSG_PLAYURLS so the UI thread updates the
	 * buttons. Each call starts another thread, and nothing stops earlier ones.
	 */
	public void getPlayUrl(){
	    	new Thread(){
	            public void run(){
	                ArrayList<PlayUrl> urls = ObtainVideoService.getNewPlayUrls(asset, getApplication()); 
	                SiteConfigs siteConfigs = SystemConfigs.instance(getApplication()).getSiteConfigs();
	                // Runs on this worker thread before the message is posted, so the handler sees
	                // the filled lists.
	                siteUrls.newInitialize(urls,siteConfigs,getApplication());
	                Handler handler = myViewUpdateHandler;
	                // Obtaining the message from the handler sets its target, so sendToTarget
	                // delivers it on the thread that owns myViewUpdateHandler.
	                Message message = Message.obtain(handler);
	                message.what = MSG_PLAYURLS;
	                if (urls!=null){
	                    message.arg1 = 1;
	                }else{
	                    message.arg1 = 0;
	                }
	                message.sendToTarget();
	            }
	        }.start(); 
	}
	

	
	/* vote event */
	public void getVote(final String type,boolean isshow) {
		// type "0" only reads the counts, while "1" and "2" submit a like or a dislike. With
		// isshow true a request is always made and the result is shown without storing anything.
		// With isshow false, a stored entry for this asset id skips the request and posts
		// MSG_ALVOTE.
		final boolean isVoteshow = isshow;
		String PREFS_NAME = getString(R.string.prefs_name);
		// The per-asset entry is keyed by the asset id as a string. myVoteUpdateHandler writes it
		// after a vote succeeds.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		final String assetid = String.valueOf(getAsset().getAssetId());
		String cookValue = settings.getString(assetid , "");
		Log.v("message","type:"+type+"assetid="+assetid+"cookValue="+cookValue);
		// Example: after a successful like, pressing dislike finds the stored entry, so no request
		// is made and the rating text changes to the already-voted message.
		if (!isshow && !"".equals(cookValue)) {
			Message m = Message.obtain(myVoteUpdateHandler);
			m.what = MSG_ALVOTE;
			m.sendToTarget();
		} else {
			// The vote URL resource is followed by the asset id, the asset type and the vote type
			// as query parameters.
			final String voteUrl = getString(R.string.voteurl) + "&assetid="
					+ assetid + "&assettype="
					+ getAsset().getAssetType() + "&type=" + type;
			Log.v("sentvoteUrl=", voteUrl);
			// The request runs on a new thread, and its result reaches the UI only through
			// myVoteUpdateHandler.
			new Thread() {
				public void run() {
					Map votemes = new HashMap();
				    Message m = Message.obtain(myVoteUpdateHandler);
					try {
						URL url = new URL(voteUrl);
						String s = null;
						StringBuffer sb = new StringBuffer("");
						// Each line is appended with CRLF, so the last value keeps trailing
						// whitespace. The handler trims the voter counts, and Double.parseDouble
						// ignores surrounding whitespace in the rate.
						try (BufferedReader br = new BufferedReader(
								new InputStreamReader(url.openStream()))) {
							while ((s = br.readLine()) != null) {
								sb.append(s + "\r\n");
							}
						}
						// Parsing is flat: braces are removed, the text is split on commas, and
						// each pair is split on colons with quotes dropped. Example:
						// {"goodrate":"0.75","goodvoter":"3","badvoter":"1"} gives goodrate 0.75,
						// goodvoter 3 and badvoter 1.
						String[] pairs = sb.toString().replace("{", "")
								.replace("}", "").split(",");
						for (int num = 0; num < pairs.length; num++) {
							// A pair without a colon makes pair[1] throw. The catch below then
							// reports it as a network problem, like a failed request.
							String[] pair = pairs[num].split(":");
							votemes.put(pair[0].replaceAll("\"", ""),
									pair[1].replaceAll("\"", ""));
							Log.v(pair[0].replaceAll("\"", ""), pair[1]
									.replaceAll("\"", ""));
						}
						Log.v("strvote===", sb.toString());
						
					} catch (Exception ex) {
						// Any failure, from building the URL to parsing, posts MSG_NETWORK_PROBLEM
						// and returns, so the message is sent exactly once.
						ex.printStackTrace();
						m.what = MSG_NETWORK_PROBLEM;
				        m.sendToTarget();
				        return;
					}
					
					// The same message is used on both paths. Only one of its two sendToTarget
					// calls ever runs.
					if(isVoteshow){
					    m.what = MSG_SHOW;
					}else{
					    m.what = MSG_VOTE;
					}
			        m.obj=votemes;
			        m.sendToTarget();
					}
			}.start();
			Log.v(TAG,"DEBUG->type="+type);
			// For a real vote, the share text is pushed through ShareFactory right away, without
			// waiting for the vote request. It goes out even when the request later fails or the
			// vote is never stored.
			if(!type.equals("0")){
			    String v;
			    // The label is chosen by type: "1" gets the first, and any other non-zero type
			    // gets the second.
			    if (type.equals("1")){
			        v=",好片";
	                   
	            }else{
	                v=",烂片";
	                
	            }
			    // Falls back to the asset itself when there is no parent, such as for type "10" or
			    // a failed lookup. The fallback stays in the field for later calls.
			    if(parentAsset==null){
			        parentAsset=asset;
			    }
			    String viewurl = SiteViewUrl.getAssetUrl4W(parentAsset.getAssetType(),parentAsset.getAssetKey(),_context);
	            String mytext = "评价了  " + parentAsset.getAssetName()
	                    +v+ "! #视频快手分享# " + viewurl;
	            ShareFactory sf = ShareFactory.getInstance();
	            Log.v(TAG,"DEBUG->SmallPhotoImageUrl="+parentAsset.getSmallPhotoImageUrl());
	            sf.sync(mytext, 1, _context,parentAsset.getSmallPhotoImageUrl());
			}
		}
	}
	
	/* Parse the play urls from the service XML */
	public ArrayList<String> parse(String playAddressServiceUrl) {
		// Sets up a SAX path DOCUMENT/asset/playurls/url. The text of each url element that is not
		// blank is added untrimmed, in document order.
		RootElement root = new RootElement("DOCUMENT");
		final ArrayList<String> urls = new ArrayList<String>();
		Element url = root.getChild("asset").getChild("playurls")
				.getChild("url");
		// The end listener does nothing; only the text listener below collects values.
		url.setEndElementListener(new EndElementListener() {
			
			public void end() {
			}
		});
		url.setEndTextElementListener(new EndTextElementListener() {

			public void end(String body) {
				if (body != null && !body.trim().equals("")) {
					urls.add(body);
				}
			}
		});
		// A null stream yields an empty list. Any fetch or parse failure is rethrown
		// unchecked, so callers get either a list or an exception. The stream is closed either way.
		try (InputStream inputStream = (InputStream) new URL(playAddressServiceUrl)
					.getContent()) {
			if (inputStream != null) {
				Xml.parse(inputStream, Xml.Encoding.UTF_8, root
						.getContentHandler());
			} else {
				Log.v(TAG, "inputStream is null: " + playAddressServiceUrl);
			}
			return urls;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Created with the activity on the UI thread, it handles only MSG_PLAYURLS. It looks views up
	 * by id each time, which finds the buttons that onCreate inflated into root.
	 */
	Handler myViewUpdateHandler = new Handler() {
		public void handleMessage(Message m) {
            Button webpageNowButton = (Button)findViewById(R.id.webpagenowbutton);
            Button moreWebpageNowButton = (Button)findViewById(R.id.morewebpagenowbutton);
            String webpageNowLabel = _context.getString(R.string.webpageNowLabel);
            LinearLayout downloadNowButton_ll = (LinearLayout)findViewById(R.id.downlodnowbuttons);
            Button downloadNowButton = (Button)findViewById(R.id.downloadnowbutton);
            Button moreDownloadNowButton = (Button)findViewById(R.id.moredownloadnowbutton);
            String downloadNowLabel = _context.getString(R.string.downloadNowLabel);
			switch (m.what) {
            case MSG_PLAYURLS: 
                ArrayList<SiteUrls.SiteUrl> webUrls = siteUrls.getWebpageUrls();
                ArrayList<SiteUrls.SiteUrl> dUrls = siteUrls.getDownloadUrls();
                TextView numOfSources = (TextView)findViewById(R.id.numberOfSources);
                // Every '0' character in the label resource is replaced by the watch-page count.
                // For example, a label with one 0 and three sources shows 3 in that place.
                numOfSources.setText(_context.getString(R.string.number_of_sources_label).replace("0", webUrls.size()+""));
                
                // With 0 sources both buttons are disabled. With 1, the main button gets the
                // source name in brackets and the list button stays off. With 2 or more, both
                // buttons are enabled.
                switch (webUrls.size()) {
                case 0:
                    webpageNowButton.setEnabled(false);
                    moreWebpageNowButton.setEnabled(false);
                    break;
                case 1:
                    webpageNowLabel+="["+webUrls.get(0).getDisplayName()+"]";
                    webpageNowButton.setText(webpageNowLabel);
                    Log.v(TAG,"webpageNowLabel is: "+webpageNowLabel);
                    webpageNowButton.setEnabled(true);
                    moreWebpageNowButton.setEnabled(false);
                    break;
                default:
                    webpageNowLabel+="["+webUrls.get(0).getDisplayName()+"]";
                    webpageNowButton.setText(webpageNowLabel);
                    Log.v(TAG,"webpageNowLabel is: "+webpageNowLabel);
                    webpageNowButton.setEnabled(true);
                    moreWebpageNowButton.setText(_context.getString(R.string.moreWebpageNowLabel));
                    moreWebpageNowButton.setEnabled(true);
                    break;
                }
                
                // Download sources follow the same rule, except that with none the whole download
                // row is hidden rather than only disabled.
                switch (dUrls.size()) {
                case 0:
                    downloadNowButton.setEnabled(false);
                    moreDownloadNowButton.setEnabled(false);
                    downloadNowButton_ll.setVisibility(View.GONE);
                    break;
                case 1:
                    downloadNowButton_ll.setVisibility(View.VISIBLE);
                    downloadNowLabel+="["+dUrls.get(0).getDisplayName()+"]";
                    downloadNowButton.setText(downloadNowLabel);
                    Log.v(TAG,"webpageNowLabel is: "+downloadNowLabel);
                    downloadNowButton.setEnabled(true);
                    moreDownloadNowButton.setEnabled(false);
                    break;
                default:
                    downloadNowButton_ll.setVisibility(View.VISIBLE);
                    downloadNowLabel+="["+dUrls.get(0).getDisplayName()+"]";
                    downloadNowButton.setText(downloadNowLabel);
                    Log.v(TAG,"webpageNowLabel is: "+downloadNowLabel);
                    downloadNowButton.setEnabled(true);
                    moreDownloadNowButton.setText(_context.getString(R.string.moreDownloadNowLabel));
                    moreDownloadNowButton.setEnabled(true);
                    break;
                }
                break;
			}
			super.handleMessage(m);
		}
	};

	/**
	 * Fills the rating bar and text from the vote map. It stores the voted entry only for
	 * MSG_VOTE, so reading counts never blocks a later vote.
	 */
	Handler myVoteUpdateHandler = new Handler() {
		public void handleMessage(Message m) {
			ProgressBar pgb = (ProgressBar) findViewById(R.id.pgbrating);
			TextView txtrating = (TextView) findViewById(R.id.txtratingNum);
			final String PREFS_NAME = getString(R.string.prefs_name);
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			switch (m.what) {
			case MSG_SHOW:
			case MSG_VOTE:
				Map vote = (Map) m.obj;
				if(vote != null){
				    // Example: goodrate 0.75, goodvoter 3 and badvoter 1 give progress 75 and the
				    // text "75%/4" followed by the voters label. The cast truncates, so 0.756 also
				    // gives 75. When both counts are 0 the no-vote text is shown and the bar is
				    // left unchanged.
				    int progress = (int) (Double.parseDouble(vote.get("goodrate").toString()) * 100);
                    int badvoter = Integer.parseInt(vote.get("badvoter").toString().trim());
                    int goodvoter = Integer.parseInt(vote.get("goodvoter").toString().trim());
                    if (badvoter == 0 && goodvoter == 0) {
                        txtrating.setText(R.string.novote);
                    } else {
                        txtrating.setText(progress + "%/"+(badvoter + goodvoter)+ "人投票");
                        pgb.setProgress(progress);
                        // A secondary progress of 100 fills the rest of the bar behind the good
                        // share.
                        pgb.setSecondaryProgress(100);
                    }
                    SharedPreferences.Editor editor = settings.edit();
                    // Only a submitted vote writes the entry that getVote checks. commit writes it
                    // synchronously before the handler returns.
                    if (m.what == MSG_VOTE) {
                        editor.putString(
                                String.valueOf(getAsset().getAssetId()), "vote");
                        editor.commit();
                    }
	            }
				break;
			case MSG_ALVOTE:
                txtrating.setText(getString(R.string.alreadyvote));
                break;
            case MSG_NETWORK_PROBLEM:
                Toast.makeText(_context, getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
                break;
			}
			super.handleMessage(m);
		}
	};
	
	/**
	 * Adding a favorite needs a username. Without one, a dialog offers login through UserService.
	 * Otherwise the parent asset, or the asset itself, is added through Asynchronous, with a toast
	 * for success or failure.
	 */
	View.OnClickListener favoritesListener = new View.OnClickListener() {

		public void onClick(View v) {
            final TextView favview = (TextView)LayoutInflater.from(AssetActivity.this).inflate(R.layout.text_entry_dialog, null).findViewById(R.id.name_view); 
            // Falls back to asset and keeps it in parentAsset for later calls.
            if(parentAsset==null){
                parentAsset=asset;
            }
            favview.setText(parentAsset.getAssetName());
			UserService userService = UserService.getInstance();
			String userName = userService.getUsername();

			// A null or whitespace-only username counts as not logged in.
			if (userName == null || userName.trim().length() == 0) {
		           
                AlertDialog dlg = new AlertDialog.Builder(AssetActivity.this)
		        .setIcon(R.drawable.del)
		        .setTitle("未登录您无法收藏这个内容,现在是否要登录?").setPositiveButton(
		                R.string.alert_dialog_ok,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog,
		                            int whichButton) {
		                        UserService userService = UserService
                                        .getInstance();
		                         userService.login(_context);
		                    }
		                }).setNegativeButton(R.string.alert_dialog_cancel,
		                new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog,
		                            int whichButton) {
		                    }
		                }).create();
		        dlg.show();
		        
			} else {
				// Wraps the asset chosen above, so the favorite is the series-level entry whenever
				// a parent was found.
				final FavoriteAsset favoritesAsset = new FavoriteAsset(parentAsset);

				Asynchronous asynchronous = new Asynchronous(_context);
				asynchronous.setLoadingMsg("收藏添加中,请稍等...");
				asynchronous.asyncProcess(new AsyncProcess() {
					public int process(Context context,
							Map<String, Object> inputparameter)
							throws Exception {
						UserFavoriteService userFavoriteService = UserFavoriteService
								.getInstance();
						userFavoriteService.addFavorite(
								getString(R.string.appcode),
								_context,
								favoritesAsset);
						return 0;
					}
				});
				asynchronous.asyncCallback(new AsyncCallback() {
					public void callback(Context context,
							Map<String, Object> outputparameter, Message m) {
						Toast.makeText(_context, "收藏成功!",
								Toast.LENGTH_SHORT).show();
					}
				});
				asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
					public void handle(Context context, Exception exception,
							Message message) {
						Toast.makeText(_context, "收藏失败,请重试!",
								Toast.LENGTH_SHORT).show();
					}
				});
				// start launches the work. The share text below is pushed immediately and does not
				// wait for the favorite to be added.
				asynchronous.start();
				if(parentAsset==null){
				    parentAsset=asset;
				}
				final String viewurl = SiteViewUrl.getAssetUrl4W(parentAsset.getAssetType(),parentAsset.getAssetKey(),_context);
				final String mytext = "收藏了" + parentAsset.getAssetName() + " #视频快手分享# " + viewurl;
				Log.v(TAG,"favorites text:"+mytext);
				
				ShareFactory sf = ShareFactory.getInstance();
                sf.sync(mytext, 2, _context,parentAsset.getSmallPhotoImageUrl());
			}
		}
	};
	
    /**
     * Sends a plain-text share through the system chooser. The text is the cached display name,
     * the web view URL of this asset (not the parent), then the app name and app URL resources.
     */
    View.OnClickListener shareListener = new View.OnClickListener() {

        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            String viewurl = SiteViewUrl.getAssetUrl4W(asset.getAssetType(),asset.getAssetKey(),_context);
            String text = assetName +" " + viewurl + " From "+getString(R.string.app_name)+ getString(R.string.app_url);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(Intent.createChooser(intent, getTitle()));
        }
    };
    
    /**
     * Also run from the refresh item in the options menu.
     */
    View.OnClickListener refreshListener = new View.OnClickListener() {

        // Refresh re-reads the vote counts and, where the screen shows sources, the play URLs. It
        // does not submit a vote.
        public void onClick(View v) {
            getVote("0",true);
            if (!asset.getType().equals("0") || asset.getAssetType().equals("10")) {
                getPlayUrl();
            }
        }
    };

    /**
     * Records a history entry with action code "2" under the parent asset or the asset, then
     * resolves the source page into media files through Asynchronous. When at least one file is
     * found, it opens DownloadServiceActivity with the file list and the asset ids. Otherwise it
     * shows the parse-failure toast. The callback then sends statistics with the same code "2".
     */
    public void startDownload(final SiteUrls.SiteUrl siteUrl){
        // History is recorded under the parent so entries group at series level. The index and
        // show time come from the asset itself and default to 0 and "" when it is null.
        VideoAsset aVideoAsset = (parentAsset!=null?parentAsset:asset);
        long assetIdx = 0;
        String showtime="";
        if(asset!=null){
            assetIdx = asset.getAssetIdX();
            showtime = asset.getShowTime();
        }
        UserHistoryService userHistoryService = UserHistoryService.getInstance();
        // Record History
        userHistoryService.recordHistory(
                aVideoAsset, "android",
                getString(R.string.appcode), "2", this, assetIdx, showtime);
        Asynchronous asynchronous = new Asynchronous(_context);
        asynchronous.setLoadingMsg("下载视频文件获取中...");
        asynchronous.asyncProcess(new AsyncProcess() {
            public int process(Context _context,
                    Map<String, Object> inputparameter) throws Exception {
                // _context here is the Context that Asynchronous passes in, which shadows the
                // field of the same name.
                VideoUrl videoUrl = ObtainVideoService.getVideoUrl(siteUrl.url,getApplication(),siteUrl.urlType);
                if (videoUrl != null && videoUrl.getMediaFileList() != null && videoUrl.getMediaFileList().size() > 0) {
                    Intent intent = new Intent();
                    intent.setClass(_context, DownloadServiceActivity.class);
                    intent.putExtra("videoName", asset.getDisplayName((Application)_context.getApplicationContext()));
                    intent.putExtra("videoType", siteUrl.urlType);
                    intent.putExtra("refererPage", siteUrl.url);
                    intent.putExtra("fileType",videoUrl.getFiletype());
                    intent.putExtra("assetId",asset.getAssetId());
                    intent.putExtra("assetType",asset.getAssetType());
                    intent.putExtra("itemId",asset.getItemId());
                    intent.putStringArrayListExtra("videoUrls", videoUrl.getMediaFileList());
                    startActivity(intent);
                }else{
                    Toast.makeText(_context, _context.getString(R.string.flvcat_exception_parsefail),Toast.LENGTH_LONG).show();
                }
                return 0;
            }
        });
        asynchronous.asyncCallback(new AsyncCallback() {
            public void callback(Context _context,
                    Map<String, Object> outputparameter, Message m) {
                HtmlUtil.statistics(asset.getAssetType(),asset.getAssetId(),asset.getItemId(),"android",getString(R.string.appcode),"2",_context);
            }
        });
        asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
            public void handle(Context _context, Exception exception,
                    Message message) {
                // Any exception from process is shown to the user as its message.
                Toast.makeText(_context, exception.getMessage(),Toast.LENGTH_LONG).show();
            }
        });
        asynchronous.start();
    }
	
    /**
     * Records history with action code "1", the same way as startDownload, then opens the URL with
     * a VIEW intent so the system picks the app that handles it.
     */
    public void startWebpage(String url){
        Intent intent = new Intent();
        VideoAsset aVideoAsset = (parentAsset!=null?parentAsset:asset);
        long assetIdx = 0;
        String showtime="";
        if(asset!=null){
            assetIdx = asset.getAssetIdX();
            showtime = asset.getShowTime();
        }
        UserHistoryService userHistoryService = UserHistoryService.getInstance();
        // Record History
        userHistoryService.recordHistory(
                aVideoAsset, "android",
                getString(R.string.appcode), "1", this, assetIdx, showtime);
        intent.setData(Uri.parse(url));
        intent.setAction("android.intent.action.VIEW");
        startActivity(intent);
    }
	/**
	 * Maps two known watch-page URL forms to their player URLs by taking the id between the fixed
	 * prefix and ".html". Example: the first prefix, then "abc", then ".html" gives the first
	 * player URL with "abc" as its id. Any other URL is returned unchanged.
	 */
	public String getSwf(String url) {
		String youkuPrefix = "http://v.youku.com/v_show/id_";
		String youkuSuffix = ".html";
		String openvPrefix = "http://hd.openv.com/mov_play-hdmovie_";
		String openvSuffix = ".html";
		String result = url;
		if (url.startsWith(youkuPrefix) && url.endsWith(youkuSuffix)) {
			String id = url.substring(youkuPrefix.length(), url.length()
					- youkuSuffix.length());
			result = "http://player.youku.com/player.php/sid/" + id + "/v.swf";
		} else if (url.startsWith(openvPrefix) && url.endsWith(openvSuffix)) {
			String id = url.substring(openvPrefix.length(), url.length()
					- openvSuffix.length());
			result = "http://img.openv.tv/hd/swf/hd_player.swf?pid=hdmovie_"
					+ id
					+ "&q=tv=0,vtype=1,hd=1,random=8981212065,category=,channel=3&autostart=true&playerUseStatus=2";
		}
		Log.v(TAG,"swf is" + result);
		return result;
	}

	/**
	 * Reads at most maxLength bytes from the URL and turns each byte into one char, so multi-byte
	 * text is not decoded. Example: maxLength 3 on a body "hello" returns "hel". On a URL or I/O
	 * error the trace is printed and whatever was read so far is returned, possibly an empty
	 * string.
	 */
	public String getResult(String url, int maxLength) {
		int count = 0;
		StringBuffer result = new StringBuffer();
		try (InputStream is = (InputStream) new URL(url).getContent()) {
			int c = is.read();
			while (c != -1 && count < maxLength) {
				result.append((char) c);
				c = is.read();
				count++;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	/**
	 * Issues a GET and, after any redirects the client followed, rebuilds the final URL from the
	 * request and host stored in the context. A non-200 status is thrown and caught right here, so
	 * it is only printed, and the URL is still read from the context.
	 */
	public String getRedirectedUrl(String url) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(url);
		HttpContext context = new BasicHttpContext();
		try {
			HttpResponse response = httpClient.execute(httpget, context);
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException(response.getStatusLine().toString());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// the context holds the last request and host after any redirects
		HttpUriRequest currentReq = (HttpUriRequest) context.getAttribute("http.request");
		HttpHost currentHost = (HttpHost) context.getAttribute("http.target_host");
		String currentUrl = currentHost.toURI() + currentReq.getURI();
		Log.v(TAG, "real flv is at " + currentUrl);
		return currentUrl;
	}

	public void setLocalActivityManager(
			LocalActivityManager localActivityManager) {
		this.localActivityManager = localActivityManager;
	}

	public LocalActivityManager getLocalActivityManager() {
		return localActivityManager;
	}

	public void setTabStyle(TextView t) {
		TabUtil.setTabStyle(this, t);
	}

	public String getSourceName(String sourceUrl) {
	    String result = sourceUrl;
		URI uri = URI.create(sourceUrl);
		if (uri != null) {
			String host = uri.getHost();
			int lastIndex = host.lastIndexOf('.');
			int firstIndex = host.indexOf('.');
			if (lastIndex != -1 && firstIndex != -1 && firstIndex < lastIndex) {
				result = host.substring(firstIndex + 1);
			}
		}
		Log.v(TAG,"sourceUrl " + sourceUrl + " is at " + result);
		return result;
	}
	
    /**
     * Only passes the change to the platform; nothing on screen is rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.assetmenu, menu);
        return true; 
    }
    
    /**
     * The three listeners ignore their view argument, so a null result from findViewById on a menu
     * id does not matter.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case R.id.menu_refresh:
            refreshListener.onClick(findViewById(R.id.menu_refresh));
            result = true;
            break;
        case R.id.menu_favorites:
            favoritesListener.onClick(findViewById(R.id.menu_favorites));
            result = true;
            break;
        case R.id.menu_share:
            shareListener.onClick(findViewById(R.id.menu_share));
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    /**
     * The usage count is updated before super.onResume, and the analytics resume and the update
     * check follow it.
     */
    @Override
    protected void onResume() {
        StatisticsUtil.updateCount(_context);
        super.onResume();
        MobclickAgentWrapper.onResume(this);
        NavigationBar.checkUpdate(this);
    }
   
    /**
     * Pairs with onResume so that each analytics resume has a matching pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgentWrapper.onPause(this);
    }
}
