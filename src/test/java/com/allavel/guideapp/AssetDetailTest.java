/*
 * Drives the asset detail screens under Robolectric against the local HTTP server at SERVER. Each
 * test opens EpisodeAssetActivity or MovieAssetActivity by asset key and type, waits for their
 * background loads, then checks the screen text and the intents they start. Server state is read
 * back through helpers: votes and voteText rebuild the expected rating line, and record polls
 * /records for the newest request the app sent. This lets favourites, shares and history be
 * checked on the server side.
 */
package com.allavel.guideapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Xml;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavel.common.AssetList;
import com.allavel.common.AssetListSaxHandler;
import com.allavel.common.HtmlUtil;
import com.allavel.common.SiteUrls;
import com.allavel.user.UserService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AssetDetailTest {
	/**
	 * The vote, record and media URLs and the expected share links are all built from this
	 * address, so the server must listen here.
	 */
	static final String SERVER = "http://127.0.0.1:8765";

	@Before
	public void setUp() throws Exception {
		// Signing out first makes each test start unauthenticated, which the favourite test relies
		// on to see the login prompt.
		new UserTest().signOut();
		// What the list screen does: every asset it reads goes into VideoAssetMap.
		Xml.parse(new URL(SERVER + "/select?q=*%3A*&rows=200").openStream(), Xml.Encoding.UTF_8,
				new AssetListSaxHandler(RuntimeEnvironment.getApplication(), new AssetList()));
	}

	/** A site's page, as the stand-in's /playurls names it. */
	static String page(String site, int itemId) {
		return "http://v." + site + ".localhost:8765/page/" + site + "/" + itemId;
	}

	static <T extends AssetActivity> T open(Class<T> c, String key, String type) {
		// setup() runs create, start and resume, so the returned screen has already begun its
		// loads; callers then wait for their results.
		return Robolectric.buildActivity(c, new Intent().putExtra("assetKey", key).putExtra("assetType", type)).setup().get();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static JSONObject votes(String assetId) throws Exception {
		// Reads the current tally of a type-10 asset straight from the server, bypassing the app.
		return HtmlUtil.getJson(SERVER + "/vote?appcode=guide&assettype=10&type=0&assetid=" + assetId);
	}

	static String voteText(JSONObject v) throws Exception {
		// The int cast truncates: goodrate 0.756 with 3 good and 1 bad voters gives "75%/4人投票".
		return (int) (v.getDouble("goodrate") * 100) + "%/" + (v.getInt("goodvoter") + v.getInt("badvoter")) + "人投票";
	}

	static String extras(Intent intent, String... keys) {
		// Yields the short class name followed by each named extra, space-separated; an absent key
		// appends the text "null".
		StringBuilder s = new StringBuilder(intent.getComponent().getShortClassName());
		for (String key : keys)
			s.append(' ').append(intent.getExtras().get(key));
		return s.toString();
	}

	static void login(Activity activity) {
		// Submits fixed credentials through UserTest, then blocks until UserService reports the
		// session, so later clicks see a signed-in user.
		UserTest.submitLogin("alice", "alice123");
		TestSupport.waitFor(() -> UserService.getInstance().islogin(activity));
	}

	/** Waits until the stand-in's newest record of that kind holds each value in its field. */
	static void record(String kind, String... fieldValues) {
		// fieldValues are name/value pairs, and only the last element of the returned array is
		// checked, each field by substring. For record("history", "action", "2", "assetid", "3"),
		// the newest history entry must contain "2" in action and "3" in assetid. Any exception,
		// such as an empty array or an unreachable server, counts as not yet, and the poll
		// repeats.
		TestSupport.waitFor(() -> {
			try {
				JSONArray a = new JSONArray(HtmlUtil.getHtml(SERVER + "/records?kind=" + kind));
				boolean found = true;
				for (int i = 0; i < fieldValues.length; i += 2)
					found &= a.getJSONObject(a.length() - 1).getString(fieldValues[i]).contains(fieldValues[i + 1]);
				return found;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void detailShowsImageNameAndVoteBar() throws Exception {
		EpisodeAssetActivity movie = open(EpisodeAssetActivity.class, "3_0", "10");
		ImageView image = (ImageView) movie.findViewById(R.id.assetImage);
		// The image and the rating line are filled asynchronously, so both are awaited before
		// comparing.
		TestSupport.waitFor(() -> image.getDrawable() != null && text(movie, R.id.txtratingNum).length() > 0);
		assertEquals(voteText(votes("3")), text(movie, R.id.txtratingNum));
		assertTrue(TestSupport.screenText(movie).contains("星际航线\n"));

		EpisodeAssetActivity episode = open(EpisodeAssetActivity.class, "16_2", "11");
		TestSupport.waitFor(() -> text(episode, R.id.txtratingNum).length() > 0);
		// An episode with no votes shows this fixed text instead of a percentage.
		assertEquals("暂无投票", text(episode, R.id.txtratingNum));
		assertTrue(TestSupport.screenText(episode).contains("恋爱料理 第2集\n"));
	}

	@Test
	public void likeIsCountedSharedAndASecondVoteRefused() throws Exception {
		EpisodeAssetActivity activity = open(EpisodeAssetActivity.class, "7_0", "10");
		UserService.getInstance().login(activity);
		login(activity);
		TestSupport.waitFor(() -> text(activity, R.id.txtratingNum).length() > 0);
		// Taking the count before the click lets the assertion below require exactly one more good
		// vote.
		int good = votes("7").getInt("goodvoter");
		activity.findViewById(R.id.btnlike).performClick();
		SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_name), 0);
		// The preference keyed by the asset id appears once the vote has gone through, so it
		// serves as the completion signal.
		TestSupport.waitFor(() -> prefs.contains("7"));
		JSONObject after = votes("7");
		assertEquals(good + 1, after.getInt("goodvoter"));
		assertEquals(voteText(after), text(activity, R.id.txtratingNum));
		record("share", "username", "alice", "type", "1", "text", "疾风特警,好片");

		// A second vote, even the opposite one, must change only the label; comparing the whole
		// JSON proves the server tally stayed the same.
		activity.findViewById(R.id.btnnolike).performClick();
		TestSupport.idle();
		assertEquals("您已经投过票了", text(activity, R.id.txtratingNum));
		assertEquals(after.toString(), votes("7").toString());
	}

	@Test
	public void playSourcesOpenTheirPagesAndRecordHistory() throws Exception {
		EpisodeAssetActivity activity = open(EpisodeAssetActivity.class, "17_3", "11");
		// Waiting for the source count means the sources that the dialog lists have loaded.
		TestSupport.waitFor(() -> text(activity, R.id.numberOfSources).length() > 0);
		assertTrue(TestSupport.screenText(activity).contains("共3个播放源\n立即观看[优酷]\n"));
		activity.findViewById(R.id.morewebpagenowbutton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "youku.localhost", "tudou.localhost", "sina.localhost" }, shadowOf(dialog).getItems());
		// Item 2 is the third source, whose page must then be opened with ACTION_VIEW.
		shadowOf(dialog).clickOnItem(2);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + page("sina", 17003), view.getAction() + " " + view.getData());
		// an episode's history goes to its series, with the episode's index
		record("history", "action", "1", "assetid", "17", "itemid", "17000", "assetidx", "3");
	}

	@Test
	public void downloadResolvesThePageOrSaysItCannot() throws Exception {
		EpisodeAssetActivity activity = open(EpisodeAssetActivity.class, "3_0", "10");
		TestSupport.waitFor(() -> text(activity, R.id.numberOfSources).length() > 0);
		assertTrue(TestSupport.screenText(activity).contains("立即下载[优酷]\n"));
		activity.findViewById(R.id.moredownloadnowbutton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "优酷", "土豆" }, shadowOf(dialog).getItems());
		// Choosing the second site records a download history entry (action 2) and starts
		// DownloadServiceActivity with the resolved media URL in videoUrls.
		shadowOf(dialog).clickOnItem(1);
		record("history", "action", "2", "assetid", "3", "assetidx", "0");
		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(".DownloadServiceActivity 星际航线 tudou " + page("tudou", 3000) + " mp4 3 10 3000 [" + SERVER + "/media/3000/1.mp4]",
				extras(download, "videoName", "videoType", "refererPage", "fileType", "assetId", "assetType", "itemId", "videoUrls"));

		// A site not offered for this asset must end in the parse-failure toast rather than a
		// started download.
		activity.startDownload(new SiteUrls.SiteUrl(page("sina", 3000), "sina", "新浪"));
		TestSupport.waitFor(() -> activity.getString(R.string.flvcat_exception_parsefail).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void menuRefreshesAsksForLoginThenFavouritesAndShares() throws Exception {
		EpisodeAssetActivity activity = open(EpisodeAssetActivity.class, "13_2", "11");
		TestSupport.waitFor(() -> text(activity, R.id.txtratingNum).length() > 0 && text(activity, R.id.numberOfSources).length() > 0);
		// Keeps the old list object; after the refresh the list must be a different object, which
		// proves the sources were fetched again.
		Object sources = activity.siteUrls.getWebpageUrls();
		// A type-2 vote sent directly to the server changes the tally behind the app's back, so
		// only a real refresh can show the new text.
		HtmlUtil.getHtml(SERVER + "/vote?appcode=guide&assetid=13&assettype=11&type=2");
		String votes = voteText(votes("13"));
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		TestSupport.waitFor(() -> votes.equals(text(activity, R.id.txtratingNum)) && activity.siteUrls.getWebpageUrls() != sources);

		shadowOf(activity).clickMenuItem(R.id.menu_favorites);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("未登录您无法收藏这个内容,现在是否要登录?", shadowOf(ask).getTitle());
		// Accepting the prompt leads to login, and the helper then signs in before favouriting
		// again.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		login(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_favorites);
		TestSupport.waitFor(() -> "收藏成功!".equals(ShadowToast.getTextOfLatestToast()));
		// The favourite is stored under the series key 13_0 and the series name, even though the
		// screen shows episode 13_2.
		record("favorite", "username", "alice", "assetkey", "13_0", "name", "大宅门风云");
		record("share", "username", "alice", "type", "2", "text", "收藏了大宅门风云", "text", SERVER + "/w/11/13_0");

		shadowOf(activity).clickMenuItem(R.id.menu_share);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Unlike the favourite above, the shared link uses the episode key 13_2.
		assertEquals("大宅门风云 第2集 " + SERVER + "/w/11/13_2 From 视频指南(" + SERVER + ")", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void checkInOpensWithTheAssetsData() {
		EpisodeAssetActivity activity = open(EpisodeAssetActivity.class, "19_2", "12");
		activity.findViewById(R.id.btncheckin).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.allavel.other.CheckInActivity 19 19002 快乐周末 2011-01-15 zy0019 12 19_2 " + SERVER + "/image/19_2_big.png ",
				extras(intent, "assetid", "itemid", "assetname", "assetcode", "assettype", "assetKey", "bigimageurl", "username"));
	}

	@Test
	public void movieScreenShowsDetailsAndSearchesAPickedName() {
		// a resume without a stop (a dialog over the screen) builds nothing again
		MovieAssetActivity movie = Robolectric.buildActivity(MovieAssetActivity.class, new Intent().putExtra("assetKey", "3_0").putExtra("assetType", "10")).setup().pause().resume().get();
		String screen = TestSupport.screenText(movie);
		assertTrue(screen, screen.contains("星际航线\n导演：John Park\n主演：Tom Hanks/Anna Lee\n年份：2010\n类型：科幻\n来源：优酷/土豆/新浪\n飞船在远方星系迷航。\n"));
		movie.findViewById(R.id.search_dir_act_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "John Park", "Tom Hanks", "Anna Lee" }, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(1);
		Intent search = shadowOf(movie).getNextStartedActivity();
		// The picked name reaches the query with its space encoded as +.
		assertEquals(".SearchActivity Tom+Hanks " + Intent.ACTION_SEARCH, extras(search, "query") + " " + search.getAction());
	}

	@Test
	public void seriesScreensListTheirEpisodesAndRefreshTheirVotes() {
		// a variety show's episodes come newest first
		for (String[] c : new String[][] { { "13_0", "11", "大宅门风云\n剧集\n已加载1-8/8条资源。\n第1页 \n大宅门风云 第1集\n" },
				{ "19_0", "12", "快乐周末\n剧集\n已加载1-6/6条资源。\n第1页 \n快乐周末 2011-02-12\n" } }) {
			MovieAssetActivity series = open(MovieAssetActivity.class, c[0], c[1]);
			// Each series screen must list its episodes and fill its rating before the refresh
			// check.
			TestSupport.waitFor(() -> TestSupport.screenText(series).contains(c[2]) && text(series, R.id.txtratingNum).length() > 0);
			String votes = text(series, R.id.txtratingNum);
			((TextView) series.findViewById(R.id.txtratingNum)).setText("");
			// The rating was just cleared, so the wait below passes only once the refresh has
			// written it again.
			shadowOf(series).clickMenuItem(R.id.menu_refresh);
			TestSupport.waitFor(() -> votes.equals(text(series, R.id.txtratingNum)));
		}
	}

	@Test
	public void helpersReadSourcesPagesAndNames() {
		AssetActivity activity = open(EpisodeAssetActivity.class, "12_0", "10");
		// parse returns the page URLs from the playurls answer, in order.
		assertEquals(Arrays.asList(page("tudou", 12000), page("sina", 12000)), activity.parse(SERVER + "/playurls?assetid=12&itemid=12000&assettype=10"));
		// getSwf rewrites a page of this form to its player URL; the check below shows that other
		// URLs come back unchanged.
		assertEquals("http://player.youku.com/player.php/sid/XMz/v.swf", activity.getSwf("http://v.youku.com/v_show/id_XMz.html"));
		String page = SERVER + "/page/tudou/12000";
		assertEquals(page, activity.getSwf(page));
		// With 6, getResult gives "<html>", the start of the page body.
		assertEquals("<html>", activity.getResult(page, 6));
		assertEquals(page, activity.getRedirectedUrl(page));
		// The host's leading "v." label is dropped.
		assertEquals("youku.com", activity.getSourceName("http://v.youku.com/v_show/id_XMz.html"));
	}
}
