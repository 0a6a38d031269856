/*
 * Exercises the list screens under Robolectric against the backend that TestSupport.backend()
 * prepares: guide and ranking tabs, paging, filters, search, retries and the hand-off from a row
 * to its detail screen. Most tests build an activity, then block in loaded until the status line
 * shows an exact range such as 1-20/62, because loads finish on other threads. Rows are read back
 * through the list adapter, and their full assets through VideoAssetMap. assertRowsAsBackend
 * compares the shown keys with the backend's own pages, so any change to paging or ordering shows
 * up there.
 */
package com.allavel.guideapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.allavel.common.HtmlUtil;
import com.allavel.common.SimpleVideoAsset;
import com.allavel.common.VerticalSeekBar;
import com.allavel.common.VideoAsset;
import com.allavel.common.VideoAssetMap;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Browsing the lists against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowsingTest {

	@Before
	public void setUp() {
		TestSupport.backend();
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * type may be null, as the paging and unreachable-list tests pass it.
	 */
	static AssetListActivity list(String url, String type) {
		return Robolectric.buildActivity(AssetListActivity.class, new Intent().putExtra("listurl", url).putExtra("assettype", type)).setup().get();
	}

	/** Waits until the status line reads 已加载RANGE条资源。 and stays so, no load pending. */
	static AssetListActivity loaded(Activity a, String range) {
		// For range "1-20/62", the status must read 已加载1-20/62条资源。 and the page label must start
		// with 第.
		BooleanSupplier shown = () -> text(a, R.id.Loading).startsWith("第") && ("已加载" + range + "条资源。").equals(text(a, R.id.Status));
		TestSupport.waitFor(shown);
		// a reload started before (e.g. by the category spinner's first selection) may still answer
		long settled = System.currentTimeMillis() + 300;
		// After the first match, the condition must hold again once at least 300 ms have passed,
		// so a later reload that changes the status makes this wait longer instead of returning
		// early.
		TestSupport.waitFor(() -> System.currentTimeMillis() > settled && shown.getAsBoolean());
		return (AssetListActivity) a;
	}

	static AssetListActivity tab(Activity tabs, int i) {
		((TabActivity) tabs).getTabHost().setCurrentTab(i);
		// Switching the tab makes its activity current, so the manager returns the list shown on
		// tab i.
		return (AssetListActivity) ((TabActivity) tabs).getLocalActivityManager().getCurrentActivity();
	}

	static SimpleVideoAsset row(AssetListActivity a, int i) {
		return (SimpleVideoAsset) a.getListAdapter().getItem(i);
	}

	static VideoAsset asset(AssetListActivity a, int i) {
		// The row's key and type look up the full asset in VideoAssetMap, which the filter and
		// colour checks read.
		return VideoAssetMap.instance().getAsset(row(a, i).getAssetKey(), row(a, i).getAssetType(), a.getApplication());
	}

	/** Opens the screen the row started; it finds its asset again through VideoAssetMap. */
	static AssetActivity open(AssetListActivity from, int position, Class<? extends AssetActivity> screen) {
		// The click starts the next screen; peek leaves the intent in the queue, so later reads
		// still see it.
		from.getListView().performItemClick(null, position, position);
		Intent next = shadowOf(from).peekNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		// Building the screen from that intent and checking that it did not finish proves it found
		// its asset again.
		AssetActivity a = Robolectric.buildActivity(screen, next).setup().get();
		assertFalse(a.isFinishing());
		assertEquals(row(from, position).getAssetKey(), a.getAsset().getAssetKey());
		return a;
	}

	static void filter(AssetListActivity a, int spinner, int position, String range, Predicate<VideoAsset> matches) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		// The spinner change just above starts a reload; the range fixes the expected row count
		// before each row is tested.
		loaded(a, range);
		for (int i = 0; i < a.getListAdapter().getCount(); i++) {
			assertTrue(matches.test(asset(a, i)));
		}
	}

	/** The row keys of the list, and those of the backend's answers to its URL's pages, in order. */
	static void assertRowsAsBackend(AssetListActivity a) throws IOException {
		StringBuilder expected = new StringBuilder(), shown = new StringBuilder();
		// Requests one backend page per 20 shown rows by rewriting start=0 in the list URL, so 40
		// rows fetch start=0 and start=20. Keys come from key="..." attributes, so the comparison
		// covers order as well as membership.
		for (int start = 0; start < a.getListAdapter().getCount(); start += 20) {
			Matcher m = Pattern.compile(" key=\"([^\"]+)\"").matcher(HtmlUtil.getHtml(a.getIntent().getStringExtra("listurl").replace("start=0", "start=" + start)));
			while (m.find()) {
				expected.append(m.group(1)).append(' ');
			}
		}
		for (int i = 0; i < a.getListAdapter().getCount(); i++) {
			shown.append(row(a, i).getAssetKey()).append(' ');
		}
		assertEquals(expected.toString(), shown.toString());
	}

	static void back(Activity a) {
		// Sends a key down and then a key up, as a real press does; idle then runs whatever the
		// key handling posted.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestSupport.idle();
	}

	@Test
	public void guideTabsShowTheirFirstPage() throws IOException {
		TestSupport.downloadService();
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		// The expected ranges of the three tabs, one each for asset types 10, 11 and 12.
		String[] ranges = { "1-12/12", "1-6/6", "1-5/5" };
		Set<Integer> colours = new HashSet<Integer>();
		for (int t = 0; t < 3; t++) {
			AssetListActivity a = loaded(tab(guide, t), ranges[t]);
			assertEquals("第1页 ", text(a, R.id.Loading));
			assertRowsAsBackend(a);
			for (int i = 0; i < a.getListAdapter().getCount(); i++) {
				View v = a.getListAdapter().getView(i, null, a.getListView());
				VideoAsset asset = asset(a, i);
				assertEquals("" + (10 + t), asset.getAssetType());
				assertEquals(asset.getAssetName(), text(v, R.id.toptext));
				assertEquals(asset.getOrigin() + "  " + asset.getCategory(), text(v, R.id.categorytext));
				double rate = asset.getVote();
				// A negative vote shows as a dash; otherwise the rate is truncated to a percent,
				// so 0.756 shows 75%.
				assertEquals(rate < 0 ? "-" : (int) (rate * 100) + "%", text(v, R.id.bottomtext));
				// A rate of 0.6 or more uses the good colour, from 0 up to below 0.6 the bad
				// colour, and a negative rate white; 0.6 itself counts as good.
				int colour = rate >= 0.6 ? R.color.good_vote_color : rate >= 0 ? R.color.bad_vote_color : R.drawable.white;
				assertEquals(a.getResources().getColor(colour), ((TextView) v.findViewById(R.id.bottomtext)).getCurrentTextColor());
				colours.add(colour);
			}
		}
		// All three colour cases must occur across the tabs, so the data covers each branch.
		assertEquals(3, colours.size());
	}

	@Test
	public void pagingFollowsSeekBarRefreshAndScrolling() {
		// every series' episodes: 62 rows, four pages
		AssetListActivity a = loaded(list(str(R.string.episodeslist), null), "1-20/62");
		VerticalSeekBar bar = a.findViewById(R.id.verticalSeekBar);
		// Three quarters down the bar lands on page 3 of 4; max keeps the point usable when the
		// bar has no laid-out height.
		float page3 = 0.75f * Math.max(bar.getHeight(), 1);
		for (int r = 0; r < 2; r++) {
			bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, page3, 0));
			bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, page3, 0));
			// page 3 replaces the rows; its first row, shown at the top, loads page 2 above it
			loaded(a, "21-60/62");
			// Page 3 plus page 2 loaded above it make 40 rows.
			assertEquals(40, a.getListAdapter().getCount());
			assertEquals("第2页 ", text(a, R.id.Loading));
			a.getListView().setSelection(5);
			TestSupport.idle();
			// The first round refreshes through the button and the second through the menu; both
			// must return to page 1.
			if (r == 0) {
				a.findViewById(R.id.refresh_button).performClick();
			} else {
				shadowOf(a).clickMenuItem(R.id.menu_refresh);
			}
			loaded(a, "1-20/62");
			assertEquals("第1页 ", text(a, R.id.Loading));
		}
		// showing the last row loads the next page
		a.getListView().setSelection(19);
		// Row 19 is the last row of page 1, so selecting it appends page 2, giving rows 1-40.
		loaded(a, "1-40/62");
		assertEquals("第2页 ", text(a, R.id.Loading));
	}

	@Test
	public void episodeListStartsAtItsFirstPageAndLoadsEachNextPageOnce() throws IOException {
		// an episode list loads in onStart; onResume must not load a second page over it
		Intent episodes = new Intent().putExtra("listurl", str(R.string.episodeslist)).putExtra("onlyepisodes", true);
		AssetListActivity a = loaded(Robolectric.buildActivity(AssetListActivity.class, episodes).setup().get(), "1-20/62");
		assertEquals("第1页 ", text(a, R.id.Loading));
		assertRowsAsBackend(a);
		// the last row drawn again before the next page answers
		a.getListAdapter().getView(19, null, a.getListView());
		a.getListAdapter().getView(19, null, a.getListView());
		loaded(a, "1-40/62");
		assertRowsAsBackend(a);
	}

	@Test
	public void unreachableListShowsNetworkProblemAndMoreDataRetries() {
		// Port 1 on localhost refuses connections, so every load fails.
		AssetListActivity a = list("http://127.0.0.1:1/select?q=*%3A*&start=0&rows=20", null);
		Button more = a.findViewById(R.id.moreData);
		for (int i = 0; i < 2; i++) {
			TestSupport.waitFor(() -> more.getVisibility() == View.VISIBLE);
			assertEquals(str(R.string.network_problem), ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
			// A click hides the button at once and retries; the next failure shows the button
			// again along with the toast.
			more.performClick();
			assertEquals(View.GONE, more.getVisibility());
		}
	}

	@Test
	public void filtersReloadWithMatchingRows() {
		AssetListActivity m = loaded(list(str(R.string.latestmovielist), "10"), "1-12/12");
		// Each spinner position selects one value, and every row shown afterwards must have it.
		filter(m, R.id.yearSelect, 1, "1-3/3", v -> v.getAssetYear() == 2011);
		filter(m, R.id.originSelect, 1, "1-2/2", v -> "内地".equals(v.getOrigin()));
		filter(m, R.id.categorySelect, 1, "1-1/1", v -> "动作".equals(v.getCategory()));
		// a variety show's year is that of its newest episode (lastmodifytimestamp); its categories are regions
		AssetListActivity z = loaded(list(str(R.string.latestzongyilist), "12"), "1-5/5");
		filter(z, R.id.yearSelect, 2, "1-2/2", v -> v.getAssetYear() == 2010);
		filter(z, R.id.categorySelect, 2, "1-1/1", v -> "港台".equals(v.getCategory()));
	}

	@Test
	public void backOnceHintsTwiceLeaves() {
		TestSupport.downloadService();
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
		loaded(tab(guide, 0), "1-12/12");
		back(guide);
		// The first back press only shows the hint and keeps the screen open.
		assertEquals("再按一次返回程序退出。", ShadowToast.getTextOfLatestToast());
		assertFalse(guide.isFinishing());
		back(guide);
		// the tab's activity passes its finish on to GuideActivity
		assertTrue(guide.isFinishing());
	}

	@Test
	public void menuBackLeavesTheList() {
		AssetListActivity a = loaded(list(str(R.string.latesttvlist), "11"), "1-6/6");
		shadowOf(a).clickMenuItem(R.id.menu_back);
		assertTrue(a.isFinishing());
	}

	@Test
	public void movieRowOpensItsDetailScreen() {
		open(loaded(list(str(R.string.latestmovielist), "10"), "1-12/12"), 0, EpisodeAssetActivity.class);
	}

	@Test
	public void seriesRowOpensItsEpisodesWhichOpenWithTheirList() {
		AssetActivity series = open(loaded(list(str(R.string.latesttvlist), "11"), "1-6/6"), 0, MovieAssetActivity.class);
		// The series screen holds its episodes in a local activity named episodesTab.
		AssetListActivity eps = loaded(series.getLocalActivityManager().getActivity("episodesTab"), "1-6/6");
		assertEquals("时空特工 第3集", text(eps.getListAdapter().getView(2, null, eps.getListView()), R.id.toptext));
		Intent next = open(eps, 2, EpisodeAssetActivity.class).getIntent();
		// The episode screen receives every episode key of the list together with the clicked
		// index.
		assertArrayEquals(new String[] { "18_1", "18_2", "18_3", "18_4", "18_5", "18_6" }, next.getStringArrayExtra("assetKeys"));
		assertEquals(2, next.getIntExtra("position", -1));
	}

	@Test
	public void rankingTabsShowTheirLists() {
		RankingActivity ranking = Robolectric.buildActivity(RankingActivity.class).setup().get();
		String[] ranges = { "1-12/12", "1-6/6", "1-5/5", "1-20/23", "1-20/23" };
		for (int t = 0; t < 5; t++) {
			AssetListActivity a = loaded(tab(ranking, t), ranges[t]);
			// the first three: one asset type each, by good rate
			for (int i = 1; t < 3 && i < a.getListAdapter().getCount(); i++) {
				// Only the first three tabs get these type and non-increasing vote checks; the
				// last two are checked for their range only.
				assertEquals("" + (10 + t), row(a, i).getAssetType());
				assertTrue(row(a, i - 1).getVote() >= row(a, i).getVote());
			}
		}
	}

	@Test
	public void searchListsTheAssetsOfTheQuery() {
		// Two assets match this query, in the order asserted below.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Tom+Hanks");
		AssetListActivity a = loaded(Robolectric.buildActivity(SearchActivity.class, search).setup().get(), "1-2/2");
		assertEquals("星际航线", row(a, 0).getDisplayName());
		assertEquals("Happy Road", row(a, 1).getDisplayName());
	}
}
