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
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allavel.common.AssetList;
import com.allavel.common.AssetListSaxHandler;
import com.allavel.common.HtmlUtil;
import com.allavel.common.SiteUrls;
import com.allavel.common.StringUtil;
import com.allavel.other.CheckInActivity;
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

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AssetDetailTest {
	static final String SERVER = "http://127.0.0.1:8765";

	@Before
	public void setUp() throws Exception {
		TestSupport.backend();
		Field f = UserService.class.getDeclaredField("username");
		f.setAccessible(true);
		f.set(UserService.getInstance(), null);
		// What the list screen does: every asset it reads goes into VideoAssetMap.
		Xml.parse(new URL(SERVER + "/select?q=*%3A*&rows=200").openStream(), Xml.Encoding.UTF_8,
				new AssetListSaxHandler(RuntimeEnvironment.getApplication(), new AssetList()));
	}

	static <T extends AssetActivity> T open(Class<T> c, String key, String type) {
		return Robolectric.buildActivity(c, new Intent().putExtra("assetKey", key).putExtra("assetType", type)).setup().get();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String voteText(String assetId) throws Exception {
		JSONObject v = HtmlUtil.getJson(SERVER + "/vote?appcode=guide&assetid=" + assetId + "&assettype=10&type=0");
		return (int) (v.getDouble("goodrate") * 100) + "%/" + (v.getInt("goodvoter") + v.getInt("badvoter")) + "人投票";
	}

	static void login(Activity activity) {
		UserTest.submitLogin("alice", "alice123");
		TestSupport.waitFor(() -> UserService.getInstance().islogin(activity));
	}

	/** Waits until the newest record of that kind holds each value in its field, e.g. "action", "1". */
	static JSONObject record(String kind, String... fieldValues) {
		JSONObject[] last = new JSONObject[1];
		TestSupport.waitFor(() -> {
			try {
				JSONArray a = new JSONArray(HtmlUtil.getHtml(SERVER + "/records?kind=" + kind));
				last[0] = a.getJSONObject(a.length() - 1);
				for (int i = 0; i < fieldValues.length; i += 2)
					if (!last[0].optString(fieldValues[i]).contains(fieldValues[i + 1]))
						return false;
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		return last[0];
	}

	@Test
	public void detailShowsImageNameAndVoteBar() throws Exception {
		EpisodeAssetActivity movie = open(EpisodeAssetActivity.class, "3_0", "10");
		ImageView image = (ImageView) movie.findViewById(R.id.assetImage);
		TestSupport.waitFor(() -> image.getDrawable() != null && text(movie, R.id.txtratingNum).length() > 0);
		assertEquals(voteText("3"), text(movie, R.id.txtratingNum));
		assertTrue(TestSupport.screenText(movie).contains("星际航线\n"));

		EpisodeAssetActivity episode = open(EpisodeAssetActivity.class, "16_2", "11");
		TestSupport.waitFor(() -> text(episode, R.id.txtratingNum).length() > 0);
		assertEquals("暂无投票", text(episode, R.id.txtratingNum));
		assertTrue(TestSupport.screenText(episode).contains("恋爱料理 第2集\n"));
	}

	@Test
	public void likeIsCountedSharedAndASecondVoteRefused() throws Exception {
		EpisodeAssetActivity activity = open(EpisodeAssetActivity.class, "7_0", "10");
		UserService.getInstance().login(activity);
		login(activity);
		TestSupport.waitFor(() -> text(activity, R.id.txtratingNum).length() > 0);
		JSONObject before = HtmlUtil.getJson(SERVER + "/vote?appcode=guide&assetid=7&assettype=10&type=0");
		activity.findViewById(R.id.btnlike).performClick();
		SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.prefs_name), 0);
		TestSupport.waitFor(() -> prefs.contains("7"));
		assertEquals(voteText("7"), text(activity, R.id.txtratingNum));
		JSONObject after = HtmlUtil.getJson(SERVER + "/vote?appcode=guide&assetid=7&assettype=10&type=0");
		assertEquals(before.getInt("goodvoter") + 1, after.getInt("goodvoter"));
		record("share", "username", "alice", "type", "1", "text", "疾风特警,好片");

		activity.findViewById(R.id.btnnolike).performClick();
		TestSupport.idle();
		assertEquals("您已经投过票了", text(activity, R.id.txtratingNum));
		assertEquals(after.toString(), HtmlUtil.getJson(SERVER + "/vote?appcode=guide&assetid=7&assettype=10&type=0").toString());
	}

	@Test
	public void playSourcesOpenTheirPagesAndRecordHistory() throws Exception {
		EpisodeAssetActivity activity = open(EpisodeAssetActivity.class, "17_3", "11");
		TestSupport.waitFor(() -> text(activity, R.id.numberOfSources).length() > 0);
		assertEquals("共3个播放源", text(activity, R.id.numberOfSources));
		assertEquals("立即观看[优酷]", text(activity, R.id.webpagenowbutton));
		activity.findViewById(R.id.morewebpagenowbutton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, shadowOf(dialog).getItems().length);
		shadowOf(dialog).clickOnItem(2);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + SERVER + "/page/sina/17003", view.getAction() + " " + view.getDataString());
		// an episode's history goes to its series, with the episode's index
		record("history", "action", "1", "assetid", "17", "itemid", "17000", "assetidx", "3");
	}

	@Test
	public void downloadResolvesThePageOrSaysItCannot() throws Exception {
		EpisodeAssetActivity activity = open(EpisodeAssetActivity.class, "3_0", "10");
		TestSupport.waitFor(() -> text(activity, R.id.numberOfSources).length() > 0);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.downlodnowbuttons).getVisibility());
		assertEquals("立即下载[优酷]", text(activity, R.id.downloadnowbutton));
		activity.findViewById(R.id.moredownloadnowbutton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "优酷", "土豆" }, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(1);
		record("history", "action", "2", "assetid", "3", "assetidx", "0");
		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent download = shadowOf(activity).getNextStartedActivity();
		String page = SERVER + "/page/tudou/3000";
		JSONObject resolved = HtmlUtil.getJson(SERVER + "/resolve?url=" + StringUtil.urlEncode(page, "UTF-8") + "&type=tudou");
		assertEquals(DownloadServiceActivity.class.getName(), download.getComponent().getClassName());
		assertEquals("星际航线 tudou " + page + " mp4 3 10 3000 " + resolved.getJSONArray("files"),
				download.getStringExtra("videoName") + " " + download.getStringExtra("videoType") + " "
						+ download.getStringExtra("refererPage") + " " + download.getStringExtra("fileType") + " "
						+ download.getLongExtra("assetId", 0) + " " + download.getStringExtra("assetType") + " "
						+ download.getLongExtra("itemId", 0) + " "
						+ new JSONArray(download.getStringArrayListExtra("videoUrls")));

		activity.startDownload(new SiteUrls.SiteUrl(SERVER + "/page/sina/3000", "sina", "新浪"));
		TestSupport.waitFor(() -> activity.getString(R.string.flvcat_exception_parsefail).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void menuRefreshesAsksForLoginThenFavouritesAndShares() throws Exception {
		EpisodeAssetActivity activity = open(EpisodeAssetActivity.class, "13_2", "11");
		TestSupport.waitFor(() -> text(activity, R.id.txtratingNum).length() > 0 && text(activity, R.id.numberOfSources).length() > 0);
		ArrayList<SiteUrls.SiteUrl> sources = activity.siteUrls.getWebpageUrls();
		HtmlUtil.getHtml(SERVER + "/vote?appcode=guide&assetid=13&assettype=11&type=2");
		String votes = voteText("13");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		TestSupport.waitFor(() -> votes.equals(text(activity, R.id.txtratingNum)) && activity.siteUrls.getWebpageUrls() != sources);

		shadowOf(activity).clickMenuItem(R.id.menu_favorites);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("未登录您无法收藏这个内容,现在是否要登录?", shadowOf(ask).getTitle());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		login(activity);
		shadowOf(activity).clickMenuItem(R.id.menu_favorites);
		TestSupport.waitFor(() -> "收藏成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(HtmlUtil.getHtml(SERVER + "/user/favorite/list?username=alice&appcode=guide").contains("\"assetkey\":\"13_0\""));
		record("share", "username", "alice", "type", "2", "text", "收藏了大宅门风云", "text", SERVER + "/w/11/13_0");

		shadowOf(activity).clickMenuItem(R.id.menu_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER + " 大宅门风云 第2集 " + SERVER + "/w/11/13_2 From 视频指南(" + SERVER + ")",
				chooser.getAction() + " " + send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void checkInOpensWithTheAssetsData() {
		EpisodeAssetActivity activity = open(EpisodeAssetActivity.class, "19_2", "12");
		activity.findViewById(R.id.btncheckin).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CheckInActivity.class.getName() + " 19 19002 zy0019 12 19_2 " + SERVER + "/image/19_2_big.png []",
				intent.getComponent().getClassName() + " " + intent.getLongExtra("assetid", 0) + " " + intent.getLongExtra("itemid", 0) + " "
						+ intent.getStringExtra("assetcode") + " " + intent.getStringExtra("assettype") + " " + intent.getStringExtra("assetKey")
						+ " " + intent.getStringExtra("bigimageurl") + " [" + intent.getStringExtra("username") + "]");
		CheckInActivity checkIn = Robolectric.buildActivity(CheckInActivity.class, intent).setup().get();
		assertEquals("快乐周末 2011-01-15", text(checkIn, R.id.checkin_assetname));
	}

	@Test
	public void movieScreenShowsDetailsAndSearchesAPickedName() {
		MovieAssetActivity movie = open(MovieAssetActivity.class, "3_0", "10");
		String screen = TestSupport.screenText(movie);
		for (String line : new String[] { "星际航线", "导演：John Park", "主演：Tom Hanks/Anna Lee", "年份：2010", "类型：科幻",
				"来源：优酷/土豆/新浪", "飞船在远方星系迷航。" })
			assertTrue(line, screen.contains(line + "\n"));
		movie.findViewById(R.id.search_dir_act_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "John Park", "Tom Hanks", "Anna Lee" }, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(1);
		Intent search = shadowOf(movie).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH + " Tom+Hanks " + SearchActivity.class.getName(),
				search.getAction() + " " + search.getStringExtra("query") + " " + search.getComponent().getClassName());
	}

	@Test
	public void seriesScreensListTheirEpisodes() {
		// a variety show's episodes come newest first
		String[][] cases = { { "13_0", "11", "8", "大宅门风云 第1集" }, { "19_0", "12", "6", "快乐周末 2011-02-12" } };
		for (String[] c : cases) {
			MovieAssetActivity series = open(MovieAssetActivity.class, c[0], c[1]);
			AssetListActivity list = (AssetListActivity) series.getLocalActivityManager().getActivity("episodesTab");
			TestSupport.waitFor(() -> list.getListAdapter() != null && list.getListAdapter().getCount() == Integer.parseInt(c[2]));
			String screen = TestSupport.screenText(series);
			assertTrue(screen, screen.contains("剧集\n") && screen.indexOf(c[3] + "\n") > screen.indexOf("剧集"));
		}
	}

	@Test
	public void helpersReadSourcesPagesAndNames() {
		AssetActivity activity = open(EpisodeAssetActivity.class, "12_0", "10");
		String page = SERVER + "/page/tudou/12000";
		assertEquals(Arrays.asList(page, SERVER + "/page/sina/12000"), activity.parse(SERVER + "/playurls?assetid=12&itemid=12000&assettype=10"));
		assertEquals("http://player.youku.com/player.php/sid/XMz/v.swf", activity.getSwf("http://v.youku.com/v_show/id_XMz.html"));
		assertEquals(page, activity.getSwf(page));
		assertEquals("<html>", activity.getResult(page, 6));
		assertEquals(page, activity.getRedirectedUrl(page));
		assertEquals("youku.com", activity.getSourceName("http://v.youku.com/v_show/id_XMz.html"));
	}
}
