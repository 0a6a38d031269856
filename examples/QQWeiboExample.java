import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import qq.QQWeibo;

/**
 * QQWeibo's flow against the weibo API stand-in (start the backend first): request token, the local authorize
 * page (QQWeibo prints the real site's address) for the verifier, access token, a post and a follow.
 */
public class QQWeiboExample {
	public static void main(String[] args) throws Exception {
		QQWeibo weibo = new QQWeibo("YOUR_CUSTOM_KEY", "YOUR_CUSTOM_SECRET");
		weibo.getRequestToken();
		String url = System.getProperty("qq.weibo.api", "http://127.0.0.1:8765/weibo") + "/oauth/authorize?oauth_token=" + weibo.getOauth_token();
		String page;
		try (InputStream in = new URL(url).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		System.out.println(url + "\n" + page);
		Matcher m = Pattern.compile("id=\"verifier\">(\\w+)<").matcher(page);
		m.find();
		weibo.getAccessToken(m.group(1));
		System.out.println("publishMsg: " + weibo.publishMsg("你好，这是一条测试微博", null));
		System.out.println("createfriends: " + weibo.createfriends("xiaogang"));
	}
}
