/*
 * Drives the QQWeibo client and the QWeiboSyncApi and QWeiboJsonParser pair against the /weibo/
 * handler of the local backend, which is started once per class. One test runs the whole OAuth
 * flow: it gets a request token, reads the verifier from the authorize page, swaps it for an
 * access token, then publishes and follows. Others use fixed tokens that the backend must already
 * know. The failure tests cover a wrong consumer secret, a wrong verifier, an unknown access token
 * and an unknown user.
 */
package qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import backend.BackendServer;

public class QQWeiboTest {
	private static final String KEY = "YOUR_CUSTOM_KEY";
	private static final String SECRET = "YOUR_CUSTOM_SECRET";

	@BeforeClass
	public static void startBackend() throws Exception {
		// start returns quietly when the server is already running or the port is taken.
		BackendServer.start();
	}

	private static QQWeibo signedIn() {
		QQWeibo weibo = new QQWeibo(KEY, SECRET);
		weibo.setAccess_token("YOUR_ACCESS_TOKEN");
		weibo.setAccess_token_secret("YOUR_ACCESS_TOKEN_SECRET");
		return weibo;
	}

	@Test
	public void authorizesThenPublishesAndFollows() throws Exception {
		QQWeibo weibo = new QQWeibo(KEY, SECRET);
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes sure everything the client prints during the token exchange ends up in
		// printed.
		System.setOut(new PrintStream(printed, true));
		try {
			weibo.getRequestToken();
			// Matches markup such as <b id="verifier">123456</b>, so group 1 is "123456".
			Matcher m = Pattern.compile("id=\"verifier\">(\\w+)<").matcher(authorizePage(weibo));
			assertTrue(m.find());
			weibo.getAccessToken(m.group(1));
		} finally {
			// Restoring stdout in finally keeps the capture from outliving a failed step.
			System.setOut(stdout);
		}
		// the secrets stay out of the log
		assertFalse(printed.toString().contains(weibo.getOauth_token_secret()));
		assertFalse(printed.toString().contains(weibo.getAccess_token()));
		assertFalse(printed.toString().contains(weibo.getAccess_token_secret()));
		// The access-token reply names the user the authorize page approved for, which is the
		// first user in the backend's list.
		assertEquals("xiaoming", weibo.getUserCode());
		assertTrue(weibo.publishMsg("授权后发表", null));
		assertTrue(weibo.createfriends("xiaogang"));
	}

	private static String authorizePage(QQWeibo weibo) throws Exception {
		// Fetching this page is what makes the server create and store a verifier for the request
		// token.
		try (InputStream in = new URL(System.getProperty("qq.weibo.api", "http://127.0.0.1:8765/weibo") + "/oauth/authorize?oauth_token=" + weibo.getOauth_token()).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void refusedTokenCallsReportFailure() throws Exception {
		// A wrong consumer secret makes the signature fail, the server answers 401, and the client
		// returns null.
		assertNull(new QQWeibo(KEY, "wrong secret").getRequestToken());
		QQWeibo weibo = new QQWeibo(KEY, SECRET);
		assertTrue(weibo.getRequestToken().endsWith(weibo.getOauth_token()));
		// Authorizing first means the token does have a verifier, so "wrong" fails the verifier
		// comparison rather than the token lookup.
		authorizePage(weibo);
		weibo.getAccessToken("wrong");
		assertNull(weibo.getUserCode());
		assertNull(weibo.getAccess_token());
	}

	@Test
	public void homeTimeLineHoldsPublishedPostsNewestFirst() {
		// The nanoTime suffix keeps the text unique, so only this test's post can match even after
		// other tests publish.
		String text = "时间线 " + System.nanoTime();
		assertTrue(signedIn().publishMsg(text, null));
		QWeiboSyncApi api = new QWeiboSyncApi();
		String response = api.homeTimeLine(KEY, SECRET, "YOUR_ACCESS_TOKEN", "YOUR_ACCESS_TOKEN_SECRET", 0, 0, 2000, 1, 1, 1, QWeiboType.ResultType.ResultType_Json);
		List list = new QWeiboJsonParser().homeTimeLine(response);
		// The server walks its posts from newest to oldest, so the post just published comes
		// first.
		Status first = (Status) list.get(0);
		assertEquals(text, first.getText());
		assertEquals("广东 深圳", first.getLocation());
		// self is "1" because the author of the post owns the access token used.
		assertEquals("1", first.getSelf());
		boolean followed = false;
		for (Object o : list) {
			// Posts by xiaohong reach this timeline only through a follow relation, so this checks
			// that followed users' posts are merged in.
			followed |= ((Status) o).getName().equals("xiaohong");
		}
		assertTrue(followed);
	}

	@Test
	public void publishWithUnknownTokenFails() {
		QQWeibo weibo = signedIn();
		weibo.setAccess_token("unknown");
		// The server finds no owner for "unknown" and answers ret 3.
		assertFalse(weibo.publishMsg("不应发表", null));
	}

	@Test
	public void followOfUnknownUserFails() {
		// "nobody" is not a known user, so the server answers ret 1.
		assertFalse(signedIn().createfriends("nobody"));
	}
}
