// Stand-in for the weibo SDK: signs each call with OAuth 1.0 HMAC-SHA1 (RFC 5849) and GETs it from the weibo API
// at system property qq.weibo.api (default: the local stand-in). Returns the body, null when the call fails.
package qq;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class QWeiboSyncApi {

	public String getRequestToken(String customKey, String customSecret) {
		return call("/oauth/request_token", customKey, customSecret, null, "", "oauth_callback", "oob");
	}

	public String getAccessToken(String customKey, String customSecret, String requestToken, String requestTokenSecret, String verify) {
		return call("/oauth/access_token", customKey, customSecret, requestToken, requestTokenSecret, "oauth_verifier", verify);
	}

	public String publishMsg(String customKey, String customSecret, String accessToken, String accessTokenSecret, String content, String pic, QWeiboType.ResultType resultType) {
		return call("/t/add", customKey, customSecret, accessToken, accessTokenSecret, "format", resultType.format, "content", content, "pic", pic);
	}

	public String createfriends(String customKey, String customSecret, String accessToken, String accessTokenSecret, String friendName, QWeiboType.ResultType resultType) {
		return call("/friends/add", customKey, customSecret, accessToken, accessTokenSecret, "format", resultType.format, "name", friendName);
	}

	public String homeTimeLine(String customKey, String customSecret, String accessToken, String accessTokenSecret, int pageflag, int pagetime, int reqnum, int type, int contenttype, int accesslevel, QWeiboType.ResultType resultType) {
		return call("/statuses/home_timeline", customKey, customSecret, accessToken, accessTokenSecret, "format", resultType.format, "pageflag", "" + pageflag, "pagetime", "" + pagetime, "reqnum", "" + reqnum, "type", "" + type, "contenttype", "" + contenttype, "accesslevel", "" + accesslevel);
	}

	// RFC 5849 3.6: UTF-8, all but unreserved characters percent-encoded
	public static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	// RFC 5849 3.4.1.3.2: parameters encoded, sorted and joined (also the query string sent)
	public static String normalize(Map<String, String> params) {
		TreeMap<String, String> sorted = new TreeMap<String, String>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			sorted.put(encode(e.getKey()), encode(e.getValue()));
		}
		StringBuilder norm = new StringBuilder();
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			norm.append(norm.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		return norm.toString();
	}

	// RFC 5849 3.4.2: HMAC-SHA1 of the signature base string, oauth_signature itself left out
	public static String sign(String method, String url, Map<String, String> params, String consumerSecret, String tokenSecret) throws GeneralSecurityException {
		Map<String, String> p = new HashMap<String, String>(params);
		p.remove("oauth_signature");
		String base = method + "&" + encode(url) + "&" + encode(normalize(p));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
	}

	private String call(String path, String key, String secret, String token, String tokenSecret, String... extra) {
		try {
			String url = System.getProperty("qq.weibo.api", "http://127.0.0.1:8765/weibo") + path;
			Map<String, String> params = new HashMap<String, String>();
			for (int i = 0; i < extra.length; i += 2) {
				if (extra[i + 1] != null) {
					params.put(extra[i], extra[i + 1]);
				}
			}
			params.put("oauth_consumer_key", key);
			params.put("oauth_nonce", UUID.randomUUID().toString().replace("-", ""));
			params.put("oauth_signature_method", "HMAC-SHA1");
			params.put("oauth_timestamp", "" + System.currentTimeMillis() / 1000);
			params.put("oauth_version", "1.0");
			if (token != null) {
				params.put("oauth_token", token);
			}
			params.put("oauth_signature", sign("GET", url, params, secret, tokenSecret));
			try (InputStream in = new URL(url + "?" + normalize(params)).openStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
