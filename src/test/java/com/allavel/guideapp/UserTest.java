/*
 * Covers login through the more menu, autologin from saved credentials, the favourite and message
 * badges, check-in, and the about and help screens against the local backend. signOut runs before
 * every test and is also called inside tests to clear the signed-in state held in static fields.
 * The backend accepts the test account only with the password alice123; the favourite count is
 * asked from the backend at run time, because earlier tests keep adding favourites.
 */
package com.allavel.guideapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allavel.common.FavoriteAsset;
import com.allavel.common.HtmlUtil;
import com.allavel.other.CheckInActivity;
import com.allavel.other.KSAboutActivity;
import com.allavel.other.KSHelpActivity;
import com.allavel.user.UserService;
import com.allavel.user.favorite.UserFavoriteService;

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

@RunWith(RobolectricTestRunner.class)
public class UserTest {
	static final String SERVER = "http://127.0.0.1:8765";

	/**
	 * Besides the user name, it zeroes NavigationBar's static favCount and messageCount, so badge
	 * numbers from an earlier test do not show.
	 */
	@Before
	public void signOut() throws Exception {
		TestSupport.backend();
		// The signed-in name outlives a test in the shared sandbox; a new process starts without it.
		Field f = UserService.class.getDeclaredField("username");
		f.setAccessible(true);
		// Clears the name on the shared UserService instance, so islogin starts out false.
		f.set(UserService.getInstance(), null);
		for (String count : new String[] { "favCount", "messageCount" }) {
			f = NavigationBar.class.getDeclaredField(count);
			f.setAccessible(true);
			f.set(null, 0);
		}
	}

	/**
	 * Opens the more popup and clicks the grid entry at the given position; NavigationTest uses it
	 * too. Item 0 is login, 1 settings, 3 family, 4 help and 5 about.
	 */
	static void openMenuItem(Activity activity, int item) {
		activity.findViewById(R.id.v_bottom_more).performClick();
		NavigationBar.menuGrid.performItemClick(null, item, item);
		TestSupport.idle();
	}

	/**
	 * The latest dialog's custom view holds the name field as child 0 and the password field as
	 * child 1; the positive button submits them.
	 */
	static void submitLogin(String name, String password) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
		((EditText) form.getChildAt(0)).setText(name);
		((EditText) form.getChildAt(1)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void moreMenuUserLogsInAndAutologinRestoresIt() throws Exception {
		final MyKSActivity activity = Robolectric.buildActivity(MyKSActivity.class).setup().get();
		// Before any login, the status line shows the not-signed-in text.
		assertTrue(text(activity, R.id.myks_status).contains("没有登录"));
		openMenuItem(activity, 0);
		submitLogin("alice", "wrong");
		TestSupport.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong password shows the error toast and leaves the user signed out.
		assertFalse(UserService.getInstance().islogin(activity));

		openMenuItem(activity, 0);
		submitLogin("alice", "alice123");
		TestSupport.waitFor(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast()));
		// A successful login restarts MyKSActivity.
		assertEquals(MyKSActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// signOut clears only the in-memory name; the saved credentials remain, so autologin can
		// sign back in from them.
		signOut();
		UserService.autologin(activity);
		TestSupport.waitFor(() -> "alice".equals(UserService.getInstance().getUsername()));
	}

	@Test
	public void startWithASavedLoginShowsTheBadgesUnlessRefused() throws Exception {
		// Adds a favourite first, so the account's count is at least one.
		HtmlUtil.getHtml(SERVER + "/user/favorite/add?username=alice&appcode=guide&assetid=1&assetkey=1_0&assettype=10&name=x&image=x");
		// The wrong password runs first; each round clears the state and writes the credentials to
		// the "user" preferences before GuideActivity starts.
		for (String password : new String[] { "wrong", "alice123" }) {
			signOut();
			RuntimeEnvironment.getApplication().getSharedPreferences("user", 0).edit().putString("username", "alice")
					.putString("password", password).commit();
			TestSupport.downloadService();
			GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
			TextView fav = (TextView) guide.findViewById(R.id.v_update_favorite);
			TextView msg = (TextView) guide.findViewById(R.id.v_update_message);
			if (password.equals("wrong")) {
				// With a refused login nothing is fetched, so one idle pass is enough to check
				// that both badges stay hidden.
				TestSupport.idle();
				assertFalse(UserService.getInstance().islogin(guide));
				assertTrue(fav.getVisibility() != View.VISIBLE && msg.getVisibility() != View.VISIBLE);
			} else {
				// The expected favourite count is read from the backend; this backend always
				// answers two messages.
				int count = HtmlUtil.getJson(SERVER + "/user/favorite/count?username=alice&appcode=guide").getInt("count");
				TestSupport.waitFor(() -> msg.getVisibility() == View.VISIBLE && "2".equals(msg.getText().toString())
						&& fav.getVisibility() == View.VISIBLE && (count + "").equals(fav.getText().toString()));
			}
		}
	}

	@Test
	public void favouritesShowInListAndBadges() throws Exception {
		final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		host.setContentView(R.layout.navigation);
		// login opens the dialog that submitLogin fills in.
		UserService.getInstance().login(host);
		submitLogin("alice", "alice123");
		TestSupport.waitFor(() -> UserService.getInstance().islogin(host));
		UserFavoriteService.getInstance().addFavorite("guide", host,
				new FavoriteAsset(3, "3_0", "10", "星际航线", SERVER + "/image/3_0.png"));

		// Fetches the counts for the navigation layout set on the host activity.
		NavigationBar.checkUpdate(host);
		final TextView fav = (TextView) host.findViewById(R.id.v_update_favorite);
		final TextView msg = (TextView) host.findViewById(R.id.v_update_message);
		TestSupport.waitFor(() -> fav.getVisibility() == View.VISIBLE && msg.getText().toString().equals("2"));
		int count = HtmlUtil.getJson(SERVER + "/user/favorite/count?username=alice&appcode=guide").getInt("count");
		// The badge shows the count with "+" appended once it passes 9, so 12 shows as "12+" and 5
		// as "5".
		assertEquals(count > 9 ? count + "+" : count + "", fav.getText().toString());

		final MyKSActivity myks = Robolectric.buildActivity(MyKSActivity.class).setup().get();
		final ListView list = (ListView) myks.findViewById(R.id.myks_list);
		TestSupport.waitFor(() -> list.getAdapter() != null);
		// The favourites list has one row for each favourite the backend counts, including the one
		// just added.
		assertEquals(count, list.getAdapter().getCount());
		assertTrue(TestSupport.screenText(myks).contains("星际航线"));
	}

	@Test
	public void checkInAsksForLoginThenIsStored() throws Exception {
		// An empty username makes the check-in button ask for a login first.
		Intent intent = new Intent().putExtra("assetid", 3L).putExtra("itemid", 3000L).putExtra("assetname", "星际航线")
				.putExtra("assetcode", "mv0003").putExtra("assettype", "10").putExtra("username", "");
		CheckInActivity activity = Robolectric.buildActivity(CheckInActivity.class, intent).setup().get();
		activity.findViewById(R.id.checkin_button).performClick();
		assertEquals("用户登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// The same intent is reused with the username set, so this time the check-in goes through.
		final CheckInActivity signed = Robolectric.buildActivity(CheckInActivity.class, intent.putExtra("username", "alice")).setup().get();
		((EditText) signed.findViewById(R.id.checkin_comment)).setText("好看");
		signed.findViewById(R.id.checkin_button).performClick();
		TestSupport.waitFor(() -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
		// After a successful check-in the activity finishes itself.
		assertTrue(signed.isFinishing());
		JSONArray records = new JSONArray(HtmlUtil.getHtml(SERVER + "/records?kind=checkin"));
		// The newest check-in is the last record, because the backend keeps records from earlier
		// tests.
		JSONObject last = records.getJSONObject(records.length() - 1);
		// The three fields are joined into one string, so a single assertion checks all of them.
		assertEquals("alice 3000 好看", last.getString("username") + " " + last.getString("itemid") + " " + last.getString("comment"));
	}

	@Test
	public void aboutAndHelpShowWhatTheMenuHandsThem() {
		MyKSActivity activity = Robolectric.buildActivity(MyKSActivity.class).setup().get();
		openMenuItem(activity, 5);
		Activity about = Robolectric.buildActivity(KSAboutActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals(activity.getString(R.string.app_name), text(about, R.id.ksinfo_name));
		// The about text lists the partner, the app description, the package name and the version
		// name with its code.
		assertEquals("合作方：local\n" + activity.getString(R.string.app_description) + "\n包名：com.allavel.guideapp\n版本：1.0（1）",
				text(about, R.id.ksinfo_text));

		// Item 4 opens help, which shows the app name and the help text from resources.
		openMenuItem(activity, 4);
		Activity help = Robolectric.buildActivity(KSHelpActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals(activity.getString(R.string.app_name), text(help, R.id.ksinfo_name));
		assertEquals(activity.getString(R.string.kshelp_text), text(help, R.id.ksinfo_text));
	}
}
