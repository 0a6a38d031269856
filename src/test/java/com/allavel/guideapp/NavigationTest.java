/*
 * Drives the start screen, the bottom bar and its more menu, search routing, the update check and
 * statistics reports against the local backend. The backend's /records?kind= endpoint returns
 * every report received so far, including reports from earlier tests, so tests take a count before
 * acting and compare it afterwards. Which tab is highlighted is read from the resource id that
 * each tab's background drawable was created from, and the menu state from NavigationBar's static
 * fields.
 */
package com.allavel.guideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.allavel.common.HtmlUtil;
import com.allavel.common.StatisticsUtil;
import com.allavel.common.UpdateUtil;
import com.allavel.ksfamily.KSFamilyListActivity;
import com.allavel.other.PreferenceSettingActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start screen, the bottom bar, its more menu, and the reports to the backend.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Before
	public void setUp() {
		// Binds DownloadService for the screens these tests open.
		TestSupport.backend();
		TestSupport.downloadService();
	}

	/**
	 * Returns the backend's JSON array of reports of one kind; any failure becomes an
	 * AssertionError, so the test fails at the call.
	 */
	static JSONArray records(String kind) {
		try {
			return new JSONArray(HtmlUtil.getHtml("http://127.0.0.1:8765/records?kind=" + kind));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Looks the tab up through the static NavigationBar.tv_index, so it reads the bar that this
	 * view belongs to; a name ending in _h marks the highlighted drawable.
	 */
	static int background(int id) {
		return shadowOf(NavigationBar.tv_index.getRootView().findViewById(id).getBackground()).getCreatedFromResId();
	}

	/**
	 * Turns a started intent into the class its component names, so it can be compared with screen
	 * classes.
	 */
	static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void startShowsThreeTabsFirstPageBarAndAd() throws Exception {
		// The count is taken before the activity starts, because activation reports from earlier
		// tests stay on the backend.
		final int before = records("active").length();
		final GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
		TestSupport.waitFor(() -> TestSupport.screenText(activity).contains("已加载"));
		String text = TestSupport.screenText(activity);
		// The three category tabs come first in screen text order.
		assertTrue(text, text.startsWith("电影\n电视剧\n综艺\n"));
		assertTrue(text, text.contains("已加载1-12/12条资源。\n第1页"));
		// the ad, then the bar (badges may follow a tab when a user is still signed in)
		assertTrue(text, text.matches("(?s).*已加载.*广告\n首页\n收藏\n(\\d+\\+?\n)?下载\n排行\n更多\n(\\S+\n)?"));
		// On the start screen the index tab uses its highlighted drawable and the rank tab its
		// plain one.
		assertEquals(R.drawable.bar_index_h, background(R.id.v_bottom_index));
		assertEquals(R.drawable.bar_rank, background(R.id.v_bottom_rank));
		// the activation goes out once, with the partner (the backend keeps earlier tests' records)
		TestSupport.waitFor(() -> records("active").length() > before);
		// getJSONObject(before) is the first record added since the count was taken, and it must
		// carry the partner value.
		assertEquals("local", records("active").getJSONObject(before).getString("partner"));
		// Once app_active is stored, a second GuideActivity must not report again; the 300 ms
		// sleep gives a repeated request time to reach the backend before the count is compared.
		TestSupport.waitFor(() -> activity.getSharedPreferences(activity.getString(R.string.prefs_name), 0).getBoolean("app_active", false));
		Robolectric.buildActivity(GuideActivity.class).setup();
		Thread.sleep(300);
		assertEquals(before + 1, records("active").length());
	}

	@Test
	public void barTabsOpenTheirScreensSelected() {
		RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class).setup().get();
		// Opening the ranking screen highlights the rank tab.
		assertEquals(R.drawable.bar_rank_h, background(R.id.v_bottom_rank));
		int[] tabs = { R.id.v_bottom_index, R.id.v_bottom_favorite, R.id.v_bottom_down };
		Class<?>[] screens = { GuideActivity.class, MyKSActivity.class, DownloadServiceActivity.class };
		for (int i = 0; i < tabs.length; i++) {
			ranking.findViewById(tabs[i]).performClick();
			// Each click queues one started intent, and getNextStartedActivity takes it off the
			// queue, so each check sees only its own tab's intent.
			assertEquals(screens[i], classOf(shadowOf((Activity) ranking).getNextStartedActivity()));
		}
		DownloadServiceActivity down = Robolectric.buildActivity(DownloadServiceActivity.class).setup().get();
		assertEquals(R.drawable.bar_down_h, background(R.id.v_bottom_down));
		down.findViewById(R.id.v_bottom_rank).performClick();
		assertEquals(RankingActivity.class, classOf(shadowOf(down).getNextStartedActivity()));
	}

	@Test
	public void moreMenuOpensSettingsAndFamilyAndMenuKeyClosesIt() {
		Activity activity = Robolectric.buildActivity(RankingActivity.class).setup().get();
		// Menu item 1 has to open settings with SystemConfigFilter set; item 3 opens the family
		// list.
		UserTest.openMenuItem(activity, 1);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreferenceSettingActivity.class, classOf(settings));
		assertTrue(settings.getBooleanExtra("SystemConfigFilter", false));
		UserTest.openMenuItem(activity, 3);
		assertEquals(KSFamilyListActivity.class, classOf(shadowOf(activity).getNextStartedActivity()));

		activity.findViewById(R.id.v_bottom_more).performClick();
		// The more popup shows a grid of six items.
		assertEquals(6, NavigationBar.menuGrid.getAdapter().getCount());
		assertTrue(NavigationBar.popupWindow.isShowing());
		TestSupport.idle();
		// After the idle call, a MENU key press sent to the grid has to close the popup.
		NavigationBar.menuGrid.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(!NavigationBar.popupWindow.isShowing());
	}

	@Test
	public void searchButtonAsksTheSearchThatTheManifestRoutesToSearchActivity() throws Exception {
		GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
		// Besides the click, the test checks that the manifest names .SearchActivity as
		// default_searchable and that ACTION_SEARCH inside this package resolves to
		// SearchActivity.
		activity.findViewById(R.id.imgbtnsearch).performClick();
		PackageManager pm = activity.getPackageManager();
		assertEquals(".SearchActivity", pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData
				.getString("android.app.default_searchable"));
		ActivityInfo search = pm.queryIntentActivities(new Intent(Intent.ACTION_SEARCH).setPackage(activity.getPackageName()), 0).get(0).activityInfo;
		assertEquals(SearchActivity.class.getName(), search.name);
	}

	@Test
	public void updateIsOfferedOnlyWhenTheBackendHasANewerVersion() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// With versionCode 2 no dialog appears, and with 1 a dialog names version 1.1, so the
		// backend offers an update only to versions below 2.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).versionCode = 2;
		ShadowAlertDialog.reset();
		// The static checked flag is reset before each call, so both checkUpdate calls start from
		// the same state.
		ReflectionHelpers.setStaticField(UpdateUtil.class, "checked", false);
		UpdateUtil.checkUpdate(activity);
		// No dialog is expected here, and waitFor would fail the test on timeout, so a fixed sleep
		// gives the check time to answer first.
		Thread.sleep(500);
		TestSupport.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(pkg).versionCode = 1;
		ReflectionHelpers.setStaticField(UpdateUtil.class, "checked", false);
		UpdateUtil.checkUpdate(activity);
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("1.1"));
	}

	@Test
	public void usageAndAssetStatisticsReachTheBackend() throws Exception {
		int before = records("statistics").length();
		// Two reports are sent, the usage count and one asset statistic, so the test waits for at
		// least two new records and then finds the asset's itemid among them.
		StatisticsUtil.updateCount(RuntimeEnvironment.getApplication());
		HtmlUtil.statistics("10", 424, 424242, "android", "guide", "2", RuntimeEnvironment.getApplication());
		TestSupport.waitFor(() -> records("statistics").length() >= before + 2);
		assertTrue(records("statistics").toString().contains("\"itemid\":\"424242\""));
	}
}
