/*
 * Drives the bottom navigation bar that several activities share. setup binds the five bar
 * TextViews of the given activity into static fields and wires each one to start its activity. It
 * also opens a six-item grid popup from the "more" entry, highlights the current tab and adds an
 * ad view. The static fields and counters are shared by every caller, so the bar fields refer to
 * the most recently set-up screen. checkUpdate asks the favorite and message services for counts,
 * and their callbacks cache the counts and post badge updates to myViewUpdateHandler; setup reads
 * the cached counts when a later screen is built.
 */
package com.allavel.guideapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.eventadapter.GmAdWhirlEventHandler;
import com.allavel.common.Log;
import com.allavel.common.StatisticsUtil;
import com.allavel.ksfamily.KSApp;
import com.allavel.ksfamily.KSFamilyListActivity;
import com.allavel.other.KSAboutActivity;
import com.allavel.other.KSHelpActivity;
import com.allavel.other.PreferenceSettingActivity;
import com.allavel.user.UserService;
import com.allavel.user.favorite.UserFavoriteService;
import com.allavel.user.message.UserMessageService;

import java.util.ArrayList;
import java.util.HashMap;

public class NavigationBar {
	private static String TAG = "NavigationBar";

	/**
	 * Set by setup and read by selectMainBar, so selectMainBar must not run before setup has bound
	 * them.
	 */
	public static TextView tv_index, tv_more, tv_favorite, tv_down, tv_rank;
	static GridView menuGrid;
	/**
	 * Order matters: a name's grid position selects the action in the item click handler, and each
	 * name pairs with the image at the same index.
	 */
	static String[] menu_name_array = { "用户", "设置", "搜索", "家族", "帮助", "关于" };
	static int[] menu_image_array = { R.drawable.menu_user,
			R.drawable.menu_syssettings, R.drawable.menu_search,
			R.drawable.menu_inputurl,
			R.drawable.menu_help
			, R.drawable.menu_clearmainpagedata };

	/**
	 * Only the latest popup is kept; the item and key handlers dismiss whichever popup this field
	 * holds.
	 */
	static PopupWindow popupWindow = null;

	/**
	 * Counts cached from the last service callbacks, so a screen set up later can show the badges
	 * without waiting for a new check.
	 */
	private static int messageCount = 0;
	private static int favCount = 0;

	/**
	 * Posting moves the badge change onto the thread of the Looper that was current when this
	 * handler was built. what carries the badge view id, obj the activity to look it up in, and
	 * arg1 the count. Counts above nine keep the number and add a plus, so 12 shows "12+". A view
	 * that is not found is skipped.
	 */
	static Handler myViewUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Activity context = (Activity) msg.obj;
			TextView updateText = (TextView) context.findViewById(msg.what);
			if (updateText != null) {
				updateText.setVisibility(View.VISIBLE);

				if (msg.arg1 > 9) {
					updateText.setText(msg.arg1 + "+");
				} else {
					updateText.setText(msg.arg1 + "");
				}
			}

			super.handleMessage(msg);
		}
	};

	public static void setup(final Activity context) {
		tv_index = (TextView) context.findViewById(R.id.v_bottom_index);
		tv_more = (TextView) context.findViewById(R.id.v_bottom_more);
		tv_favorite = (TextView) context.findViewById(R.id.v_bottom_favorite);
		tv_down = (TextView) context.findViewById(R.id.v_bottom_down);
		tv_rank = (TextView) context.findViewById(R.id.v_bottom_rank);

		TextView favText = (TextView) context.findViewById(R.id.v_update_favorite);

		if (favCount > 0) {
			favText.setVisibility(View.VISIBLE);

			if (favCount > 9) {
				favText.setText(favCount + "+");
			} else {
				favText.setText(favCount + "");
			}
		}
		else {
			favText.setVisibility(View.GONE);
		}

		TextView messageText = (TextView) context
				.findViewById(R.id.v_update_message);

		// The message badge is only shown or hidden here; only the handler sets its number.
		if (messageCount > 0) {
			messageText.setVisibility(View.VISIBLE);
		} else {
			messageText.setVisibility(View.GONE);
		}

		tv_index.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.v(TAG, "invoking content");
				Intent intent = new Intent();
				intent.setClass(context, GuideActivity.class);
				context.startActivity(intent);
			}
		});

		tv_favorite.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.v(TAG, "invoking favorites");
				
				Intent intent = new Intent();
				intent.setClass(context, MyKSActivity.class);
				// CLEAR_TOP brings an existing MyKSActivity on the back stack forward and finishes
				// the activities above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		});

		tv_down.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.v(TAG, "invoking profile");

				Intent intent = new Intent();
				intent.setClass(context, DownloadServiceActivity.class);
				context.startActivity(intent);

			}
		});

		tv_rank.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Log.v(TAG, "invoking ranking");

				Intent intent = new Intent();
				intent.setClass(context, RankingActivity.class);
				context.startActivity(intent);

			}
		});

		tv_more.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// A new menu view, adapter and popup are built on every tap, so the first item's
				// icon reflects the current messageCount.
				ViewGroup menuView = (ViewGroup) ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.gridview_pop, null, true);

				menuGrid = (GridView) menuView.findViewById(R.id.menuGridChange);

				menuGrid.setAdapter(getMenuAdapter(menu_name_array,
						menu_image_array, context));

				menuGrid.requestFocus();

				menuGrid.setOnItemClickListener(new OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent();

						// Positions follow menu_name_array: 0 starts login, 1 opens settings with
						// the SystemConfigFilter extra, 2 the search UI, 3 the family list, 4 help
						// and 5 about. Help and about receive a serialized KSApp under
						// "ksAppInfo".
						if (position == 0) {
							UserService userService = UserService.getInstance();
							userService.login(context, context.getString(R.string.loginHomeActivity));
						} else if (position == 1) {
							intent.setClass(context,
									PreferenceSettingActivity.class);
							intent.putExtra("SystemConfigFilter", true);
							context.startActivity(intent);
						} else if (position == 2) {
							context.onSearchRequested();

						} else if (position == 3) {
							intent.setClass(context,
									KSFamilyListActivity.class);
						    context.startActivity(intent);
						    
						} else if (position == 4) {
							intent.setClass(context, KSHelpActivity.class);
							
							KSApp ksApp = new KSApp();
							ksApp.setAppname(context.getString(R.string.app_name));
					    	ksApp.setAppicon(R.drawable.kstogo);
					    	
							Bundle mBundle = new Bundle();
							mBundle.putSerializable("ksAppInfo", ksApp);
							intent.putExtras(mBundle);
							
							context.startActivity(intent);
						} else if (position == 5) {
							intent.setClass(context, KSAboutActivity.class);

							KSApp ksApp = new KSApp();
							ksApp.setAppname(context.getString(R.string.app_name));
							ksApp.setPartner(context.getString(R.string.partner));
							ksApp.setAppicon(context.getApplicationInfo().icon);
							ksApp.setDescription(context.getString(R.string.app_description));

							// If the package lookup fails, the package name and version name fall
							// back to empty strings and the version code is left unset.
							try {
							    ksApp.setPackagename(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName);
							    ksApp.setVersioncode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
							    ksApp.setVersionname(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
							} catch (PackageManager.NameNotFoundException e) {
								ksApp.setPackagename("");
								ksApp.setVersionname("");
							}

							Bundle mBundle = new Bundle();
							mBundle.putSerializable("ksAppInfo", ksApp);
							intent.putExtras(mBundle);
							context.startActivity(intent);
						}
						// Runs for every position, so the popup closes once the chosen action has
						// been started.
						popupWindow.dismiss();
					}
				});

				menuGrid.setOnKeyListener(new OnKeyListener() {
					public boolean onKey(View v, int keyCode, KeyEvent event) {

						switch (keyCode) {
						case KeyEvent.KEYCODE_MENU:
							if (popupWindow != null && popupWindow.isShowing()) {
								popupWindow.dismiss();
							}
							break;
						default:
							break;
						}
						// Returning true consumes every key that reaches the grid, not just MENU.
						return true;
					}
				});

				popupWindow = new PopupWindow(menuView,
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, true);
				// A background drawable is set so the focusable popup also closes on an outside
				// touch or the back key.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				popupWindow.showAtLocation(
						(View) context.findViewById(R.id.navigation),
						Gravity.BOTTOM, 0, 0);
				popupWindow.update();
			}
		});

		// Highlighting needs the tv_ fields bound above.
		selectMainBar(context);

		StatisticsUtil.updateCount(context);
		
		// ad start..
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		RelativeLayout adLayout = (RelativeLayout)context.findViewById(R.id.ADBottomLayout);
		// Only layouts that contain ADBottomLayout get an ad, which fills the width of that
		// layout.
		if (adLayout != null) {
			View adView = createADView(context);
			adLayout.addView(adView, lp);
		}
		// ad end..
	}

	public static View createADView(Activity activity) {

		// The ad layout is keyed by the adwhirl_id string. Storing the event handler as the view's
		// tag keeps it reachable for as long as the view is.
		AdWhirlLayout adView = new AdWhirlLayout(activity, activity.getString(R.string.adwhirl_id));
		GmAdWhirlEventHandler eventHandler = new GmAdWhirlEventHandler(adView, null);
		adView.setTag(eventHandler);
		return adView;
	}

	public static void selectMainBar(Activity context) {
		// Every tab is first reset to its plain background, then at most one gets its highlighted
		// version, chosen by the activity's class. The more tab is never highlighted, and any
		// other activity leaves all five plain.
		tv_index.setBackgroundResource(R.drawable.bar_index);
		tv_more.setBackgroundResource(R.drawable.bar_more);
		tv_favorite.setBackgroundResource(R.drawable.bar_favorite);
		tv_down.setBackgroundResource(R.drawable.bar_down);
		tv_rank.setBackgroundResource(R.drawable.bar_rank);

		if (context instanceof GuideActivity) {
			tv_index.setBackgroundResource(R.drawable.bar_index_h);
		} 
		else if (context instanceof RankingActivity) {
				tv_rank.setBackgroundResource(R.drawable.bar_rank_h);
		} 
		else if (context instanceof DownloadServiceActivity) {
			tv_down.setBackgroundResource(R.drawable.bar_down_h);
			
		} 
		else if (context instanceof MyKSActivity) {
			tv_favorite.setBackgroundResource(R.drawable.bar_favorite_h);
		} 
	}

	public static void checkUpdate(final Activity context) {
		// The favorite check is skipped on MyKSActivity itself.
		if (!(context instanceof MyKSActivity))
			UserFavoriteService.getInstance().checkFavorite(context.getString(R.string.appcode), context, new UserFavoriteService.NavBCallback() {

				public void taskFinished(int count) {
					// A count of -1 leaves the cached favorite count unchanged. Only a positive
					// count posts a badge update, so a zero never hides a badge already on screen.
					if (count > -1)
						favCount = count;

					if (count > 0) {
						Message m = Message
								.obtain(myViewUpdateHandler);
						m.what = R.id.v_update_favorite;
						m.obj = context;
						m.arg1 = count;
						m.sendToTarget();
					}

				}
			});

		UserMessageService userMessageService = UserMessageService
				.getInstance();
		userMessageService.poll(context, new UserMessageService.NavBCallback() {

					public void taskFinished(int count) {
						if (count > 0) {
							Message m = Message
									.obtain(myViewUpdateHandler);
							m.what = R.id.v_update_message;
							m.obj = context;
							m.arg1 = count;
							m.sendToTarget();
						}
						
						// Unlike favCount, messageCount takes every result, even zero or negative
						// ones. Either of those hides the badge and restores the first menu item's
						// own icon on the next setup.
						messageCount = count;
					}
				});
	}

	static ListAdapter getMenuAdapter(String[] menuNameArray,
			int[] menuImageArray, Activity context) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// The first item shows the mail icon instead of its own while messageCount is
			// positive. The image array must be at least as long as the name array.
			if (i == 0 && messageCount > 0)
				map.put("itemImage", R.drawable.mail);
			else
				map.put("itemImage", menuImageArray[i]);
			map.put("itemText", menuNameArray[i]);
			data.add(map);
		}
		return new SimpleAdapter(context, data,
				R.layout.item_menu, new String[] { "itemImage", "itemText" },
				new int[] { R.id.item_image, R.id.item_text });

	}
}
